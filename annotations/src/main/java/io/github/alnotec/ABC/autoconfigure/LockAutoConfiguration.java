package io.github.alnotec.ABC.autoconfigure;

import io.github.alnotec.ABC.autoconfigure.annotations.ByRWLock;
import io.github.alnotec.ABC.autoconfigure.annotations.BySimpleLock;
import io.github.alnotec.ABC.autoconfigure.annotations.ByTimeoutLock;
import io.github.alnotec.ABC.client.locks.LockFactory;
import io.github.alnotec.ABC.client.locks.ReadWriteLock;
import io.github.alnotec.ABC.client.locks.SimpleLock;
import io.github.alnotec.ABC.client.locks.TimeoutLock;
import io.github.alnotec.ABC.commons.types.LockType;

import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.annotation.Configuration;

/**
 * 自动配置的切面：被注解标记的方法在其锁被持有时执行，执行后（包括抛出异常时）解锁
 */
@Aspect
@Configuration(proxyBeanMethods = false)
public class LockAutoConfiguration {
    private static final Logger logger = Logger.getLogger(LockAutoConfiguration.class.getName());

    @Around("@annotation(lock)")
    public Object bySimpleLock(ProceedingJoinPoint point, BySimpleLock lock) throws Throwable {
        SimpleLock simpleLock = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, lock.lockKey());
        // tryLock answers at once when the key is held elsewhere, lock waits for it; either result
        // goes to proceed as locked.
        boolean locked = lock.tryLock() ? simpleLock.tryLock() : simpleLock.lock();
        // Skipping only applies with tryLock: a blocking lock that comes back false always throws,
        // whatever skipIfFalse says.
        return proceed(point, lock.lockKey(), locked, lock.tryLock() && lock.skipIfFalse(), simpleLock::unlock);
    }

    @Around("@annotation(lock)")
    public Object byTimeoutLock(ProceedingJoinPoint point, ByTimeoutLock lock) throws Throwable {
        TimeoutLock timeoutLock = (TimeoutLock) LockFactory.getLockWithKey(LockType.TimeOutLock, lock.lockKey());
        // The same time and unit go to both forms of the call.
        boolean locked = lock.tryLock() ? timeoutLock.tryLock(lock.time(), lock.unit())
                : timeoutLock.lock(lock.time(), lock.unit());
        return proceed(point, lock.lockKey(), locked, lock.tryLock() && lock.skipIfFalse(), timeoutLock::unlock);
    }

    @Around("@annotation(lock)")
    public Object byRWLock(ProceedingJoinPoint point, ByRWLock lock) throws Throwable {
        ReadWriteLock readWriteLock = (ReadWriteLock) LockFactory.getLockWithKey(LockType.ReadWriteLock, lock.lockKey());
        // Computed once, since both the read and the write branch use it.
        boolean skip = lock.tryLock() && lock.skipIfFalse();
        // Each branch unlocks the very lock it took, so a read never releases a write lock.
        if (lock.readLock()) {
            ReadWriteLock.ReadLock readLock = readWriteLock.readLock();
            boolean locked = lock.tryLock() ? readLock.tryLock() : readLock.lock();
            return proceed(point, lock.lockKey(), locked, skip, readLock::unlock);
        }
        ReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        boolean locked = lock.tryLock() ? writeLock.tryLock() : writeLock.lock();
        return proceed(point, lock.lockKey(), locked, skip, writeLock::unlock);
    }

    /**
     * 锁已持有时执行方法，之后解锁；未持有时跳过方法（返回 null）或抛出异常
     */
    private Object proceed(ProceedingJoinPoint point, String lockKey, boolean locked, boolean skipIfFalse,
                           BooleanSupplier unlock) throws Throwable {
        if (!locked) {
            if (skipIfFalse) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Lock " + lockKey + " is not taken, " + point.getSignature() + " is skipped.");
                }
                // Null is returned whatever the method's declared return type.
                return null;
            }
            throw new IllegalStateException("Lock " + lockKey + " is not taken.");
        }
        // Unlocking in finally frees the key even when the method throws.
        try {
            return point.proceed();
        } finally {
            // The unlock result is ignored, so it never replaces the method's result or exception.
            unlock.getAsBoolean();
        }
    }
}
