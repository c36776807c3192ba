/*
 * Lock whose acquisition carries a time length and unit in the request. Only the timed tryLock and
 * lock reach the server; the inherited no-argument versions are protected and always return false.
 * Both timed methods check the key and canLock, send through a clone of the shared sender, and on
 * success block further locking and allow one unlock. unlock sends a plain UnlockRequest and, on
 * success, clears canUnlock so a repeated unlock is refused locally.
 */
package io.github.alnotec.ABC.client.locks;

import io.github.alnotec.ABC.client.properties.ClientProperties;
import io.github.alnotec.ABC.client.sender.RequestSender;
import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.Response;
import io.github.alnotec.ABC.commons.types.LockType;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 支持超时时间设置的锁
 */
public class TimeoutLock extends Lock {
    private static final Logger logger = Logger.getLogger(TimeoutLock.class.getName());

    private static final RequestSender sender;

    private static final ClientProperties properties;

    static {
        sender = RequestSender.getSender();
        properties = ClientProperties.getProperties();
    }

    TimeoutLock(String lockKey) {
        super(lockKey);
    }

    /**
     * 带时间参数尝试加锁的方法
     * @param time 时间长度
     * @param unit the time unit of the {@code time} argument
     * @return {@code true} if the lock was acquired
     */
    public boolean tryLock(long time, TimeUnit unit) {
        if (!validateLockKey()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, EMPTY_LOCK_KEY);
            }
            return false;
        }
        // After one successful timed lock canLock is false, so a second call on the same object
        // stops here with LOCKING_ALREADY.
        if (!this.canLock()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LOCKING_ALREADY);
            }
            return false;
        }

        // time and unit go into the request unchanged, with no check on sign or null; the boolean
        // true marks the trying variant, and lock(long, TimeUnit) passes false.
        LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.TimeOutLock, true, time, unit);

        // 发送获取过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        // The clone is required non-null, so a null one throws NullPointerException before the
        // request is sent.
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            // Flags change only when the response reports success; a failed attempt leaves canLock
            // true so the call can be repeated.
            this.setCanLock(false);
            this.setCanUnlock(true);
            this.setSuccess(true);
        }
        return response.isSuccess();
    }

    /**
     * 带时间参数加锁的方法
     * @param time 时间长度
     * @param unit the time unit of the {@code time} argument
     * @return {@code true} if the lock was acquired
     */
    public boolean lock(long time, TimeUnit unit) {
        if (!validateLockKey()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, EMPTY_LOCK_KEY);
            }
            return false;
        }
        if (!this.canLock()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LOCKING_ALREADY);
            }
            return false;
        }

        // Same request as tryLock(long, TimeUnit) except for the boolean false.
        LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.TimeOutLock, false, time, unit);

        // 发送获取过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            this.setCanLock(false);
            this.setCanUnlock(true);
            this.setSuccess(true);
        }
        return response.isSuccess();
    }



    /* 以下的内容是重写父类中的抽象方法，但是统一使用空实现 */
    @Override
    protected boolean tryLock() {
        // Returns false without touching any flag, so a call through a Lock reference never locks
        // a TimeoutLock.
        return false;
    }
    @Override
    protected boolean lock() {
        return false;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean unlock() {
        // 操作对象检验
        if (!this.isSuccess()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LOCKING_FAILS);
            }
            return false;
        }
        // A successful unlock clears canUnlock, so a repeated unlock is refused here without a
        // request.
        if (!this.canUnlock()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, UNLOCKING_ALREADY);
            }
            return false;
        }

        // 报文获取
        UnlockRequest request = new UnlockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.TimeOutLock);

        // 发送获取过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            // success and canLock are left as they were, so this object cannot lock again after
            // unlocking.
            this.setCanUnlock(false);
        }
        return response.isSuccess();
    }
}
