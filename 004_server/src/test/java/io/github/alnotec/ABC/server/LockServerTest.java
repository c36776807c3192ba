package io.github.alnotec.ABC.server;

import io.github.alnotec.ABC.client.aloha.Aloha;
import io.github.alnotec.ABC.client.locks.LockFactory;
import io.github.alnotec.ABC.client.locks.ReadWriteLock;
import io.github.alnotec.ABC.client.locks.ReentrantLock;
import io.github.alnotec.ABC.client.locks.SimpleLock;
import io.github.alnotec.ABC.client.locks.TimeoutLock;
import io.github.alnotec.ABC.commons.types.LockType;
import io.github.alnotec.ABC.server.recorder.entity.TimeoutLockInfo;
import io.github.alnotec.ABC.server.resolver.SimpleLockHandler;
import io.github.alnotec.ABC.server.resolver.TimeoutLockHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's locks through the server started by this test
 */
@SpringBootTest(classes = StandaloneServer.class)
class LockServerTest {

    /** a client thread of its own name, the server tells lock holders by it */
    static ExecutorService thread(String name) {
        return Executors.newSingleThreadExecutor(r -> new Thread(r, name));
    }

    static void assertWaiting(Future<Boolean> future) {
        assertThrows(TimeoutException.class, () -> future.get(300, MILLISECONDS));
    }

    @Test
    void helloIsAnswered() {
        assertTrue(new Aloha().sayHello());
    }

    @Test
    void simpleLockIsHeldByOneThreadAtATime() throws Exception {
        SimpleLock held = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "simple");
        SimpleLock wanted = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "simple");
        ExecutorService first = thread("simple-first");
        ExecutorService second = thread("simple-second");

        assertTrue(first.submit(held::lock).get());
        assertFalse(second.submit(wanted::tryLock).get());
        Future<Boolean> waiting = second.submit(wanted::lock);
        assertWaiting(waiting);
        assertTrue(first.submit(held::unlock).get());
        assertTrue(waiting.get(5, SECONDS));
        assertTrue(second.submit(wanted::unlock).get());
    }

    @Test
    void timeoutLockIsReleasedByTheServerWhenItsTimeRunsOut() throws Exception {
        TimeoutLock held = (TimeoutLock) LockFactory.getLockWithKey(LockType.TimeOutLock, "timeout");
        TimeoutLock wanted = (TimeoutLock) LockFactory.getLockWithKey(LockType.TimeOutLock, "timeout");
        ExecutorService first = thread("timeout-first");
        ExecutorService second = thread("timeout-second");

        assertTrue(first.submit(() -> held.lock(500, MILLISECONDS)).get());
        assertFalse(second.submit(() -> wanted.tryLock(1, MINUTES)).get());
        assertTrue(second.submit(() -> wanted.lock(1, MINUTES)).get(5, SECONDS));
        assertFalse(first.submit(held::unlock).get());
        assertTrue(second.submit(wanted::unlock).get());
    }

    @Test
    void reentrantLockIsFreedOnceUnlockedAsOftenAsLocked() throws Exception {
        ReentrantLock held = (ReentrantLock) LockFactory.getLockWithKey(LockType.ReentrantLock, "reentrant");
        ReentrantLock wanted = (ReentrantLock) LockFactory.getLockWithKey(LockType.ReentrantLock, "reentrant");
        ExecutorService first = thread("reentrant-first");
        ExecutorService second = thread("reentrant-second");

        assertTrue(first.submit(held::lock).get());
        assertTrue(first.submit(held::tryLock).get());
        assertFalse(second.submit(wanted::tryLock).get());
        assertTrue(first.submit(held::unlock).get());
        assertFalse(second.submit(wanted::tryLock).get());
        assertTrue(first.submit(held::unlock).get());
        assertTrue(second.submit(wanted::tryLock).get());
        assertTrue(second.submit(wanted::unlock).get());
    }

    @Test
    void readersShareTheLockAndAWriterWaitsForThem() throws Exception {
        ReadWriteLock lock = (ReadWriteLock) LockFactory.getLockWithKey(LockType.ReadWriteLock, "rw");
        ReadWriteLock.ReadLock firstRead = lock.readLock();
        ReadWriteLock.ReadLock secondRead = lock.readLock();
        ReadWriteLock.WriteLock write = lock.writeLock();
        ExecutorService first = thread("rw-first");
        ExecutorService second = thread("rw-second");
        ExecutorService writer = thread("rw-writer");

        assertTrue(first.submit(firstRead::lock).get());
        assertTrue(second.submit(secondRead::tryLock).get());
        assertFalse(writer.submit(lock.writeLock()::tryLock).get());
        Future<Boolean> writing = writer.submit(write::lock);
        assertTrue(first.submit(firstRead::unlock).get());
        assertWaiting(writing);
        assertTrue(second.submit(secondRead::unlock).get());
        assertTrue(writing.get(5, SECONDS));
        assertFalse(first.submit(lock.readLock()::tryLock).get());
        assertTrue(writer.submit(write::unlock).get());
    }

    @Test
    void writerIsWokenAfterAReaderHasWaitedOnTheKey() throws Exception {
        ReadWriteLock lock = (ReadWriteLock) LockFactory.getLockWithKey(LockType.ReadWriteLock, "rw-woken");
        ReadWriteLock.WriteLock firstWrite = lock.writeLock();
        ReadWriteLock.ReadLock read = lock.readLock();
        ExecutorService writer = thread("rw-woken-writer");
        ExecutorService reader = thread("rw-woken-reader");

        assertTrue(writer.submit(firstWrite::lock).get());
        Future<Boolean> reading = reader.submit(read::lock);
        assertWaiting(reading);
        assertTrue(writer.submit(firstWrite::unlock).get());
        assertTrue(reading.get(5, SECONDS));
        assertTrue(reader.submit(read::unlock).get());

        ReadWriteLock.WriteLock secondWrite = lock.writeLock();
        ReadWriteLock.WriteLock thirdWrite = lock.writeLock();
        assertTrue(writer.submit(secondWrite::lock).get());
        Future<Boolean> writing = thread("rw-woken-third").submit(thirdWrite::lock);
        assertWaiting(writing);
        assertTrue(writer.submit(secondWrite::unlock).get());
        assertTrue(writing.get(5, SECONDS));
    }

    @Test
    void clientRefusesAnEmptyKeyLockingTwiceAndUnlockingBeforeLocking() {
        assertFalse(((SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "")).lock());
        SimpleLock lock = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "rules");
        assertFalse(lock.unlock());
        assertTrue(lock.lock());
        assertFalse(lock.lock());
        assertTrue(lock.unlock());
        assertFalse(lock.unlock());
    }

    @Test
    void handlersListAndClearTheirLocks() throws Exception {
        SimpleLock simple = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "listed");
        TimeoutLock timeout = (TimeoutLock) LockFactory.getLockWithKey(LockType.TimeOutLock, "listed");
        assertTrue(simple.lock());
        assertTrue(timeout.tryLock(1, MINUTES));

        assertTrue(SimpleLockHandler.getHandler().getLocks().stream()
                .anyMatch(info -> info.getLockKey().equals("listed") && info.getThread().equals("main")));
        TimeoutLockInfo info = TimeoutLockHandler.getHandler().getLocks().get(0);
        assertEquals("listed", info.getLockKey());
        assertTrue(info.isTryLock());
        assertEquals(1, info.getTime());
        assertEquals(MINUTES, info.getUnit());

        SimpleLockHandler.getHandler().clearLock("listed");
        TimeoutLockHandler.getHandler().clearAll();
        assertTrue(SimpleLockHandler.getHandler().getLocks().isEmpty());
        assertTrue(TimeoutLockHandler.getHandler().getLocks().isEmpty());
        SimpleLock other = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "listed");
        assertTrue(thread("listed-other").submit(other::tryLock).get());
    }
}
