package org.belrarel.android.puzzlebloxlite;

import android.content.Context;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

/**
 * Plays the looping menu music while the "enableMusic" preference is on. The menu screens start it
 * in onResume and pause it in onPause; one player serves them all.
 */
public final class MusicManager
{
    private static MediaPlayer player = null;

    private MusicManager()
    {
    }

    /**
     * Starts or resumes the menu music, if "enableMusic" is on (true unless the user turned it off).
     */
    public static void startMusic(Context context)
    {
        // The application context is kept so that no activity is held by the player.
        Context appContext = context.getApplicationContext();
        if (!PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("enableMusic", true))
        {
            pauseAll();
            return;
        }
        if (player == null)
        {
            // null where the media cannot be played: the menus then stay silent.
            player = MediaPlayer.create(appContext, R.raw.music);
            if (player == null)
                return;
            player.setLooping(true);
        }
        if (!player.isPlaying())
            player.start();
    }

    /**
     * Pauses the menu music; the next startMusic resumes it.
     */
    public static void pauseAll()
    {
        if (player != null && player.isPlaying())
            player.pause();
    }

    /**
     * Follows a change of "enableMusic": off stops the music, on brings it back.
     */
    public static void refreshVolume(Context context)
    {
        startMusic(context);
    }

    /**
     * Frees the player.
     */
    public static void releaseAll()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }
}
