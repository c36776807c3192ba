/*
 * Greeting request that carries a client name and thread, puts the text Aloha in the lock-key slot
 * and leaves the lock type null.
 */
package io.github.alnotec.ABC.commons.request;

import java.io.Serializable;

public class AlohaRequest extends Request implements Serializable {

  private static final long serialVersionUID = -7599603028251755688L;

  public AlohaRequest(String clientName, String clientThread) {
    super("Aloha", clientName, clientThread, null);
  }


  @Override
  public int getIdentity() {
    return (getClientName() + getClientThread() + "Aloha").hashCode();
  }
}
