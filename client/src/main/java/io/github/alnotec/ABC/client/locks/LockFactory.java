/*
 * Maps a LockType to a new lock for the given key; any type not matched falls to SimpleLock, and a
 * null type throws NullPointerException from the switch.
 */
package io.github.alnotec.ABC.client.locks;

import io.github.alnotec.ABC.commons.types.LockType;

public class LockFactory {

    public static Lock getLockWithKey(LockType type, String lockKey) {
        return switch (type) {
            case TimeOutLock -> new TimeoutLock(lockKey);
            case ReentrantLock -> new ReentrantLock(lockKey);
            case ReadWriteLock -> new ReadWriteLock(lockKey);
            default -> new SimpleLock(lockKey);
        };
    }
}
