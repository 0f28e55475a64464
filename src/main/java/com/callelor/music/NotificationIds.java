package com.callelor.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new int on every call, for PendingIntent request codes and notification ids, so that two
 * PendingIntents never merge into an older one with stale extras. Seeded from the clock so the
 * values differ from those of an earlier process.
 */
public class NotificationIds {
    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    public static int next() {
        return nextId.getAndIncrement();
    }
}
