// Stand-in for AndroidX browser's CustomTabsIntent (not served here): a VIEW intent with the
// custom-tab extras a browser reads (session, menu items, toolbar colour).
package androidx.browser.customtabs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class CustomTabsIntent {
    public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    public static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    public static final String EXTRA_MENU_ITEMS = "android.support.customtabs.extra.MENU_ITEMS";
    public static final String KEY_MENU_ITEM_TITLE = "android.support.customtabs.customaction.MENU_ITEM_TITLE";
    public static final String KEY_PENDING_INTENT = "android.support.customtabs.customaction.PENDING_INTENT";

    public final Intent intent;

    CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {
        private final Intent _intent = new Intent(Intent.ACTION_VIEW);
        private final ArrayList<Bundle> _menuItems = new ArrayList<>();

        public Builder(CustomTabsSession session) {
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_SESSION, null);
            _intent.putExtras(extras);
        }

        public Builder addMenuItem(String label, PendingIntent pendingIntent) {
            Bundle item = new Bundle();
            item.putString(KEY_MENU_ITEM_TITLE, label);
            item.putParcelable(KEY_PENDING_INTENT, pendingIntent);
            _menuItems.add(item);
            return this;
        }

        public Builder setToolbarColor(int color) {
            _intent.putExtra(EXTRA_TOOLBAR_COLOR, color);
            return this;
        }

        public CustomTabsIntent build() {
            Intent intent = new Intent(_intent);
            intent.putParcelableArrayListExtra(EXTRA_MENU_ITEMS, _menuItems);
            return new CustomTabsIntent(intent);
        }
    }
}
