package com.ixsalin.sholawat.swan.puanissa;

/** The shared instance that AndromoApplication loads after the startup tasks. */
final class LateInitializer {
    static class Holder {
        static final LateInitializer INSTANCE = new LateInitializer();
    }
}
