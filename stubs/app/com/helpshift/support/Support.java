/*
 * Stand-in for the Helpshift support chat SDK: opening a conversation only says that it was asked
 * for.
 */
package com.helpshift.support;

import android.app.Activity;
import android.widget.Toast;

public final class Support {
    private static final Support INSTANCE = new Support();

    private Support() {
    }

    public static Support getInstance() {
        return INSTANCE;
    }

    public static void showConversation(Activity activity) {
        Toast.makeText(activity, "Support conversation requested", Toast.LENGTH_SHORT).show();
    }
}
