// Stand-in for AndroidX browser's CustomTabsClient (not served here): binds a browser's
// custom-tabs service and opens sessions on it.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CustomTabsClient {
    public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private final IBinder _service;

    CustomTabsClient(IBinder service) {
        _service = service;
    }

    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        if (packageName != null && !packageName.isEmpty()) {
            intent.setPackage(packageName);
        }
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return new CustomTabsSession(_service);
    }
}
