/*
 * A plain stand-in for the ad client, which can't be had here. No ad network is reachable, so
 * an ad is never ready and nothing is ever shown.
 */
package com.dexati.adclient;

import android.app.Application;

public class AdClient {

    public static boolean isReady(Application application) {
        return false;
    }

    public static void show() {
    }
}
