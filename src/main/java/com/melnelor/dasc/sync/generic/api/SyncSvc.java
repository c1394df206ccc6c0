/*
 * Declares task-level sync operations: adding, modifying, preparing and deleting an application's
 * tasks, running a single task or a whole application, and deleting log records by guid. Both sync
 * calls return the JPA log entity type.
 */
package com.melnelor.dasc.sync.generic.api;

import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogEntity;

import java.util.List;

public interface SyncSvc{


    SyncTask  add(String appGuid, SyncTask task);

    SyncTask modify(String guid, SyncTask syncTask);

    SyncTaskLogEntity sync(String taskGuid);

    List<SyncTaskLogEntity> syncApp(String appGuid);

    void deleteLog(List<String> guids);


    void deleteTaskByGuids(List<String> guids);

    String prepareTask(String appGuid);
}
