/*
 * Counts calls in a private "rate" preferences file and, when the count reaches zero, offers to
 * open the app's market page. The counter stops at zero, so the offer comes up at most once.
 * Choosing yes logs the rating event and then starts the market activity.
 */
package org.belrarel.android.puzzlebloxlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Class for prompting a user to rate the application in the market.
 */
public final class RatePrompt
{
    /**
     * Prompts the user once the call counter has run down
     */
    public static void show(final Activity activity)
    {
        SharedPreferences preferences = activity.getSharedPreferences("rate", Context.MODE_PRIVATE);
        // A missing counter starts at 5 and each call stores one less: calls one to four leave 4,
        // 3, 2 and 1, the fifth call reaches 0 and prompts, and every later call skips this
        // branch.
        int rateNow = preferences.getInt("rate.counter", 5);  // Default: 5 times
        if(rateNow > 0) {
            rateNow--;
            preferences.edit().putInt("rate.counter", rateNow).commit();
            if(rateNow == 0) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final String marketPackageName = activity.getPackageName();
                intent.setData(Uri.parse("market://details?id=" + marketPackageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PackageManager mgr = activity.getPackageManager();
                List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // With no activity able to handle the market URI no dialog is shown, but the
                // counter has already reached zero, so the offer never returns.
                if(list.size() > 0) {
                    AlertDialog.Builder box = new AlertDialog.Builder(activity);
                    box.setTitle(R.string.app_name);
                    box.setMessage(R.string.msg_rate_app);
                    box.setIcon(R.drawable.icon);
                    box.setPositiveButton(android.R.string.yes, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            StatsTracker tracker = StatsTracker.getInstance(activity.getApplicationContext());
                            // The event is logged inside its own startSession/endSession pair.
                            // endSession lowers the depth only if it is above zero, so the pair
                            // stays balanced even when tracking is disabled.
                            tracker.startSession(activity);
                            tracker.logEvent(AppConstants.EventNames.appRated);
                            tracker.endSession(activity);
                            activity.startActivity(intent);
                        }
                    });
                    box.setNegativeButton(android.R.string.no, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    box.show();
                }
            }
        }
    }
}
