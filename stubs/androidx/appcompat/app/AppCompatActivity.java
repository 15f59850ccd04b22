// Stand-in for AndroidX appcompat's AppCompatActivity (not served here): the app calls only
// android.app.Activity's members, so it is a plain Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
