package io.github.alnotec.ABC.client.sender;

import io.github.alnotec.ABC.client.initializer.ClientChannelInitializer;
import io.github.alnotec.ABC.client.manager.ResponseManager;
import io.github.alnotec.ABC.client.properties.ClientProperties;
import io.github.alnotec.ABC.client.receiver.ResponseReceiver;
import io.github.alnotec.ABC.commons.request.Request;
import io.github.alnotec.ABC.commons.response.DefaultResponse;
import io.github.alnotec.ABC.commons.response.Response;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 向 Server 发送请求并等待对应的回复
 * connections are opened on the first request, so the sender can be created while no server is up
 */
public class RequestSender implements Cloneable {
    private static final Logger logger = Logger.getLogger(RequestSender.class.getName());

    private static final ClientProperties properties = ClientProperties.getProperties();

    private static final ResponseManager manager = ResponseManager.getManager();

    /**
     * Declared after properties and manager because static fields initialize in text order and the
     * instance fields read properties.
     */
    private static final RequestSender sender = new RequestSender();

    /** connections to the server, shared by all copies */
    private final Channel[] channels = new Channel[properties.getConnections()];

    /** the connection the next request uses */
    private final AtomicInteger next = new AtomicInteger();

    /** daemon threads, so that the sender does not keep the application running */
    private final Bootstrap bootstrap = new Bootstrap()
            .group(new NioEventLoopGroup(0, new DefaultThreadFactory("ABC-Client", true)))
            .channel(NioSocketChannel.class)
            .handler(new ClientChannelInitializer(new ResponseReceiver()));

    private RequestSender() {
    }

    /**
     * The shared sender
     */
    public static RequestSender getSender() {
        return sender;
    }

    /**
     * A copy for one call, it shares the connections
     */
    @Override
    public RequestSender clone() {
        try {
            // A shallow copy: channels, next and bootstrap are the same objects as in the
            // original.
            return (RequestSender) super.clone();
        } catch (CloneNotSupportedException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, e.getMessage());
            }
            // Object.clone only throws this for a class that is not Cloneable.
            return null;
        }
    }

    /**
     * 发送请求，等待 lock key 与 identity 相同的回复
     * @return the response, or a failed DefaultResponse when the server cannot be reached or closes the connection first
     */
    public Response sendRequest(Request request) {
        Channel channel;
        try {
            channel = getChannel();
            // sync waits for the write, so a failed write throws and is caught below.
            channel.writeAndFlush(request).sync();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "Request cannot be sent: " + e);
            }
            // Failure is returned as a response rather than thrown.
            return new DefaultResponse("Request cannot be sent: " + e);
        }

        // the response stays in the cache until its own sender takes it
        boolean interrupted = false;
        boolean open = true;
        Response response = manager.peek(request.getLockKey());
        // A response under the same key but with another identity belongs to another request and
        // is left for its sender.
        while (response == null || response.getIdentity() != request.getIdentity()) {
            if (!open) {
                // no response comes on a closed connection
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return new DefaultResponse("Connection is closed before the response arrives.");
            }
            try {
                // Polls every millisecond.
                TimeUnit.MILLISECONDS.sleep(1);
            } catch (InterruptedException e) {
                // The interrupt is remembered and restored on return, so the wait goes on but the
                // caller still sees it.
                interrupted = true;
            }
            // read before the cache: a response that came before the close is in it then
            open = channel.isActive();
            response = manager.peek(request.getLockKey());
        }
        // Only the sender whose identity matches the head takes it, so this removes the response
        // peeked above.
        response = manager.take(request.getLockKey());
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return response;
    }

    /**
     * 轮流使用各个连接，未连接或已断开时重新连接
     */
    private Channel getChannel() throws InterruptedException {
        // floorMod keeps the index in range after the counter overflows: Integer.MIN_VALUE with 4
        // connections gives slot 0.
        int i = Math.floorMod(next.getAndIncrement(), channels.length);
        // Locked so two callers never both connect the same slot; a slow connect delays every
        // caller.
        synchronized (channels) {
            if (channels[i] == null || !channels[i].isActive()) {
                // A failed connect throws from sync, and sendRequest turns that into a failed
                // response.
                channels[i] = bootstrap.connect(properties.getHost(), properties.getPort()).sync().channel();
            }
            return channels[i];
        }
    }
}
