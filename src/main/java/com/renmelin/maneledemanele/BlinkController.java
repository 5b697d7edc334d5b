package com.renmelin.maneledemanele;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second from start() until stop(); the station screens
 * toggle the time label with it, so the time blinks while playback is paused.
 */
public class BlinkController
{
    /**
     * The next tick is posted only after this one has run, so ticks come 500 ms after the previous
     * tick ends.
     */
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable tick)
    {
        this.tick = tick;
    }

    /** Starts ticking now; a second start does not tick twice as fast. */
    public void start()
    {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop()
    {
        // Only pending ticks are dropped. A tick that is already running is not interrupted.
        handler.removeCallbacks(loop);
    }
}
