/*
 * Lets the same identity take a lock again and again, and requires one release for each
 * acquisition. It keeps a hold count per lock key in lockCounter, next to the holder map and
 * monitor it inherits. To acquire, a thread first tries to claim a free key under lockMonitor,
 * then re-enters if the current holder has the same identity. If neither works, handleTryLock
 * fails at once, while handleLock hands the request to the parent's waiting path and starts
 * counting once that succeeds. Unlocking lowers the count, and only the last release removes the
 * counter and calls release under lockMonitor.
 */
package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.LockResponse;
import io.github.alnotec.ABC.commons.response.UnlockResponse;
import io.github.alnotec.ABC.server.recorder.entity.ReentrantLockInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

public class ReentrantLockHandler extends AbstractLockHandler {

    private static final Logger logger = Logger.getLogger(ReentrantLockHandler.class.getName());

    /**
     * Volatile so that the double-checked creation in getHandler shows other threads a fully built
     * instance.
     */
    private static volatile ReentrantLockHandler handler = null;

    // Map to record the hold count of each lock
    private final ConcurrentHashMap<String,AtomicInteger>lockCounter;

    /**
     * Private, so the only instance is the one getHandler creates.
     */
    private ReentrantLockHandler(){
        lockCounter = new ConcurrentHashMap<>();
    }

    /**
     * The unsynchronized null test skips the class lock once the handler exists. The second test
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static ReentrantLockHandler getHandler() {
        if (handler == null) {
            synchronized (ReentrantLockHandler.class) {
                if (handler == null) {
                    handler = new ReentrantLockHandler();
                }
            }
        }
        return handler;
    }
    /**
     * Never waits. For example, if identity A locks key k twice, the count goes 1 then 2. A
     * tryLock on k by identity B then fails with "Lock has been locked already." and the count
     * stays 2.
     */
    @Contract("_ -> new")
    @Override
    public @NotNull LockResponse handleTryLock(LockRequest lockRequest) {
        // Attempt to acquire a free lock
        if (!lockHolder.containsKey(lockRequest.getLockKey())) {
            // The check is repeated inside the monitor because another thread may claim the key
            // between the first containsKey and entering the block. Only a thread that still finds
            // the key absent becomes the holder.
            synchronized (lockMonitor) {
                if (!lockHolder.containsKey(lockRequest.getLockKey())) {
                    lockHolder.put(lockRequest.getLockKey(), lockRequest);
                    // A counter is created only when none is recorded for the key, then
                    // incremented, so it holds 1 after this first acquisition.
                    if (!lockCounter.containsKey(lockRequest.getLockKey())){
                        lockCounter.put(lockRequest.getLockKey(),new AtomicInteger());
                    }
                    lockCounter.get(lockRequest.getLockKey()).incrementAndGet();
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO,"[" + lockRequest.getClientName() + "] - [" + lockRequest.getClientThread() + "] acquires ReentrantLock successfully, current lock count: "+ lockCounter.get(lockRequest.getLockKey()).get()+".");}

                    return new LockResponse(lockRequest.getLockKey(),lockRequest.getIdentity(),true,"");
                }
            }
        }

        // Lock is held: fail unless the holder has the same identity, otherwise re-enter
        LockRequest request = lockHolder.get(lockRequest.getLockKey());
        // The holder disappeared between containsKey and get because an unlock completed in
        // between. Retrying from the top lets the request claim the now free key. The recursion
        // repeats only while that race keeps happening.
        if (request == null) {
            // released in between, try again
            return handleTryLock(lockRequest);
        }
        if (request.getIdentity() != lockRequest.getIdentity()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,"[" + lockRequest.getClientName() + "] - [" + lockRequest.getClientThread() + "] acquires ReentrantLock unsuccessfully, current lock is hold by [" + request.getClientName() + "] - [" + request.getClientThread() + "].");}
            return new LockResponse(lockRequest.getLockKey(),lockRequest.getIdentity(),false,"Lock has been locked already.");
        }
        // The stored holder is replaced by the newest request with the same identity. handleUnlock
        // checks client name and thread against this stored request, and getLocks reports its
        // fields.
        lockHolder.put(lockRequest.getLockKey(),lockRequest);
        lockCounter.get(lockRequest.getLockKey()).incrementAndGet();
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO,"[" + lockRequest.getClientName() + "] - [" + lockRequest.getClientThread() + "] accquires ReentrantLock successfully, current lock count: "+ lockCounter.get(lockRequest.getLockKey()).get()+".");}
        return new LockResponse(lockRequest.getLockKey(),lockRequest.getIdentity(),true,"");
    }
    /**
     * Runs the same free-key and re-entry steps as handleTryLock. On conflict, it defers to the
     * parent instead of failing.
     */
    @Contract("_ -> new")
    @Override
    public @NotNull LockResponse handleLock(LockRequest lockRequest) {
        // Attempt to acquire a free lock
        if (!lockHolder.containsKey(lockRequest.getLockKey())) {
            synchronized (lockMonitor) {
                if (!lockHolder.containsKey(lockRequest.getLockKey())) {
                    lockHolder.put(lockRequest.getLockKey(), lockRequest);
                    if (!lockCounter.containsKey(lockRequest.getLockKey())){
                        lockCounter.put(lockRequest.getLockKey(),new AtomicInteger());
                    }
                    lockCounter.get(lockRequest.getLockKey()).incrementAndGet();
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO,"[" + lockRequest.getClientName() + "] - [" + lockRequest.getClientThread() + "] acquires ReentrantLock successfully, current lock count: "+ lockCounter.get(lockRequest.getLockKey()).get()+".");}
                    return new LockResponse(lockRequest.getLockKey(),lockRequest.getIdentity(),true,"");
                }
            }
        }

        // Lock is held: re-enter if the holder has the same identity
        LockRequest request = lockHolder.get(lockRequest.getLockKey());
        if (request != null && request.getIdentity() == lockRequest.getIdentity()){
            lockHolder.put(lockRequest.getLockKey(), lockRequest);
            lockCounter.get(lockRequest.getLockKey()).incrementAndGet();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,"[" + lockRequest.getClientName() + "] - [" + lockRequest.getClientThread() + "] acquires ReentrantLock successfully, current lock count: "+ lockCounter.get(lockRequest.getLockKey()).get()+".");}
            return new LockResponse(lockRequest.getLockKey(),lockRequest.getIdentity(),true,"");
        }

        // Otherwise queue up and wait until an unlock hands the lock over
        LockResponse response = super.handleLock(lockRequest);
        // Only a successful parent response adds a hold. computeIfAbsent is needed because the
        // previous holder's full release removed the counter for this key.
        if (response.isSuccess()) {
            lockCounter.computeIfAbsent(lockRequest.getLockKey(), k -> new AtomicInteger()).incrementAndGet();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,"[" + lockRequest.getClientName() + "] - [" + lockRequest.getClientThread() + "] acquires ReentrantLock successfully, current lock count: "+ lockCounter.get(lockRequest.getLockKey()).get()+".");}
        }
        return response;
    }

    /**
     * Ownership is judged by the client name and thread of the stored holder request. For example,
     * with a count of 3, three unlocks go 3 to 2, 2 to 1, then at 1 the counter is removed and the
     * lock released.
     */
    @Contract("_ -> new")
    @Override
    public @NotNull UnlockResponse handleUnlock(UnlockRequest unlockRequest) {
        // Release lock only if it is held by the requesting identity
        LockRequest holder = lockHolder.get(unlockRequest.getLockKey());
        AtomicInteger counter = lockCounter.get(unlockRequest.getLockKey());
        // A missing counter counts as not held, just like a missing holder, so the unlock is
        // refused.
        if (holder == null || counter == null || !holder.getClientName().equals(unlockRequest.getClientName()) ||
                !holder.getClientThread().equals(unlockRequest.getClientThread())) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,"[" + unlockRequest.getClientName() + "] - [" + unlockRequest.getClientThread() + "] releases ReentrantLock unsuccessfully, lock is not held by it.");}
            return new UnlockResponse(unlockRequest.getLockKey(),unlockRequest.getIdentity(),false,"Lock is not held by the requester.");
        }
        int count = counter.get();
        if(count == 1) {
            // hand the lock to the next waiting request in the same step, so that no newcomer takes it in between
            synchronized (lockMonitor) {
                lockCounter.remove(unlockRequest.getLockKey());
                release(unlockRequest.getLockKey());
            }
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,"[" + unlockRequest.getClientName() + "] - [" + unlockRequest.getClientThread() + "] releases ReentrantLock completely.");}
        } else {
            // Above 1, the unlock only drops one hold and the requester keeps the lock.
            lockCounter.get(unlockRequest.getLockKey()).decrementAndGet();
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,"[" + unlockRequest.getClientName() + "] - [" + unlockRequest.getClientThread() + "] releases ReentrantLock successfully, current lock count: "+ lockCounter.get(unlockRequest.getLockKey()).get()+".");}
        }
        return new UnlockResponse(unlockRequest.getLockKey(),unlockRequest.getIdentity(),true,"");
    }

    /**
     * Builds a new list from the current holders. A holder with no recorded counter is reported
     * with a count of 0.
     */
    public List<ReentrantLockInfo> getLocks(){
        LinkedList<ReentrantLockInfo> locks = new LinkedList<>();
        lockHolder.forEach((k,v)->{
            locks.add(new ReentrantLockInfo(k,v.getClientName(),v.getClientThread(),v.isTryLock(),lockCounter.getOrDefault(k, new AtomicInteger()).get()));
        });
        return locks;
    }

    /**
     * Forces a release whatever the owner or hold count. The counter is removed in the same
     * monitor block as the release, matching a full unlock.
     */
    public void clearLock(String lockKey){
        synchronized (lockMonitor) {
            lockCounter.remove(lockKey);
            release(lockKey);
        }
    }
    /**
     * Drops every hold count, then calls release for each key present in lockHolder.
     */
    public void clearAll(){
        synchronized (lockMonitor) {
            lockCounter.clear();
            lockHolder.keySet().forEach(this::release);
        }
    }
}
