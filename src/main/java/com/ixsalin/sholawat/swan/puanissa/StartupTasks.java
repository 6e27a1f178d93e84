package com.ixsalin.sholawat.swan.puanissa;

/** The tasks that AndromoApplication runs at start; this app has none. */
final class StartupTasks {
    static void run() {
    }
}
