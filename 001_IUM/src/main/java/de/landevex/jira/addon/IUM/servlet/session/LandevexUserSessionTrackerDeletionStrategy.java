package de.landevex.jira.addon.IUM.servlet.session;

import java.util.Date;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Drops tracked sessions that have not been active for longer than {@link #STALE_AFTER}. It is
 * called on every interaction but scans the map at most once per {@link #CHECK_INTERVAL}.
 */
public class LandevexUserSessionTrackerDeletionStrategy {

    public static final long STALE_AFTER = TimeUnit.MINUTES.toMillis(30);
    public static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(1);

    private final AtomicLong lastCheck = new AtomicLong(System.currentTimeMillis());

    public void deleteStaleSessions(ConcurrentMap<String, LandevexMutableJiraUserSession> sessionMap) {
        long now = System.currentTimeMillis();
        long last = lastCheck.get();
        // only the thread that moves the check time forward scans the map
        if (now - last < CHECK_INTERVAL || !lastCheck.compareAndSet(last, now)) {
            return;
        }
        sessionMap.values().removeIf(session -> {
            Date lastAccessTime = session.getLastAccessTime();
            return lastAccessTime == null || now - lastAccessTime.getTime() > STALE_AFTER;
        });
    }
}
