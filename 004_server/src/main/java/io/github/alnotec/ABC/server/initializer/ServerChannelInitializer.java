package io.github.alnotec.ABC.server.initializer;

import io.github.alnotec.ABC.server.receiver.RequestReceiver;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

/**
 * Server 使用的 pipeline 信息，与 Client 相同
 */
public class ServerChannelInitializer extends ChannelInitializer<SocketChannel> {
    private final RequestReceiver receiver;

    public ServerChannelInitializer(RequestReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4))
                .addLast(new LengthFieldPrepender(4))
                .addLast("encoder", new ObjectEncoder())
                .addLast("decoder", new ObjectDecoder(Integer.MAX_VALUE, ClassResolvers.cacheDisabled(null)))
                .addLast("handler", receiver);
    }
}
