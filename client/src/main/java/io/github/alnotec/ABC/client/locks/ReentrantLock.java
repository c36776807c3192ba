/*
 * Lock that the same object may take several times: lock and tryLock skip the canLock check and
 * count each successful response in cnt, while unlock counts down and closes unlocking once the
 * count reaches zero. Every call sends its request through a clone of the shared sender, and state
 * changes only on a successful response.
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
 * 支持可重入的锁，底层使用计数方式
 */
public class ReentrantLock extends Lock {
    private static final Logger logger = Logger.getLogger(ReentrantLock.class.getName());

    private static final RequestSender sender;

    private static final ClientProperties properties;

    static {
        sender = RequestSender.getSender();
        properties = ClientProperties.getProperties();
    }

    ReentrantLock(String lockKey) {
        super(lockKey);
    }

    /**
     * 当前持有的加锁次数（成功加锁加一，成功解锁减一）
     */
    private int cnt = 0;

    /**
     * @inheritDoc
     */
    @Override
    public boolean tryLock() {
        if (!validateLockKey()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, EMPTY_LOCK_KEY);
            }
            return false;
        }
        // 可以重入加锁，因此取消了已经获取锁的状态验证条件

        LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.ReentrantLock, true);

        // 发送请求获取回复过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        // The clone is required non-null, so a null one throws NullPointerException before
        // anything is sent.
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            this.setCanUnlock(true);
            this.setSuccess(true);
            // cnt grows by one per successful response, from tryLock or lock alike; two successes
            // give cnt 2, which then needs two successful unlocks.
            cnt++;
        }
        return response.isSuccess();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean lock() {
        if (!validateLockKey()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, EMPTY_LOCK_KEY);
            }
            return false;
        }
        // 可以重入加锁，因此取消了已经获取锁的状态验证条件

        LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.ReentrantLock, false);

        // 发送获取过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        // Same path as tryLock except that the request's boolean is false.
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            this.setCanUnlock(true);
            this.setSuccess(true);
            cnt++;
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
        // Stays open while cnt is above zero; only the unlock that brings cnt to zero clears
        // canUnlock.
        if (!this.canUnlock()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, UNLOCKING_ALREADY);
            }
            return false;
        }
         // 报文获取
        UnlockRequest request = new UnlockRequest(getLockKey(), properties.getApplication(),
                Thread.currentThread().getName(), LockType.ReentrantLock);

        // 发送获取过程
        RequestSender requestSender = Objects.requireNonNull(sender.clone());
        Response response = requestSender.sendRequest(request);

        // 修改状态
        if (response.isSuccess()) {
            // Trace: with cnt 2, one unlock gives 1 and unlocking stays allowed; the next gives 0
            // and clears canUnlock, so a third unlock is refused with UNLOCKING_ALREADY without a
            // request. A later successful lock sets canUnlock again.
            cnt--;
            if (cnt == 0) {
                this.setCanUnlock(false);
            }
        }
        return response.isSuccess();
    }
}
