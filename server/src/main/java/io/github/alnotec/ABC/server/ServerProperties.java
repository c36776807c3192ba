package io.github.alnotec.ABC.server;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Server properties
 */
@ConfigurationProperties(prefix = "abc.server")
public class ServerProperties {
    /**
     * Server port, the one the client dials
     */
    private int port = 40417;

    /**
     * Bound from abc.server.port; the client must dial the same port.
     */
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
