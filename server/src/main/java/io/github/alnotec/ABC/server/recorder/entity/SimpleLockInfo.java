/*
 * Mutable holder for a plain lock record carrying only a key, client, thread and try-lock flag,
 * with no count or timeout, unlike the reentrant and timeout records in this package.
 */
package io.github.alnotec.ABC.server.recorder.entity;

public class SimpleLockInfo {

    private String lockKey;

    private String client;

    private String thread;

    private boolean tryLock;

    /**
     * Takes every field and stores each one as passed, nulls included, with no validation.
     */
    public SimpleLockInfo(String lockKey, String client, String thread, boolean tryLock) {
        this.lockKey = lockKey;
        this.client = client;
        this.thread = thread;
        this.tryLock = tryLock;
    }

    public String getLockKey() {
        return lockKey;
    }

    public void setLockKey(String lockKey) {
        this.lockKey = lockKey;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public boolean isTryLock() {
        return tryLock;
    }

    public void setTryLock(boolean tryLock) {
        this.tryLock = tryLock;
    }

    @Override
    public String toString() {
        // A null client prints as client='null', so this text cannot tell a null from the literal
        // string "null".
        return "SimpleLockInfo{" +
                "lockKey='" + lockKey + '\'' +
                ", client='" + client + '\'' +
                ", thread='" + thread + '\'' +
                ", tryLock=" + tryLock +
                '}';
    }

}
