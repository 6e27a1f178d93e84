package com.ixsalin.sholawat.swan.puanissa;

/** The shared instance that AndromoApplication loads before the startup tasks. */
final class EarlyInitializer {
    static class Holder {
        static final EarlyInitializer INSTANCE = new EarlyInitializer();
    }
}
