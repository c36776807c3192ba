/*
 * JPA entity for t_request_info: one row per lock or unlock request the server receives, with key,
 * client name, client thread and lock type, under a database-generated id.
 */
package io.github.alnotec.ABC.server.recorder.entity;

import io.github.alnotec.ABC.commons.types.LockType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "t_request_info")
public class RequestInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String lockKey;

    private String clientName;

    private String clientThread;

    /**
     * Stored as the constant's name rather than its ordinal, so rows keep their meaning if the
     * LockType constants are reordered.
     */
    @Enumerated(EnumType.STRING)
    private LockType lockType;

    /**
     * JPA needs this no-argument constructor to load rows.
     */
    protected RequestInfo() {
    }

    public RequestInfo(String lockKey, String clientName, String clientThread, LockType lockType) {
        this.lockKey = lockKey;
        this.clientName = clientName;
        this.clientThread = clientThread;
        this.lockType = lockType;
    }
}
