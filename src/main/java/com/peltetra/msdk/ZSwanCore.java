/*
 * Gives the UGP platform core one lazily built process-wide instance; the volatile field lets
 * getInstance skip locking once it is set.
 */
package com.peltetra.msdk;

public class ZSwanCore extends UgpSDKPlatformCore {
    private static volatile ZSwanCore instance;

    private ZSwanCore() {
    }

    public static ZSwanCore getInstance() {
        // Double-checked locking
        if (instance == null) {
            synchronized (ZSwanCore.class) {
                if (instance == null) {
                    instance = new ZSwanCore();
                }
            }
        }
        return instance;
    }
}
