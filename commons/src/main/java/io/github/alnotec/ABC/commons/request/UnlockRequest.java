/*
 * Unlock request that adds a read/write flag to the base fields. The four-argument constructor
 * sets that flag to false.
 */
package io.github.alnotec.ABC.commons.request;

import io.github.alnotec.ABC.commons.types.LockType;

import java.io.Serializable;

public class UnlockRequest extends Request implements Serializable {

  private static final long serialVersionUID = 4088642911163402787L;
  private final boolean writeLock;

  public UnlockRequest(String lockKey, String clientName, String clientThread, LockType lockType) {
    this(lockKey, clientName, clientThread, lockType, false);
  }

  public UnlockRequest(String lockKey, String clientName, String clientThread, LockType lockType, boolean writeLock) {
    super(lockKey, clientName, clientThread, lockType);
    this.writeLock = writeLock;
  }

  @Override
  public int getIdentity() {
    // writeLock is left out, so read and write unlock requests for the same key, client and thread
    // share one identity.
    return (getLockKey() + getClientName() + getClientThread() + "unlock").hashCode();
  }

  public boolean isWriteLock() { return writeLock; }
}
