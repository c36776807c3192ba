package io.github.alnotec.ABC.server.initializer;

import io.github.alnotec.ABC.server.receiver.RequestReceiver;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Server 使用的 pipeline 信息，与 Client 相同
 */
public class ServerChannelInitializer extends ChannelInitializer<SocketChannel> {
    /** a message is a few hundred bytes, a longer frame is refused */
    private static final int MAX_FRAME_LENGTH = 1024 * 1024;

    /** the classes besides commons that the messages hold */
    private static final Set<String> MESSAGE_TYPES = Set.of(Enum.class.getName(), TimeUnit.class.getName());

    /**
     * Sharable, so this one instance is added to every channel.
     */
    private final RequestReceiver receiver;

    public ServerChannelInitializer(RequestReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        // A new resolver per channel, without a class cache.
        ClassResolver resolver = ClassResolvers.cacheDisabled(null);
        // Must match the client's pipeline: a 4-byte length header, stripped on read, and frames
        // up to 1,048,576 bytes.
        pipeline.addLast(new LengthFieldBasedFrameDecoder(MAX_FRAME_LENGTH, 0, 4, 0, 4))
                .addLast(new LengthFieldPrepender(4))
                .addLast("encoder", new ObjectEncoder())
                .addLast("decoder", new ObjectDecoder(MAX_FRAME_LENGTH, className -> {
                    // only the requests and responses of ABC are read from a connection
                    if (!className.startsWith("io.github.alnotec.ABC.commons.") && !MESSAGE_TYPES.contains(className)) {
                        // unchecked, so that the decoder does not load the class in another way
                        throw new SecurityException(className + " is not a message of ABC.");
                    }
                    // Reached only for names that passed the check above.
                    return resolver.resolve(className);
                }))
                .addLast("handler", receiver);
    }
}
