/*
 * Plays a Playlist with one MediaPlayer at a time, driven by start intents whose actions the
 * getters expose and by bound screens calling the public methods. Each track start releases the
 * old player, creates a new one and prepares it asynchronously; the prepared, completion and error
 * listeners act only while their player is still the current one. Every state change goes through
 * setState, which copies the state into the playlist, refreshes the notification and broadcasts
 * it. A request for a playlist the service does not hold waits in the pending fields until the
 * static onPlaylistLoaded reaches the live service through a weak reference.
 */
package com.renmelin.maneledemanele;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist that a station screen hands over, one track at a time, with MediaPlayer.
 * Screens bind to it (ServiceBinder) and start it with the action strings below; it reports back
 * with local broadcasts and shows a notification while a track plays. When a track ends, the
 * playlist's repeat mode and order choose the next one.
 */
public class AudioService extends Service
{
    /**
     * setState broadcasts these names with name(), so renaming a constant changes what receivers
     * read.
     */
    public enum PlaybackState
    {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PREFIX = "com.renmelin.maneledemanele.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    /**
     * A zero-based index; -1 or a missing extra means resume, or play the current or first track.
     */
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";

    /**
     * Weak, so this static field does not keep a destroyed service alive; it is null before the
     * first onCreate.
     */
    private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** The player type the last screen named (3 for the station screens). */
    public int playerType;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem playerItem;
    private boolean autoStart;
    private String pendingPlaylistId;
    /**
     * -1 asks for the default track once the waiting playlist arrives.
     */
    private int pendingIndex = -1;
    /**
     * Stands in as the now-playing text while a playlist loads.
     */
    private String pendingTitle;
    private int notificationId;
    /**
     * Tracks whether startForeground is in effect, so stopForeground runs only once per foreground
     * spell.
     */
    private boolean foreground;
    private Handler handler;

    /**
     * A playlist manager has loaded a playlist. If a play request waits for it (see ACTION_PLAY
     * with a load intent) and no screen has taken over since, it is played now.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // With no live service the loaded playlist is dropped here.
        final AudioService service = running.get();
        if (service != null && loaded != null)
        {
            // Posting to the main looper keeps playlist and pending fields on the same thread as
            // the service's other callbacks.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.takeLoadedPlaylist(loaded);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a playlist and is about to replace the old one. A service
     * that holds the old object and plays nothing lets go of it, so the next screen to bind hands
     * over the expanded list.
     */
    public static void onPlaylistExpanded(final Playlist old)
    {
        final AudioService service = running.get();
        if (service != null && old != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Dropped only while stopped; while a track prepares, plays or is paused the
                    // service keeps the old object.
                    if (old.matches(service.playlist) && service.state == PlaybackState.Stopped)
                    {
                        service.playlist = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // The same id names the notification and serves as the request code of its content intent.
        notificationId = NotificationIds.nextId();
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding reads the player type just as a start does; each bind wraps this service in a
        // new binder.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent has no action, so it matches no branch.
        String action = intent != null ? intent.getAction() : null;
        readPlayerType(intent);
        if (ACTION_PLAY.equals(action))
        {
            onPlayRequest(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            // When advance returns false there is no next track and nothing changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            {
                startTrack();
            }
        }
        else if (ACTION_PREV.equals(action))
        {
            if (playlist != null && playlist.previous())
            {
                startTrack();
            }
        }
        // The system does not recreate the service after it is killed; a new start intent is
        // needed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // The player is released before setState, so the notification goes away with the Stopped
        // state.
        releasePlayer();
        setState(PlaybackState.Stopped);
        // A newer instance may already hold the reference; only this service's own entry is
        // cleared.
        if (running.get() == this)
        {
            running.clear();
        }
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes the playlist that later actions play. Playback of the current track goes on. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null)
        {
            // The playlist mirrors the service state, so a screen reading it sees the current
            // state.
            playlist.state = state;
        }
    }

    /** Whether a play request waiting for its playlist to load may start once it is loaded. */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** A track from a server is preparing, playing or paused. */
    public boolean isStreaming()
    {
        return state != PlaybackState.Stopped && playerItem != null && !playerItem.isAsset();
    }

    public boolean hasCurrentTrack()
    {
        return state != PlaybackState.Stopped && playerItem != null;
    }

    /** The item being played (or paused), or null when stopped. */
    public AudioItem getCurrentItem()
    {
        return state != PlaybackState.Stopped ? playerItem : null;
    }

    /** Title of the current track (its address when it has none), or "" when there is none. */
    public String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        if (item == null)
        {
            // While a load is pending the requested title is shown; for example PLAY for another
            // playlist with TITLE "Radio" reads "Radio" until it loads.
            return pendingTitle != null ? pendingTitle : "";
        }
        if (item.title != null && item.title.length() > 0)
        {
            return item.title;
        }
        return item.uri != null ? item.uri : "";
    }

    /** Milliseconds played of the current track, or -1 when no track is ready. */
    public int getPosition()
    {
        // Preparing is left out because the player has no position before onPrepared.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
        {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** Puts the current track back to its start. */
    public void resetPosition()
    {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
        {
            player.seekTo(0);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, 0);
            send(intent);
        }
    }

    private void readPlayerType(Intent intent)
    {
        // Without the extra the previous player type stays.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE))
        {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    /**
     * PLAY names a track index (-1 or none: resume, or the current or first track). A request for
     * another playlist than the one held waits for that playlist: its load intent asks the
     * playlist manager to load it, and onPlaylistLoaded plays it.
     */
    private void onPlayRequest(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id plays from whatever playlist is held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load == null)
            {
                sendError(getString(R.string.audio_error_no_playlist));
                return;
            }
            // A later request overwrites these fields, so only the most recent waiting playlist
            // gets played.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // A screen that calls setAutoStart(false) before the load finishes cancels the start.
            autoStart = true;
            // Broadcasts the pending title at once, before any track is prepared.
            sendNowPlayingText();
            try
            {
                load.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                pendingPlaylistId = null;
                pendingTitle = null;
                sendError(getString(R.string.audio_error_no_playlist));
            }
            return;
        }
        play(index);
    }

    private void takeLoadedPlaylist(Playlist loaded)
    {
        // A playlist with another id, or one that arrives with nothing pending, is ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id))
        {
            return;
        }
        int index = pendingIndex;
        boolean start = autoStart;
        // Cleared before playing, so one load starts playback at most once.
        pendingPlaylistId = null;
        pendingTitle = null;
        // When autoStart is false the request is dropped and the held playlist stays as it was.
        if (start)
        {
            setPlaylist(loaded);
            play(index);
        }
    }

    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
        {
            sendError(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (index == -1)
        {
            if (state == PlaybackState.Paused)
            {
                resume();
                return;
            }
            // For example, stopped on track 3 of a five-track list, PLAY with -1 starts track 3
            // again; with no valid current index it starts track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index))
        {
            // The message counts from one: index 7 is reported as track 8.
            sendError(getString(R.string.audio_error_no_such_track, index + 1));
            return;
        }
        // Resumes only when the paused player holds the very track at that index; if the playlist
        // was swapped, the track starts afresh.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(playerItem, playlist.getItem(index)))
        {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack()
    {
        // Once the old player is released, the callbacks it still delivers fail the mp == player
        // check.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null)
        {
            // No current item means there is nothing to play, so playback stops.
            stop();
            return;
        }
        playerItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if (mp == player)
                {
                    mp.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                if (mp == player)
                {
                    onTrackEnded();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if (mp == player)
                {
                    failTrack();
                }
                // Returning true marks the error as handled, so MediaPlayer does not call the
                // completion listener as well.
                return true;
            }
        });
        // Receivers hear of the new track before the Preparing state and the new text.
        send(broadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        try
        {
            if (item.isAsset())
            {
                // Asset paths are relative to the playlist's folder: folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs from the descriptor, so it is closed at
                // once.
                fd.close();
            }
            else
            {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared starts playback and sets Playing.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure to open or prepare stops playback and reports the track by name.
            failTrack();
        }
    }

    /** Repeat and order pick the next track; at the end of the list playback stops. */
    private void onTrackEnded()
    {
        // TRACK_ENDED lets the repeat mode and the playback order pick the next track, or none.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
        {
            startTrack();
        }
        else
        {
            stop();
        }
    }

    private void failTrack()
    {
        AudioItem item = playerItem;
        stop();
        // The track's title names it, else its uri, and "" when there was no item.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        sendError(getString(R.string.audio_error_playing, name));
    }

    private void pause()
    {
        // Only a playing track pauses; a pause during Preparing is ignored.
        if (state == PlaybackState.Playing && player != null)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        // Without a player there is nothing to resume and the state stays as it is.
        if (player != null)
        {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop()
    {
        releasePlayer();
        // Skips a second Stopped broadcast when already stopped.
        if (state != PlaybackState.Stopped)
        {
            setState(PlaybackState.Stopped);
        }
        // Bound screens keep the service alive after stopSelf until they unbind.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            MediaPlayer old = player;
            // The field is cleared before release, so listeners of the old player see it as stale.
            player = null;
            old.release();
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.state = newState;
        }
        // The notification is updated before receivers hear of the new state.
        updateNotification();
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type travels with the state so receivers can tell which player changed.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void sendNowPlayingText()
    {
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        send(intent);
    }

    private void sendError(String message)
    {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private static Intent broadcast(String action)
    {
        Intent intent = new Intent(action);
        // Receivers' filters must include the default category for these broadcasts to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * In the foreground with a notification while a track prepares or plays; the notification
     * stays, out of the foreground, while paused, and goes when playback stops.
     */
    private void updateNotification()
    {
        if (state == PlaybackState.Stopped)
        {
            if (foreground)
            {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once, on Android 8.0 and later, and reused after that.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_paused : R.string.audio_playing))
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true);
        // A screen names its playlist after its own class, so the notification opens that screen.
        if (playlist != null && playlist.id != null && playlist.id.startsWith(getPackageName() + "."))
        {
            // SINGLE_TOP reuses the screen when it is already on top; the extra tells it that it
            // was opened from the notification.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The per-service request code keeps this PendingIntent apart from those of other
            // notifications.
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, open,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        }
        if (state == PlaybackState.Paused)
        {
            if (foreground)
            {
                // stopForeground(false) keeps the notification visible, and since it is not
                // ongoing while paused the user can swipe it away.
                stopForeground(false);
                foreground = false;
            }
            manager.notify(notificationId, builder.build());
        }
        else
        {
            // Called on every change while preparing or playing, so the same call also refreshes
            // the notification's text.
            startForeground(notificationId, builder.build());
            foreground = true;
        }
    }
}
