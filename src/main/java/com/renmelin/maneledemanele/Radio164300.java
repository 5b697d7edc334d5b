/*
 * Drives one radio playlist screen: it gets the track list, shows it in a RecyclerView, and sends
 * play, pause, stop, skip, shuffle and repeat commands to a bound AudioService as startService
 * intents tagged with player type 3. Loading, expanding and saving the list run in
 * Radio164300_PlaylistManager. The activity starts that service with LOAD, EXPAND or SAVE intents
 * and reacts to its local broadcasts, and the playlist object itself travels through the manager's
 * static loaded-playlist slot. Playback changes come back as local broadcasts that update the
 * title, time text, play/pause buttons and blinking. onStart binds the audio service and registers
 * the receivers, and onStop saves, unbinds and unregisters them, so the UI follows playback only
 * between those two calls. Setting a track as a ringtone, notification or alarm sound goes through
 * write-settings and storage-permission steps that park the request in requestCode and
 * pendingTrack until the answer arrives.
 */
package com.renmelin.maneledemanele;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the list rows. refreshPlaylistView passes it to PlaylistAdapter as all
 * three.
 */
public class Radio164300 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static AndromoActivity.AndromoThemeHelper parentChecker = new AndromoActivity.AndromoThemeHelper();

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the receivers, so
     * both of those rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last text passed to setTitleText, even when the title view is missing. It is saved
     * in onSaveInstanceState, and it is compared with the no_track string to decide whether a stop
     * or new now-playing text blanks the title.
     */
    private String statusText;
    /**
     * Read only in onCreateOptionsMenu: true pins the share item to the toolbar with an icon, and
     * false removes the item from the menu.
     */
    private boolean shareMenuVisible = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means not yet resolved. onCreate fills it with the app accent color, and it is passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultColor = -1;
    /**
     * Parked sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. It outlives the
     * write-settings screen and the permission dialogs, and every cancel, denial or completion
     * path resets it together with pendingTrack.
     */
    private int requestCode = -1;
    /**
     * Track index of the parked sound request, or -1 for none. onRequestPermissionsResult reads it
     * because the permission callback carries no track index of its own.
     */
    private int pendingTrack = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array, not from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ================================================================================
    // onClick
    // ================================================================================

    @Override
    public void onClick(final View v) {
        Intent intent;

        // A null view is ignored before getId is called.
        if (v == null) return;

        int viewId = v.getId();
        // Play first hands this screen's list to the service, so the PLAY intent's TRACK_INDEX
        // refers to this list. The current index is sent, or 0 when there is no list.
        if (viewId == R.id.play) {
            // Without a bound service, play, pause and stop do nothing and show no message.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this screen's list, skipping is left to the service.
            // Otherwise only the local cursor moves, and the list is redrawn so the highlighted
            // row follows it; with no list a toast explains why nothing happened.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Next mirrors previous. The local advance is tagged MANUAL, so the playlist can tell
            // a user skip from one at the end of a track.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two orders: SEQUENTIAL becomes SHUFFLE, and any other order
            // becomes SEQUENTIAL. The order comes from preferences first, as getPlaylistMode reads
            // it.
            Playlist.PlaybackOrder order = getPlaylistMode();
            if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. setRepeatMode
            // stores each step and shows it in a toast, for example a press while OFF stores
            // ONE_TRACK and shows repeating_current_song.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a full rebuild of the list. The manager's slot is seeded with a playlist built with
     * this screen's folder, id and modes but without the addTracks step used in onCreate, and the
     * tracks are named by the resource-array ids in the intent. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles. The refresh spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164300.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio164300_PlaylistManager.class);
        Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
        ex.folder = "Radio164300/radio_playlist_573129_389039_164300";
        ex.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The order comes from preferences when one is saved. The repeat mode is set to OFF here,
        // but the receiver overwrites both with the saved choices once the expanded list arrives.
        ex.playbackOrder = getPlaylistMode();
        ex.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, the same value onCreate gives the list it
        // builds from resources.
        ex.id = getClass().getName();
        Radio164300_PlaylistManager.setLoadedPlaylist(ex.build());

        // Only resource ids are sent, and the manager resolves the four parallel arrays of files,
        // titles, descriptions and types itself.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio164300_track_files);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio164300_track_titles);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio164300_track_descriptions);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio164300_track_types);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164300_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylistFile
        // and savePlaylist use.
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * The playlist reaches the manager through its static slot rather than the intent, so the slot
     * is filled before startService. The reply is PLAYLIST_SAVED, which the receiver accepts
     * without acting on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164300.PlaylistManager.action.SAVE", null,
                this,
                Radio164300_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164300_playlist.json");
        Radio164300_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge bounds how old the saved JSON may be. Callers pass one day, 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, or 0 from onCreate while track info is shown or restored. The manager replies
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.renmelin.maneledemanele.Radio164300.PlaylistManager.action.LOAD", null,
                this,
                Radio164300_PlaylistManager.class);
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.FILENAME", "Radio164300_playlist.json");
        intent.putExtra("com.renmelin.maneledemanele.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the first fully visible row in this activity's private preferences, using 0 when no
     * row is fully visible, and refreshPlaylistView scrolls back to it. The playlist state and
     * current index are saved too when a list exists. commit writes synchronously, so the values
     * are stored before the pause continues.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPos == RecyclerView.NO_POSITION) firstPos = 0;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp == null) return;
        final SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
            editor.putInt("listIndex", firstPos);
            if (playlist != null) {
                editor.putString("playerState", playlist.state.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    // ================================================================================
    // onActivityResult
    // ================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 50 is the write-settings screen started by requestWriteSettingsPermission().
        if (requestCode == 50) {
            // Request code 50 is the return from the write-settings screen. If the grant is now
            // present and a request is parked, it resumes through applySoundWithPermission, which
            // may still ask for storage permission. Otherwise the parked request is dropped.
            if (canWriteSettings()) {
                if (this.requestCode != -1 && pendingTrack != -1) {
                    applySoundWithPermission(this.requestCode, pendingTrack);
                }
            } else {
                this.requestCode = -1;
                pendingTrack = -1;
            }
        }

        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the method reports true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Parks the request before showing the dialog, because the answer comes back later through
     * onActivityResult with request code 50 and carries no track index.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.requestCode = requestCode;
        pendingTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Send to Settings screen...
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than a general list.
                                intent.setData(Uri.parse("package:com.renmelin.maneledemanele"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // Negative and any other button share one branch that drops the parked
                            // request, so a later result can't resume it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // If they cancel, don't do anything more.
                                Radio164300.this.requestCode = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Dismissal by back or by touching outside drops the request the same way
                        // the Cancel button does.
                        Radio164300.this.requestCode = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only a device reporting PHONE_TYPE_NONE
     * counts as unable to ring. The result decides whether the ringtone menu entry appears and
     * whether setTrackAsSound refuses ringtones.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Names only the three RingtoneManager types this screen uses, for error toasts; any other
     * value throws IllegalArgumentException.
     */
    private String soundTypeName(final int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a list exists, that the index is
     * valid, that the item is not a live stream and, for ringtones, that the device can take
     * calls. Each failure ends in its own toast. Only when every check passes does
     * SetRingtoneService receive the item, the folder and the type.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // getItem is called only for an index that isValidIndex accepts. Any other index
            // leaves audioItem null and falls through to the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // ================================================================================
    // Share
    // ================================================================================

    private String describeTrack(final AudioItem audioItem) {
        // describeTrack: the title comes first, then artist, album and year in brackets, e.g. "T
        // (A, B, 2001)", or "T (2001)" with only a year; items on a server add their uri.
        String text = "";
        // A null item, or one with a null or empty title, skips the bracket formatting.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            // Empty strings count as missing. For example, album "B" and year "2001" with no
            // artist give "T (B, 2001)", and a title alone stays "T".
            if (haveArtist || haveAlbum || haveYear) {
                text = title + " (";
                if (haveArtist) {
                    text += artist;
                    if (haveAlbum) {
                        text += ", " + album;
                    }
                    if (haveYear) {
                        text += ", " + year;
                    }
                } else if (haveAlbum) {
                    text += album;
                    if (haveYear) {
                        text += ", " + year;
                    }
                } else if (haveYear) {
                    text += year;
                }
                text += ")";
            } else {
                text = title;
            }
            // Remote items get their uri after one space, for example "T (2001)" followed by a
            // space and the uri.
            if (audioItem.isRemote()) {
                if (text.length() > 0) text += " ";
                text += audioItem.uri;
            }
        } else if (audioItem != null) {
            String uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // Whatever text results, even an empty one, is wrapped in the listening_to format string.
        return getString(R.string.listening_to, text);
    }

    // ================================================================================
    // onRequestPermissionsResult
    // ================================================================================

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        // The request code is the sound type chosen in the context menu: 1 ringtone, 2
        // notification, 3 alarm. Other codes go to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission callback carries no track index, so the parked pendingTrack
                    // supplies it.
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Every result clears the parked request, whether granted, denied or unknown, because the
        // request has now been answered.
        this.requestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Parks code and index first so the permission callbacks can finish the job. If
     * WRITE_EXTERNAL_STORAGE is already granted it applies the sound at once and clears the parked
     * request. Otherwise it asks for the permission, through a rationale dialog first when the
     * system says one should be shown.
     */
    private void applySoundWithPermission(final int code, final int trackIndex) {
        requestCode = code;
        pendingTrack = trackIndex;
        final boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (hasPermission) {
            // Codes other than 1 to 3 apply nothing here but still clear the parked request below.
            switch (code) {
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            requestCode = -1;
            pendingTrack = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The parked requestCode doubles as the permission request
                                        // code, so onRequestPermissionsResult can map it back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(Radio164300.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio164300.this.requestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // If they cancel, don't do anything more.
                                        Radio164300.this.requestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Radio164300.this.requestCode = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                // No explanation; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on.
    private void transferPlaybackState(final Playlist newPlaylist) {
        // Nothing happens without a bound service and a new list, and the service keeps whatever
        // it had.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service list still matches this screen's old list, the index is left
                // alone and only the state is copied. Otherwise the service must hold a list
                // isSameAs the new one, or the method returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the one the service is
                    // playing. If not, the playing item is looked up in the new list, by item
                    // first and then by uri. For example, a playing track that moved from row 2 to
                    // row 5 ends with index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOf(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state, so row highlights show the
                // right state after the swap.
                newPlaylist.state = audioService.getState();
            }
            // Reached whenever a service and a new list exist and there was no early return, even
            // when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. It is registered in onStart and
     * unregistered in onStop, so broadcasts sent while the activity is stopped don't reach it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // this screen's current one, meaning the service should switch to the reloaded
                // list.
                boolean wasUsingPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Repeat and shuffle choices from preferences override whatever the loaded file
                // carries.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder savedPlaybackOrder = getPlaylistMode();

                // The loaded list is read from the manager's static slot. A null slot leaves the
                // current list and UI as they were.
                final Playlist savedPlaylist = Radio164300_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved again straight away, now with repeat and order
                    // taken from preferences.
                    savePlaylist();
                    if (wasUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();
                    // A service paused on this list makes the time text blink, as it does when the
                    // service connects.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAudioCachingEnabled();
                }
            } else if ("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays through
                // expandPlaylist.
                expandPlaylist();
            } else if ("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like the loaded case, but there is no save here, because expandPlaylist already
                // asked the manager to save after expanding. The spinner is stopped at the end.
                boolean wasUsingPlaylist = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder savedPlaybackOrder = getPlaylistMode();

                final Playlist savedPlaylist = Radio164300_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackOrder = savedPlaybackOrder;
                    transferPlaybackState(playlist);
                    refreshPlaylistView();
                    if (wasUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCachingEnabled();
                }
                // The spinner stops even when the slot is empty, so a failed handover doesn't
                // leave it running.
                stopRefreshing();
            } else if ("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws for any other name.
                // Only ERROR_EXPANDING has an effect: it ends the spinner started by
                // expandPlaylist. Load and save errors are accepted without action.
                String s = intent.getStringExtra("com.renmelin.maneledemanele.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts. Each one is ignored unless this screen's list is the one
     * the service holds, so playback started elsewhere doesn't change this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.renmelin.maneledemanele.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.renmelin.maneledemanele.extra.STATE");
                intent.getIntExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown STATE name, so the service is
                // expected to send a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch (state) {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, ends any blinking and resets seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped clears the title unless it already shows no_track, so that
                        // placeholder stays after a stop.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the time text blink until a later
                    // state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row highlights follow playback.
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text always follows the reported position, formatted by TimeFormatter.
                // The seek bar moves only if resetProgress has already looked it up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    isTimeDisplayEnabled();
                    int pos = intent.getIntExtra("com.renmelin.maneledemanele.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.renmelin.maneledemanele.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Real text is blanked while the service is
                // stopped and the title isn't already no_track, so metadata from a finished stream
                // doesn't stay on screen.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if ("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renmelin.maneledemanele.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAudioCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renmelin.maneledemanele.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Works on a background thread. For every track in owner's list it matches the cache service's
     * records against the files on disk and the service's live state, and it returns whether any
     * record changed. owner must be set before execute. No work happens unless owner has both a
     * playlist and a cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio164300 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean gotUpdate = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The cache and auto-download switches are read once per run, not per track.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // isCurrentList is false. Every later use of isCurrentTrack is paired with
                    // isCurrentList, so no track is treated as current.
                    AudioItem currentItem = isCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int num = owner.playlist.size();
                    // Checking isCancelled on every pass lets onStop's cancel(true) end the loop
                    // early.
                    for (int i = 0; i < num && !isCancelled(); ++i) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;
                            boolean isCurrentTrack = audio.isSameAs(currentItem);
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A record flagged downloaded is unflagged when caching is off or
                                // its file is gone. For example, with caching on and the file
                                // deleted, setDownloaded(false) runs and gotUpdate becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        gotUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    gotUpdate = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED track starts downloading only when auto-download is on,
                                // the item is cacheable and it isn't a live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audio.isCacheable() && !audio.source.isLiveStream()) {
                                        owner.audioCacheService.download(audio.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    gotUpdate = true;
                                }
                            }
                            // The current track's status comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. In any other state
                            // continue skips the update.
                            if (isCurrentList && isCurrentTrack) {
                                CacheItem.CacheState newStatus;
                                if (owner.audioService.isPlaying()) {
                                    newStatus = owner.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(uri, newStatus);
                                gotUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-flag repair runs. A record with
                    // nothing to fix hits continue and doesn't set gotUpdate.
                    int num = owner.playlist.size();
                    for (int i = 0; i < num && !isCancelled(); ++i) {
                        AudioItem audio = owner.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                gotUpdate = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as Object; onPostExecute unboxes
            // it.
            return new Boolean(gotUpdate);
        }

        @Override
        protected final void onPostExecute(Object booleanObject) {
            boolean gotUpdate = ((Boolean) booleanObject).booleanValue();
            // The list is redrawn only if something changed, the task wasn't cancelled and the
            // owner still has a RecyclerView.
            if (!isCancelled() && gotUpdate && owner.recyclerView != null) {
                @SuppressWarnings("rawtypes")
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service builds for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to the service, then to this screen's list, then stores it under
     * REPEAT_MODE in the shared preferences, where getRepeatMode and the playlist receiver read it
     * back. A null or empty message skips the toast, as the options menu passes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setRepeatMode, it writes the order straight into the service's playlist object
     * instead of calling the service. When both references point to the same Playlist, the second
     * write repeats the first.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, final String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        final SharedPreferences sp = getPrefs();
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, so quick shuffle or repeat taps update a single message instead of
     * stacking several.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ================================================================================
    // showConfirmDialog
    // ================================================================================

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by its which argument. The
        // cancel listener covers dismissal by back or by touching outside.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A named preferences file for repeat and shuffle choices. It is separate from getPreferences,
     * which holds listIndex for this activity only.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.renmelin.maneledemanele.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the spinner once the menu is built; the flag
     * also survives recreation through onSaveInstanceState.
     */
    private void startRefreshing()
    {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        }
        progressWhenReady = deferred;
    }

    /**
     * Clearing the flag stops a later menu rebuild from restarting a spinner whose work has ended.
     */
    private void stopRefreshing()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // ================================================================================
    // getActivityTitleForAnalytics
    // ================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource that onCreate puts in the toolbar.
        return getString(R.string.Radio164300_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the superclass's delayed handling, the content ad is loaded again into
        // contentAdLayout.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ================================================================================
    // OnCreate
    // ================================================================================

    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 for none.
     * refreshPlaylistView or the service connection uses it, whichever first has both a list and a
     * service, and then resets it.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before onStart can run, because onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164300_activity_title);

        // The controls stub is replaced by the radio layout. An inflated id of -1 (View.NO_ID)
        // keeps the id the layout's root already has.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, then wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; unlike the buttons it is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getAccentColor(this);
        }

        // After rotation or process death, the track-info dialog state, lastBadUrl, status text
        // and refresh flags come back from the bundle. A parked track-info item also counts as
        // restoring track info.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean intentFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack applies only on a fresh start; a recreated activity uses -1, so
            // rotation doesn't restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intentFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is pending only on a fresh start that wasn't opened from
        // the playback notification.
        autoPlayPending = savedInstanceState == null && !intentFromNotification;

        // If the manager isn't already busy with this list, an expandable list is loaded from its
        // saved file, and the receiver expands it when loading fails. A fixed list is built at
        // once from the four resource arrays.
        if (!Radio164300_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio164300_track_types,
                    R.array.Radio164300_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day, 24 × 60 × 60 × 1000 = 86,400,000 ms. Showing or restoring track info
                // switches the limit to 0.
                long maxAge = 24L * 60 * 60 * 1000;
                if (this.showingTrackInfo || restoringTrackInfo) maxAge = 0L;
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
                ex.folder = "Radio164300/radio_playlist_573129_389039_164300";
                Playlist.PlaylistExpander resExpander = ex.addTracks(this,
                        R.array.Radio164300_track_files,
                        R.array.Radio164300_track_titles,
                        R.array.Radio164300_track_descriptions,
                        R.array.Radio164300_track_types);
                resExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resExpander.playbackOrder = getPlaylistMode();
                resExpander.repeatMode = Playlist.RepeatMode.OFF;
                resExpander.id = getClass().getName();
                playlist = resExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes expandability; a recreated
            // activity keeps the restored flag. An expansion already running restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio164300_track_types,
                        R.array.Radio164300_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio164300_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 tells applyTheme to take the text color from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * The default is white with alpha 0xDF, 223 of 255, until applyTheme finds a theme color.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
        // A bgColor of -1 leaves the controls bar background unchanged, but the text color is
        // applied either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    /**
     * Resolves the text color from the argument, or from the toolbar theme when the argument is
     * -1, and derives accentColor from it. It then tints the play, pause and stop icons and colors
     * the title and time text.
     */
    private void applyTheme(int textColor) {
        // With -1 and no toolbar theme, the text color already in the field stays.
        if (textColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // The accent color falls back to the text color when no toolbar theme is set.
        this.accentColor = this.textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the text color.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current list, then scrolls
     * back to the saved row and tries the pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on a different list, so a session of this list is never
     * interrupted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio164300));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // The row saved by saveListPosition, or 0 if nothing was saved.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Needs both a list and a bound service; otherwise auto-play stays pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameTrackList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameTrackList)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is used up even when playback was not allowed to start.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) return;
                boolean isSameTrackList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSameTrackList)) {
                    playTrack(0);
                }
            }
            // Reached only after one auto-play check has run, so later refreshes don't try again.
            autoPlayPending = false;
        }
    }

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row is saved on every pause, so refreshPlaylistView has a fresh value on
        // return.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from stopped, an expandable list follows the manager's last status: EXPANDED
        // expands again, SAVED reloads with the one-day limit, and any other status leaves the
        // list as it is.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio164300_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60 * 60 * 1000;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ================================================================================
    // onCreateOptionsMenu
    // ================================================================================

    private MenuItem refreshMenuItem;
    /**
     * Set when refreshing starts before the menu exists; onCreateOptionsMenu starts the spinner
     * once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps its refresh item. It is true for expandable lists and is saved across
     * recreation.
     */
    private boolean needRefresh;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need it. Otherwise refreshMenuItem is
        // cleared, so startRefreshing sets the deferred flag instead of touching a removed item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // ================================================================================
    // onOptionsItemSelected
    // ================================================================================

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // consumed decides whether the superclass also sees the item.
        boolean consumed = false;
        int id = item.getItemId();

        if (id == R.id.refresh) {
            // The scroll row is saved before expanding, so the rebuilt list scrolls back to it.
            saveListPosition();
            expandPlaylist();
            consumed = true;
        } else if (id == R.id.share) {
            String textToSend = "";
            // With a current track in the service, the text is listening_to plus the now-playing
            // text, which is skipped when it equals no_track, followed by the uri for remote
            // items. Otherwise describeTrack is used for the list's current item, and with neither
            // the text falls back to listening_to with the app name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    textToSend = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (textToSend.length() > 0) textToSend += " ";
                    textToSend += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                textToSend = describeTrack(playlist.getCurrentItem());
            }
            if (textToSend.length() == 0) {
                textToSend = getString(R.string.listening_to,
                        AppUtils.getAppName(this, defaultColor));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, textToSend);
            startActivity(intent);
            consumed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        } else if (id == R.id.goto_current_track) {
            // This item only reports no_current_track and doesn't scroll the list.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            consumed = true;
        }

        // An unconsumed item returns whatever the superclass reports, and a consumed one returns
        // true.
        if (!consumed) {
            boolean supVal = super.onOptionsItemSelected(item);
            if (!supVal) return false;
        }

        return true;
    }

    // ================================================================================
    // onBackPressed
    // ================================================================================

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) return;
        playTrack(position);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Builds the row menu only for a valid index. The group id names the action (6 track info,
        // 1 to 3 sound types, 4 share), and the item id carries the row position;
        // onContextItemSelected decodes both.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone-capable device, matching the check in
        // setTrackAsSound.
        if (ringtoneAllowed && isPhoneCapable()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Set from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    // ================================================================================
    // onSaveInstanceState
    // ================================================================================

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes the keys that onCreate reads back, and each string must match exactly, for
        // example "LastBad7Html" and "GettingTrackInfo".
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up, and it is written only
        // if the dialog's scroll view is found.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {}

    private View trackInfoView;
    /**
     * Content of the track-info dialog: setTrackInfo fills these fields and onPrepareDialog copies
     * them into dialog 2. They survive recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialog 2 is the track-info box, and dialog 3 is the spinner shown while the info
        // is fetched.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dlgInterface, final int whichButton) {
                                        // OK and cancel both clear showingTrackInfo, so a later
                                        // recreation doesn't reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dlgInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and drops the parked item. removeDialog
                // discards the managed instance, so the next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface unused) {
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each optional section (artist, album, year, stream info, description)
        // shows its heading, divider and text only when its value is non-empty, and all three hide
        // otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fills dialog 2. Live streams go through
            // MetadataFetchTask, assets through AssetInfoTask with their file descriptor, and
            // everything else through StreamInfoTask. Each reports through the listener to
            // showTrackInfo.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A stream whose address equals lastBadUrl skips the network lookup and shows
                    // the dialog with empty stream info.
                    if (isNewUrl(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        TrackInfoHandler listener = new TrackInfoHandler() {
                            @Override
                            public void onResult(final int code, final ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        // The running task is kept so cancelling the spinner, or onDestroy, can
                        // stop it.
                        currentTrackTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoHandler listener = new TrackInfoHandler() {
                    @Override
                    public void onResult(final int code, final ShoutcastInfo info) {
                        showTrackInfo(audioItem, info);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTrackTask = task;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : "Radio164300/radio_playlist_573129_389039_164300";
                        // Folder "F" and uri "a.mp3" give "F/a.mp3"; a null or empty folder uses
                        // the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset can't be opened that way, which
                        // leads to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the fetch state is cleared, and showTrackInfo is posted with
                        // null info, so the dialog shows only the item's own title and
                        // description.
                        currentTrackTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                currentTrackTask = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no parked item, the spinner is removed on a later pass of the main loop, after
            // onPrepareDialog has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True when the resource track types allow expansion. It picks the loading path in onCreate,
     * and it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Item whose info dialog 3 is fetching. It is non-null from the menu choice until
     * showTrackInfo or a cancel clears it, and it is saved across recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask currentTrackTask;
    /**
     * volatile makes a write from any thread visible to a read on another; isNewUrl compares
     * stream addresses against it.
     */
    volatile String lastBadUrl;
    boolean showingTrackInfo;

    /**
     * Fixed switches for the row context menu. With these values only the track-info and share
     * entries are ever added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private PlaybackHelper cacheServiceRef;

    /**
     * Set and cleared through cacheConnection; CacheSyncTask and the cache menu actions check it
     * for null before use.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView titleText, timeText;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * This screen's list. It may be replaced by the service's instance on connect or by a loaded
     * one, so comparisons use isSameAs rather than identity.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * serviceBinding is set when a bind is requested. Together with serviceBound it stops onStart
     * and playTrack from binding twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * On connect, the callback adopts the service, refreshes the now-playing UI and reconciles the
     * two lists. If the service already holds a non-empty list like this one, the screen switches
     * to the service's instance so both share one object. If the service has none or an empty one,
     * it receives this screen's list. The pending auto-play then runs under the same rules as in
     * refreshPlaylistView.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updateNowPlayingUi();

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean similar = playlist.isSameAs(servicePlaylist);
                    if (similar) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAudioCachingEnabled());
                        isAudioCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAudioCachingEnabled());
                }
                isAudioCachingEnabled();

                boolean isSameTrackList = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !isSameTrackList);
                // An explicit AutoPlayTrack takes precedence over the default first-track
                // auto-play and clears both flags.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * True when this screen's list is the one loaded in the service. It gates the service
     * receiver, the skip buttons and the pause-button state.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is filled from the service only when titleText hasn't been looked up;
                // playTrack and onStop null it to force this.
                if (titleText == null) setTitleText(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                // A position of -1 shows 0:00.
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    // While playing, progressRunnable is scheduled after 1000 ms, and it
                    // reschedules itself each second as long as the service keeps playing.
                    timeText.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the list cursor first. Playback starts only if the adapter has an item at that index
     * and a service reference exists. The PLAY intent is also used to bind when the service isn't
     * bound yet.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // setAutoStart(false) here matches isAudioCachingEnabled, which this screen fixes to
            // false.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the cached title view makes the next updateNowPlayingUi take the new track's
            // text from the service.
            titleText = null;

            // When not bound, the connection callback updates the UI once binding completes;
            // otherwise the update happens at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it, and
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * On connect, the cache service switches to the shared audio_cache.dat and calls
     * mergeAndDelete with this screen's own Radio164300_cache.dat. On disconnect, cacheBound and
     * cacheServiceRef are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio164300_cache.dat");
            isAudioCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheServiceRef = null;
            isAudioCachingEnabled();
        }
    };

    /**
     * Play and pause are always shown one at a time: pause only while playing on this screen's
     * list, play otherwise.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean autoPlayPending;

    /**
     * May be called from a task callback. It clears the task and parked item at once, then posts
     * the dialog switch to the handler, so removeDialog and showDialog run on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        currentTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, shoutcastInfo);
                    // Each new info dialog starts at the top instead of the previous scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Artist, album and year are always cleared, and the description always comes from the item.
     * With stream info, the title gets the stream's current song two line separators below the
     * item title. A status block lists online or offline, current and unique listeners, peak, max
     * and bitrate, one per line.
     */
    private void setTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String metadata;
        // The != check compares references, so only the exact object that ShoutcastInfo.empty()
        // returns, or null, counts as no stream info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String NL = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + NL + NL + shoutcastInfo.getSongTitle()
                    : audioItem.title;
            // Any non-zero status reads as online.
            metadata = getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            metadata += NL;
            metadata += getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners);
            metadata += NL;
            metadata += getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners);
            metadata += NL;
            metadata += getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners);
            metadata += NL;
            metadata += getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    boolean isNewUrl(final String url) {
        // A null url counts as not new, so a live stream with a null uri also skips the network
        // fetch.
        return url != null && !url.equals(lastBadUrl);
    }

    // ================================================================================
    // onDestroy
    // ================================================================================

    @Override
    protected void onDestroy() {
        // Stops a running fetch and drops the parked item and the service reference before the
        // superclass tears down.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Polls the service position once a second and stops rescheduling as soon as isPlaying turns
     * false. With no seek bar it reschedules on timeText instead.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    // The seek bar and the time text show the same position, so the two stay in
                    // step.
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                isTimeDisplayEnabled();
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private boolean blinkVisible = false;

    /**
     * Each tick flips the time text between visible and invisible; BlinkController controls when
     * the ticks come.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(
                        blinkVisible ? View.VISIBLE
                        : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping forces the time text visible, so it isn't left hidden halfway through a blink.
     * Nothing happens while timeText hasn't been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up here and cached for the receiver and progressRunnable; onStop
        // clears it again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTitleText(final String s) {
        // statusText is stored even when the title view is missing, so the text still reaches
        // onSaveInstanceState.
        statusText = s;
        if (titleText == null) titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setText(s);
        }
    }

    private void setTimeText(final String s) {
        // The view is looked up lazily and cached; onStop doesn't clear it, unlike titleText.
        if (timeText == null) timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setText(s);
        }
    }

    // Fixed feature switches of this screen.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Caching is off here, so every setAutoStart(isAudioCachingEnabled()) passes false.
     */
    private static boolean isAudioCachingEnabled() {
        return false;
    }

    @Override
    protected void onStart() {
        // onStart binds the audio service unless a bind exists or is already requested, and
        // registers the three local receivers unless they already exist. It then refreshes the
        // now-playing UI from whatever service reference is still held.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 3 is what the service receives on binding;
            // BIND_AUTO_CREATE creates the service if it isn't running.
            Intent serviceIntent = new Intent("com.renmelin.maneledemanele.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.broadcast.STATE_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmelin.maneledemanele.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renmelin.maneledemanele.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renmelin.maneledemanele.Radio164300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        // Reverses onStart: it saves an expandable list unless a save is already running, cancels
        // the cache sync, unbinds and unregisters the receivers, then drops the cached views.
        super.onStop();

        if (playlistExpandable && !Radio164300_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only happens when bound, and both flags are then cleared so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title and seek bar are looked up again on the next use, and the refresh spinner is
        // stopped.
        titleText = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * A saved PLAYLIST_MODE takes precedence: a stored "SHUFFLE" returns SHUFFLE even if the list
     * says SEQUENTIAL. valueOf throws for a stored name that isn't a PlaybackOrder.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        final SharedPreferences sp = getPrefs();
        String savedOrder = sp != null ? sp.getString("PLAYLIST_MODE", null) : null;
        Playlist.PlaybackOrder order = savedOrder != null ? Playlist.PlaybackOrder.valueOf(savedOrder) : null;
        // Without a saved order, the playlist's or the service's order is used.
        if (order == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            // With no saved value, no list and no service, the order is SEQUENTIAL.
            order = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * The mode saved under REPEAT_MODE, or OFF when none is saved.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences sp = getPrefs();
        String savedMode = sp != null ? sp.getString("REPEAT_MODE", null) : null;
        // A stored name that isn't a RepeatMode makes valueOf throw.
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    // ================================================================================
    // AudioCacheTask
    // ================================================================================

    private CacheSyncTask cacheSyncTask;

    // ================================================================================
    // onContextItemSelected
    // ================================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Items with id -1 carry no row position and go to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        final int trackIndex = id;

        // Group 6 is the track-info entry added by onCreateItemContextMenu; the item id carries the row
        // position, so it doubles as the track index.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.source.isLiveStream();
                    // The item is parked for onPrepareDialog, which starts the fetch when dialog 3
                    // is shown.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Each sound entry first goes through the write-settings screen when the system
            // requires it. Both paths end in applySoundWithPermission with the same code and row.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(1, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(2, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        applySoundWithPermission(3, trackIndex);
                    } else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                // Share builds the same text as describeTrack for the chosen row, or a toast when
                // the list or the item is missing.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) message =
                                    getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download with auto-play. A PLAY intent for the service carries track index, player
            // type 3, playlist id, manager prefix and title, plus a pending service intent that
            // reloads the saved playlist file. That PLAY intent, wrapped as a PendingIntent, goes
            // to the cache download as its auto-play intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream())
                    {
                        // Each PendingIntent gets its own id from NotificationIds.nextId.
                        int requestId = NotificationIds.nextId();
                        String title = audioItem.title;
                        Intent audioIntent =
                                new Intent("com.renmelin.maneledemanele.audio.action.PLAY", null,
                                        this, AudioService.class);
                        audioIntent.putExtra("com.renmelin.maneledemanele.extra.TRACK_INDEX", trackIndex);
                        audioIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            audioIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_ID", playlist.id);
                        }
                        audioIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio164300_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.renmelin.maneledemanele.extra.TITLE", title);
                        }
                        Intent loadPlaylist = Radio164300_PlaylistManager.createLoadIntent(this, "Radio164300_playlist.json");
                        audioIntent.putExtra("com.renmelin.maneledemanele.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylist, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId,
                                audioIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Plain download of a cacheable, non-live track, through the bound service or else a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.source.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "com.renmelin.maneledemanele.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.renmelin.maneledemanele.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both entries simply play the chosen row.
                playTrack(trackIndex);
                return true;

            case 16:
                // Pause and stop act only when this row is the current track of the service's
                // list; otherwise the break below still reports the item as handled.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    return true;
                }
                break;

            case 18: {
                if (audioService != null && playlist != null)
                {
                    // Restart from the beginning. For the service's current track it resets the
                    // playback position and the cached progress; for other rows only the cached
                    // progress is reset. The list is redrawn when something changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        @SuppressWarnings("rawtypes")
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, through the bound service or else a DELETE intent carrying
            // the uri.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent(
                                "com.renmelin.maneledemanele.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.renmelin.maneledemanele.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break reach this line, so an entry whose conditions weren't met is still
        // reported as handled.
        return true;
    }
}
