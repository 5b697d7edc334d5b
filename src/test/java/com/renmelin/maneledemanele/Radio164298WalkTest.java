package com.renmelin.maneledemanele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelin.maneledemanele.stubs.RadioServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Radio164298WalkTest
{
    private static RadioServer radio;

    @BeforeClass
    public static void startRadio() throws Exception
    {
        radio = new RadioServer(8765);
        radio.start();
    }

    @AfterClass
    public static void stopRadio()
    {
        radio.stop();
    }

    /** Runs the services the screen started: the playlist manager's worker, or AudioService's command. */
    private static void runServices(Application app, ServiceController<AudioService> audio) throws Exception
    {
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class)
            {
                audio.withIntent(intent).startCommand(0, 1);
                continue;
            }
            IntentService manager = (IntentService) Robolectric.buildIntentService(service.asSubclass(IntentService.class)).create().get();
            Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
        }
    }

    /** Opens the station from the launcher, shows its playlist, plays a row and shows the live track's info. */
    private static void walk(Class<? extends Activity> station, String liveTitle) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(StationListActivity.class).setup().get();
        ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < StationListActivity.STATIONS.length; i++)
            if (StationListActivity.STATIONS[i][0] == station)
                stations.performItemClick(null, i, i);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(station.getName(), open.getComponent().getClassName());

        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        Activity screen = Robolectric.buildActivity(station, open).setup().get();
        runServices(app, audio);

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 360, 640);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(liveTitle, ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        String file = ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(1)).uri;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(600000, 10));
        list.getChildAt(1).performClick();
        runServices(app, audio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
        assertEquals(file, audio.get().getCurrentItem().uri);

        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        Dialog dialog = null;
        for (int i = 0; i < 100 && (dialog == null || dialog.findViewById(R.id.title_text) == null); i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith(liveTitle + "\n\nRadio 164"));
    }

    @Test
    public void radio164298OpensPlaysAndShowsTrackInfo() throws Exception
    {
        walk(Radio164298.class, "Radio 164298 Live");
    }
}

