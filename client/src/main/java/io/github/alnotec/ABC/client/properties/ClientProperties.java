package io.github.alnotec.ABC.client.properties;

/**
 * Client properties
 */
public class ClientProperties {
    /**
     * Client properties singleton
     */
    private static final ClientProperties properties = new ClientProperties();

    /**
     * Client name
     */
    private String application = "ABC-Client";
    /**
     * Host name
     */
    private String host = "localhost";
    /**
     * Server port
     */
    private int port = 40417;
    /**
     * Number of connections
     */
    private int connections = 2;
    /**
     * Response cache queue size
     */
    private int cacheQueueSize = 1;

    /**
     * Private so that the static field stays the only instance, created once when the class is
     * initialized.
     */
    private ClientProperties() {
    }

    /**
     * Get properties
     */
    public static ClientProperties getProperties() {
        // Every caller shares this one object, and this class has no setters, so the values
        // returned are the field defaults.
        return properties;
    }

    /**
     * Get client name
     */
    public String getApplication() {
        return application;
    }

    /**
     * Get host name
     */
    public String getHost() {
        return host;
    }

    /**
     * Get service port
     */
    public int getPort() {
        return port;
    }

    /**
     * Number of connections, 2 by default.
     */
    public int getConnections() {
        return connections;
    }

    /**
     * Response cache queue size, 1 by default.
     */
    public int getCacheQueueSize() {
        return cacheQueueSize;
    }

    @Override
    public String toString() {
        return "ClientProperties{" +
                "application='" + application + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", connections=" + connections +
                ", cacheQueueSize=" + cacheQueueSize +
                '}';
    }
}
