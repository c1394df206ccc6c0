/*
 * Spring Data repository for sync tasks, with queries derived from method names that list all
 * tasks or one app's tasks, sorted.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Sort;

public interface SyncTaskRepo extends GuidCrudRepository<SyncTaskEntity, Integer> {

    @Override
    List findAll(Sort sort);

    List findByAppGuid(String appGuid, Sort sort);

    /**
     * Counts tasks whose appGuid equals any value in the collection, returning one number instead
     * of the tasks.
     */
    long countByAppGuidIn(Collection<String> appGuid);

}
