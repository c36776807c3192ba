/*
 * Grants shared read locks and exclusive write locks per lock key to client threads, and answers
 * each request with a LockResponse or UnlockResponse. Write holders are kept in the inherited
 * lockHolder map as the full request, while read holders are only counted per key in readHolder,
 * so individual readers are not tracked by identity. Changes that must stay consistent across the
 * two maps are made while holding the inherited lockMonitor, and the unsynchronized containsKey
 * checks in front of it are fast paths that are checked again inside. Blocking read requests wait
 * on lockMonitor and are listed in readRequests, so a write unlock wakes them instead of passing
 * the key on, while blocking write requests go to the inherited handleLock. A thread holding the
 * write lock may also take read locks on the same key, which lets it downgrade by then releasing
 * the write lock.
 */
package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.LockResponse;
import io.github.alnotec.ABC.commons.response.UnlockResponse;
import io.github.alnotec.ABC.server.recorder.entity.ReadWriteLockInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

/**
 * handler for ReadWriteLock, support read lock, write lock and downgrade.
 */
public class ReadWriteLockHandler extends AbstractLockHandler {

    /**
     * Failure messages returned in a LockResponse; each names the kind of lock found on the key
     * and the kind of request that failed.
     */
    private static final String WL_EXIST_RL_FAIL = "Lock has been locked by a write lock, read locking fails.";
    private static final String RL_EXIST_WL_FAIL = "Lock has been locked by a read lock, write locking fails.";
    private static final String WL_EXIST_WL_FAIL = "Lock has been locked by a write lock, write locking fails.";

    private static final Logger logger = Logger.getLogger(ReadWriteLockHandler.class.getName());
    /**
     * Volatile so that, under double-checked locking, a thread that sees a non-null reference also
     * sees a fully constructed handler.
     */
    private volatile static ReadWriteLockHandler handler = null;

    // for read lock, value of AtomicInteger as reentrant
    private final ConcurrentHashMap<String, AtomicInteger> readHolder;

    // for non try read lock
    // read request queue
    private final ConcurrentHashMap<String, BlockingQueue<Object>> readRequests;

    /**
     * Private, so every caller shares the one instance from getHandler and therefore the same
     * holder maps.
     */
    private ReadWriteLockHandler() {
        readHolder = new ConcurrentHashMap<>();
        readRequests = new ConcurrentHashMap<>();
    }

    /**
     * handler factory(singleton)
     *
     * @return handler
     */
    public static ReadWriteLockHandler getHandler() {
        // The outer check avoids locking once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (handler == null) {
            synchronized (ReadWriteLockHandler.class) {
                if (handler == null) {
                    handler = new ReadWriteLockHandler();
                }
            }
        }
        return handler;
    }

    @Override
    public LockResponse handleTryLock(LockRequest lockRequest) {
        if (!lockRequest.isWriteLock()) {
            return handleReadTryLock(lockRequest);
        } else {
            return handleWriteTryLock(lockRequest);
        }
    }

    @NotNull
    @Contract("_ -> new")
    private LockResponse handleReadTryLock(LockRequest lockRequest) {
        // Non-blocking read: succeeds when the key has no write holder, or when the write holder
        // is the same client name and client thread; otherwise it fails at once with
        // WL_EXIST_RL_FAIL.
        if (!lockHolder.containsKey(lockRequest.getLockKey())) {
            // there is no lock holder, can get the lock, add reentrant in read holder
            // check lock to ensure thread safety
            synchronized (lockMonitor) {
                // Rechecked under the monitor because a writer may have entered lockHolder between
                // the fast-path check and acquiring lockMonitor.
                if (!lockHolder.containsKey(lockRequest.getLockKey())) {
                    // The counter is created lazily; two readers on key "k" take it from absent to
                    // 1 and then to 2, and the entry itself marks the key as read-locked for
                    // writers.
                    if (!readHolder.containsKey(lockRequest.getLockKey())) {
                        readHolder.put(lockRequest.getLockKey(), new AtomicInteger());
                    }
                    readHolder.get(lockRequest.getLockKey()).incrementAndGet();
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "[" + lockRequest.getClientName()
                                + "] - [" + lockRequest.getClientThread() +
                                "] acquires ReadLock successfully, " +
                                "current ReadLock count: " + readHolder.get(lockRequest.getLockKey()).get() + ".");
                    }
                    return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                            true, "");
                }
            }
        }

        // Reaching here means a write holder was seen, but it is fetched again because it may have
        // been removed since the check.
        LockRequest request = lockHolder.get(lockRequest.getLockKey());
        // Null means the write lock was released between the two lookups; the recursive call
        // repeats the whole check, normally taking the free path.
        if (request == null) {
            // released in between, try again
            return handleReadTryLock(lockRequest);
        }
        // check validation
        if (request.getClientName().equals(lockRequest.getClientName()) &&
                request.getClientThread().equals(lockRequest.getClientThread())) {
            // same client and client thread, can obtain read lock
            if (!readHolder.containsKey(lockRequest.getLockKey())) {
                // Same client and thread as the write holder: the read lock is granted on top of
                // the write lock, so the key sits in both maps until one side is released.
                readHolder.put(lockRequest.getLockKey(), new AtomicInteger());
            }
            readHolder.get(lockRequest.getLockKey()).incrementAndGet();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "[" + lockRequest.getClientName()
                        + "] - [" + lockRequest.getClientThread() +
                        "] acquires ReadLock successfully.\n" +
                        "WriteLock downgrades to ReadLock.");
            }
            return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                    true, "");
        }

        // The write holder belongs to another client or another thread of the same client.
        return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                false, WL_EXIST_RL_FAIL);
    }

    @NotNull
    @Contract("_ -> new")
    private LockResponse handleWriteTryLock(LockRequest lockRequest) {
        // A write lock needs the key absent from both maps, so any read count, including one held
        // by the requesting thread itself, makes it fail; there is no upgrade from read to write.
        if (!lockHolder.containsKey(lockRequest.getLockKey()) &&
                !readHolder.containsKey(lockRequest.getLockKey())) {
            // there is neither write lock nor read lock holder, it can get the lock, add it in lock holder
            // check lock to ensure thread safety
            synchronized (lockMonitor) {
                if (!lockHolder.containsKey(lockRequest.getLockKey()) &&
                        !readHolder.containsKey(lockRequest.getLockKey())) {
                    // Storing the whole request keeps the holder's identity for the downgrade
                    // check and for getLocks.
                    lockHolder.put(lockRequest.getLockKey(), lockRequest);
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "[" + lockRequest.getClientName()
                                + "] - [" + lockRequest.getClientThread() +
                                "] acquires WriteLock successfully.");
                    }
                    return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                            true, "");
                }
            }
        }

        // else return false;
        if (lockHolder.containsKey(lockRequest.getLockKey())) {
            // lockHolder is tested first, so when a key has both a writer and readers, as during a
            // downgrade, the write-lock message is the one returned.
            return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                    false, WL_EXIST_WL_FAIL);
        } else {
            return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                    false, RL_EXIST_WL_FAIL);
        }
    }

    @Override
    public LockResponse handleLock(LockRequest lockRequest) {
        if (!lockRequest.isWriteLock()) {
            return handleReadLock(lockRequest);
        } else {
            return handleWriteLock(lockRequest);
        }
    }

    @NotNull
    @Contract("_ -> new")
    private LockResponse handleReadLock(LockRequest lockRequest) {
        // Blocking read: the same two grant paths as the try variant, but a read blocked by
        // another writer waits instead of failing.
        if (!lockHolder.containsKey(lockRequest.getLockKey())) {
            // there is no lock holder, can get the lock, add reentrant in read holder
            // check lock to ensure thread safety
            synchronized (lockMonitor) {
                if (!lockHolder.containsKey(lockRequest.getLockKey())) {
                    if (!readHolder.containsKey(lockRequest.getLockKey())) {
                        readHolder.put(lockRequest.getLockKey(), new AtomicInteger());
                    }
                    readHolder.get(lockRequest.getLockKey()).incrementAndGet();
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "[" + lockRequest.getClientName()
                                + "] - [" + lockRequest.getClientThread() +
                                "] acquires ReadLock successfully, " +
                                "current ReadLock count: " + readHolder.get(lockRequest.getLockKey()).get() + ".");
                    }
                    return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                            true, "");
                }
            }
        }

        LockRequest request = lockHolder.get(lockRequest.getLockKey());
        // Same re-fetch and retry as in handleReadTryLock when the write holder disappears between
        // the two lookups.
        if (request == null) {
            // released in between, try again
            return handleReadLock(lockRequest);
        }
        // check validation
        if (request.getClientName().equals(lockRequest.getClientName()) &&
                request.getClientThread().equals(lockRequest.getClientThread())) {
            // same client and client thread, can obtain read lock
            if (!readHolder.containsKey(lockRequest.getLockKey())) {
                readHolder.put(lockRequest.getLockKey(), new AtomicInteger());
            }
            readHolder.get(lockRequest.getLockKey()).incrementAndGet();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "[" + lockRequest.getClientName()
                        + "] - [" + lockRequest.getClientThread() +
                        "] acquires ReadLock successfully.\n" +
                        "WriteLock downgrades to ReadLock.");
            }
            return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                    true, "");
        }

        // else, return true when there are no write lock holder
        synchronized (lockMonitor) {
            // Enqueued inside lockMonitor, the same monitor handleWriteUnlock holds, so a write
            // unlock cannot slip in between enqueuing and waiting and miss this reader.
            readRequests.computeIfAbsent(lockRequest.getLockKey(), k -> new LinkedBlockingQueue<>()).add(lockRequest);
            try {
                // wait releases lockMonitor while parked; the loop rechecks because notifyAll
                // wakes every waiter and another writer may have taken the key before this thread
                // runs again.
                while (lockHolder.containsKey(lockRequest.getLockKey())) {
                    lockMonitor.wait();
                }
                // The count is raised before leaving the monitor, so a writer checking readHolder
                // under lockMonitor sees the new reader.
                readHolder.computeIfAbsent(lockRequest.getLockKey(), k -> new AtomicInteger()).incrementAndGet();
            } catch (InterruptedException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
                // On interrupt the count was not raised, so the failure response leaves no read
                // hold behind.
                return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(), false, INTERRUPTED);
            } finally {
                // Runs on success and on interrupt alike, so a later write unlock does not treat
                // this request as still waiting.
                readRequests.get(lockRequest.getLockKey()).remove(lockRequest);
            }
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[" + lockRequest.getClientName()
                    + "] - [" + lockRequest.getClientThread() +
                    "] acquires ReadLock successfully.");
        }

        return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                true, "");
    }

    @NotNull
    @Contract("_ -> new")
    private LockResponse handleWriteLock(LockRequest lockRequest) {
        // Same free check as handleWriteTryLock; when the key is taken by a writer or any reader,
        // the request is passed to the inherited blocking handleLock.
        if (!lockHolder.containsKey(lockRequest.getLockKey()) &&
                !readHolder.containsKey(lockRequest.getLockKey())) {
            // there is neither write lock nor read lock holder, it can get the lock, add it in lock holder
            // check lock to ensure thread safety
            synchronized (lockMonitor) {
                if (!lockHolder.containsKey(lockRequest.getLockKey()) &&
                        !readHolder.containsKey(lockRequest.getLockKey())) {
                    lockHolder.put(lockRequest.getLockKey(), lockRequest);
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "[" + lockRequest.getClientName()
                                + "] - [" + lockRequest.getClientThread() +
                                "] acquires WriteLock successfully.");
                    }
                    return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(),
                            true, "");
                }
            }
        }

        // else, return true once the current holders release the lock
        return super.handleLock(lockRequest);
    }

    @Override
    protected boolean isFree(String lockKey) {
        // Counts a key as free only when it has neither a write holder nor any read count.
        return !lockHolder.containsKey(lockKey) && !readHolder.containsKey(lockKey);
    }

    @Override
    public UnlockResponse handleUnlock(UnlockRequest unlockRequest) {
        if (!unlockRequest.isWriteLock()) {
            return handleReadUnlock(unlockRequest);
        } else {
            return handleWriteUnlock(unlockRequest);
        }
    }

    @NotNull
    @Contract("_ -> new")
    private UnlockResponse handleReadUnlock(UnlockRequest unlockRequest) {
        synchronized (lockMonitor) {
            // Count 1 removes the entry instead of lowering it to 0, because writers treat any
            // entry as a held read lock; a count of 3 becomes 2 and keeps the entry.
            int count = readHolder.get(unlockRequest.getLockKey()).get();
            if (count == 1) {
                readHolder.remove(unlockRequest.getLockKey());
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "[" + unlockRequest.getClientName()
                            + "] - [" + unlockRequest.getClientThread() +
                            "] releases ReadLock completely.");
                }

                if (!lockHolder.containsKey(unlockRequest.getLockKey())) {
                    // unless a downgraded write lock is still held, hand the lock to the next write request
                    release(unlockRequest.getLockKey());
                }
            } else {
                readHolder.get(unlockRequest.getLockKey()).decrementAndGet();
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "[" + unlockRequest.getClientName()
                            + "] - [" + unlockRequest.getClientThread() +
                            "] releases ReadLock successfully, current" +
                            " ReadLock count: " + readHolder.get(unlockRequest.getLockKey()).get() + ".");
                }
            }
        }

        // Success is reported without checking which client or thread held the read lock, since
        // readers are only counted.
        return new UnlockResponse(unlockRequest.getLockKey(), unlockRequest.getIdentity(),
                true, "");
    }

    @NotNull
    @Contract("_ -> new")
    private UnlockResponse handleWriteUnlock(UnlockRequest unlockRequest) {
        synchronized (lockMonitor) {
            // The write holder is removed without comparing it to the requesting client or thread.
            lockHolder.remove(unlockRequest.getLockKey());

            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, "[" + unlockRequest.getClientName()
                        + "] - [" + unlockRequest.getClientThread() +
                        "] releases WriteLock successfully.");
            }

            // When readers are queued, release is not called, so they are woken and left to
            // recheck lockHolder themselves rather than the key being passed on through release.
            if (readRequests.containsKey(unlockRequest.getLockKey()) &&
                    !readRequests.get(unlockRequest.getLockKey()).isEmpty()) {
                // the waiting read requests take the lock
                lockMonitor.notifyAll();
            } else if (!readHolder.containsKey(unlockRequest.getLockKey())) {
                // unless a downgraded read lock is still held, hand the lock to the next write request
                release(unlockRequest.getLockKey());
            }
        }

        return new UnlockResponse(unlockRequest.getLockKey(), unlockRequest.getIdentity(),
                true, "");
    }

    /**
     * get ReadWriteLock information.
     *
     * @return list of LockInfo for ReadWriteLock
     */
    public List<ReadWriteLockInfo> getLocks() {
        // Write entries carry the holder's identity and flags, read entries only the key and
        // count; a downgraded key appears twice, and the two maps are read one after the other,
        // not as one snapshot.
        LinkedList<ReadWriteLockInfo> locks = new LinkedList<>();
        lockHolder.forEach((k, v) -> {
            locks.add(new ReadWriteLockInfo(k, v.getClientName(), v.getClientThread(),
                    v.isTryLock(), v.isWriteLock()));
        });

        readHolder.forEach((k, v) -> {
            locks.add(new ReadWriteLockInfo(k, v.get()));
        });

        return locks;
    }

    /**
     * clear ReadLock by its key.
     *
     * @param lockKey the key of the ReadLock
     */
    public void clearReadLock(String lockKey) {
        // Drops the whole read count for the key whatever its depth, then calls release only when
        // no write holder remains.
        synchronized (lockMonitor) {
            readHolder.remove(lockKey);
            if (!lockHolder.containsKey(lockKey)) {
                release(lockKey);
            }
        }
    }

    /**
     * clear WriteLock by its key.
     *
     * @param lockKey the key of the WriteLock
     */
    public void clearWriteLock(String lockKey) {
        synchronized (lockMonitor) {
            lockHolder.remove(lockKey);
            // Wakes waiting readers and, when no read count exists, also calls release, whereas
            // handleWriteUnlock does only one of the two.
            lockMonitor.notifyAll();
            if (!readHolder.containsKey(lockKey)) {
                release(lockKey);
            }
        }
    }

    /**
     * clear all ReadLock.
     */
    public void clearAllReadLock() {
        // Each key is cleared under its own hold of lockMonitor, so the sweep as a whole is not
        // atomic; iterating a ConcurrentHashMap key set while entries are removed does not throw.
        readHolder.keySet().forEach(this::clearReadLock);
    }

    /**
     * clear all WriteLock.
     */
    public void clearAllWriteLock() {
        lockHolder.keySet().forEach(this::clearWriteLock);
    }

    /**
     * clear everything of this ReadWriteLock.
     */
    public void clearAll() {
        // Read locks are cleared first so that, without concurrent acquisitions, readHolder is
        // empty when each write key is cleared and release is called for it.
        clearAllReadLock();
        clearAllWriteLock();
    }
}
