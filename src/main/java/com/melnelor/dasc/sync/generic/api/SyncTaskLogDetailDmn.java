package com.melnelor.dasc.sync.generic.api;

import com.melnelor.bdf.springboot.domain.springdata.GenericDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogDetailEntity;

import java.util.List;

import org.springframework.data.domain.Page;

/**
 * Data access for per-record detail entries of a sync log run.
 */
public interface SyncTaskLogDetailDmn extends GenericDmn<SyncTaskLogDetailEntity, Integer> {

	List find(String appGuid, String taskGuid, String logGuid);

	/**
	 * Paged query by app, task and log; the page parameters are given as number and size.
	 */
	Page page(int currentPageNum, int pageSize, String appGuid, String taskGuid, String logGuid);

	/**
	 * Removes the detail rows that belong to the given log guids.
	 */
	void deleteByLogGuids(List<String> guids);
}
