// Stand-in for AndroidX appcompat's AlertDialog (not served here): the framework's AlertDialog
// showing the view that the Builder was given.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context _context;
        private View _view;

        public Builder(Context context) {
            _context = context;
        }

        public Builder setView(View view) {
            _view = view;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(_context);
            dialog.setView(_view);
            return dialog;
        }
    }
}
