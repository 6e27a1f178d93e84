package com.ixsalin.sholawat.swan.puanissa;

/** A request to the download cache that a screen holds while its cache service is bound. */
public class CacheRequest {
}
