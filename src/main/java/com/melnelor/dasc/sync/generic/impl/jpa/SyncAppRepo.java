/*
 * Spring Data repository for SyncAppEntity, adding a findAll that returns every app in a given
 * Sort order.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;

import java.util.List;

import org.springframework.data.domain.Sort;

public interface SyncAppRepo extends GuidCrudRepository<SyncAppEntity, Integer> {

	public List findAll(Sort sort);
}
