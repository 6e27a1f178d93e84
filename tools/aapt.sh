# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin has copied every AAR dependency to target/aar/ (see pom.xml).
#  1. each AAR's classes.jar is unpacked into target/classes, which is on javac's and surefire's class paths;
#  2. aapt (Debian's) compiles src/main/res plus each AAR's res/ against Debian's framework-res.apk into
#     target/resources.ap_ (Robolectric reads it: src/test/resources/com/android/tools/test_config.properties)
#     and writes R.java for the app and for every AAR that has resources into target/generated-sources/r;
#  3. src/main/assets goes into the same APK.
set -euo pipefail
export LC_ALL=C   # fixed glob order, so the same -S overlay order and resource ids everywhere
command -v aapt >/dev/null && command -v unzip >/dev/null ||
  { echo "needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
cd target
mkdir -p classes generated-sources/r
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ ! -d ../src/main/assets ] || assets=(-A ../src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J generated-sources/r -F resources.ap_
