/*
 * Decides on each call of show whether to ask the user for a rating, and if so shows a
 * three-button dialog. Callers set the phrases, the target URI and the two thresholds first, then
 * call show once per launch. Thresholds that were never set are 0, so the first show already
 * prompts. Launch count, first launch time and a never-ask flag live in a private preferences
 * file, and the dialog's buttons write to it as well: now and never set the flag, while later
 * clears the counters.
 */
package de.galnora.a7nord.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import de.galnora.a7nord.util.designbycontract.Precondition;

/**
 * Asks the user to rate the app, once the app has been launched often enough over enough days.
 * Launches and the first launch time are kept in the shared preferences.
 */
public class AppRater {

    private static final String LOG_TAG = AppRater.class.getName();

    private static final String PREFERENCES_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launchCount";
    private static final String KEY_FIRST_LAUNCH_TIME = "firstLaunchTime";
    private static final String KEY_NEVER_ASK = "neverAsk";

    /**
     * A long, so daysBeforePrompt * DAY_IN_MS is computed in long arithmetic and a large day count
     * cannot overflow int.
     */
    private static final long DAY_IN_MS = 24L * 60 * 60 * 1000;

    private final Context context;
    private int titleId;
    private int messageId;
    private int nowId;
    private int laterId;
    private int neverId;
    private String targetUri;
    private int daysBeforePrompt;
    private int launchesBeforePrompt;

    public AppRater(@NonNull Context context) {
        Precondition.parameterIsNotNull(context, "context");
        this.context = context;
    }

    public void setPhrases(@StringRes int titleId, @StringRes int messageId, @StringRes int nowId, @StringRes int laterId, @StringRes int neverId) {
        this.titleId = titleId;
        this.messageId = messageId;
        this.nowId = nowId;
        this.laterId = laterId;
        this.neverId = neverId;
    }

    /**
     * The page that "now" opens with ACTION_VIEW.
     */
    public void setTargetUri(@NonNull String targetUri) {
        Precondition.parameterIsNotNull(targetUri, "targetUri");
        this.targetUri = targetUri;
    }

    public void setDaysBeforePrompt(int daysBeforePrompt) {
        this.daysBeforePrompt = daysBeforePrompt;
    }

    public void setLaunchesBeforePrompt(int launchesBeforePrompt) {
        this.launchesBeforePrompt = launchesBeforePrompt;
    }

    /**
     * Counts this launch. The dialog shows when the launch count and the days since the first
     * launch both reach their thresholds, unless the user has chosen never.
     */
    public void show() {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences.getBoolean(KEY_NEVER_ASK, false)) {
            return;
        }
        final long now = System.currentTimeMillis();
        // The stored count plus this launch, so the first call stores 1.
        final int launchCount = preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1;
        // A missing first launch time defaults to now, so the first call records its own time and
        // later calls keep it. For example, with daysBeforePrompt 3, a launch 2 days later
        // compares 2 days' worth of milliseconds against 3 days' worth, and no dialog shows.
        final long firstLaunchTime = preferences.getLong(KEY_FIRST_LAUNCH_TIME, now);
        // Both values are written back on every counted launch, even when the dialog then shows;
        // apply writes them in the background.
        preferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount).putLong(KEY_FIRST_LAUNCH_TIME, firstLaunchTime).apply();

        // Both thresholds must be met. With 5 launches required, the fifth call past the day limit
        // is the first to prompt. Each later launch prompts again unless a button resets the
        // counters or sets the flag.
        if (launchCount >= launchesBeforePrompt && now - firstLaunchTime >= daysBeforePrompt * DAY_IN_MS) {
            Log.i(LOG_TAG, "asking for a rating after " + launchCount + " launches");
            showDialog(preferences);
        }
    }

    private void showDialog(final SharedPreferences preferences) {
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(nowId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rating is final: the flag stops every later show before it counts
                        // anything.
                        preferences.edit().putBoolean(KEY_NEVER_ASK, true).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri)));
                    }
                })
                .setNeutralButton(laterId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the count starts afresh with the next launch
                        preferences.edit().remove(KEY_LAUNCH_COUNT).remove(KEY_FIRST_LAUNCH_TIME).apply();
                    }
                })
                .setNegativeButton(neverId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(KEY_NEVER_ASK, true).apply();
                    }
                })
                .show();
    }
}
