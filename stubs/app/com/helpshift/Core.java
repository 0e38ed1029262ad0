/*
 * Stand-in for the Helpshift support chat SDK (com.helpshift), a service that cannot be had here.
 */
package com.helpshift;

import android.app.Application;
import android.util.Log;

import java.util.Map;

public final class Core {
    private static Object provider;

    private Core() {
    }

    public static void init(Object apiProvider) {
        provider = apiProvider;
    }

    public static void install(Application application, String apiKey, String domain, String appId, Map<String, Object> config) {
        Log.d("Helpshift", "support chat stand-in installed for " + domain + " (" + provider + ")");
    }
}
