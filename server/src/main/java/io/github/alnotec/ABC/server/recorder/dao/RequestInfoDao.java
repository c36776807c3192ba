/*
 * Repository giving standard JPA CRUD and paging for RequestInfo entities with Integer ids.
 */
package io.github.alnotec.ABC.server.recorder.dao;

import io.github.alnotec.ABC.server.recorder.entity.RequestInfo;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RequestInfoDao extends JpaRepository<RequestInfo, Integer> {
}
