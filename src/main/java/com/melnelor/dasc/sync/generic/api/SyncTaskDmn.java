package com.melnelor.dasc.sync.generic.api;

import com.melnelor.bdf.springboot.domain.springdata.GenericDmn;
import com.melnelor.dasc.sync.generic.impl.SyncTaskHelper;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskEntity;

import java.util.Collection;
import java.util.List;

/**
 * Task domain layer built on the generic JPA domain for SyncTaskEntity with Integer ids.
 */
public interface SyncTaskDmn extends GenericDmn<SyncTaskEntity, Integer> {

    public SyncTask add(String appGuid, SyncTask task);

    /**
     * Creates a helper from a task's settings for use during a sync run.
     */
    SyncTaskHelper genHelper(SyncTask syncTask);

    SyncTask duplicate(String guid);

    List getByAppGuid(String appGuid);

    SyncTask modify(String guid, SyncTask syncTask);

    void addMember(String guid, String memberGuid);

    /**
     * Counts the tasks of the given applications. The method name is spelled "countTaskChildrn"
     * and callers must use that spelling.
     */
    int countTaskChildrn(Collection<String> appGuids);


    /**
     * A check run on the given application guids when those applications are about to be deleted.
     */
    void appDeleteCheck(Collection<String> appGuids);

}
