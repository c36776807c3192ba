/*
 * Handles every decoded Request on the server: it records the connection or request in the
 * database through DAO proxies, then writes back the answer. An AlohaRequest acts as a greeting.
 * It registers the client's host, port and name in both the existing and the historical connection
 * tables and gets an AlohaResponse. Any other request is saved as a RequestInfo and passed to
 * RequestResolver. When a channel goes inactive, its existing-connection row is deleted by host
 * and port, so that table follows open connections while the historical one keeps every greeting.
 */
package io.github.alnotec.ABC.server.receiver;

import io.github.alnotec.ABC.commons.request.AlohaRequest;
import io.github.alnotec.ABC.commons.request.Request;
import io.github.alnotec.ABC.commons.response.AlohaResponse;
import io.github.alnotec.ABC.server.recorder.dao.ExistingConnectionDao;
import io.github.alnotec.ABC.server.recorder.dao.HistoricalConnectionDao;
import io.github.alnotec.ABC.server.recorder.dao.RequestInfoDao;
import io.github.alnotec.ABC.server.recorder.entity.ExistingConnection;
import io.github.alnotec.ABC.server.recorder.entity.HistoricalConnection;
import io.github.alnotec.ABC.server.recorder.entity.RequestInfo;
import io.github.alnotec.ABC.server.recorder.proxy.ProxyUtility;
import io.github.alnotec.ABC.server.resolver.RequestResolver;
import io.github.alnotec.ABC.server.resolver.Resolver;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 接收 Client 的请求，记录连接与请求，解析后回复（所有连接共用一个实例）
 */
@ChannelHandler.Sharable
public class RequestReceiver extends SimpleChannelInboundHandler<Request> {

    /**
     * One resolver is shared by all connections and threads, so a lock held for a key is seen by
     * requests from every client.
     */
    private final Resolver resolver = new RequestResolver();

    // requests are resolved here, not on the I/O thread: lock() waits until the holder unlocks
    private final ExecutorService executor = Executors.newCachedThreadPool(new DefaultThreadFactory("ABC-Resolver", true));

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Request request) {
        // Captured on the I/O thread before the work is handed off; both greeting rows use the
        // same host and port.
        InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
        executor.execute(() -> {
            if (request instanceof AlohaRequest) {
                ProxyUtility.getProxy(ExistingConnectionDao.class).save(new ExistingConnection(
                        address.getHostString(), address.getPort(), request.getClientName()));
                ProxyUtility.getProxy(HistoricalConnectionDao.class).save(new HistoricalConnection(
                        address.getHostString(), address.getPort(), request.getClientName()));
                // The response echoes the request's lock key and identity, which RequestSender
                // needs in order to match it to the waiting call.
                ctx.writeAndFlush(new AlohaResponse(request.getLockKey(), request.getIdentity(), true));
            } else {
                ProxyUtility.getProxy(RequestInfoDao.class).save(new RequestInfo(request.getLockKey(),
                        request.getClientName(), request.getClientThread(), request.getLockType()));
                // resolve may block until the lock is handed over; Netty queues this write onto
                // the channel's event loop, since it comes from a resolver thread.
                ctx.writeAndFlush(resolver.resolve(request));
            }
        });
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        InetSocketAddress address = (InetSocketAddress) ctx.channel().remoteAddress();
        // Only the existing-connection row is removed; the historical row stays.
        ProxyUtility.getProxy(ExistingConnectionDao.class).deleteByHostAndPort(address.getHostString(), address.getPort());
        // Passing the event on lets later handlers in the pipeline see the close as well.
        ctx.fireChannelInactive();
    }
}
