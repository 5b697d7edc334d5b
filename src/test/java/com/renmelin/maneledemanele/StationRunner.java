package com.renmelin.maneledemanele;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command under Robolectric, its host here (see README): starts the stand-in
 * radio server, launches the launcher, opens the station named by -Dstation (Radio164297 by
 * default), plays, pauses and opens the track info of the playing track (or of the row numbered
 * by -Drow, counted from 1), prints what each screen shows and saves a PNG of each under
 * target/screens/. A runner, not a test: `mvn test` leaves it out (surefire excludes);
 * `mvn -B -q test -Dtest=StationRunner` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StationRunner
{
    private final File folder = new File("target/screens");
    private String name;

    @Test
    public void run() throws Exception
    {
        name = System.getProperty("station", "Radio164297");
        folder.mkdirs();
        StationHost.startRadio();
        try
        {
            StationHost host = new StationHost();
            host.open(name);
            show("1-launcher", host.launcher.getWindow().getDecorView(), null);
            show("2-station", host.station.getWindow().getDecorView(), null);
            // Play is clicked only when shown; a station may already be playing after open.
            if (host.station.findViewById(R.id.play).getVisibility() == View.VISIBLE)
            {
                host.click(R.id.play);
            }
            // Three seconds of looper time pass before the playing screen.
            StationHost.idle(3000);
            show("3-playing", host.station.getWindow().getDecorView(), null);
            host.click(R.id.pause);
            StationHost.idle(1000);
            show("4-paused", host.station.getWindow().getDecorView(), null);
            // -Drow counts from 1; the default is the playing index plus one, so row - 1 is that
            // index.
            int row = Integer.getInteger("row", host.audioService.getPlaylist().getCurrentIndex() + 1);
            host.contextMenu(row - 1, R.string.audio_context_menu_track_info);
            Dialog info = host.trackInfoDialog();
            // Without the dialog the screen is saved alone.
            show("5-track-info", host.station.getWindow().getDecorView(), info == null ? null : info.getWindow().getDecorView());
            host.close();
        }
        finally
        {
            StationHost.stopRadio();
        }
    }

    /** Prints the texts that a screen shows and saves it (with a dialog window over it) as a PNG. */
    private void show(String screen, View window, View dialog) throws Exception
    {
        File file = new File(folder, name + "-" + screen + ".png");
        System.out.println("== " + screen + " (" + file + ")\n" + StationHost.shown(window) + (dialog == null ? "" : "-- dialog:\n" + StationHost.shown(dialog)));
        // The window must already be laid out; under w360dp-h640dp-xhdpi it is 720 × 1280 px, and
        // a zero size makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog != null)
        {
            // Dims the screen behind the dialog with black at alpha 0x99, about 60%.
            canvas.drawColor(0x99000000);
            // Centres the dialog: a 600 px wide dialog over 720 px starts at x = 60.
            canvas.translate((window.getWidth() - dialog.getWidth()) / 2f, (window.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
