/*
 * Runs the client lock types against a server started in the Spring test context, each test using
 * its own keys so tests do not block each other. The client tests give each caller its own named
 * single-thread executor, because the server tells holders apart by thread name. Some tests bypass
 * the network and call a request resolver directly with built lock and unlock requests, so they
 * can interrupt a waiting call or hammer one key from several threads. Other tests build raw Netty
 * connections to check framing and decoding, and read the server's lock handlers directly to list
 * and clear locks.
 */
package io.github.alnotec.ABC.server;

import io.github.alnotec.ABC.client.aloha.Aloha;
import io.github.alnotec.ABC.client.initializer.ClientChannelInitializer;
import io.github.alnotec.ABC.client.locks.LockFactory;
import io.github.alnotec.ABC.client.locks.ReadWriteLock;
import io.github.alnotec.ABC.client.locks.ReentrantLock;
import io.github.alnotec.ABC.client.locks.SimpleLock;
import io.github.alnotec.ABC.client.locks.TimeoutLock;
import io.github.alnotec.ABC.client.receiver.ResponseReceiver;
import io.github.alnotec.ABC.commons.request.LockRequest;
import io.github.alnotec.ABC.commons.request.UnlockRequest;
import io.github.alnotec.ABC.commons.response.Response;
import io.github.alnotec.ABC.commons.types.LockType;
import io.github.alnotec.ABC.server.initializer.ServerChannelInitializer;
import io.github.alnotec.ABC.server.receiver.RequestReceiver;
import io.github.alnotec.ABC.server.recorder.entity.TimeoutLockInfo;
import io.github.alnotec.ABC.server.resolver.RequestResolver;
import io.github.alnotec.ABC.server.resolver.Resolver;
import io.github.alnotec.ABC.server.resolver.SimpleLockHandler;
import io.github.alnotec.ABC.server.resolver.TimeoutLockHandler;
import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.TooLongFrameException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's locks through the server started by this test
 */
@SpringBootTest(classes = StandaloneServer.class)
class LockServerTest {

    /** a client thread of its own name, the server tells lock holders by it */
    static ExecutorService thread(String name) {
        // Each call makes a new executor whose one thread carries the given name, so every task
        // submitted to it reaches the server as the same holder thread.
        return Executors.newSingleThreadExecutor(r -> new Thread(r, name));
    }

    static void assertWaiting(Future<?> future) {
        // A lock call still blocked after 300 ms counts as waiting; if it had already returned,
        // get would return instead of throwing and the assertion fails.
        assertThrows(TimeoutException.class, () -> future.get(300, MILLISECONDS));
    }

    /** the requests as the server's receiver hands them on */
    static final Resolver resolver = new RequestResolver();

    static LockRequest lockRequest(String key, String thread, LockType type, boolean write) {
        // Builds requests from one fixed client name, so only the thread string tells holders
        // apart.
        return new LockRequest(key, "resolver-test", thread, type, false, write);
    }

    static boolean unlock(String key, String thread, LockType type, boolean write) {
        // Returns only the success flag of the resolver's answer to the matching unlock.
        return resolver.resolve(new UnlockRequest(key, "resolver-test", thread, type, write)).isSuccess();
    }

    /** keeps what reaches the end of a pipeline: the messages that no handler took, and the failures */
    static ChannelInboundHandlerAdapter keeper(BlockingQueue<Object> kept) {
        // Added last in a pipeline, so it only sees what every earlier handler passed on, letting
        // the test take decoded leftovers and exceptions from a queue.
        return new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                kept.add(msg);
            }

            @Override
            public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                kept.add(cause);
            }
        };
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

        // The first thread holds the key, so the second thread's tryLock is refused at once and
        // its lock blocks until the unlock on the next step.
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

        // The holder asks for 500 ms. The second thread's tryLock fails while that runs, and its
        // blocking lock succeeds only once the server's timer frees the key, well inside 5 s.
        assertTrue(first.submit(() -> held.lock(500, MILLISECONDS)).get());
        assertFalse(second.submit(() -> wanted.tryLock(1, MINUTES)).get());
        assertTrue(second.submit(() -> wanted.lock(1, MINUTES)).get(5, SECONDS));
        // The server already released the holder's grant on timeout, so the holder's own unlock is
        // refused.
        assertFalse(first.submit(held::unlock).get());
        assertTrue(second.submit(wanted::unlock).get());
    }

    @Test
    void reentrantLockIsFreedOnceUnlockedAsOftenAsLocked() throws Exception {
        ReentrantLock held = (ReentrantLock) LockFactory.getLockWithKey(LockType.ReentrantLock, "reentrant");
        ReentrantLock wanted = (ReentrantLock) LockFactory.getLockWithKey(LockType.ReentrantLock, "reentrant");
        ExecutorService first = thread("reentrant-first");
        ExecutorService second = thread("reentrant-second");

        // lock then tryLock from the same thread gives a hold count of two. After one unlock
        // another thread is still refused; only the second unlock frees the key.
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
        // A fresh write lock object tries first; because readers hold the key it fails without
        // waiting, and the blocking writer is then queued.
        assertFalse(writer.submit(lock.writeLock()::tryLock).get());
        Future<Boolean> writing = writer.submit(write::lock);
        // With one reader gone the writer must still wait for the second reader; only after both
        // unlock does its lock return.
        assertTrue(first.submit(firstRead::unlock).get());
        assertWaiting(writing);
        assertTrue(second.submit(secondRead::unlock).get());
        assertTrue(writing.get(5, SECONDS));
        // While the writer holds the key, a new reader's tryLock on another thread is refused.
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

        // The first half checks that a reader blocked behind a writer gets the key on unlock. The
        // second half then checks that a later writer blocked behind a writer on the same key is
        // also woken.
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
    void aWriterWaitsForTheReadLockThatTheWriteLockDowngradedTo() throws Exception {
        ReadWriteLock lock = (ReadWriteLock) LockFactory.getLockWithKey(LockType.ReadWriteLock, "rw-downgrade");
        ReadWriteLock.WriteLock write = lock.writeLock();
        ReadWriteLock.ReadLock read = lock.readLock();
        ReadWriteLock.WriteLock otherWrite = lock.writeLock();
        ExecutorService holder = thread("rw-downgrade-holder");
        ExecutorService writer = thread("rw-downgrade-writer");

        // The holder thread takes the read lock while holding the write lock. Releasing the write
        // lock leaves that read hold, so the other writer keeps waiting until the read is released
        // too.
        assertTrue(holder.submit(write::lock).get());
        assertTrue(holder.submit(read::lock).get());
        Future<Boolean> writing = writer.submit(otherWrite::lock);
        assertWaiting(writing);
        assertTrue(holder.submit(write::unlock).get());
        assertWaiting(writing);
        assertTrue(holder.submit(read::unlock).get());
        assertTrue(writing.get(5, SECONDS));
        assertTrue(writer.submit(otherWrite::unlock).get());
    }

    @Test
    void anInterruptedWaitingRequestIsRefusedAndLeavesTheLockToOthers() throws Exception {
        // lock type, whether the holder writes, whether the waiting request writes
        Object[][] cases = {{LockType.SimpleLock, false, false}, {LockType.ReentrantLock, false, false},
                {LockType.ReadWriteLock, true, false}, {LockType.ReadWriteLock, false, true}};
        // Each case puts a holder on a key, blocks a second request behind it, and interrupts the
        // blocked thread. The interrupted request must come back refused. Then, once the holder
        // unlocks, a third request must get the key, which shows the interrupted request was not
        // left holding or queued.
        for (Object[] c : cases) {
            LockType type = (LockType) c[0];
            // Adding the holder's write flag keeps the two ReadWriteLock cases on different keys.
            String key = "interrupted-" + type + c[1];
            assertTrue(resolver.resolve(lockRequest(key, "holder", type, (boolean) c[1])).isSuccess());
            CompletableFuture<Response> response = new CompletableFuture<>();
            // Resolving on a plain thread lets the test interrupt exactly the thread that blocks
            // in the resolver; the future receives whatever it returns.
            Thread waiting = new Thread(() -> response.complete(resolver.resolve(lockRequest(key, "waiting", type, (boolean) c[2]))));
            waiting.start();
            assertWaiting(response);
            waiting.interrupt();
            assertFalse(response.get(5, SECONDS).isSuccess());

            assertTrue(unlock(key, "holder", type, (boolean) c[1]));
            LockRequest other = new LockRequest(key, "resolver-test", "other", type, true, true);
            assertTrue(resolver.resolve(other).isSuccess());
            assertTrue(unlock(key, "other", type, true));
        }
    }

    @Test
    void concurrentRequestsNeverHoldALockTogether() throws Exception {
        // Four clients each lock and unlock 300 times on one key. Under ReentrantLock all four
        // write; under ReadWriteLock, clients 0 and 2 write and 1 and 3 read.
        for (LockType type : List.of(LockType.ReentrantLock, LockType.ReadWriteLock)) {
            String key = "concurrent-" + type;
            AtomicInteger writers = new AtomicInteger();
            AtomicInteger readers = new AtomicInteger();
            List<Callable<Boolean>> clients = new ArrayList<>();
            for (int c = 0; c < 4; c++) {
                String thread = "concurrent-" + c;
                boolean write = type != LockType.ReadWriteLock || c % 2 == 0;
                AtomicInteger mine = write ? writers : readers;
                clients.add(() -> {
                    for (int i = 0; i < 300; i++) {
                        if (!resolver.resolve(lockRequest(key, thread, type, write)).isSuccess()) {
                            return false;
                        }
                        mine.incrementAndGet();
                        // While holding the key, a writer must see the writer count at exactly 1,
                        // itself, and no readers. A reader must see no writers, though other
                        // readers may be counted.
                        boolean alone = writers.get() == (write ? 1 : 0) && (!write || readers.get() == 0);
                        mine.decrementAndGet();
                        if (!alone || !unlock(key, thread, type, write)) {
                            return false;
                        }
                    }
                    return true;
                });
            }
            ExecutorService pool = Executors.newFixedThreadPool(clients.size());
            // invokeAll cancels any client still running after 30 s, and get on a cancelled future
            // throws, failing the test as a lost or stuck lock would.
            for (Future<Boolean> client : pool.invokeAll(clients, 30, SECONDS)) {
                assertTrue(client.get(), type.toString());
            }
            pool.shutdownNow();
        }
    }

    @Test
    void connectionsReadOnlyTheMessagesOfABCInFramesOfBoundedLength() throws Exception {
        BlockingQueue<Object> atServer = new LinkedBlockingQueue<>();
        BlockingQueue<Object> atClient = new LinkedBlockingQueue<>();
        BlockingQueue<Channel> accepted = new LinkedBlockingQueue<>();
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        // Binding port 0 lets the OS pick a free port. The server pipeline is the real one plus
        // the keeper, and each accepted child channel is queued so the test can write from the
        // server side too.
        Channel server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ServerChannelInitializer(new RequestReceiver()) {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        super.initChannel(ch);
                        ch.pipeline().addLast(keeper(atServer));
                        accepted.add(ch);
                    }
                })
                .bind("localhost", 0).sync().channel();
        Channel client = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ClientChannelInitializer(new ResponseReceiver()) {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        super.initChannel(ch);
                        ch.pipeline().addLast(keeper(atClient));
                    }
                })
                .connect(server.localAddress()).sync().channel();
        // Waits until the server has initialized the connection's child channel, so writes from
        // that side go through the full pipeline.
        Channel serverSide = accepted.poll(5, SECONDS);

        // Both directions are checked: client to server, then server to client, each read by the
        // keeper at the other end.
        for (Channel from : List.of(client, serverSide)) {
            BlockingQueue<Object> at = from == client ? atServer : atClient;
            // an object that is no message of ABC, then a frame that announces 2 GB
            from.writeAndFlush(new Date(0));
            // The receiving decoder must refuse the object, reporting a DecoderException caused by
            // a SecurityException, rather than passing it on.
            assertInstanceOf(SecurityException.class, assertInstanceOf(DecoderException.class, at.poll(5, SECONDS)).getCause());
            from.writeAndFlush(Unpooled.copyInt(Integer.MAX_VALUE));
            // The four written bytes are read as a length prefix of Integer.MAX_VALUE, which the
            // frame decoder refuses.
            assertInstanceOf(TooLongFrameException.class, at.poll(5, SECONDS));
        }
        group.shutdownGracefully();
    }

    @Test
    void clientRefusesAnEmptyKeyLockingTwiceAndUnlockingBeforeLocking() {
        // An empty key is refused. On one lock object, unlocking before locking, locking twice and
        // unlocking twice each return false.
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
        // The test thread holds the SimpleLock. The TimeoutLock on the same key name is a separate
        // handler's entry, so its tryLock succeeds alongside it.
        assertTrue(simple.lock());
        assertTrue(timeout.tryLock(1, MINUTES));
        SimpleLock waitingLock = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "listed");
        ExecutorService waiter = thread("listed-waiting");
        Future<Boolean> waiting = waiter.submit(waitingLock::lock);
        assertWaiting(waiting);

        // The simple holder is listed under the thread name main, the thread running the test.
        assertTrue(SimpleLockHandler.getHandler().getLocks().stream()
                .anyMatch(info -> info.getLockKey().equals("listed") && info.getThread().equals("main")));
        // Takes the first entry, which relies on no other TimeoutLock being held at this point;
        // try flag, time and unit must match the tryLock(1, MINUTES) call.
        TimeoutLockInfo info = TimeoutLockHandler.getHandler().getLocks().get(0);
        assertEquals("listed", info.getLockKey());
        assertTrue(info.isTryLock());
        assertEquals(1, info.getTime());
        assertEquals(MINUTES, info.getUnit());

        // Force-clearing the key on the server hands it to the blocked waiter, whose lock then
        // returns true.
        SimpleLockHandler.getHandler().clearLock("listed");
        assertTrue(waiting.get(5, SECONDS));
        assertTrue(waiter.submit(waitingLock::unlock).get());
        TimeoutLockHandler.getHandler().clearAll();
        // Both lists are empty because the waiter unlocked and clearAll dropped the timeout entry.
        assertTrue(SimpleLockHandler.getHandler().getLocks().isEmpty());
        assertTrue(TimeoutLockHandler.getHandler().getLocks().isEmpty());
        SimpleLock other = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "listed");
        // After the force clear a new thread gets the key at once, even though the first client
        // lock object never unlocked.
        assertTrue(thread("listed-other").submit(other::tryLock).get());
    }
}
