/*
 * JPA entity for t_existing_connection: one row per greeted, still open client connection, holding
 * its host, port and client name under a database-generated id.
 */
package io.github.alnotec.ABC.server.recorder.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "t_existing_connection")
public class ExistingConnection {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String host;

    private int port;

    private String clientName;

    /**
     * JPA needs this no-argument constructor to load rows.
     */
    protected ExistingConnection() {
    }

    public ExistingConnection(String host, int port, String clientName) {
        this.host = host;
        this.port = port;
        this.clientName = clientName;
    }
}
