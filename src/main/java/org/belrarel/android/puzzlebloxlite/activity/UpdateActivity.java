package org.belrarel.android.puzzlebloxlite.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import org.belrarel.android.puzzlebloxlite.AppConstants;
import org.belrarel.android.puzzlebloxlite.PuzzleBloxApplication;
import org.belrarel.android.puzzlebloxlite.R;

public class UpdateActivity extends OnlineStatsActivity {

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        try {
            PackageInfo packageInfo;

            // The package info is used only for its package name in the store link.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                
                marketIntent.setData(Uri.parse("market://details?id=" + packageInfo.packageName));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                UpdateActivity.this.startActivity(marketIntent);
            } catch (ActivityNotFoundException ex) {
                // Tells the user no market app was found before the web fallback is tried.
                Toast.makeText(getApplicationContext(), R.string.msg_nomarket, Toast.LENGTH_LONG).show();
                trackError(AppConstants.EventNames.marketError, ex.getMessage(), UpdateActivity.class.getName());
                try {
                    Intent newIntent = new Intent(Intent.ACTION_VIEW);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Lite and full builds point to different update pages stored as string
                    // resources.
                    if (((PuzzleBloxApplication) getApplication()).getManager().isLite()) {
                        newIntent.setData(Uri.parse(getResources().getString(R.string.url_puzzleblox_update)));
                    } else {
                        newIntent.setData(Uri.parse(getResources().getString(R.string.url_puzzleblox_update_full)));
                    }
                    startActivity(newIntent);
                } catch (ActivityNotFoundException ex1) {}
            }
        } catch (PackageManager.NameNotFoundException e) { }

        // Runs on every path, since this activity shows no layout of its own.
        finish();
    }
}
