/*
 * Abstract base for every message a client sends, holding the lock key, client name, client thread
 * and lock type as final fields set once in the constructor. Subclasses supply getIdentity, which
 * derives an int from these fields.
 */
package io.github.alnotec.ABC.commons.request;

import io.github.alnotec.ABC.commons.types.LockType;

import java.io.Serializable;

public abstract class Request implements Serializable {

  private static final long serialVersionUID = -7118078728732736471L;
  private final String    lockKey;
  private final String    clientName;
  private final String    clientThread;
  private final LockType  lockType;

  public Request(String lockKey, String clientName, String clientThread, LockType lockType) {
    this.lockKey = lockKey;
    this.clientName = clientName;
    this.clientThread = clientThread;
    this.lockType = lockType;
  }

  public String getLockKey() {
    return lockKey;
  }

  public String getClientName() {
    return clientName;
  }

  public String getClientThread() {
    return clientThread;
  }

  /**
   * Each shown subclass returns the String hashCode of its fields concatenated with a fixed
   * suffix.
   */
  public abstract int getIdentity();

  public LockType getLockType() {
    return lockType;
  }

  @Override
  public String toString() {
    // Subclass fields such as writeLock, time or tryLock are not printed here.
    return "Request{" +
            "lockKey='" + lockKey + '\'' +
            ", clientName='" + clientName + '\'' +
            ", clientThread='" + clientThread + '\'' +
            ", lockType=" + lockType +
            '}';
  }
}
