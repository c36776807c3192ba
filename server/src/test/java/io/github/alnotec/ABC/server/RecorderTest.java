/*
 * Checks the connection and request rows the running server records, by comparing row counts in
 * its repositories before and after real traffic. One test opens a raw Netty client to the
 * configured port and sends a hello, then closes. While the connection is open it should count as
 * both existing and historical; after close only the historical row should remain. The other test
 * checks that a lock and an unlock through the client library add two request rows.
 */
package io.github.alnotec.ABC.server;

import io.github.alnotec.ABC.client.initializer.ClientChannelInitializer;
import io.github.alnotec.ABC.client.locks.LockFactory;
import io.github.alnotec.ABC.client.locks.SimpleLock;
import io.github.alnotec.ABC.client.receiver.ResponseReceiver;
import io.github.alnotec.ABC.commons.request.AlohaRequest;
import io.github.alnotec.ABC.commons.response.Response;
import io.github.alnotec.ABC.commons.types.LockType;
import io.github.alnotec.ABC.server.recorder.dao.ExistingConnectionDao;
import io.github.alnotec.ABC.server.recorder.dao.HistoricalConnectionDao;
import io.github.alnotec.ABC.server.recorder.dao.RequestInfoDao;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rows the server records
 */
@SpringBootTest(classes = StandaloneServer.class)
class RecorderTest {

    @Autowired
    private ServerProperties properties;

    @Autowired
    private ExistingConnectionDao existingConnections;

    @Autowired
    private HistoricalConnectionDao historicalConnections;

    @Autowired
    private RequestInfoDao requestInfos;

    @Test
    void helloRecordsTheConnectionUntilItCloses() throws Exception {
        // Counts are read first because other tests may already have left rows; each assertion is
        // relative to these values.
        long existing = existingConnections.count();
        long historical = historicalConnections.count();
        CompletableFuture<Response> answer = new CompletableFuture<>();
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new ClientChannelInitializer(new ResponseReceiver() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, Response response) {
                        answer.complete(response);
                    }
                }))
                .connect("localhost", properties.getPort()).sync().channel();

        channel.writeAndFlush(new AlohaRequest("recorder", "recorder-thread")).sync();
        // After the answer arrives, the connection must already be counted as both existing and
        // historical.
        assertTrue(answer.get(5, SECONDS).isSuccess());
        assertEquals(existing + 1, existingConnections.count());
        assertEquals(historical + 1, historicalConnections.count());

        channel.close().sync();
        // Polls up to 500 times 10 ms, about 5 s, because the server may drop the
        // existing-connection row only after the client's close has returned.
        for (int i = 0; i < 500 && existingConnections.count() != existing; i++) {
            Thread.sleep(10);
        }
        assertEquals(existing, existingConnections.count());
        // Closing removes only the existing-connection row; the historical one stays.
        assertEquals(historical + 1, historicalConnections.count());
        group.shutdownGracefully();
    }

    @Test
    void eachRequestIsRecorded() {
        long recorded = requestInfos.count();
        SimpleLock lock = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "recorded");
        assertTrue(lock.lock());
        assertTrue(lock.unlock());
        // One lock and one unlock are two requests, so exactly two rows are added.
        assertEquals(recorded + 2, requestInfos.count());
    }
}
