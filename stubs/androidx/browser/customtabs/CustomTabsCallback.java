// Stand-in for AndroidX browser's CustomTabsCallback (not served here): the browser's events
// for a session; the browser is a host program that isn't on these machines, so none arrive.
package androidx.browser.customtabs;

import android.os.Bundle;

public class CustomTabsCallback {
    public static final int NAVIGATION_STARTED = 1;
    public static final int NAVIGATION_FINISHED = 2;

    public void onNavigationEvent(int navigationEvent, Bundle extras) {
    }

    public void onPostMessage(String message, Bundle extras) {
    }

    public void onMessageChannelReady(Bundle extras) {
    }
}
