package io.github.alnotec.ABC.client.locks;

/**
 * 用于定义四种锁通用的方法与属性
 */
public abstract class Lock {

    /**
     * logged when the lock key is null or empty
     */
    protected static final String EMPTY_LOCK_KEY = "Lock key should not be null or empty, reset lock key.";
    /**
     * logged when locking succeeds already
     */
    protected static final String LOCKING_ALREADY = "Locking succeeds already, lock cancels.";
    /**
     * logged when unlocking without a successful lock before
     */
    protected static final String LOCKING_FAILS = "Locking fails before, unlock cancels.";
    /**
     * logged when unlocking succeeds already
     */
    protected static final String UNLOCKING_ALREADY = "Unlocking succeeds already, unlock cancels.";

    /** 锁名 */
    private final String lockKey;
    /** locking has succeeded before */
    private boolean success;
    /** locking operations are allowed (lock) */
    private boolean canLock;
    /** unlocking operations are allowed (unlock) */
    private boolean canUnlock;

    /**
     * Constructs a {@code Lock} with the given lock key.
     * default:
     * success = false
     * canLock = true
     * canUnlock = false
     *
     * @param lockKey 锁名
     */
    Lock(String lockKey) {
        // A new lock may lock but may not unlock, and success stays false until a subclass records
        // a successful lock.
        this.lockKey = lockKey;
        this.success = false;
        this.canLock = true;
        this.canUnlock = false;
    }

    /**
     * 获得锁的方式，lock operation的具体实现由子类override
     * @return true means locking success (unlock enabled)
     */
    protected abstract boolean tryLock();

    /**
     * 获得锁的方式，lock operation的具体实现由子类override
     * @return true means locking success (unlock enabled)
     */
    protected abstract boolean lock();

    /**
     * 释放锁的方式，unlock operation的具体实现由子类override
     * @return true means unlocking success
     */
    protected abstract boolean unlock();


    /**
     * 验证锁名使用的是否为非空字符串
     * @return true only when (lockKey != null && lockKey.length() > 0)
     */
    boolean validateLockKey() {
        // Both null and "" are rejected, but a key of only spaces passes because only the length
        // is checked.
        return lockKey != null && lockKey.length() > 0;
    }

    /**
     * 返回锁名
     * @return lock key
     */
    String getLockKey() {
        return this.lockKey;
    }
    /**
     * Subclasses here only ever set this to true, so it stays true after the first successful
     * lock. Unlock relies on it to tell "never locked" from "already unlocked".
     */
    boolean isSuccess() {
        return success;
    }
    void setSuccess(boolean success) {
        this.success = success;
    }
    /**
     * After a successful lock nothing sets this back to true, so one instance locks at most once.
     * ReentrantLock skips this check.
     */
    boolean canLock() {
        return canLock;
    }
    void setCanLock(boolean canLock) {
        this.canLock = canLock;
    }
    boolean canUnlock() {
        return canUnlock;
    }
    void setCanUnlock(boolean canUnlock) {
        this.canUnlock = canUnlock;
    }
}
