/*
 * Receives the OAuth redirect from the Fitbit authorize page. It copies the access token, user id
 * and token lifetime into the shared FitBitInterface, then signals that login finished. Finally it
 * brings MainActivity forward and closes itself, so it stays open only for the handoff.
 */
package com.galnoza.fatigueassistant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class RedirectActivity extends AppCompatActivity {
    private static final String TAG = "Fatigue Assistant";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

            Uri uri = getIntent().getData();
            if(uri != null) {
                FitBitInterface fitBitInterface = FitBitInterface.getInstance();

                // With response_type=token the values arrive in the URL fragment, which
                // getQueryParameter does not read, so each lookup falls back to scanning the whole
                // URI string.
                String fitbitOAuthToken = uri.getQueryParameter("access_token");
                if (fitbitOAuthToken == null) {
                    fitbitOAuthToken = fitBitInterface.findAccessTokenInUrl(uri.toString());
                }
                // Logs only whether a token was found, not its value.
                Log.d(TAG, "RedirectActivity: AccessToken returned from Fitbit " + (fitbitOAuthToken != null));
                if (fitbitOAuthToken != null) {
                    fitBitInterface.accessTokenSet(fitbitOAuthToken);
                }

                String fitbitUserID = uri.getQueryParameter("user_id");
                if (fitbitUserID == null) {
                    fitbitUserID = fitBitInterface.findUserIdInUrl(uri.toString());
                }
                Log.d(TAG, "RedirectActivity: UserID returned from Fitbit " + fitbitUserID);
                if (fitbitUserID != null) {
                    fitBitInterface.userIdSet(fitbitUserID);
                }

                String secondsUntilExpiration = uri.getQueryParameter("expires_in");
                if (secondsUntilExpiration == null) {
                    secondsUntilExpiration = fitBitInterface.findExpiresInUrl(uri.toString());
                }
                Log.d(TAG, "RedirectActivity: ExpiresIn returned from Fitbit " + secondsUntilExpiration);
                if (secondsUntilExpiration != null) {
                    // expires_in must be a decimal integer; otherwise Integer.valueOf throws
                    // NumberFormatException.
                    fitBitInterface.loggedInTimeRemainingSet(Integer.valueOf(secondsUntilExpiration));
                }

                // Fires the FitBitLogInFinished callback once the values are stored.
                fitBitInterface.closeChromeCustomTab();
            }
            else {
                Log.d(TAG, "RedirectActivity: Something is wrong with the return value from Fitbit. getIntent().getData() is NULL?");
            }

        Intent intent= new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one,
        // and finish then removes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);

        finish();
    }
}
