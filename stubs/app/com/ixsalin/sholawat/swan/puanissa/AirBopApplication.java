// Stand-in for the AirBop push-messaging base application: push is a service that is not rebuilt
// here. A plain Application, so that AndromoApplication runs whole.
package com.ixsalin.sholawat.swan.puanissa;

import android.app.Application;

public class AirBopApplication extends Application {
}
