/*
 * Lock request that adds a wait time and unit, a try-lock flag and a read/write flag to the base
 * key, client and lock type. The three shorter constructors delegate to the full one. Whatever
 * they omit is filled with time 0, unit null and writeLock false.
 */
package io.github.alnotec.ABC.commons.request;

import io.github.alnotec.ABC.commons.types.LockType;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class LockRequest extends Request implements Serializable {

  private static final long serialVersionUID = 8599501053691281509L;

  /**
   * The wait amount, read together with unit. It is 0 with a null unit when a constructor without
   * them is used.
   */
  private final long       time;
  private final TimeUnit   unit;
  private final boolean    tryLock;
  private final boolean    writeLock;

  public LockRequest(String lockKey, String clientName, String clientThread, LockType type, boolean tryLock) {
    this(lockKey, clientName, clientThread, type, tryLock, 0, null, false);
  }

  public LockRequest(String lockKey, String clientName, String clientThread, LockType type, boolean tryLock, long time, TimeUnit unit) {
    this(lockKey, clientName, clientThread, type, tryLock, time, unit, false);
  }

  public LockRequest(String lockKey, String clientName, String clientThread, LockType type, boolean tryLock, boolean writeLock) {
    this(lockKey, clientName, clientThread, type, tryLock, 0, null, writeLock);
  }

  public LockRequest(String lockKey, String clientName, String clientThread, LockType lockType, boolean tryLock, long time, TimeUnit unit, boolean writeLock) {
    super(lockKey, clientName, clientThread, lockType);
    this.tryLock = tryLock;
    this.time = time;
    this.unit = unit;
    this.writeLock = writeLock;
  }

  @Override
  public int getIdentity() {
    // Read and write requests from the same key, client and thread give different identities
    // because of the write or read suffix. A null field is concatenated as the text null rather
    // than throwing.
    return (getLockKey() + getClientName() + getClientThread() + "lock" + (writeLock ? "write" : "read")).hashCode();
  }

  public long getTime() {
    return time;
  }

  public TimeUnit getUnit() {
    return unit;
  }

  public boolean isTryLock() {
    return tryLock;
  }

  public boolean isWriteLock() { return writeLock; }
}
