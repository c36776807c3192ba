/*
 * Sends each request to the shared handler for its lock type. TimeOutLock, ReentrantLock and
 * ReadWriteLock each go to their own handler, and every other type falls through to the simple
 * lock handler.
 */
package io.github.alnotec.ABC.server.resolver;

import io.github.alnotec.ABC.commons.request.Request;
import io.github.alnotec.ABC.commons.response.Response;

import org.jetbrains.annotations.NotNull;

public class RequestResolver implements Resolver{

    /**
     * Fetched once at class initialization, so every resolver works on the same singletons and
     * their lock state.
     */
    private static final SimpleLockHandler simpleLock = SimpleLockHandler.getHandler();
    private static final TimeoutLockHandler timeoutLock = TimeoutLockHandler.getHandler();
    private static final ReentrantLockHandler reentrantLock = ReentrantLockHandler.getHandler();
    private static final ReadWriteLockHandler readWriteLock = ReadWriteLockHandler.getHandler();

    @Override
    public @NotNull Response resolve(Request request) {
        switch (request.getLockType()){
            case TimeOutLock:
                return timeoutLock.resolve(request);
            case ReentrantLock:
                return reentrantLock.resolve(request);
            case ReadWriteLock:
                return readWriteLock.resolve(request);
            default:
                return simpleLock.resolve(request);
        }
    }
}
