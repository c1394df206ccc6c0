/*
 * Declares data access for sync task log entities with Integer ids: adding a log, listing or
 * paging logs by app and task GUID, and fetching the logs of several tasks in one call.
 */
package com.melnelor.dasc.sync.generic.api;

import com.melnelor.bdf.springboot.domain.springdata.GenericDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogEntity;

import java.util.List;

import org.springframework.data.domain.Page;

public interface SyncTaskLogDmn extends GenericDmn<SyncTaskLogEntity, Integer> {
	SyncTaskLogEntity add(SyncTaskLogEntity log);

	List list(String appGuid, String taskGuid);

	Page page(int currentPageNum, int pageSize, String appGuid, String taskGuid);

	List<SyncTaskLogEntity> findByTaskGuidIn(List<String> taskGuids);

}
