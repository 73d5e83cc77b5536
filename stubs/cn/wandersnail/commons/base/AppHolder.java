// Stand-in for EasyBLE's commons library (cn.wandersnail.commons), written for this app.
// Holds only the members the app calls.
package cn.wandersnail.commons.base;

import android.app.Application;

/**
 * Keeps the application object the app hands over.
 */
public final class AppHolder {
    private static Application application;

    private AppHolder() {
    }

    public static void initialize(Application app) {
        application = app;
    }
}
