// Stand-in for AndroidX browser's CustomTabsSession (not served here). The browser behind it is
// a host program that isn't on these machines: a prefetch hint has no service to go to.
package androidx.browser.customtabs;

import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import java.util.List;

public class CustomTabsSession {
    private final IBinder _service;

    CustomTabsSession(IBinder service) {
        _service = service;
    }

    /** Returns whether a browser service took the hint; without a bound browser none can. */
    public boolean mayLaunchUrl(Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
        return _service != null && _service.isBinderAlive();
    }
}
