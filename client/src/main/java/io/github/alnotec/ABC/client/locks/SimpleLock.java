/*
 * Lock without reentry: one successful lock or tryLock per object, followed by at most one
 * successful unlock. Each method checks the key or flags first and, if they forbid the call, logs
 * and returns false; otherwise it sends a request through a clone of the shared sender and updates
 * the flags only when the response reports success. canLock is never set back to true, so an
 * object that has locked once cannot lock again, even after unlocking.
 */
package io.github.alnotec.ABC.client.locks;

import io.github.alnotec.ABC.client.properties.ClientProperties;
import io.github.alnotec.ABC.client.sender.RequestSender;
import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.Response;
import io.github.alnotec.ABC.commons.types.LockType;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 最基础的锁
 */
public class SimpleLock extends Lock {
    private static final Logger logger = Logger.getLogger(SimpleLock.class.getName());

    private static final RequestSender sender;

    private static final ClientProperties properties;

    static {
        sender = RequestSender.getSender();
        properties = ClientProperties.getProperties();
    }

    SimpleLock(String lockKey) {
        super(lockKey);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean tryLock() {
        // 操作对象检验
        if (!validateLockKey()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, EMPTY_LOCK_KEY);
            }
            return false;
        }
        // 可以请求加锁
        if (!this.canLock()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO,LOCKING_ALREADY);
            }
            return false;
        }

        // 报文获取
        LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.SimpleLock, true);

        // 发送请求获取回复过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        // tryLock and lock differ only in the boolean given to LockRequest, true here and false in
        // lock().
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            // Example: after a successful tryLock, canLock is false, canUnlock true and success
            // true; a following lock() is refused with LOCKING_ALREADY, while unlock() goes on to
            // the server.
            this.setCanLock(false);
            this.setCanUnlock(true);
            this.setSuccess(true);
        }
        return response.isSuccess();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean lock() {
        // 操作对象检验
        if (!validateLockKey()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, EMPTY_LOCK_KEY);
            }
            return false;
        }
        // 可以请求加锁
        if (!this.canLock()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LOCKING_ALREADY);
            }
            return false;
        }

        // 报文获取
        LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.SimpleLock, false);

        // 发送获取过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        // The clone is required non-null first, so a null one throws NullPointerException before
        // sending.
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            // On a failed response nothing changes, so lock() may be called again on the same
            // object.
            this.setSuccess(true);
            this.setCanLock(false);
            this.setCanUnlock(true);
        }
        return response.isSuccess();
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
        // Checked after success, so an object that never locked logs LOCKING_FAILS rather than
        // this message.
        if (!this.canUnlock()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, UNLOCKING_ALREADY);
            }
            return false;
        }

        // 报文获取
        UnlockRequest request = new UnlockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.SimpleLock);

        // 发送获取过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            // success stays true and canLock false, so a second unlock logs UNLOCKING_ALREADY and
            // a later lock logs LOCKING_ALREADY, both without contacting the server.
            this.setCanUnlock(false);
        }
        return response.isSuccess();
    }
}
