/*
 * Starts the Netty lock server as an ApplicationRunner once the Spring context is ready. It binds
 * the port from ServerProperties, with each accepted channel set up by ServerChannelInitializer
 * around one RequestReceiver that all connections share. Its two event loop groups live as long as
 * the bean, and close shuts both down when the context closes.
 */
package io.github.alnotec.ABC.server;

import io.github.alnotec.ABC.server.initializer.ServerChannelInitializer;
import io.github.alnotec.ABC.server.receiver.RequestReceiver;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationExcludeFilter;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;

/**
 * The lock server: binds the Netty server once the context is up, closes it with the context.
 * ServerAutoConfiguration imports it, so an application that depends on the server starts it too.
 */
@SpringBootConfiguration
@ComponentScan(excludeFilters = @ComponentScan.Filter(type = FilterType.CUSTOM, classes = AutoConfigurationExcludeFilter.class))
@AutoConfigurationPackage
public class ServerApplication implements ApplicationRunner {

    private static final Logger logger = Logger.getLogger(ServerApplication.class.getName());

    private final ServerProperties properties;

    /**
     * A single boss thread is enough to accept connections; the worker group uses Netty's default
     * thread count for channel I/O.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    public ServerApplication(ServerProperties properties) {
        this.properties = properties;
    }

    public static void main(String[] args) {
        // Starts StandaloneServer rather than this class, so the server comes up through
        // auto-configuration.
        SpringApplication.run(StandaloneServer.class, args);
    }

    @Override
    public void run(ApplicationArguments args) throws InterruptedException {
        // sync waits until the bind has finished; if the port is taken, the failure is thrown from
        // run and startup stops.
        new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ServerChannelInitializer(new RequestReceiver()))
                .bind(properties.getPort()).sync();
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "ABC server listens on port " + properties.getPort() + ".");
        }
    }

    /**
     * closes the server before the beans are destroyed, the closing connections still reach the recorder
     */
    @EventListener(ContextClosedEvent.class)
    public void close() {
        // Zero quiet period and a five-second limit per group; the boss group is stopped first, so
        // no new connections are accepted while the workers close theirs.
        bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
        workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }
}
