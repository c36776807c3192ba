/*
 * Mutable holder for a reentrant lock record: key, client, thread, a try-lock flag and a count.
 * The single constructor sets all five fields at once, and each field can be changed later through
 * its setter.
 */
package io.github.alnotec.ABC.server.recorder.entity;

public class ReentrantLockInfo {

    private String lockKey;

    private String client;

    private String thread;

    private boolean tryLock;

    /**
     * Stored exactly as given; this class applies no range check to it.
     */
    private int count;

    public ReentrantLockInfo(String lockKey, String client, String thread, boolean tryLock, int count) {
        this.lockKey = lockKey;
        this.client = client;
        this.thread = thread;
        this.tryLock = tryLock;
        this.count = count;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Strings are quoted while the flag and count print raw, e.g. lockKey='k', client='c',
        // thread='t', tryLock=true, count=2.
        return "ReentrantLockInfo{" +
                "lockKey='" + lockKey + '\'' +
                ", client='" + client + '\'' +
                ", thread='" + thread + '\'' +
                ", tryLock=" + tryLock +
                ", count=" + count +
                '}';
    }

}
