/*
 * Shows the licence text until it is accepted and records the answer. showEula returns true at
 * once when the accepted flag is stored. Otherwise it builds and shows the dialog and returns
 * false, and the listener runs only later, if the user presses accept. Refusing or cancelling
 * finishes the activity. readEulaText loads the text from the assets, and closeQuietly closes its
 * reader.
 */
package org.belrarel.android.puzzlebloxlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public final class EulaDialog
{
  public static boolean showEula(final Activity activity, final OnAcceptListener listener)
  {
    boolean rval = false;
    final SharedPreferences prefs = activity.getSharedPreferences("eula", 0);
    if (!prefs.getBoolean("eula.accepted", false))
    {
      // prefer the localized EULA, fall back to the default one
      CharSequence str = readEulaText(activity, Locale.getDefault().getLanguage());
      // Lookup order is the asset "eula-<language>", then "eula", then an empty text if both fail.
      if (str == null)
        str = readEulaText(activity, null);
      if (str == null)
        str = "";
      ViewGroup layout = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.eula, null);
      TextView eulaView = (TextView)layout.findViewById(R.id.eula);
      final CheckBox ckStats = (CheckBox)layout.findViewById(R.id.check_enableOnlineStatistics);
      final CheckBox ckUpdates = (CheckBox)layout.findViewById(R.id.check_enableCheckUpdates);
      // Newlines become <br /> because Html.fromHtml treats them as plain whitespace, which would
      // merge the lines.
      eulaView.setText(Html.fromHtml(str.toString().replace("\n", "<br />")));
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setTitle(R.string.eula_title);
      builder.setCancelable(true);
      builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // The accepted flag is committed before onAccept runs. The checkbox choices are written
          // to the default preferences only after onAccept returns.
          prefs.edit().putBoolean("eula.accepted", true).commit();
          listener.onAccept();
          PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean("enableOnlineStatistics", ckStats.isChecked()).putBoolean("enableCheckUpdates", ckUpdates.isChecked()).commit();
        }
      });
      builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          activity.finish();
        }
      });
      // Cancelling with back is handled the same as refusing.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          activity.finish();
        }
      });
      builder.setView(layout);
      builder.create().show();
    }
    else
    {
      rval = true;
    }
    return rval;
  }

  private static CharSequence readEulaText(Activity activity, String language)
  {
    BufferedReader reader = null;
    try
    {
      String assetName = "eula";
      if (language != null)
        assetName = "eula" + "-" + language;
      // A missing asset makes open throw an IOException. The catch turns it into null, so the
      // caller tries the next name.
      reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(assetName)));
      StringBuilder builder = new StringBuilder();
      while (true)
      {
        String line = reader.readLine();
        if (line == null)
          break;
        // readLine strips line ends, so each line gets '\n' added back.
        builder.append(line).append('\n');
      }
      return builder;
    }
    catch (IOException ex)
    {
      return null;
    }
    finally
    {
      closeQuietly(reader);
    }
  }

  private static void closeQuietly(Closeable closeable)
  {
    // A null reader, left when open failed, is skipped, and errors from close are dropped.
    if (closeable != null)
      try
      {
        closeable.close();
      }
      catch (IOException ex)
      {
      }
  }

  public static interface OnAcceptListener
  {
    public abstract void onAccept();
  }
}
