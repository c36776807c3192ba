/*
 * Checks that SimpleLock.lock returns false, rather than hanging, when the server side accepts the
 * connection and then closes it without replying.
 */
package io.github.alnotec.ABC.client.locks;

import io.github.alnotec.ABC.client.properties.ClientProperties;
import io.github.alnotec.ABC.commons.types.LockType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * The client against a server that closes the connection, no lock server runs here
 */
class SimpleLockTest {

    @Test
    void lockFailsWhenTheServerClosesTheConnectionBeforeAnswering() throws Exception {
        ClientProperties properties = ClientProperties.getProperties();
        // A plain socket on the host and port the client dials stands in as the server, so the
        // client connects here.
        try (ServerSocket server = new ServerSocket(properties.getPort(), 1, InetAddress.getByName(properties.getHost()))) {
            CompletableFuture.runAsync(() -> {
                try (Socket connection = server.accept()) {
                    // Reading one byte blocks until the client's request arrives;
                    // try-with-resources then closes the socket without any answer.
                    connection.getInputStream().read();
                } catch (IOException ignored) {
                    // the test fails on the client's side
                }
            });
            SimpleLock lock = (SimpleLock) LockFactory.getLockWithKey(LockType.SimpleLock, "closed");
            // The preemptive ten-second limit fails the test if lock keeps waiting instead of
            // noticing the closed connection.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(10), lock::lock));
        }
    }
}
