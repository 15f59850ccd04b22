/*
 * Connects the app to the Fitbit Web API. login opens the OAuth authorize page in a Chrome Custom
 * Tab, and RedirectActivity later hands the returned token, user id and lifetime back through the
 * setters here. queryUserCloudData fetches one day's activity JSON on a worker thread, caches it
 * through the FADataManager given to setDataManager, and copies the summary's steps and very
 * active minutes into fields that the getters return. The token and user id are kept in AppPrefs,
 * while the remaining login time and the parsed values exist only in this shared instance. The
 * registered callback is told when login finishes and when a query completes, and the date helpers
 * convert between Date and dash-separated yyyy-MM-dd strings.
 */
package com.galnoza.fatigueassistant;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.galnoza.fatigueassistant.utils.AppPrefs;
import com.galnoza.fatigueassistant.utils.AppUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FitBitInterface {
    private static final String TAG = "Fatigue Assistant";

    public static final String FITBIT_DATA_TYPE = "fitbit";

    /**
     * Chrome's package; both the service bind and the launch intent are pinned to it, so the tab
     * opens only in Chrome.
     */
    private static String CHROME_PACKAGE = "com.android.chrome";

    private static final String clientID = "YOUR_FITBIT_CLIENT_ID";

    /**
     * Implicit-grant authorize URL (response_type=token): the token comes straight back in the
     * redirect, so the app performs no code exchange; expires_in asks for a token lifetime in
     * seconds.
     */
    private static final String oauthUrl    = "https://www.fitbit.com/oauth2/authorize?response_type=token&client_id=YOUR_FITBIT_CLIENT_ID&client_secret=YOUR_FITBIT_CLIENT_SECRET&redirect_uri=facb://fatigueassistant.app&scope=activity heartrate location nutrition profile settings sleep social weight&expires_in=2592000";

    private AppPrefs _appPrefs = null;
    private AppUtils _appUtils = null;
    private FADataManager _dataManager = null;
    private long _caloriesBurned = 0;
    private CustomTabsServiceConnection _customTabsServiceConnection = null;
    private CustomTabsClient _customTabsClient = null;
    private CustomTabsSession _customTabSession = null;
    private PendingIntent _customTabsPendingIntent = null;

    /**
     * Token lifetime in seconds as reported by the redirect; login skips the browser while it is
     * above zero. Only loggedInTimeRemainingSet changes it, so it does not count down by itself.
     */
    private Integer _loggedInTimeRemaining = 0;
    /**
     * This field and the two below are filled by parseHeartRateData after a successful query and
     * stay at 0 or empty until then.
     */
    private Integer _stepsOnDate = 0;
    private Integer _elevatedHeartRateMinutes = 0;
    private String _lastTimeChecked = "";

    /**
     * Invoked from two places: closeChromeCustomTab after a redirect, and queryActivityData on its
     * worker thread.
     */
    private IFitBitInterfaceCallback _fitbitCallback = null;

    interface IFitBitInterfaceCallback {
        void FitBitDataQueryComplete();
        void FitBitLogInFinished();
    };

    private static FitBitInterface sFitBitInterface = null;

    /**
     * Lazily created shared instance; RedirectActivity stores login results through it, so the
     * non-preference state is seen only by callers that use this same instance.
     */
    public static FitBitInterface getInstance() {
        if (sFitBitInterface == null) {
            sFitBitInterface = new FitBitInterface();
        }
        return sFitBitInterface;
    }

    public FitBitInterface() {
        _appPrefs = AppPrefs.getInstance();
        _appUtils = AppUtils.getInstance();
    }

    public void setDataManager(FADataManager dataManager) {
        _dataManager = dataManager;
    }

    public void setFitBitInterfaceCallback(IFitBitInterfaceCallback fbic) {
        _fitbitCallback = fbic;
    }

    /**
     * With the default remaining time of 0 the first call always opens the authorize page; later
     * calls do nothing once a positive lifetime has been stored.
     */
    public void login(Context context) {
        if (this.loggedInTimeRemainingGet() > 0) {
            return;
        }

        showOAuthDialog(context);
    }

    /**
     * Opening the tab is asynchronous: the page launches only when Chrome's Custom Tabs service
     * connects, not when this method returns.
     */
    private void showOAuthDialog(Context context) {
        _customTabsServiceConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                _customTabsClient = client;
                // The connection field is nulled on disconnect, so a late connect after a
                // disconnect does not launch a tab.
                if (_customTabsServiceConnection != null) {
                    launchOAuthDialogInCustomTab(context, _customTabsClient);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _customTabsClient = null;
                _customTabsServiceConnection = null;
            }
        };

        // Binds with the application context so the binding is not tied to the calling activity;
        // if binding fails, nothing launches and only a log line is written.
        boolean result = CustomTabsClient.bindCustomTabsService(context.getApplicationContext(), CHROME_PACKAGE, _customTabsServiceConnection);
        if (result != true) {
            Log.d("FatigueAssistant", "CustomTabsClient.bindCustomTabsService failed");
        }
    }

    public void closeChromeCustomTab() {
        if (_fitbitCallback != null) {
            _fitbitCallback.FitBitLogInFinished();
        }
    }

    /**
     * Warms up the authorize URL through a session, then starts the tab with a Close menu item and
     * Chrome-only intent flags.
     */
    private void launchOAuthDialogInCustomTab(Context context, CustomTabsClient ctc) {
        // With no client the session stays null and the builder below runs without one, so the tab
        // still opens, just without warm-up or navigation callbacks.
        if (ctc != null) {
            CustomTabsCallback callback = new CustomTabsCallback() {
                @Override
                public void onPostMessage(String message, Bundle extras) {
                    super.onPostMessage(message, extras);
                }

                @Override
                public void onMessageChannelReady(Bundle extras) {
                    super.onMessageChannelReady(extras);
                }

                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    super.onNavigationEvent(navigationEvent, extras);
                    if(navigationEvent == CustomTabsCallback.NAVIGATION_FINISHED && _customTabsPendingIntent != null) {
                        Log.d("FatigueAssistant", _customTabsPendingIntent.toString());
                    }
                }
            };

            _customTabSession = ctc.newSession(callback);
            // Hints Chrome to preload the authorize page before launchUrl runs.
            _customTabSession.mayLaunchUrl(Uri.parse(oauthUrl), null, null);
        }

        Intent intent = new Intent(context, CustomTabReceiver.class);
        PendingIntent pi = null;
        // From Android 12 (S) every PendingIntent must declare its mutability, so that branch
        // passes FLAG_MUTABLE; older releases use a broadcast with no flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
        }
        else {
            pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(_customTabSession);
        builder.addMenuItem("Close", pi);
        builder.setToolbarColor(context.getResources().getColor(R.color.fitbit_teal));

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.intent.setPackage(CHROME_PACKAGE);
        // setFlags replaces any existing flags before CLEAR_TOP is added; NO_HISTORY keeps the tab
        // out of the back stack once the user leaves it.
        customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        customTabsIntent.launchUrl(context, Uri.parse(oauthUrl));
    }

    /**
     * These three wrappers are the fallbacks RedirectActivity uses when a value sits in the URL
     * fragment, where Uri.getQueryParameter cannot see it.
     */
    public String findAccessTokenInUrl(String url) { return this.findParameterInUrl(url, "access_token"); }
    public String findUserIdInUrl(String url) { return this.findParameterInUrl(url, "user_id"); }
    public String findExpiresInUrl(String url) { return this.findParameterInUrl(url, "expires_in"); }

    // Returns the value following "name=" up to the next '&' or the end of the url
    private String findParameterInUrl(String url, String name) {
        // Returns null for a null or empty url or when the name does not occur; the first
        // occurrence anywhere in the string is used, and the +1 skips the '='. Example:
        // 'x#access_token=abc&user_id=u1' with 'user_id' gives 'u1'.
        String value = null;
        if (url != null && !url.isEmpty()) {
            int index = url.indexOf(name);
            if (index >= 0) {
                index += (name.length() + 1);
                int endIndex = url.indexOf("&", index);
                if (endIndex < 0) {
                    endIndex = url.length();
                }
                value = url.substring(index, endIndex);
            }
        }

        return value;
    }

    public String fitbitDateFromDate(Date date) {
        return fitbitDateFromDate(date, false);
    }

    // Formats as yyyy-MM-dd, or yyyy-MM-dd-HH-mm-ss when includeTime is set
    public String fitbitDateFromDate(Date date, Boolean includeTime) {
        String retVal = "";

        // Fields are read in the device's default time zone.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        retVal += calendar.get(Calendar.YEAR) + "-";

        // Calendar.MONTH is zero-based, hence the +1 and the >= 9 test: index 8 prints '09' and
        // index 9 prints '10'.
        if (calendar.get(Calendar.MONTH) >= 9) {
            retVal += (calendar.get(Calendar.MONTH) + 1);
        } else {
            retVal += "0" + (calendar.get(Calendar.MONTH) + 1);
        }

        retVal += "-";
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            retVal += "0" + calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            retVal += calendar.get(Calendar.DAY_OF_MONTH);
        }

        if (includeTime) {
            retVal += "-";
            if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {
                retVal += "0" + calendar.get(Calendar.HOUR_OF_DAY);
            } else {
                retVal += calendar.get(Calendar.HOUR_OF_DAY);
            }

            retVal += "-";
            if (calendar.get(Calendar.MINUTE) < 10) {
                retVal += "0" + calendar.get(Calendar.MINUTE);
            } else {
                retVal += calendar.get(Calendar.MINUTE);
            }

            retVal += "-";
            if (calendar.get(Calendar.SECOND) < 10) {
                retVal += "0" + calendar.get(Calendar.SECOND);
            } else {
                retVal += calendar.get(Calendar.SECOND);
            }
        }
        return retVal;
    }

    public Date dateFromFitBitDate(String fitBitDate) {
        // parse(String) may stop after the pattern, so a date-time string also parses here and its
        // time is dropped; unparseable or null input is logged and gives null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf.parse(fitBitDate);

        } catch (ParseException p) {
            p.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public Date dateTimeFromFitBitDate(String fitBitDate) {
        // A date-only string fails here and yields null, which the fallback in
        // durationSecondsBetweenFitBitDates relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        try {
            return sdf.parse(fitBitDate);

        } catch (ParseException p) {
            p.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public Boolean fitbitDatesAreSame(String fitBitDate1, String fitBitDate2) {
        return fitbitDatesAreSame(fitBitDate1, fitBitDate2, false);
    }

    /**
     * Both strings are parsed, then calendar fields are compared from year downward; if either
     * string fails to parse, the result is false rather than an exception.
     */
    public Boolean fitbitDatesAreSame(String fitBitDate1, String fitBitDate2, Boolean includeTime) {
        Date date1 = null;
        if (includeTime) {
            date1 = dateTimeFromFitBitDate(fitBitDate1);
        } else {
            date1 = dateFromFitBitDate(fitBitDate1);
        }

        Date date2 = null;
        if (includeTime) {
            date2 = dateTimeFromFitBitDate(fitBitDate2);
        } else {
            date2 = dateFromFitBitDate(fitBitDate2);
        }

        if (date1 == null || date2 == null) {
            return false;
        }

        Calendar cal1 = new GregorianCalendar();
        cal1.setTime(date1);

        Calendar cal2 = new GregorianCalendar();
        cal2.setTime(date2);

        if (cal1.get(Calendar.YEAR) != cal2.get(Calendar.YEAR)) {
            return false;
        }

        if (cal1.get(Calendar.MONTH) != cal2.get(Calendar.MONTH)) {
            return false;
        }

        if (cal1.get(Calendar.DAY_OF_MONTH) != cal2.get(Calendar.DAY_OF_MONTH)) {
            return false;
        }

        if (includeTime) {
            if (cal1.get(Calendar.HOUR_OF_DAY) != cal2.get(Calendar.HOUR_OF_DAY)) {
                return false;
            }

            if (cal1.get(Calendar.MINUTE) != cal2.get(Calendar.MINUTE)) {
                return false;
            }

            if (cal1.get(Calendar.SECOND) != cal2.get(Calendar.SECOND)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Absolute difference in whole seconds, truncated by integer division. Example: times ending
     * -10-00-00 and -10-01-30 on the same day differ by 90000 ms, giving 90. Callers must pass
     * strings that parse in one of the two forms.
     */
    public long durationSecondsBetweenFitBitDates(String fitBitDate1, String fitBitDate2)
    {
        Date date1 = dateTimeFromFitBitDate(fitBitDate1);
        Date date2 = dateTimeFromFitBitDate(fitBitDate2);

        // Fall back to date-only parsing when a value carries no time part
        if (date1 == null) {
            date1 = dateFromFitBitDate(fitBitDate1);
        }

        if (date2 == null) {
            date2 = dateFromFitBitDate(fitBitDate2);
        }

        long diff = date1.getTime() - date2.getTime();
        if (diff < 0) {
            diff = -diff;
        }
        return (diff/1000);
    }

    public void queryCurrentUserCloudData(String date) {
        // '-' is the Fitbit Web API shorthand for the user who owns the access token.
        queryUserCloudData("-", date);
    }

    public void queryUserCloudData(String user, String date) {
        // Runs the request off the calling thread, since Android forbids network I/O on the main
        // thread; the method returns at once, and any result arrives through the callback.
        Thread backgroundThread = new Thread(new Runnable() {
            public void run() {
                queryActivityData(user, date);
            }
        });
        backgroundThread.start();
    }

    private void queryActivityData(String user, String date) {
        HttpURLConnection urlConnection = null;
        try {
            // An AppPrefs entry named FitBitApiUrl overrides the API host. Example: user '-' and
            // date D request <host>/1/user/-/activities/date/D.json.
            String apiUrl = _appPrefs.preferenceExists("FitBitApiUrl") ? _appPrefs.loadString("FitBitApiUrl") : "https://api.fitbit.com";
            String url = apiUrl + "/1/user/" + user + "/activities/date/" + date + ".json";
            URL apiEndpoint = new URL(url);
            urlConnection = (HttpURLConnection) apiEndpoint.openConnection();

            // The stored token is sent as a Bearer token.
            urlConnection.addRequestProperty("Authorization", "Bearer " + this.accessTokenGet());
            urlConnection.addRequestProperty("client_id", clientID);
            urlConnection.addRequestProperty("code", this.accessTokenGet());

            // getInputStream throws IOException for an error HTTP status, so a rejected token or
            // bad date ends in the catch below with nothing cached and no callback.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String response = AppUtils.convertStreamToString(in);
            Log.d(TAG,"QueryFitBitActivity result: " + response);

            // Caches under the stored user id, not the user argument, and before parsing.
            // setDataManager must have been called first; otherwise the generic catch logs and the
            // query ends here.
            _dataManager.CacheActivity(date, FITBIT_DATA_TYPE, userIdGet(), response);

            this.parseHeartRateData(response);

            // Called on the worker thread, so listeners that touch views must switch to the main
            // thread.
            if (_fitbitCallback != null) {
                _fitbitCallback.FitBitDataQueryComplete();
            }

        } catch (IOException ioe) {
            Log.e(TAG,"QueryFitBitActivity exception: " + ioe.getMessage());
        } catch (Exception e) {
            Log.e(TAG,"QueryFitBitActivity exception: " + e.getMessage());
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Returns null when no token has been saved.
     */
    public String accessTokenGet() {
        String accessTokenValue = null;
        if (_appPrefs.preferenceExists("FitBitOAuthToken")) {
            accessTokenValue = _appPrefs.loadString("FitBitOAuthToken");
        }
        return accessTokenValue;
    }

    public void accessTokenSet(String newAccessTokenValue) {
        _appPrefs.saveString("FitBitOAuthToken", newAccessTokenValue);
    }

    public String userIdGet() {
        String userIdValue = null;
        if (_appPrefs.preferenceExists("FitBitUserID")) {
            userIdValue = _appPrefs.loadString("FitBitUserID");
        }
        return userIdValue;
    }

    public void userIdSet(String newUserIdValue) {
        _appPrefs.saveString("FitBitUserID", newUserIdValue);
    }

    public Integer loggedInTimeRemainingGet() {
        return _loggedInTimeRemaining;
    }

    public void loggedInTimeRemainingSet(Integer timeInterval) {
        _loggedInTimeRemaining = timeInterval;
    }

    public Integer stepsOnDate() {
        return _stepsOnDate;
    }

    public Integer elevatedHeartRateMinutes() {
        return _elevatedHeartRateMinutes;
    }

    public String lastTimeChecked() {
        return _lastTimeChecked;
    }

    // Returns -1 when no cached activity summary exists, 0 on a parse error
    public int kcalsUsedOnDate(String date) {
        // Only the first cached entry (index 0) for the date and stored user is read. A cache that
        // isn't JSON or lacks a summary object makes getJsonObject return null, giving -1, while a
        // summary without an integer caloriesOut throws and leaves 0.
        int kcalsOut = 0;

        try {
            String cache = _dataManager.FetchActivityForDateAndUserAtIndex(date, FITBIT_DATA_TYPE, userIdGet(), 0);
            if (cache != null && cache.length() != 0) {
                JSONObject summaryObj = this.getJsonObject(cache, "summary");
                if (summaryObj != null && summaryObj.length() != 0) {
                    kcalsOut = summaryObj.getInt("caloriesOut");
                } else {
                    kcalsOut = -1;
                }
            } else {
                kcalsOut = -1;
            }

        } catch (JSONException e) {
            Log.e(TAG, "FitBitInterface parsing error for caloriesOut");
        }

        return kcalsOut;
    }

    /**
     * Copies steps and veryActiveMinutes from the response summary and stamps the current time as
     * yyyy-MM-dd-HH-mm-ss. The fields are set in order, so if veryActiveMinutes is missing, steps
     * is already updated but the other two keep their old values.
     */
    private void parseHeartRateData(String result)
    {
        if (result != null && result.length() != 0) {


            try {
                JSONObject summaryObj = this.getJsonObject(result, "summary");
                if (summaryObj != null && summaryObj.length() != 0) {
                    _stepsOnDate = summaryObj.getInt("steps");

                    _elevatedHeartRateMinutes = summaryObj.getInt("veryActiveMinutes");

                    Date timeNow = new Date();
                    _lastTimeChecked = fitbitDateFromDate(timeNow, true);

                }


            } catch (JSONException e) {
                Log.e(TAG, "FitBitInterface parsing error for caloriesOut");
            }
        }
    }

    /**
     * Returns the object under key serialized back to JSON text, or null when the text isn't JSON
     * or the key is missing or not an object.
     */
    private String getJsonValue(String result, String key)
    {
        String value = null;
        try {
            JSONObject item = new JSONObject(result);
            JSONObject itemValue = item.getJSONObject(key);
            value = itemValue.toString();
        } catch (JSONException e) {
            Log.e(TAG,"FitBitInterface parsing json for value " + key + " in " + result);
        }
        return value;
    }

    /**
     * Same null rule as getJsonValue, but returns the JSONObject itself; callers must check for
     * null.
     */
    private JSONObject getJsonObject(String result, String key)
    {
        JSONObject objectValue = null;
        try {
            JSONObject item = new JSONObject(result);
            objectValue = item.getJSONObject(key);
        } catch (JSONException e) {
            Log.e(TAG,"FitBitInterface parsing json for value " + key + " in " + result);
        }
        return objectValue;
    }
}
