/*
 * Boots a Spring context around the Locked bean and checks that each lock annotation holds its key
 * on the server exactly while the annotated method runs. Each method takes a Callable and runs it
 * inside the lock. The tests pass in a probe, otherTakes, which asks from another thread whether
 * the same key could be taken. False from inside and true afterwards show that the lock was held
 * and then released. The last test turns this round: it holds the key elsewhere first, to see how
 * the tryLock methods behave.
 */
package io.github.alnotec.ABC.autoconfigure;

import io.github.alnotec.ABC.autoconfigure.annotations.ByRWLock;
import io.github.alnotec.ABC.autoconfigure.annotations.BySimpleLock;
import io.github.alnotec.ABC.autoconfigure.annotations.ByTimeoutLock;
import io.github.alnotec.ABC.client.locks.LockFactory;
import io.github.alnotec.ABC.client.locks.ReadWriteLock;
import io.github.alnotec.ABC.client.locks.SimpleLock;
import io.github.alnotec.ABC.client.locks.TimeoutLock;
import io.github.alnotec.ABC.commons.types.LockType;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

import static java.util.concurrent.TimeUnit.MINUTES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The annotations through an application that depends on this module and the server, as a user's would
 */
@SpringBootTest(classes = LockAutoConfigurationTest.Application.class)
class LockAutoConfigurationTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(Locked.class)
    static class Application {
    }

    static class Locked {
        /**
         * Each method has its own key, so the tests cannot block one another; skipped and refused
         * share annotated-busy, which only their test takes.
         */
        @BySimpleLock(lockKey = "annotated-simple")
        public Boolean simple(Callable<Boolean> inside) throws Exception {
            return inside.call();
        }

        @BySimpleLock(lockKey = "annotated-failing")
        public void failing() {
            throw new UnsupportedOperationException();
        }

        @ByTimeoutLock(lockKey = "annotated-timeout", time = 1, unit = MINUTES)
        public Boolean timeout(Callable<Boolean> inside) throws Exception {
            return inside.call();
        }

        @ByRWLock(lockKey = "annotated-rw", readLock = true)
        public Boolean read(Callable<Boolean> inside) throws Exception {
            return inside.call();
        }

        @ByRWLock(lockKey = "annotated-rw")
        public Boolean write(Callable<Boolean> inside) throws Exception {
            return inside.call();
        }

        @BySimpleLock(lockKey = "annotated-busy", tryLock = true)
        public String skipped() {
            return "run";
        }

        @BySimpleLock(lockKey = "annotated-busy", tryLock = true, skipIfFalse = false)
        public String refused() {
            return "run";
        }
    }

    @Autowired
    private Locked locked;

    /** whether another client thread can take the lock now; it frees it again */
    static boolean otherTakes(LockType type, String lockKey) throws Exception {
        // A fresh single-thread executor runs the probe, so its requests come from a different
        // client thread than the annotated method's; the server compares client threads when a
        // lock is released.
        return Executors.newSingleThreadExecutor().submit(() -> switch (type) {
            case TimeOutLock -> {
                TimeoutLock lock = (TimeoutLock) LockFactory.getLockWithKey(type, lockKey);
                // The && sends the unlock only after a successful take, so a failed probe leaves
                // the method's lock alone; the result is true only when both steps succeed.
                yield lock.tryLock(1, MINUTES) && lock.unlock();
            }
            case ReadWriteLock -> {
                // The probe asks for the write lock, which the test expects to be refused while
                // either the read or the write lock of the key is held.
                ReadWriteLock.WriteLock lock = ((ReadWriteLock) LockFactory.getLockWithKey(type, lockKey)).writeLock();
                yield lock.tryLock() && lock.unlock();
            }
            default -> {
                SimpleLock lock = (SimpleLock) LockFactory.getLockWithKey(type, lockKey);
                yield lock.tryLock() && lock.unlock();
            }
        }).get();
    }

    @Test
    void simpleLockIsHeldWhileTheMethodRuns() throws Exception {
        // False here means the key was held during the call; true on the next line means it was
        // released on return.
        assertFalse(locked.simple(() -> otherTakes(LockType.SimpleLock, "annotated-simple")));
        assertTrue(otherTakes(LockType.SimpleLock, "annotated-simple"));
    }

    @Test
    void lockIsFreedWhenTheMethodThrows() throws Exception {
        // The exception reaches the caller unchanged, and the following probe proves the lock was
        // still released on the way out.
        assertThrows(UnsupportedOperationException.class, locked::failing);
        assertTrue(otherTakes(LockType.SimpleLock, "annotated-failing"));
    }

    @Test
    void timeoutLockIsHeldWhileTheMethodRuns() throws Exception {
        assertFalse(locked.timeout(() -> otherTakes(LockType.TimeOutLock, "annotated-timeout")));
        assertTrue(otherTakes(LockType.TimeOutLock, "annotated-timeout"));
    }

    @Test
    void readAndWriteLocksAreHeldWhileTheMethodsRun() throws Exception {
        assertFalse(locked.read(() -> otherTakes(LockType.ReadWriteLock, "annotated-rw")));
        assertFalse(locked.write(() -> otherTakes(LockType.ReadWriteLock, "annotated-rw")));
        assertTrue(otherTakes(LockType.ReadWriteLock, "annotated-rw"));
    }

    @Test
    void methodIsSkippedOrRefusedWhileAnotherThreadHoldsTheKey() throws Exception {
        // The key is taken on a dedicated thread and released later from that same thread, because
        // the server accepts an unlock only from the client thread that holds the lock.
        SimpleLock held = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "annotated-busy");
        ExecutorService holder = Executors.newSingleThreadExecutor();
        assertTrue(holder.submit(held::lock).get());

        // With the key busy the tryLock attempt fails; by default the method is then skipped and
        // returns null, while skipIfFalse = false makes the call throw IllegalStateException
        // instead.
        assertNull(locked.skipped());
        assertThrows(IllegalStateException.class, locked::refused);

        assertTrue(holder.submit(held::unlock).get());
        // Once the key is freed, the same tryLock succeeds and the body runs.
        assertEquals("run", locked.skipped());
    }
}
