/*
 * Reply to a lock request that passes its key, identity, success and cause straight to the base
 * response.
 */
package io.github.alnotec.ABC.commons.response;

import java.io.Serializable;

public class LockResponse extends Response implements Serializable {

  private static final long serialVersionUID = -8762445768291455515L;

  public LockResponse(String key, int identity, boolean success, String cause) {
    super(key, identity, success, cause);
  }

}
