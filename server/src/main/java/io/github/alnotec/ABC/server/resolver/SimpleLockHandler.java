/*
 * A process-wide singleton that reports and force-releases SimpleLock holders from the holder map
 * it inherits. Clearing takes the inherited lock monitor, so it does not run between the steps of
 * a grant or release that hold the same monitor.
 */
package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.server.recorder.entity.SimpleLockInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * handler for SimpleLock, a key is held by one request at a time.
 */
public class SimpleLockHandler extends AbstractLockHandler {

    private static volatile SimpleLockHandler handler = null;

    private SimpleLockHandler() {
    }

    /**
     * Double-checked creation: the volatile field lets the first check skip the monitor once the
     * instance exists, and the second check stops two racing callers from each building one.
     */
    public static SimpleLockHandler getHandler() {
        if (handler == null) {
            synchronized (SimpleLockHandler.class) {
                if (handler == null) {
                    handler = new SimpleLockHandler();
                }
            }
        }
        return handler;
    }

    public List<SimpleLockInfo> getLocks() {
        LinkedList<SimpleLockInfo> locks = new LinkedList<>();
        // Builds a new list of info entries from the key and the holding request's client name,
        // thread and try flag, so callers do not get the live map.
        lockHolder.forEach((k, v) -> locks.add(new SimpleLockInfo(k, v.getClientName(), v.getClientThread(), v.isTryLock())));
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
