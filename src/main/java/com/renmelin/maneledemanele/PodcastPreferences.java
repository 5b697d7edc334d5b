package com.renmelin.maneledemanele;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, kept in the app's default preferences. */
public final class PodcastPreferences
{
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences()
    {
    }

    /** The stored player type; STREAM when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context)
    {
        // With no stored value, name is null and matches no constant, so STREAM is returned.
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values())
        {
            // Names must match exactly, in case too; any other stored value gives STREAM.
            if (type.name().equals(name))
            {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
