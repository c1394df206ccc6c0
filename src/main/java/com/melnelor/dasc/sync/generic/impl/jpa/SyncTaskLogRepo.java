/*
 * Spring Data repository for sync task logs; queries are derived from method names, so
 * findByTaskGuid filters on the taskGuid property and findByTaskGuidIn matches any of several task
 * guids.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public interface SyncTaskLogRepo extends GuidCrudRepository<SyncTaskLogEntity, Integer> {

    @Override
    List findAll(Sort sort);

    List findByTaskGuid(String taskGuid, Sort sort);

    List findByAppGuid(String appGuid, Sort sort);

    /**
     * Pageable variants return one page of results with the total count; the raw types mean
     * callers cast the content.
     */
    Page findAll(Pageable pageable);

    Page findByTaskGuid(String taskGuid, Pageable pageable);

    Page findByAppGuid(String appGuid, Pageable pageable);

    List<SyncTaskLogEntity> findByTaskGuidIn(List<String> taskGuids);

}
