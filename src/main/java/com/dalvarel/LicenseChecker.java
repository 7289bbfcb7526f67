package com.dalvarel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.ValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.SSLException;

/**
 * Checks the licensing state of this application by a stored access key, which can be obtained by activating a coupon.
 */
public class LicenseChecker {
	private static final String TAG = LicenseChecker.class.getSimpleName();

	private final Context context;
	private final AESObfuscator licenseChecker;

	// caching license installation Id
	private static String cachedInstallId = null;

	/**
	 * Create the object, to check the licensing state
	 */
	public LicenseChecker(Context context, byte[] publicKey) {
		this.context = context;
		licenseChecker = new AESObfuscator(publicKey,
				context.getPackageName(), getInstallationId(context));
	}

	/**
	 * Creates random string labeled "installation" and stores it into local app storage.
	 */
	public static synchronized String getInstallationId(Context context) {
		if (cachedInstallId == null) {
			File installationFile = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installationFile.exists()) {
					String installationId = UUID.randomUUID().toString();
					FileOutputStream fos = new FileOutputStream(installationFile);
					fos.write(installationId.getBytes());
					fos.close();
				}
				RandomAccessFile f = new RandomAccessFile(installationFile, "r");
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				f.close();
				cachedInstallId = new String(bytes);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return cachedInstallId;
	}

	/**
	 * Look if there is a stored access key stored.
	 */
	private boolean hasStoredAccessKey() {
		boolean hasKey = false;
		SharedPreferences sharedPreferences = context.getSharedPreferences("licensing", Context.MODE_PRIVATE);
		if (sharedPreferences.contains("access_key") && sharedPreferences.contains("obfu_access_key")) {
			String access_key = sharedPreferences.getString("access_key", "");
			String obfu_access_key = sharedPreferences.getString("obfu_access_key", "");
			try {
				hasKey = access_key.equals(licenseChecker.unobfuscate(obfu_access_key));
			} catch (ValidationException e) {
				e.printStackTrace();
				hasKey = false;
			}
		}
		return hasKey;
	}

	protected final Context getContext() {
		return context;
	}

	/**
	 * Look if other package is signed with the same certificate.
	 * 
	 * @param otherPackage Pack name of other package
	 * @return True if both packages are signed with the same certificate
	 */
	public final boolean isSignatureMatching(String otherPackage) {
		return context.getPackageManager().checkSignatures(otherPackage, context.getPackageName()) == PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * Checks if user set a valid coupon code. In case of VALID response, an access key is stored.
	 * 
	 * @param hostname Hostname. For example "license.example"
	 * @param coupon Coupon code to check.
	 * @return True if the last response line was VALID.
	 */
	public final boolean activateCoupon(String hostname, String coupon) {
		boolean isValid = false;
		try {
			URL url = new URL(new StringBuffer("https://").append(hostname).append("/").append(coupon).toString());
			BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (TextUtils.equals(line.trim(), "INVALID")) {
					Log.e(TAG, "Failed to activate coupon. Coupon is invalid.");
					isValid = false;
				} else if (TextUtils.equals(line.trim(), "VALID")) {
					Log.i(TAG, "Successfully activated coupon.");
					SharedPreferences prefs = context.getSharedPreferences("licensing", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					String accessKey = UUID.randomUUID().toString();
					String obfuAccessKey = licenseChecker.obfuscate(accessKey);
					edit.putString("access_key", accessKey).putString("obfu_access_key", obfuAccessKey).commit();
					isValid = true;
				} else {
					Log.i(TAG, "Failed to activate coupon. Unexpected response: " + line);
					isValid = false;
				}
			}
			reader.close();
		} catch (MalformedURLException e) {
			Log.e(TAG, "Failed to activate coupon: " + e.getMessage(), e);
			isValid = false;
		} catch (SSLException e) {
			Log.e(TAG, "Host certificate is not valid.", e);
		} catch (IOException e) {
			Log.e(TAG, "Failed to activate coupon: " + e.getMessage(), e);
			isValid = false;
		} catch (Exception e) {
			Log.e(TAG, "Failed to activate coupon: " + e.getMessage(), e);
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Checks whether a valid access key has been stored.
	 * 
	 * @return <code>true</code> if a valid access key is stored
	 */
	public boolean checkLicense() {
		return hasStoredAccessKey();
	}
}
