package com.renmelin.maneledemanele;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique while the app runs, for notifications and PendingIntent request codes. */
public final class NotificationIds
{
    /**
     * Starts at 1000 so the first id handed out is 1001; incrementAndGet keeps ids distinct across
     * threads.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds()
    {
    }

    public static int nextId()
    {
        return lastId.incrementAndGet();
    }
}
