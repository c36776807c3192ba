/*
 * Mutable holder for a read-write lock record: its key, the requesting host and thread, a try-lock
 * flag, a write-lock flag and a read count. The two constructors fill disjoint sets of fields, so
 * whatever a constructor skips keeps the Java default of null, false or 0 until a setter changes
 * it.
 */
package io.github.alnotec.ABC.server.recorder.entity;

public class ReadWriteLockInfo {

    private String lockKey;

    private String host;

    private String thread;

    private boolean tryLock;

    private boolean writeLock;

    private int readCount;

    /**
     * Count-only form: host and thread stay null, and tryLock and writeLock stay false.
     */
    public ReadWriteLockInfo(String lockKey, int readCount) {
        this.lockKey = lockKey;
        this.readCount = readCount;
    }

    /**
     * Request form: readCount stays 0 unless setReadCount is called afterwards.
     */
    public ReadWriteLockInfo(String lockKey, String host, String thread, boolean tryLock, boolean writeLock) {
        this.lockKey = lockKey;
        this.host = host;
        this.thread = thread;
        this.tryLock = tryLock;
        this.writeLock = writeLock;
    }

    public String getLockKey() {
        return lockKey;
    }

    public void setLockKey(String lockKey) {
        this.lockKey = lockKey;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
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

    public boolean isWriteLock() {
        return writeLock;
    }

    public void setWriteLock(boolean writeLock) {
        this.writeLock = writeLock;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    @Override
    public String toString() {
        // Null fields print as quoted text, so the count-only form yields host='null',
        // thread='null'.
        return "ReadWriteLockInfo{" +
                "lockKey='" + lockKey + '\'' +
                ", host='" + host + '\'' +
                ", thread='" + thread + '\'' +
                ", tryLock=" + tryLock +
                ", writeLock=" + writeLock +
                ", readCount=" + readCount +
                '}';
    }

}
