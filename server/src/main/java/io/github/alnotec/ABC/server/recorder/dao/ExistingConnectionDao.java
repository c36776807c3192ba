/*
 * Repository for ExistingConnection rows with Integer ids, plus a native delete that removes every
 * row matching a given host and port.
 */
package io.github.alnotec.ABC.server.recorder.dao;

import io.github.alnotec.ABC.server.recorder.entity.ExistingConnection;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ExistingConnectionDao extends JpaRepository<ExistingConnection, Integer> {

    @Transactional
    @Modifying
    @Query(value = "delete from t_existing_connection where host = ?1 and port = ?2", nativeQuery = true)
    void deleteByHostAndPort(String host, int port);

}
