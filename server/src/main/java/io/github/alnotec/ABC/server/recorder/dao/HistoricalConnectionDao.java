/*
 * Repository giving standard JPA CRUD and paging for HistoricalConnection entities with Integer
 * ids.
 */
package io.github.alnotec.ABC.server.recorder.dao;

import io.github.alnotec.ABC.server.recorder.entity.HistoricalConnection;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HistoricalConnectionDao extends JpaRepository<HistoricalConnection, Integer> {
}
