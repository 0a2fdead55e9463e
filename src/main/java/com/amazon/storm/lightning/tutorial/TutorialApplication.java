/*
 * Keeps a process-wide set of listeners that can be told to close, and lets a broadcast trigger
 * that. Listeners add and remove themselves through the static methods.
 * AuthenticationEventReceiver's onReceive calls alertPinClose, which calls close() on every
 * listener registered at that moment. Each access to the set locks on the set itself, so these
 * calls may come from any thread.
 */
package com.amazon.storm.lightning.tutorial;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

public class TutorialApplication extends Application {
    public static final boolean DEBUG_MODE = false;
    public static final String LOG_TAG_BASE = "LS:";
    private static final String TAG = "LS:TutorialApplication";
    /**
     * A set, so adding the same observer twice keeps one entry, and removing it once drops it. The
     * set is also the lock object for every access.
     */
    private static final HashSet<AuthenticationEventListener> mAuthenticationObservers = new HashSet<>();

    public interface AuthenticationEventListener {
        void close();
    }

    public static class AuthenticationEventReceiver extends BroadcastReceiver {
        private static final String TAG = "LS:AuthenticationEventReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "received intent to close pin dialog");
            // Only listeners registered at the moment the intent arrives are closed. With none
            // registered, the broadcast has no effect.
            TutorialApplication.alertPinClose();
        }
    }

    public static void alertPinClose() {
        // Holding the lock for the whole loop makes add and remove calls from other threads wait
        // until every listener has been closed.
        synchronized (mAuthenticationObservers) {
            Iterator<AuthenticationEventListener> iterator = mAuthenticationObservers.iterator();
            while (iterator.hasNext()) {
                AuthenticationEventListener listener = iterator.next();
                listener.close();
            }
        }
    }

    public static void addAuthenticationObserver(AuthenticationEventListener observer) {
        synchronized (mAuthenticationObservers) {
            mAuthenticationObservers.add(observer);
        }
    }

    public static void removeAuthenticationObserver(AuthenticationEventListener observer) {
        synchronized (mAuthenticationObservers) {
            mAuthenticationObservers.remove(observer);
        }
    }
}
