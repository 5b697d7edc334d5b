package com.renmelin.maneledemanele;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelin.maneledemanele.stubs.RadioServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.time.Duration;

/**
 * Runs the app as its host does, under Robolectric: the stand-in radio server on the port that the
 * station arrays name, the launcher, the station screen it opens, and the services that screen
 * starts (AudioService bound and started with its intents, the playlist managers' intents handled,
 * MediaPlayer told of the tracks it is asked to play). Shared by the station tests and the runner.
 */
final class StationHost
{
    /**
     * Shared by every host in the JVM; startRadio makes it only when null, and stopRadio clears it
     * so the next start binds anew.
     */
    private static RadioServer radio;

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final AudioService audioService;
    StationListActivity launcher;
    Activity station;
    private ActivityController<?> launcherController;
    private ActivityController<?> stationController;
    private int startId;

    /** Starts it on 8765, waiting (up to 60 s) while another run on this machine holds the port. */
    static void startRadio() throws Exception
    {
        // Up to 601 attempts 100 ms apart, about 60 s; the BindException of the last one is
        // rethrown.
        for (int i = 0; radio == null; i++)
        {
            try
            {
                radio = new RadioServer(8765);
            }
            catch (BindException e)
            {
                if (i == 600)
                {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        radio.start();
    }

    static void stopRadio()
    {
        if (radio != null)
        {
            radio.stop();
            radio = null;
        }
    }

    StationHost()
    {
        Intent start = new Intent("com.renmelin.maneledemanele.audio.action.START");
        audio = Robolectric.buildService(AudioService.class, start).create();
        audioService = audio.get();
        // Binding to AudioService hands back the binder of this same instance, so bound calls and
        // the startCommand in settle reach one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(start));
    }

    /** Starts the launcher, taps the row titled with the station's title and lets the station settle. */
    Activity open(String stationName) throws Exception
    {
        launcherController = Robolectric.buildActivity(StationListActivity.class).setup();
        launcher = (StationListActivity) launcherController.get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(res("string", stationName + "_activity_title"));
        for (int i = 0; i < list.getCount(); i++)
        {
            // No break: every row with the title is clicked. If none has it, no activity starts
            // and the intent below is null.
            if (title.equals(list.getItemAtPosition(i)))
            {
                shadowOf(list).performItemClick(i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        stationController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        station = (Activity) stationController.get();
        settle();
        return station;
    }

    /** Closes the screens, so that their receivers leave the app-wide broadcast manager. */
    void close()
    {
        // Null when open never ran; then only the service is destroyed.
        if (stationController != null)
        {
            stationController.pause().stop().destroy();
            launcherController.pause().stop().destroy();
        }
        audio.destroy();
    }

    int res(String type, String name)
    {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** Runs the services that the screen started, until it starts no more. */
    void settle() throws Exception
    {
        for (Intent intent = next(); intent != null; intent = next())
        {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class)
            {
                // Each track URI is registered with ShadowMediaPlayer before the command, as one
                // hour long and prepared after 50 ms; the shadow fails on a data source it has no
                // info for.
                Playlist playlist = audioService.getPlaylist();
                for (int i = 0; playlist != null && i < playlist.size(); i++)
                {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getTrackUri(i)), new ShadowMediaPlayer.MediaInfo(3600000, 50));
                }
                // startId counts 1, 2, 3 over the host's life; idle(100) lets the 50 ms
                // preparation pass.
                audio.withIntent(intent).startCommand(0, ++startId);
                idle(100);
            }
            else if (IntentService.class.isAssignableFrom(service))
            {
                // Handled synchronously on this thread; services of any other kind are skipped.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        }
    }

    private Intent next()
    {
        // Queued main-looper work runs first, since it may start services.
        idle(0);
        return shadowOf(app).getNextStartedService();
    }

    static void idle(long millis)
    {
        // Advances the main looper's clock by millis, running what falls due; 0 runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    RecyclerView list()
    {
        return (RecyclerView) station.findViewById(R.id.recycler);
    }

    String text(int id)
    {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception
    {
        station.findViewById(id).performClick();
        settle();
    }

    void tapRow(int position) throws Exception
    {
        // The row must be laid out, or the view holder is null.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /** Long-presses a row and picks the context menu entry with the title titleRes. */
    void contextMenu(int position, int titleRes) throws Exception
    {
        list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle(0);
        // Assumes the latest dialog is the context menu, shown as an AlertDialog whose list holds
        // MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (app.getString(titleRes).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString()))
            {
                shadowOf(items).performItemClick(i);
            }
        }
        settle();
    }

    /** Waits (up to 10 s) for dialog 2, the track info, which a background fetch opens. */
    Dialog trackInfoDialog() throws Exception
    {
        // 500 tries 20 ms apart give the fetch's thread 10 s of real time; null when no track info
        // dialog appears.
        for (int i = 0; i < 500; i++)
        {
            idle(0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The context menu dialog may still be the latest; only the track info carries
            // title_text.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
            {
                return dialog;
            }
            Thread.sleep(20);
        }
        return null;
    }

    static String shown(View view)
    {
        // Invisible or gone hides the whole subtree.
        if (view.getVisibility() != View.VISIBLE)
        {
            return "";
        }
        StringBuilder text = new StringBuilder();
        // A TextView with text gives its text; otherwise a leaf with a content description gives
        // it in brackets. Groups add only their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            text.append(((TextView) view).getText()).append('\n');
        }
        else if (view.getContentDescription() != null && !(view instanceof ViewGroup))
        {
            text.append('[').append(view.getContentDescription()).append("]\n");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            text.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
