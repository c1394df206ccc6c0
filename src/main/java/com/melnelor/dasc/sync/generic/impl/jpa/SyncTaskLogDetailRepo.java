/*
 * Spring Data repository for log detail rows, with derived finders filtering by application, task
 * or parent log GUID, each returning either a sorted List or a Page, plus bulk deletion by parent
 * log GUIDs.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public interface SyncTaskLogDetailRepo extends GuidCrudRepository<SyncTaskLogDetailEntity, Integer> {

	public List findAll(Sort sort);

	public List findByAppGuid(String appGuid, Sort sort);

	public List findByTaskGuid(String taskGuid, Sort sort);

	public List findByLogGuid(String logGuid, Sort sort);

	public Page findAll(Pageable pageable);

	public Page findByAppGuid(String appGuid, Pageable pageable);

	public Page findByTaskGuid(String taskGuid, Pageable pageable);

	public Page findByLogGuid(String logGuid, Pageable pageable);

	/**
	 * Deletes every detail row whose logGuid appears in the list; for example, passing two log
	 * GUIDs removes the details of both runs.
	 */
	public void deleteByLogGuidIn(List<String> logGuid);
}
