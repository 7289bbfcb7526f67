package org.belrarel.android.puzzlebloxlite;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the app store for the newest version code of this package.
 */
public class UpdateChecker
{
    private final Context context;

    public UpdateChecker(Context context)
    {
        this.context = context;
    }

    /**
     * @return true when the store's version code is higher than the installed one
     * @throws UpdateException when the store cannot be reached or its answer cannot be read
     */
    public boolean isUpdateAvailable() throws UpdateException
    {
        try
        {
            String packageName = context.getPackageName();
            URL url = new URL(context.getString(R.string.url_update_check) + "version?id=" + packageName);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = reader.readLine();
                reader.close();
                if (line == null)
                    throw new UpdateException("Empty answer from " + url);
                int storeVersion = Integer.parseInt(line.trim());
                int installedVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                return storeVersion > installedVersion;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (UpdateException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new UpdateException("Update check failed: " + e.getMessage(), e);
        }
    }

    /**
     * The store could not be reached or its answer could not be read.
     */
    public static class UpdateException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public UpdateException(String message)
        {
            super(message);
        }

        public UpdateException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
