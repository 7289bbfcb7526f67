/*
 * Stores one serializable object as encoded text in the default shared preferences, tagged with
 * the app's version code. hasSavedGame and loadGame accept a save only when its stored version
 * equals the current one, so after an app update older saves are ignored. clearSavedGame removes
 * both keys together.
 */
package org.belrarel.android.puzzlebloxlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import com.game.core.util.TextCodec;

public final class GameSaveManager
{
    private Context context;
    private int appVersionCode;
    private SharedPreferences preferences;
 
    public GameSaveManager(Context context)
    {
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            this.appVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 is also the default that the readers use when the gameSaveVersion key is missing.
            // So if this lookup fails, a stored state with no version key still counts as present.
            this.appVersionCode = -1;
            e.printStackTrace();
        }
    }
 
    public final void saveGame(Serializable data)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(out);
            objectOut.writeObject(data);
            // Preferences only hold strings, so the serialized bytes are turned into text with
            // TextCodec; loadGame reverses this with TextCodec.decode.
            String encodedData = new String(TextCodec.encode(out.toByteArray()));
            // The state and its version are written in one edit and committed together, so the
            // pair that the readers compare stays consistent.
            preferences.edit().
                putString("gameSaveState", encodedData).
                putInt("gameSaveVersion", this.appVersionCode).
                commit();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public final boolean hasSavedGame()
    {
        boolean present = false;
 
        int savedVersion = preferences.getInt("gameSaveVersion", -1);
        if(preferences.contains("gameSaveState") &&
           (this.appVersionCode == savedVersion))
        {
            present = true;
        }
 
        return present;
    }
    public final Object loadGame()
    {
        Object data = null;
 
        try {
            String encodedData = preferences.getString("gameSaveState", null);
            int savedVersion = preferences.getInt("gameSaveVersion", -1);
            // A version mismatch returns null without decoding anything, by the same rule as
            // hasSavedGame. Any failure while decoding or deserializing is caught and also yields
            // null.
            if((encodedData != null) && (this.appVersionCode == savedVersion))
            {
                byte[] bytes = TextCodec.decode(encodedData);
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                ObjectInputStream objectIn = new ObjectInputStream(in);
                data = objectIn.readObject();
            }
        } catch (Exception e) {
            data = null;
            e.printStackTrace();
        }
 
        return data;
    }
    public final void clearSavedGame()
    {
        preferences.edit().
            remove("gameSaveState").
            remove("gameSaveVersion").
            commit();
    }
}
