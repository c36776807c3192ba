/*
 * Contract for the server side of locking: a blocking lock, a try-lock and an unlock, each turning
 * a request object into its matching response.
 */
package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.LockResponse;
import io.github.alnotec.ABC.commons.response.UnlockResponse;

public interface LockHandler {

    LockResponse handleTryLock(LockRequest lockRequest);

    LockResponse handleLock(LockRequest lockRequest);

    UnlockResponse handleUnlock(UnlockRequest unlockRequest);

}
