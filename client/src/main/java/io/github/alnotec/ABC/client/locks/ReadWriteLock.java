/*
 * Hands out read and write locks that share one key but each keep their own success and permission
 * flags. The outer object only carries the key: its own lock methods always return false, so
 * callers work through readLock() and writeLock(). Each inner lock checks the key and its flags,
 * sends a LockRequest or UnlockRequest through a clone of the shared sender, and changes its flags
 * only when the response reports success. Unlock is accepted only after a successful lock, and
 * after one successful lock the same object refuses further lock calls.
 */
package io.github.alnotec.ABC.client.locks;

import io.github.alnotec.ABC.client.properties.ClientProperties;
import io.github.alnotec.ABC.client.sender.RequestSender;
import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.Response;
import io.github.alnotec.ABC.commons.types.LockType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 读写锁，向服务端请求返回读写锁
 * 下设两个子锁，共用相同的锁名，但属性状态相互独立
 */
public class ReadWriteLock extends Lock {
    /**
     * One logger is used by the outer class and both inner locks, so all their messages go to the
     * same place.
     */
    private static final Logger logger = Logger.getLogger(ReadLock.class.getName());

    /**
     * The sender is fetched once at class load; each request goes through a clone of it rather
     * than through this field directly.
     */
    private static final RequestSender sender;

    private static final ClientProperties properties;

    static {
        sender = RequestSender.getSender();
        properties = ClientProperties.getProperties();
    }

    ReadWriteLock(String lockKey) {
        super(lockKey);
    }

    /**
     * 返回新的读锁
     * @return 读锁对象的实例
     */
    public ReadLock readLock() {
        // Each call builds a new ReadLock starting with success false, canLock true and canUnlock
        // false, so two calls give independent objects whose flags do not affect each other.
        return new ReadLock(this.getLockKey());
    }
    /**
     * 返回新的写锁
     * @return 写锁对象的实例
     */
    public WriteLock writeLock() {
        return new WriteLock(this.getLockKey());
    }


    /* 以下的内容是重写父类中的抽象方法，但是统一使用空实现 */
    @Override
    protected boolean tryLock() {
        // Always false, so locking goes only through the inner read and write locks.
        return false;
    }
    @Override
    protected boolean lock() {
        return false;
    }

    @Override
    protected boolean unlock() {
        return false;
    }


    /**
     * A non-static inner class, so it can only be created from a ReadWriteLock instance, which
     * readLock() does with the outer key.
     */
    public class ReadLock extends Lock {

        ReadLock(String lockKey) {
            super(lockKey);
        }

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
                    logger.log(Level.INFO, LOCKING_ALREADY);
                }
                return false;
            }
            // 报文获取
            LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                    Thread.currentThread().getName(), LockType.ReadWriteLock, true, false);

            // 发送请求获取回复过程
            RequestSender requestSender = sender.clone();
            // The request's first flag is true here and false in lock(), and its second flag is
            // false for the read lock and true for the write lock; both locks send the same key.
            Response response = requestSender.sendRequest(request);

            // 修改状态
            if (response.isSuccess()) {
                // Flags change only on success: canLock false makes a second lock on this object
                // fail with LOCKING_ALREADY, and success plus canUnlock true let unlock() send its
                // request. On failure nothing changes and the call can be repeated.
                this.setCanLock(false);
                this.setCanUnlock(true);
                this.setSuccess(true);
            }
            return response.isSuccess();
        }

        @Override
        public boolean lock() {
            // 操作对象检验
            if (!validateLockKey()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, EMPTY_LOCK_KEY);
                }
                return false;
            }
            // Same checks as tryLock; only the request's first flag differs (false), the rest of
            // the path is identical.
            if (!this.canLock()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LOCKING_ALREADY);
                }
                return false;
            }
            // 报文获取
            LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                    Thread.currentThread().getName(), LockType.ReadWriteLock, false, false);

            // 发送请求获取回复过程
            RequestSender requestSender = sender.clone();
            Response response = requestSender.sendRequest(request);

            // 修改状态
            if (response.isSuccess()) {
                this.setCanLock(false);
                this.setCanUnlock(true);
                this.setSuccess(true);
            }
            return response.isSuccess();
        }

        @Override
        public boolean unlock() {
            // 操作对象检验
            if (!this.isSuccess()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LOCKING_FAILS);
                }
                return false;
            }
            // Reached only after a successful lock; a successful unlock clears canUnlock, so a
            // second unlock on the same object is refused here without a request.
            if (!this.canUnlock()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, UNLOCKING_ALREADY);
                }
                return false;
            }
            // 报文获取
            UnlockRequest request = new UnlockRequest(getLockKey(), properties.getApplication(),
                    Thread.currentThread().getName(), LockType.ReadWriteLock, false);

            // 发送请求获取回复过程
            RequestSender requestSender = sender.clone();
            // The unlock request carries false here and true in the write lock, which is what
            // tells the two apart under one key.
            Response response = requestSender.sendRequest(request);

            // 修改状态
            if (response.isSuccess()) {
                // Only canUnlock changes; success stays true and canLock stays false, so this
                // object can neither lock nor unlock again.
                this.setCanUnlock(false);
            }
            return response.isSuccess();
        }
    }


    /**
     * Follows the same steps as ReadLock, with the second LockRequest flag true and the
     * UnlockRequest flag true.
     */
    public class WriteLock extends Lock {

        WriteLock(String lockKey) {
            super(lockKey);
        }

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
                    logger.log(Level.INFO, LOCKING_ALREADY);
                }
                return false;
            }

            // The first flag true marks the trying variant; the second true marks the write side.
            LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                    Thread.currentThread().getName(), LockType.ReadWriteLock, true, true);

            // 发送请求获取回复过程
            RequestSender requestSender = sender.clone();
            Response response = requestSender.sendRequest(request);

            // 修改状态
            if (response.isSuccess()) {
                this.setCanLock(false);
                this.setCanUnlock(true);
                this.setSuccess(true);
            }
            return response.isSuccess();
        }

        @Override
        public boolean lock() {
            // 操作对象检验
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

            LockRequest request = new LockRequest(getLockKey(), properties.getApplication(),
                    Thread.currentThread().getName(), LockType.ReadWriteLock, false, true);

            // 发送请求获取回复过程
            RequestSender requestSender = sender.clone();
            Response response = requestSender.sendRequest(request);

            // 修改状态
            if (response.isSuccess()) {
                // The same three flags as in tryLock are set, only in another order, which changes
                // nothing since none is read in between.
                this.setSuccess(true);
                this.setCanLock(false);
                this.setCanUnlock(true);
            }
            return response.isSuccess();
        }

        @Override
        public boolean unlock() {
            // 操作对象检验
            if (!this.isSuccess()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LOCKING_FAILS);
                }
                return false;
            }
            if (!this.canUnlock()) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, UNLOCKING_ALREADY);
                }
                return false;
            }
            // 报文获取
            UnlockRequest request = new UnlockRequest(getLockKey(), properties.getApplication(),
                    Thread.currentThread().getName(), LockType.ReadWriteLock, true);

            // 发送获取过程
            RequestSender requestSender = sender.clone();
            Response response = requestSender.sendRequest(request);

            // 修改状态
            if (response.isSuccess()) {
                // canLock is still false afterwards, so a new writeLock() object is needed to lock
                // the key again.
                this.setCanUnlock(false);
            }
            return response.isSuccess();
        }
    }
}
