/*
 * Reply to a greeting that carries a key, an identity and a success flag, with no cause.
 */
package io.github.alnotec.ABC.commons.response;

import java.io.Serializable;

public class AlohaResponse extends Response implements Serializable {

  private static final long serialVersionUID = -7739452123291643517L;

  public AlohaResponse(String lockKey, int identity, boolean success) {
    super(lockKey, identity, success, null);
  }

}
