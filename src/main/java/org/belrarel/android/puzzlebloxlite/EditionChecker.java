package org.belrarel.android.puzzlebloxlite;

import android.content.Context;

import com.dalvarel.LicenseChecker;

/**
 * Tells the app's edition from two facts: a stored coupon access key and an installed full
 * edition signed like this app. Either one makes the full version; without both it is the trial
 * with ads. The lite badge shows the stored access key.
 */
public class EditionChecker extends LicenseChecker
{
    private static final String FULL_PACKAGE = "org.belrarel.android.puzzleblox";

    // Salt of the access key obfuscator
    private static final byte[] SALT = new byte[] { 23, -87, 54, 12, -3, 98, -45, 71, 5, -112, 33, 64, -19, 88, 7, -56, 102, -9, 41, -77 };

    public EditionChecker(Context context)
    {
        super(context, SALT);
    }

    /**
     * True when the stored coupon access key checks out.
     */
    public final boolean hasStoredAccessKey()
    {
        return checkLicense();
    }

    /**
     * True when the full edition, signed like this app, is not installed.
     */
    public final boolean isFullAppMissing()
    {
        return !isSignatureMatching(FULL_PACKAGE);
    }

    public final boolean isFullVersion()
    {
        return hasStoredAccessKey() || !isFullAppMissing();
    }

    public final boolean isTrialEdition()
    {
        return !isFullVersion();
    }

    public final boolean isLite()
    {
        return hasStoredAccessKey();
    }

    public final boolean isAdsEnabled()
    {
        return isTrialEdition();
    }
}
