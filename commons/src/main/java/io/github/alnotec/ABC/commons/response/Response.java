/*
 * Abstract base for every reply, holding the lock key, identity, success flag and cause as final
 * fields. It has a readable toString.
 */
package io.github.alnotec.ABC.commons.response;

import java.io.Serializable;

public abstract class Response implements Serializable {

  private static final long serialVersionUID = 6964211397019342567L;
  private final String lockKey;
  /**
   * Each subclass takes this value from its constructor, except DefaultResponse, which always
   * passes 0.
   */
  private final int identity;
  private final boolean success;
  /**
   * Text explaining the outcome. AlohaResponse passes null.
   */
  private final String cause;

  public Response(String lockKey, int identity, boolean success, String cause) {
    this.lockKey = lockKey;
    this.identity = identity;
    this.success = success;
    this.cause = cause;
  }

  public String getLockKey() {
    return lockKey;
  }

  public int getIdentity() {
    return identity;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getCause() {
    return cause;
  }

  @Override
  public String toString() {
    // A null key or cause prints as the text null inside the quotes.
    return "Response{" +
            "lockKey='" + lockKey + '\'' +
            ", identity=" + identity +
            ", success=" + success +
            ", cause='" + cause + '\'' +
            '}';
  }
}
