/*
 * Reply to an unlock request that passes its key, identity, success and cause straight to the base
 * response.
 */
package io.github.alnotec.ABC.commons.response;

import java.io.Serializable;

public class UnlockResponse extends Response implements Serializable {

  private static final long serialVersionUID = -2182719565291311880L;

  public UnlockResponse(String key, int identity, boolean success, String cause) {
    super(key, identity, success, cause);
  }
}
