/*
 * Mutable holder for a lock record that carries a timeout: key, client, thread, a try-lock flag,
 * and a duration split into an amount and a TimeUnit. The amount is read against the unit, so 5
 * with SECONDS means five seconds while 5 with MILLISECONDS means five milliseconds.
 */
package io.github.alnotec.ABC.server.recorder.entity;

import java.util.concurrent.TimeUnit;

public class TimeoutLockInfo {

    private String lockKey;

    private String client;

    private String thread;

    private boolean tryLock;

    /**
     * Raw amount measured in the units held by unit; no conversion is done here.
     */
    private long time;

    /**
     * Stored as passed, so it can be null, in which case toString prints unit=null.
     */
    private TimeUnit unit;

    public TimeoutLockInfo(String lockKey, String client, String thread, boolean tryLock, long time, TimeUnit unit) {
        this.lockKey = lockKey;
        this.client = client;
        this.thread = thread;
        this.tryLock = tryLock;
        this.time = time;
        this.unit = unit;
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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }

    @Override
    public String toString() {
        // Enum constants print by their name, e.g. time=30, unit=SECONDS.
        return "TimeoutLockInfo{" +
                "lockKey='" + lockKey + '\'' +
                ", client='" + client + '\'' +
                ", thread='" + thread + '\'' +
                ", tryLock=" + tryLock +
                ", time=" + time +
                ", unit=" + unit +
                '}';
    }

}
