/*
 * Runs the main screen, which shows today's energy budget as a fuel gauge and the kcals remaining
 * or over budget, and keeps the wearable cloud data behind it up to date. Start-up is a chain of
 * steps, each polled every 500 ms until its permission is granted: write storage (below Android
 * R), then notifications (Tiramisu and up), then body sensors. Only then is the FitBitInterface
 * singleton wired, logged in and registered for callbacks, and the five-minute refresh loop
 * started. Each finished cloud query rebuilds the display from FADataManager records, which are
 * keyed by date, "fitbit" and user id. It then compares the latest sync with the stored snapshot
 * to detect stress events. Dialogs for settings, stress logging and the next-morning feeling
 * question write back to the data manager and preferences, and those values set the next day's
 * budget.
 */
package com.galnoza.fatigueassistant;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.galnoza.fatigueassistant.utils.AppPrefs;
import com.galnoza.fatigueassistant.utils.AppUtils;
import com.galnoza.fatigueassistant.utils.KcalUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The interface callbacks are handled as if they may arrive off the main thread: UI work started
 * from them is posted with runOnUiThread.
 */
public class MainActivity extends AppCompatActivity implements FitBitInterface.IFitBitInterfaceCallback {
    /**
     * The same channel id string must be used both when the channel is created in
     * setupNotifications and when a notification is built in showEnergyWarningNotification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "19940129";
    private static final String TAG = "Fatigue Assistant";
    private static final int GOOGLE_SIGN_IN = 1001;
    /**
     * These request codes are passed to requestPermissions and matched in
     * onRequestPermissionsResult, so they only need to be distinct from each other.
     */
    private static final int PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION = 2001;
    private static final int PERMISSIONS_REQUEST_BODY_SENSORS = 2002;
    private static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 2003;
    private static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 2004;

    private static final int QUERY_TRIGGER_TIME = 6;        // trigger on or after clock hit 6:00 am
    /**
     * autoRefreshFromServer converts this to a delay of 5 * 60 * 1000 = 300,000 ms.
     */
    private static final int AUTO_REFRESH_MINUTES = 5;

    String _versionString = null;

    AppPrefs _appPrefs = null;
    AppUtils _appUtils = null;
    /**
     * Shared singleton that holds every per-date, per-user record read and written here: budgets,
     * stress costs, feelings and sync snapshots.
     */
    FADataManager _dataManager = null;
    NotificationManagerCompat _notificationManager = null;
    /**
     * _notificationManager and this intent stay null until setupNotifications runs, at the end of
     * the permission chain.
     */
    PendingIntent _notificationsIntent = null;
    /**
     * Null until the body-sensors step of the start-up chain assigns it; onResume uses that null
     * to skip refreshing before login, and other methods fetch the singleton lazily.
     */
    FitBitInterface _fitbitInterface = null;
    KcalUtils _kcalUtils = null;

    /**
     * Each polling timer is created on the first failed check and reused for later polls. Once its
     * permission is present, it is cancelled and set back to null.
     */
    private Timer _bodySensorsPermissionsTimer = null;
    private Timer _writeAccessTimer = null;
    private Timer _postNotificationsPermissionsTimer = null;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. It
     * carries the self-reposting auto-refresh runnable, which onDestroy clears.
     */
    private final Handler _refreshHandler = new Handler();

    private TextView _textViewBudgetKcals = null;
    private TextView _textViewRemainingKcals = null;
    private TextView _textViewRemainingLabel = null;
    private ImageView _gaugeNeedleImageView = null;
    /**
     * The needle pivot is computed in onResume from the needle's laid-out size and reapplied on
     * every rotation.
     */
    private int _gaugeNeedleImageViewPivotX = 0;
    private int _gaugeNeedleImageViewPivotY = 0;
    private ImageButton _refreshButton = null;
    private ImageButton _energyLevelWarningButton = null;
    /**
     * True while consecutive syncs keep detecting stress; handleAnyStressEvents asks the user to
     * log the event on the first sync after detection stops, and a logged event resets it.
     */
    private Boolean _stressEventOccuring = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // These initializations have to be done before any possible callbacks to the fitbit interface
        _appPrefs = AppPrefs.getInstance();
        _appPrefs.setContext(this);

        _appUtils = AppUtils.getInstance();
        _kcalUtils = KcalUtils.getInstance();
        _dataManager = FADataManager.getInstance();
        // Registers this activity with the shared data manager.
        _dataManager.setCurrentActivity(this);

        _textViewBudgetKcals = findViewById(R.id.energy_budget);
        _textViewRemainingKcals = findViewById(R.id.energy_remaining);
        _textViewRemainingLabel = findViewById(R.id.remaining_label);
        _gaugeNeedleImageView = findViewById(R.id.gauge_needle);
        
        try {
            // The version label is optional: if the package lookup fails, the stack trace is
            // printed and creation carries on without it.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            _versionString = " ver " + packageInfo.versionName;
            TextView versionTextView = findViewById(R.id.versionStringText);
            if (null != versionTextView) {
                versionTextView.setText(_versionString);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageButton settingsButton = findViewById(R.id.imageButtonSettings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showUserSettingsDialog();
            }
        });

        ImageButton logButton = findViewById(R.id.imageButtonLog);
        logButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showEnergyLogDialog();
            }
        });

        // The refresh icon switches to a busy image in refreshFromServer and back to the normal
        // image at the start of updateMainUI.
        _refreshButton = findViewById(R.id.imageButtonRefresh);
        _refreshButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refreshFromServer(false);
            }
        });

        ImageButton addButton = findViewById(R.id.imageButtonAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passing the current stress flag lets the dialog open with the detected-event
                // message instead of the plain logging prompt.
                showStressEventDialog(_stressEventOccuring);
            }
        });

        _energyLevelWarningButton = findViewById(R.id.energy_budget_warning_button);
        // Stays hidden until updateMainUI finds a budget below the basal metabolic rate.
        _energyLevelWarningButton.setVisibility(View.GONE);
        _energyLevelWarningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEnergyLevelWarning();
            }
        });

        // The request is asynchronous, so its result is not awaited here;
        // ensureWriteAccessThenContinueCreation polls for the grant instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_EXTERNAL_STORAGE);
        }
        ensureWriteAccessThenContinueCreation();
    }

    @Override
    protected void onDestroy() {
          super.onDestroy();
          // Ends the auto refresh loop of this instance
          _refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, intent.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pivot is half the needle's width, and sits 27.5% of its height up from the bottom.
        // For example, a 200 px tall needle gives 200 - (int)(55.0) = 145 px from the top.
        int needleWidth = _gaugeNeedleImageView.getRight() - _gaugeNeedleImageView.getLeft();
        int needleHeight = _gaugeNeedleImageView.getBottom() - _gaugeNeedleImageView.getTop();
        _gaugeNeedleImageViewPivotX = needleWidth / 2;
        _gaugeNeedleImageViewPivotY = needleHeight - (int)(needleHeight * 0.275);
        // Refreshes on every return to the screen, but only after the start-up chain has logged
        // in.
        if (null != _fitbitInterface) {
            refreshFromServer(false);
        }
    }

    /**
     * Polls every 500 ms until write access is granted, which only applies below Android R.
     * Creation does not continue past this point until the permission is granted. Each failed poll
     * schedules the next one on the same Timer.
     */
    private void ensureWriteAccessThenContinueCreation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (null == _writeAccessTimer) {
                    _writeAccessTimer = new Timer();
                }
                _writeAccessTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask.run executes on the Timer's own background thread, so the
                        // re-check is posted back to the UI thread before it touches the activity.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ensureWriteAccessThenContinueCreation();
                            }
                        });
                    }
                }, 500);
                return;
        } else if (null != _writeAccessTimer) {
            _writeAccessTimer.cancel();
            _writeAccessTimer.purge();
            _writeAccessTimer = null;
        }

        // POST_NOTIFICATIONS is only requested on Tiramisu and later; on earlier releases the next
        // step continues at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
        }
        ensurePostNotificationsThenContinue();
    }

    /**
     * Follows the same pattern as the write-access step: it re-checks every 500 ms on a timer and
     * returns early until the notification permission is present. After that it requests body
     * sensors and moves to the next step.
     */
    private void ensurePostNotificationsThenContinue() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (null == _postNotificationsPermissionsTimer) {
                _postNotificationsPermissionsTimer = new Timer();
            }
            _postNotificationsPermissionsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ensurePostNotificationsThenContinue();
                        }
                    });
                }
            }, 500);
            return;
        } else if (null != _postNotificationsPermissionsTimer) {
            _postNotificationsPermissionsTimer.cancel();
            _postNotificationsPermissionsTimer.purge();
            _postNotificationsPermissionsTimer = null;
        }

        // Unlike the earlier steps, BODY_SENSORS is requested on every Android version.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BODY_SENSORS},
                    PERMISSIONS_REQUEST_BODY_SENSORS);
        }
        ensureBodySensorsPermissionsThenContinueCreation();
    }

    /**
     * This is the last permission gate. Until body sensors are granted, nothing below runs, so
     * there is no login, no notification setup and no refresh loop.
     */
    private void ensureBodySensorsPermissionsThenContinueCreation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS) != PackageManager.PERMISSION_GRANTED) {
            if (null == _bodySensorsPermissionsTimer) {
                _bodySensorsPermissionsTimer = new Timer();
            }
            _bodySensorsPermissionsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ensureBodySensorsPermissionsThenContinueCreation();
                        }
                    });
                }
            }, 500);
            return;
        } else if (null != _bodySensorsPermissionsTimer) {
            _bodySensorsPermissionsTimer.cancel();
            _bodySensorsPermissionsTimer.purge();
            _bodySensorsPermissionsTimer = null;
        }

        // The data manager is attached before login, and this activity is registered as the
        // callback right after login is started. FitBitLogInFinished then triggers the first
        // refresh that includes yesterday.
        _fitbitInterface = FitBitInterface.getInstance();
        _fitbitInterface.setDataManager(_dataManager);
        _fitbitInterface.login(this);
        _fitbitInterface.setFitBitInterfaceCallback(this);

        // Get the notification manager ready
        setupNotifications();

        // Start auto refreshing our user's cloud data
        autoRefreshFromServer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results for the storage, notification and body-sensor requests are not read here;
        // the polling methods detect those grants instead.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACTIVITY_RECOGNITION: {
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupNotifications() {
        _notificationManager = NotificationManagerCompat.from(this);

        // Notification channels exist only from Android O onward, so earlier releases skip
        // straight to building the tap intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // NEW_TASK with CLEAR_TASK makes a notification tap start MainActivity in a fresh task
        // instead of stacking on an existing one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // From Android S a PendingIntent must declare its mutability, so FLAG_MUTABLE is passed
        // there and no flags on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            _notificationsIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            _notificationsIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }
    }

    private void showEnergyWarningNotification() {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.notification_remaining_energy_text))
                    .setContentIntent(_notificationsIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // The notification is posted only when POST_NOTIFICATIONS is granted, and any
            // exception while building or posting is logged instead of propagating.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                _notificationManager.notify(19940129, builder.build());
            }
        } catch (Exception e) {
            Log.e(TAG, "MainActivity exception: showEnergyWarningNotification " + e.getMessage());
        }
    }

    /////////////////////////////////
    //
    // IFitBitInterfaceCallback
    //
    /////////////////////////////////

    @Override
    public void FitBitLogInFinished() {
        // When logging in, force a refresh that includes yesterday's cloud data
        refreshFromServer(true);
    }

    /**
     * The UI is updated before stress handling because handleAnyStressEvents overwrites the stored
     * sync snapshot that later comparisons depend on.
     */
    @Override
    public void FitBitDataQueryComplete() {
        Log.d(TAG, "FitBitDataQueryComplete");
        // Update the UI first
        updateMainUiOnMainThread();

        // Now the fitbit interface probably has some data about stress events
        // from the back-end, so handle any stress events
        handleAnyStressEvents();
    }

    /**
     * Each run refreshes and then schedules itself again, so there is one refresh every 300,000 ms
     * until onDestroy removes the handler's callbacks.
     */
    private void autoRefreshFromServer() {
        _refreshHandler.postDelayed(new Runnable() {
            public void run() {
                refreshFromServer(false);
                autoRefreshFromServer();
            }
        }, AUTO_REFRESH_MINUTES * 60 * 1000);
    }

    private void updateMainUiOnMainThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMainUI();
            }
        });
    }

    /**
     * Recomputes the whole display from stored and freshly queried values. Missing values come
     * back as -1. The budget falls back from today's stored budget to yesterday's kcals used, and
     * then to the basal metabolic rate. For example, a stored -1 with 2100 kcals used yesterday
     * gives a budget of 2100.
     */
    private void updateMainUI() {
        if (null == _fitbitInterface) {
            _fitbitInterface = FitBitInterface.getInstance();
        }
        Date today = new Date();
        String todayFitbitDate = _fitbitInterface.fitbitDateFromDate(today);
        Date yesterday = _appUtils.yesterdayDate();
        String yesterdayFitbitDate = _fitbitInterface.fitbitDateFromDate(yesterday);
        try {
            // Always put the refresh icon to the "not busy" state if we're here
            _refreshButton.setImageResource(R.drawable.refresh_icon_64_white);
            // Without saved user settings there is no basal metabolic rate to work with, so the
            // settings dialog opens instead of the gauge.
            if (UserSettings.userSettingsExist()) {
                // Precompute base energy budget - used if sleep data, if any, is not available
                int basalMetabolicRate = getBasalMetabolicRate();
                int yesterdayKcalsUsed = _fitbitInterface.kcalsUsedOnDate(yesterdayFitbitDate);
                int energyBudget = _dataManager.FetchEnergyBudgetForDateAndUserAtIndex(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
                if (-1 == energyBudget) {
                    energyBudget = yesterdayKcalsUsed;
                }
                if (-1 == energyBudget) {
                    energyBudget = basalMetabolicRate;
                }
                // Put the energy budget value into the fuel gauge display
                _textViewBudgetKcals.setText(String.valueOf(energyBudget));

                // Compute additional kcals we may have to add to the energy budget
                // If we've been under stress since we've last checked, the cost
                // for the stress should have already been incurred, but let the
                // day end to compute if this means we are over our energy budget
                int additionalKcalsSpent = _dataManager.FetchAdditionalStressKcalsSpentForDateAndUserAtIndex(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
                // Now we get the total fitbit-reported kcals used so far today, which is
                // the kcals used up until the current time today
                int kcalsBurned = _fitbitInterface.kcalsUsedOnDate(todayFitbitDate);
                // A -1 kcal count means today's data is not available yet; in that case the gauge
                // and the daily notification are left unchanged.
                if (-1 != kcalsBurned) {
                    // Example: a budget of 2000 with 1400 burned and 200 in stress costs gives
                    // 1600 used. The label shows 400 remaining, and the needle angle is 45 - 0.8 *
                    // 90 = -27.
                    if (kcalsBurned + additionalKcalsSpent < energyBudget) {
                        // If the number of kcals remaining is still not zero, show the user how many kcals
                        // remain before the user goes "into the red" (more used than the computed
                        // energy budget for the day)
                        _textViewRemainingKcals.setText(String.valueOf(energyBudget - (kcalsBurned + additionalKcalsSpent)));
                        _textViewRemainingLabel.setText(R.string.remaining);
                        _textViewRemainingLabel.setTextColor(getColor(R.color.white));
                        rotateGaugeNeedle(computeGaugeNeedleAngle((kcalsBurned + additionalKcalsSpent), energyBudget));
                    } else {
                        // The number of kcals remaining is now <= 0 - show how many kcals are currently over budget
                        _textViewRemainingKcals.setText(String.valueOf((kcalsBurned + additionalKcalsSpent) - energyBudget));
                        _textViewRemainingLabel.setText(R.string.over);
                        _textViewRemainingLabel.setTextColor(getColor(R.color.red));
                        // When over budget, the needle is pinned at the -45 end of the gauge.
                        rotateGaugeNeedle(-45);
                    }
                }
                String feeling = _dataManager.FetchUserFeelingForDateAndUserAtIndex(yesterdayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
                // If after the query time today and got yesterday's kcals data but don't have a feeling for yesterday, ask for that now
                if (_appUtils.isItAfterTime(QUERY_TRIGGER_TIME)) {
                    if (-1 != yesterdayKcalsUsed) {
                        if (null == feeling || 0 == feeling.length()) {
                            // User hasn't answered yesterday's feeling question yet, so give the user a chance
                            showQueryUserFeelingDialog(yesterdayFitbitDate, todayFitbitDate);
                        }
                    }
                }
                if (-1 != kcalsBurned) {
                    Boolean showEnergyNotification = false;
                    Date dateEnergyNotificationShown = null;
                    // The last-shown date is kept in preferences as an ISO 8601 string, which
                    // limits the warning to one per calendar day.
                    if (_appPrefs.preferenceExists("dateEnergyNotificationShown")) {
                        String dateEnergyNotificationShownString = _appPrefs.loadString("dateEnergyNotificationShown");
                        dateEnergyNotificationShown = _appUtils.string8601ToDate(dateEnergyNotificationShownString);
                    }
                    double percentageEnergySpent = (kcalsBurned + additionalKcalsSpent) / (double)energyBudget;
                    // Example: 1600 of 2000 kcals is 0.8, which is above 0.75. The warning fires
                    // if it has not been shown today, and today's timestamp is saved before
                    // posting.
                    if (percentageEnergySpent > 0.75F && (null == dateEnergyNotificationShown || _appUtils.isBeforeToday(dateEnergyNotificationShown))) {
                        showEnergyNotification = true;
                        _appPrefs.saveString("dateEnergyNotificationShown", _appUtils.dateTimeStampFormat8601());
                    }
                    if (showEnergyNotification) {
                        showEnergyWarningNotification();
                    }
                }
                // Flags a budget below the basal metabolic rate; the button opens EnergyWarning.
                if (-1 != energyBudget && energyBudget < basalMetabolicRate) {
                    _energyLevelWarningButton.setVisibility(View.VISIBLE);
                } else {
                    _energyLevelWarningButton.setVisibility(View.GONE);
                }
            } else {
                showUserSettingsDialog();
            }
        }
        catch (Exception e) {
            Log.e(TAG, "MainActivity exception: updateMainUI " + e.getMessage());
        }
    }

    /**
     * Works as a two-state tracker. Detection keeps _stressEventOccuring true; the first sync that
     * no longer detects stress after a detecting run prompts the user to log it. The current sync
     * values are then stored as the snapshot for the next comparison.
     */
    private void handleAnyStressEvents() {
        // Handle any energy budget adjustments
        if (null == _fitbitInterface) {
            _fitbitInterface = FitBitInterface.getInstance();
        }
        Date today = new Date();
        String todayFitbitDate = _fitbitInterface.fitbitDateFromDate(today);
        // First, if a stress event has occurred, prompt the user to confirm the energy
        // cost of the stress event
        Boolean stressEventOccured = hasStressEventOccurred();
        if (stressEventOccured) {
            _stressEventOccuring = true;
        } else {
            if (_stressEventOccuring) {
                // Posted to the UI thread because this runs from the query-complete callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showStressEventDialog(true);
                    }
                });
            }
            _stressEventOccuring = false;
        }
        // Store some data that is used to determine if a stress event has occurred
        _dataManager.SetLastTimeChecked(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), _fitbitInterface.lastTimeChecked());
        _dataManager.SetStepsOnDate(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), _fitbitInterface.stepsOnDate());
        _dataManager.SetElevatedHeartRateMinutes(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), _fitbitInterface.elevatedHeartRateMinutes());
    }

    /**
     * Reports stress only when time has passed since the stored sync and heart-rate minutes rose
     * by more than 4 without matching walking. For example, 30 minutes elapsed, elevated minutes
     * going from 3 to 10 and 100 more steps gives 200 steps per hour, which is below 250, so the
     * result is true.
     */
    private Boolean hasStressEventOccurred() {
        if (null == _fitbitInterface) {
            _fitbitInterface = FitBitInterface.getInstance();
        }
        Date today = new Date();
        String todayFitbitDate = _fitbitInterface.fitbitDateFromDate(today);
        String currentLastTimeChecked = _fitbitInterface.lastTimeChecked();
        String lastLastTimeChecked = _dataManager.FetchLastTimeCheckedForDateAndUserAtIndex(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);

        if (null == lastLastTimeChecked || _fitbitInterface.fitbitDatesAreSame(currentLastTimeChecked, lastLastTimeChecked, true)) {
            // If there were no fitbit data synchronization performed, then we may not be able to determine
            // for sure if a stress event has occured. Without a stored snapshot (the day's first
            // sync) there is nothing to compare with: this sync's snapshot becomes the baseline.
            return false;
        }

        int currentElevatedHeartRateMinutes = _fitbitInterface.elevatedHeartRateMinutes();
        int lastElevatedHeartRateMinutes = _dataManager.FetchElevatedHeartRateMinutesForDateAndUserAtIndex(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
        // Unchanged elevated-minute totals end the check early, before steps and time are fetched.
        if (currentElevatedHeartRateMinutes == lastElevatedHeartRateMinutes) {
            // No additional elevated hr minutes so no stress event occurred
            return false;
        }

        int currentSteps = _fitbitInterface.stepsOnDate();
        int lastSteps = _dataManager.FetchStepsOnDateForDateAndUserAtIndex(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);

        long elapsedSeconds = _fitbitInterface.durationSecondsBetweenFitBitDates(currentLastTimeChecked, lastLastTimeChecked);
        // Integer division drops partial minutes: 119 s becomes 1 minute, and anything under 60 s
        // becomes 0 and returns false.
        long elapsedMinutes = elapsedSeconds / 60;
        if (0 >= elapsedMinutes) {
            // If no minutes have passed, can't compute a stress event
            return false;
        }
        int additionalElevatedHeartRateMinutes = currentElevatedHeartRateMinutes - lastElevatedHeartRateMinutes;
        if (additionalElevatedHeartRateMinutes <= 4) {
            // We need more than 4 additional elevated heart rate minutes to consider a stress event
            return false;
        }

        int additionalSteps = currentSteps - lastSteps;
        double elapsedHours = (double)elapsedMinutes / 60.0F;
        // With 200 steps over 0.5 hours this gives 400 steps per hour, which counts as walking;
        // the cast truncates any fraction.
        int stepsPerHour = (int)(additionalSteps / elapsedHours);
        if (stepsPerHour >= 250) {
            // Minutes with the heart rate elevated are explained by walking
            return false;
        }
        return true;
    }

    /**
     * The StressEventLogging singleton gets a new listener on every call. Only an OK with a
     * non-empty severity clears the stress flag, adds the energy drain and redraws the display.
     */
    private void showStressEventDialog(Boolean stressEventDetected) {
        String message = getResources().getString(R.string.log_stress_event);
        if (stressEventDetected) {
            message = getResources().getString(R.string.stress_event_detected);
        }
        StressEventLogging stressEventLogging = StressEventLogging.getInstance();
        stressEventLogging.setOkCancelListener(new StressEventLogging.OkCancelResultListener() {
            @Override
            public void onOkCancelResult(boolean ok, String severityLevel) {
                if (ok) {
                    if (severityLevel != null && !severityLevel.isEmpty()) {
                        _stressEventOccuring = false;
                        // User is logging a stress event. Check the severity level and adjust the user's energy budget accordingly.
                        addStressEventEnergyDrain(severityLevel);
                        updateMainUI();
                    }
                }
            }
        });
        stressEventLogging.showDialog(this, this, message);
    }

    /**
     * The cost accumulates: each logged event adds a share of today's stored budget to the stored
     * stress kcals. For example, a budget of 2000 with 150 already spent and "exhausted" stores
     * 150 + 500 = 650.
     */
    private void addStressEventEnergyDrain(String severity) {
        if (null == _fitbitInterface) {
            _fitbitInterface = FitBitInterface.getInstance();
        }
        Date today = new Date();
        String todayFitbitDate = _fitbitInterface.fitbitDateFromDate(today);
        int energyBudget = _dataManager.FetchEnergyBudgetForDateAndUserAtIndex(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
        int stressCost = _dataManager.FetchAdditionalStressKcalsSpentForDateAndUserAtIndex(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), 0);
        // Switching on a null String would throw, so severity must be non-null; the one caller
        // checks it first.
        switch (severity) {
            case "tired":
                // Integer division: with a missing budget of -1, both -1 / 10 and -1 / 4 truncate
                // to 0, so nothing is added.
                stressCost += energyBudget / 10;
                break;
            case "exhausted":
                stressCost += energyBudget / 4;
                break;
            case "ok":
            default:
                // noop
                break;
        }

        _dataManager.SetAdditionalStressKcalsSpent(todayFitbitDate, "fitbit", _fitbitInterface.userIdGet(), stressCost);
    }

    /**
     * Redraws the display only when the dialog is confirmed and settings now exist, because
     * updateMainUI would otherwise reopen this dialog.
     */
    private void showUserSettingsDialog() {
        UserSettings userSettings = UserSettings.getInstance();
        userSettings.setOkCancelListener(new UserSettings.OkCancelResultListener() {
            @Override
            public void onOkCancelResult(boolean ok) {
                if (ok && UserSettings.userSettingsExist()) {
                    // Refresh the main display with any changes made
                    updateMainUI();
                }
            }
        });
        userSettings.showDialog(this, this);
    }

    private void showEnergyLogDialog() {
        EnergyBudgetLog energyBudgetLog = EnergyBudgetLog.getInstance();
        energyBudgetLog.showDialog(this, this);
    }

    /**
     * Today's data is queried on every refresh. Yesterday is added on login so its kcals are
     * available for the budget fallback and the morning feeling question. The busy icon stays on
     * until updateMainUI runs.
     */
    private void refreshFromServer(boolean includeYesterday) {
        if (null == _fitbitInterface) {
            _fitbitInterface = FitBitInterface.getInstance();
        }
        Date today = new Date();
        String todayFitbitDate = _fitbitInterface.fitbitDateFromDate(today);
        _fitbitInterface.queryCurrentUserCloudData(todayFitbitDate);
        _refreshButton.setImageResource(R.drawable.busy_icon_64_white);

        if (includeYesterday) {
            Date yesterday = _appUtils.yesterdayDate();
            String yesterdayFitbitDate = _fitbitInterface.fitbitDateFromDate(yesterday);
            _fitbitInterface.queryCurrentUserCloudData(yesterdayFitbitDate);
        }
    }

    /**
     * On OK, the listener stores the feeling and yesterday's kcals, then works out a base budget
     * for yesterday and derives today's budget from it. Here zero or a negative value counts as
     * missing, not just -1.
     */
    private void showQueryUserFeelingDialog(final String dateToAskFor, final String dateToComputeFor) {

        NextDayQuery nextDayQuery = NextDayQuery.getInstance();
        nextDayQuery.setOkCancelListener(new NextDayQuery.OkCancelResultListener() {
            @Override
            public void onOkCancelResult(boolean ok, String selection) {
                // A cancelled question stores nothing, so the next refresh asks again
                if (!ok) {
                    return;
                }
                // Storing the query result will cause the query dialog to stop being displayed on next UI refresh
                // Record the fact that the user feels either "tired", "ok", "well", "great" when not logging a stress event
                _dataManager.SetUserFeeling(dateToAskFor, "fitbit", _fitbitInterface.userIdGet(), selection);
                // Query the wearable service for kcals used for the query date
                int kcalsUsed = _fitbitInterface.kcalsUsedOnDate(dateToAskFor);
                if (0 < kcalsUsed) {
                    _dataManager.SetKcalsUsed(dateToAskFor, "fitbit", _fitbitInterface.userIdGet(), kcalsUsed);
                }
                int dailyEnergyBudget = _dataManager.FetchEnergyBudgetForDateAndUserAtIndex(dateToAskFor, "fitbit", _fitbitInterface.userIdGet(), 0);
                // Falls back from yesterday's stored budget to yesterday's kcals used, and then to
                // the basal metabolic rate.
                if (0 >= dailyEnergyBudget) {
                    // Seems to not have been previously stored, maybe no sleep data
                    // Default to previous day's kcals used, or the user's basal
                    // metabolic rate if that data is not available (similar to least
                    // worst assumption)
                    dailyEnergyBudget = _fitbitInterface.kcalsUsedOnDate(dateToAskFor);
                    if (0 >= dailyEnergyBudget) {
                        dailyEnergyBudget = getBasalMetabolicRate();
                    }
                }
                int adjustedDailyEnergyBudget = setTodaysEnergyBudget(dateToComputeFor, dateToAskFor, dailyEnergyBudget, kcalsUsed, selection);
                if (0 < adjustedDailyEnergyBudget) {
                    _dataManager.SetDailyEnergyBudget(dateToComputeFor, "fitbit", _fitbitInterface.userIdGet(), adjustedDailyEnergyBudget);
                }
            }
        });
        nextDayQuery.showDialog(this, this, dateToAskFor);
    }

    /**
     * The dialog is passed the user's basal metabolic rate computed from stored settings.
     */
    private void showEnergyLevelWarning() {
        int basalMetabolicRate = getBasalMetabolicRate();
        EnergyWarning energyWarning = EnergyWarning.getInstance();
        energyWarning.showDialog(this, this, basalMetabolicRate);
    }

    /**
     * Maps the fraction of budget used onto +45 to -45 degrees: 0% gives 45, 50% gives 0 and 100%
     * gives -45. updateMainUI only calls it when usage is below the budget.
     */
    private int computeGaugeNeedleAngle(int kcalsUsed, int energyBudget) {
        final double halfCircleDegrees = 45.0F;
        final double fullCircleDegrees = halfCircleDegrees * 2;
        double percentageUsed = (double)kcalsUsed / energyBudget;
        return (int)Math.round(halfCircleDegrees - (percentageUsed * fullCircleDegrees));
    }

    /**
     * The pivot from onResume is reapplied on every rotation, so the needle turns about the same
     * point.
     */
    private void rotateGaugeNeedle(int angle) {
        _gaugeNeedleImageView.setRotation(angle);
        _gaugeNeedleImageView.setPivotX(_gaugeNeedleImageViewPivotX);
        _gaugeNeedleImageView.setPivotY(_gaugeNeedleImageViewPivotY);
    }

    /**
     * Profile values are stored as strings, and Integer.parseInt throws if any of them is missing
     * or not numeric. The rate from KcalUtils is rounded to the nearest whole kcal.
     */
    private int getBasalMetabolicRate() {
        String userGender = _appPrefs.loadString("userGender");
        String age = _appPrefs.loadString("userAge");
        String heightCms = _appPrefs.loadString("userHeightCms");
        String weightKgs = _appPrefs.loadString("userWeightKgs");
        return (int)Math.round(_kcalUtils.basalMetabolicRate(userGender, Integer.parseInt(age), Integer.parseInt(heightCms), Integer.parseInt(weightKgs)));
    }

    private int setTodaysEnergyBudget(final String dateToComputeFor, final String dateToLookFor, int dailyEnergyBudget, int kcalsUsed, String response) {
        // Derives today's energy budget from how the user says they felt after yesterday
        // ("ok", "well", "great", "tired" or "exhausted"), stores it and the adjustment
        // against yesterday's budget, and returns it
        int energyBudget = 0;
        int energyAdjustment = 0;
        // The basal metabolic rate is used as the "exhausted" and default budget and as the base
        // for the minimum floor below.
        int basalMetabolicRate = getBasalMetabolicRate();

        switch (response) {
            case "tired":    // Keep yesterday's budget if it was overspent, otherwise cut it to 90%
                if (kcalsUsed > dailyEnergyBudget) {
                    energyBudget = dailyEnergyBudget;
                } else {
                    energyBudget = (int)(dailyEnergyBudget * 0.9);
                }
                break;
            // An "exhausted" day resets the budget to the full basal metabolic rate, which the
            // 97.5% floor leaves unchanged.
            case "exhausted":
                energyBudget = getBasalMetabolicRate();
                break;
            // Uses the running average of good days, and falls back to yesterday's budget while no
            // average has been recorded.
            case "ok":
                energyBudget = averageGoodDayBudget();
                if (0 >= energyBudget) {
                    energyBudget = dailyEnergyBudget;
                }
                break;
            case "well":
                // Records yesterday's kcals as a good day, then keeps the larger of kcals used and
                // yesterday's budget.
                addAnotherGoodDay(kcalsUsed);
                if (kcalsUsed > dailyEnergyBudget) {
                    energyBudget = kcalsUsed;
                } else {
                    energyBudget = dailyEnergyBudget;
                }
                break;
            case "great":
                addAnotherGoodDay(kcalsUsed);
                // Example: a budget of 2000 gives (int)200.0 + 2000 = 2200, unless more than 2000
                // kcals were actually used, in which case that amount is kept.
                int greatBudget = (int)(dailyEnergyBudget * 0.1) + dailyEnergyBudget;
                if (kcalsUsed > dailyEnergyBudget) {
                    energyBudget = kcalsUsed;
                } else {
                    energyBudget = greatBudget;
                }
                break;
            default:
                // Any unrecognised response falls back to the basal metabolic rate.
                energyBudget = basalMetabolicRate;
                break;
        }
        // Never make the energy budget less than 97.5% of the user's basal metabolic rate
        final int minimumEnergyBudget = (int)(basalMetabolicRate * 0.975);
        // Example: a rate of 1600 gives a floor of (int)1560.0 = 1560, so a "tired" result of 1500
        // is raised to 1560.
        if (energyBudget < minimumEnergyBudget) {
            energyBudget = minimumEnergyBudget;
        }

        // Now compute the adjustment from the previous day's energy budget
        energyAdjustment = energyBudget - dailyEnergyBudget;
        // The adjustment is stored against yesterday's date. For example, a "great" result of 2200
        // over a budget of 2000 stores +200.
        _dataManager.SetKcalAdjustment(dateToLookFor, "fitbit", _fitbitInterface.userIdGet(), energyAdjustment);

        if (0 < energyBudget) {
            _dataManager.SetDailyEnergyBudget(dateToComputeFor, "fitbit", _fitbitInterface.userIdGet(), energyBudget);
        }

        // Update the rest of the UI
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                updateMainUiOnMainThread();
            }
        },100);

        return energyBudget;
    }

    /**
     * Callers treat 0 or less as meaning no good-day average has been recorded yet.
     */
    private int averageGoodDayBudget() {
        return _appPrefs.loadInteger("averageGoodDayBudget");
    }

    /**
     * Keeps an incremental mean in preferences. The first good day stores its kcals with a count
     * of 1. After that, an average of 2000 over 3 days plus a day of 2400 becomes (6000 + 2400) /
     * 4 = 2100 with a count of 4. The average is saved as an int, so truncation builds up across
     * days.
     */
    private void addAnotherGoodDay(int kcalsUsed) {
        double runningTotal;
        int goodDays = _appPrefs.loadInteger("averageGoodDays");
        int adjustedEnergyBudget;

        if (0 == goodDays) {
            adjustedEnergyBudget = kcalsUsed;
            _appPrefs.saveInteger("averageGoodDays", 1);
            _appPrefs.saveInteger("averageGoodDayBudget", adjustedEnergyBudget);
        } else {
            runningTotal = _appPrefs.loadInteger("averageGoodDayBudget");
            runningTotal *= goodDays;
            runningTotal += kcalsUsed;
            goodDays++;
            adjustedEnergyBudget = (int)(runningTotal / goodDays);
            _appPrefs.saveInteger("averageGoodDayBudget", adjustedEnergyBudget);
            _appPrefs.saveInteger("averageGoodDays", goodDays);
        }
    }
}
