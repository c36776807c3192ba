/*
 * Handles TimeoutLock grants as the parent handler does, then has a single daemon timer release
 * each granted lock once the request's time and unit have passed. The timer task and the clearing
 * methods both take the inherited lock monitor, so a timed release cannot interleave with another
 * grant or release on that monitor. The handler is a lazily created singleton, so every caller
 * shares one holder map and one timer. It also lists the holders together with their time
 * settings.
 */
package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.response.LockResponse;
import io.github.alnotec.ABC.server.recorder.entity.TimeoutLockInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * handler for TimeoutLock, as SimpleLock, but the server releases the lock when its time runs out.
 */
public class TimeoutLockHandler extends AbstractLockHandler {

    private static final Logger logger = Logger.getLogger(TimeoutLockHandler.class.getName());

    private static volatile TimeoutLockHandler handler = null;

    // releases the locks whose time runs out
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "ABC-LockTimeout");
        thread.setDaemon(true);
        return thread;
    });

    private TimeoutLockHandler() {
    }

    public static TimeoutLockHandler getHandler() {
        // Same double-checked creation as the other handlers: volatile publication plus a second
        // check under the class monitor.
        if (handler == null) {
            synchronized (TimeoutLockHandler.class) {
                if (handler == null) {
                    handler = new TimeoutLockHandler();
                }
            }
        }
        return handler;
    }

    @Override
    public LockResponse handleTryLock(LockRequest lockRequest) {
        // Both lock paths defer to the parent for the grant and only add the timer; a refused
        // request schedules nothing.
        return releaseInTime(super.handleTryLock(lockRequest), lockRequest);
    }

    @Override
    public LockResponse handleLock(LockRequest lockRequest) {
        return releaseInTime(super.handleLock(lockRequest), lockRequest);
    }

    /**
     * once the lock is granted, releases it when its time runs out, unless the request does not hold it any more.
     */
    private LockResponse releaseInTime(LockResponse response, LockRequest lockRequest) {
        if (response.isSuccess()) {
            // For example, a lock(500, MILLISECONDS) grant is released about 500 ms later, whether
            // it came through lock or tryLock.
            timer.schedule(() -> {
                synchronized (lockMonitor) {
                    // Compares by identity, not by key alone: if the holder unlocked and the key
                    // was granted to another request before the timer fired, that new holder is
                    // left in place.
                    if (lockHolder.get(lockRequest.getLockKey()) == lockRequest) {
                        release(lockRequest.getLockKey());
                        if (logger.isLoggable(Level.INFO)) {
                            logger.log(Level.INFO, "[" + lockRequest.getClientName() + "] - [" +
                                    lockRequest.getClientThread() + "] TimeoutLock runs out, lock is released.");
                        }
                    }
                }
            }, lockRequest.getTime(), lockRequest.getUnit());
        }
        return response;
    }

    public List<TimeoutLockInfo> getLocks() {
        LinkedList<TimeoutLockInfo> locks = new LinkedList<>();
        // Copies each holder with its time and unit, so callers can see how long each grant was
        // asked for.
        lockHolder.forEach((k, v) -> locks.add(new TimeoutLockInfo(k, v.getClientName(), v.getClientThread(),
                v.isTryLock(), v.getTime(), v.getUnit())));
        return locks;
    }

    public void clearLock(String lockKey) {
        synchronized (lockMonitor) {
            release(lockKey);
        }
    }

    public void clearAll() {
        synchronized (lockMonitor) {
            lockHolder.keySet().forEach(this::release);
        }
    }
}
