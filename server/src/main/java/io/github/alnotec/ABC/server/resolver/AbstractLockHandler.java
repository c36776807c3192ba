package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.Request;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.LockResponse;
import io.github.alnotec.ABC.commons.response.Response;
import io.github.alnotec.ABC.commons.response.UnlockResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * base of the lock handlers, holds the locks and their waiting requests.
 * by default a key is held by one request at a time, as SimpleLock does.
 */
public abstract class AbstractLockHandler implements LockHandler, Resolver {

    private static final String LOCKED_ALREADY = "Lock has been locked already.";
    private static final String NOT_HELD = "Lock is not held by the requester.";
    protected static final String INTERRUPTED = "Waiting for the lock is interrupted.";

    private static final Logger logger = Logger.getLogger(AbstractLockHandler.class.getName());

    // lock key -> the request that holds the lock
    protected final ConcurrentHashMap<String, LockRequest> lockHolder = new ConcurrentHashMap<>();

    // to check and take a free lock as one step
    protected final Object lockMonitor = new Object();

    // lock key -> queue of waiting requests
    protected final ConcurrentHashMap<String, BlockingQueue<Object>> requests = new ConcurrentHashMap<>();

    @Override
    public Response resolve(Request request) {
        // any request that is not a LockRequest is cast to UnlockRequest, and fails with
        // ClassCastException if it is not one.
        if (request instanceof LockRequest lockRequest) {
            return lockRequest.isTryLock() ? handleTryLock(lockRequest) : handleLock(lockRequest);
        }
        return handleUnlock((UnlockRequest) request);
    }

    @Override
    public LockResponse handleTryLock(LockRequest lockRequest) {
        // a try lock never queues or waits; it checks lockHolder directly, not isFree.
        synchronized (lockMonitor) {
            if (!lockHolder.containsKey(lockRequest.getLockKey())) {
                lockHolder.put(lockRequest.getLockKey(), lockRequest);
                logAcquired(lockRequest);
                return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(), true, "");
            }
        }
        return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(), false, LOCKED_ALREADY);
    }

    @Override
    public LockResponse handleLock(LockRequest lockRequest) {
        synchronized (lockMonitor) {
            if (isFree(lockRequest.getLockKey())) {
                lockHolder.put(lockRequest.getLockKey(), lockRequest);
                logAcquired(lockRequest);
                return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(), true, "");
            }
            // queue up here, so that the holder cannot release the lock in between
            requests.computeIfAbsent(lockRequest.getLockKey(), k -> new LinkedBlockingQueue<>()).add(lockRequest);

            // wait until a release hands the lock to this request
            try {
                // loop, because notifyAll wakes waiters of every key and wait may wake spuriously;
                // only the very request object set by release passes.
                while (lockHolder.get(lockRequest.getLockKey()) != lockRequest) {
                    lockMonitor.wait();
                }
                logAcquired(lockRequest);
            } catch (InterruptedException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
                // leave the queue, or pass on the lock handed over meanwhile
                if (!requests.get(lockRequest.getLockKey()).remove(lockRequest)) {
                    release(lockRequest.getLockKey());
                }
                return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(), false, INTERRUPTED);
            }
        }
        // reached only with this request as holder.
        return new LockResponse(lockRequest.getLockKey(), lockRequest.getIdentity(), true, "");
    }

    @Override
    public UnlockResponse handleUnlock(UnlockRequest unlockRequest) {
        synchronized (lockMonitor) {
            LockRequest holder = lockHolder.get(unlockRequest.getLockKey());
            // ownership is by client name and thread, not identity; a missing holder fails the
            // same way.
            if (holder == null || !holder.getClientName().equals(unlockRequest.getClientName()) ||
                    !holder.getClientThread().equals(unlockRequest.getClientThread())) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "[" + unlockRequest.getClientName() + "] - [" +
                            unlockRequest.getClientThread() + "] releases " + unlockRequest.getLockType() +
                            " unsuccessfully, lock is not held by it.");
                }
                return new UnlockResponse(unlockRequest.getLockKey(), unlockRequest.getIdentity(), false, NOT_HELD);
            }
            // released inside the monitor, so hand-over and wake-up happen in the same step as the
            // ownership check.
            release(unlockRequest.getLockKey());
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[" + unlockRequest.getClientName() + "] - [" +
                    unlockRequest.getClientThread() + "] releases " + unlockRequest.getLockType() + " successfully.");
        }
        return new UnlockResponse(unlockRequest.getLockKey(), unlockRequest.getIdentity(), true, "");
    }

    /**
     * whether the lock can be taken at once. call it holding lockMonitor.
     *
     * @param lockKey the key of the lock
     */
    protected boolean isFree(String lockKey) {
        return !lockHolder.containsKey(lockKey);
    }

    /**
     * hands the lock to the next waiting request, or frees it. call it holding lockMonitor.
     *
     * @param lockKey the key of the lock
     */
    protected void release(String lockKey) {
        BlockingQueue<Object> waiting = requests.get(lockKey);
        // FIFO order, so the longest waiting request gets the lock; poll returns null on an empty
        // queue.
        Object next = waiting == null ? null : waiting.poll();
        if (next == null) {
            // the key is free again; its empty queue stays in requests.
            lockHolder.remove(lockKey);
        } else {
            // a waiting request holds the lock from now on, so the former holder cannot release it twice
            lockHolder.put(lockKey, (LockRequest) next);
            // all waiters share one monitor, so every one wakes and rechecks whether it is now
            // holder.
            lockMonitor.notifyAll();
        }
    }

    private void logAcquired(LockRequest lockRequest) {
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "[" + lockRequest.getClientName() + "] - [" +
                    lockRequest.getClientThread() + "] acquires " + lockRequest.getLockType() + " successfully.");
        }
    }
}
