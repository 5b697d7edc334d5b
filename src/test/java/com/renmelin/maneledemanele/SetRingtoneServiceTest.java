/*
 * Runs SetRingtoneService on the test thread and checks the local broadcast it answers with. An
 * asset track set as the alarm must become the default alarm URI. That URI's media row must be
 * flagged as alarm, not ringtone, and point at a copy in an "Alarms" folder. A track whose file
 * cannot be read must answer ERROR with a message, leave the notification default unset and insert
 * no media row.
 */
package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names; each name is built by appending to it.
     */
    private static final String P = "com.renmelin.maneledemanele.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Last broadcast the receiver saw; set returns it, or null if the service sent none.
     */
    private Intent answer;

    /** Starts the service as the station screens do and returns the broadcast it answers with. */
    private Intent set(AudioItem item, String folder, int type) {
        // Both the success and the error action are registered, so either reply lands in answer.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer = intent;
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it has finished before the
        // next line.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers on the main looper; idling it runs onReceive and fills
        // answer.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    @Test
    public void assetTrackBecomesTheDefaultAlarm() throws Exception {
        // "tones" is passed as the folder the asset is read from.
        Intent answer = set(new AudioItem("Beep", "beep.mp3", "", AudioItem.Source.ASSET), "tones", RingtoneManager.TYPE_ALARM);
        assertEquals(P + "RINGTONE_SET", answer.getAction());
        // The query reads back the media row this URI names, through the content resolver.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        Cursor cursor = context.getContentResolver().query(alarm, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(1));
        assertEquals(0, cursor.getInt(2));
        File file = new File(cursor.getString(0));
        cursor.close();
        assertEquals("Alarms", file.getParentFile().getName());
        // The copy must hold the asset's bytes, the four-byte text "tiny".
        assertEquals("tiny", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void unreadableTrackSetsNothing() {
        // A file URI to a path that does not exist, so reading it fails.
        Intent answer = set(new AudioItem("Gone", "file:///no/such/gone.mp3", "", AudioItem.Source.REMOTE_FILE), "",
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(P + "ERROR", answer.getAction());
        assertNotNull(answer.getStringExtra("com.renmelin.maneledemanele.extra.ERROR_MESSAGE"));
        // No notification default was set, so the URI stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // An empty external audio table shows that no media row was inserted either.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
