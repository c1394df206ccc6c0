/*
 * Declares the application-level operations on SyncApp records: listing, loading by guid, adding,
 * modifying, deleting by guids, adding an application to a group, preparing and running a sync.
 */
package com.melnelor.dasc.sync.generic.api;

import java.util.Collection;
import java.util.List;

public interface SyncAppDmn{

    void deleteByGuids(Collection<String> guids);

    List list();

    SyncApp loadByGuid(String appGuid);

    SyncApp add(SyncApp syncApp);

    void addMember(String appGroupGuid, String appGuid);


    String prepare();

    SyncApp modify(String guid, SyncApp vo);

    void sync(String appGuid);
}
