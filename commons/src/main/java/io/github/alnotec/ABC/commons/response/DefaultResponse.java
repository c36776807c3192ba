/*
 * Failure reply carrying only a cause, with key null, identity 0 and success always false.
 */
package io.github.alnotec.ABC.commons.response;

import java.io.Serializable;

public class DefaultResponse extends Response implements Serializable {

  private static final long serialVersionUID = 3473279985390642906L;

  public DefaultResponse(String cause) {
    super(null, 0, false, cause);
  }
}
