/*
 * Spring service that reads and deletes sync task log detail records through
 * SyncTaskLogDetailRepo. Every method runs in a required transaction. Results are always sorted
 * newest first by the "time" property. Lookups filter by at most one of the three identifiers.
 */
package com.melnelor.dasc.sync.generic.impl;

import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;
import com.melnelor.bdf.springboot.domain.springdata.GenericDmnImpl;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.sync.generic.api.SyncTaskLogDetailDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogDetailEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogDetailRepo;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 同步任务日志明细业务领域实现
 */
@Service
@Transactional(propagation = Propagation.REQUIRED)
public class SyncTaskLogDetailDmnImpl extends GenericDmnImpl<SyncTaskLogDetailEntity, Integer> implements SyncTaskLogDetailDmn {

    /**
     * Shared by find and page, so both list and paged results come back with the newest detail
     * first.
     */
    private static Sort DEFAULT_SORT = new Sort(Sort.Direction.DESC, "time");
    @Resource
    SyncTaskLogDetailRepo detailRepo;

    /**
     * Display name handed to the generic base class.
     */
    public String getEntityName() {
        return "任务日志明细";
    }

    public GuidCrudRepository<SyncTaskLogDetailEntity, Integer> getRepository() {
        return detailRepo;
    }

    /**
     * Uses only the most specific identifier given: logGuid, then taskGuid, then appGuid, and
     * returns all details if every one is empty. For example, taskGuid "t1" with appGuid "a1"
     * filters by task only and ignores the app.
     */
    @Override
    public List find(String appGuid, String taskGuid, String logGuid) {
        if (StringUtil.isEmpty(logGuid) && StringUtil.isEmpty(taskGuid) && StringUtil.isEmpty(appGuid)) {
            return detailRepo.findAll(DEFAULT_SORT);
        } else if (StringUtil.isNotEmpty(logGuid)) {
            return detailRepo.findByLogGuid(logGuid, DEFAULT_SORT);
        } else if (StringUtil.isNotEmpty(taskGuid)) {
            return detailRepo.findByTaskGuid(taskGuid, DEFAULT_SORT);
        }
        return detailRepo.findByAppGuid(appGuid, DEFAULT_SORT);
    }

    @Override
    public Page page(int pageIndex, int pageSize, String appGuid, String taskGuid, String logGuid) {
        // pageIndex is 1-based and PageRequest is 0-based, so pageIndex 1 maps to page 0.
        // pageIndex 0 gives -1, which PageRequest rejects with an IllegalArgumentException.
        PageRequest pageRequest = new PageRequest(pageIndex - 1, pageSize, DEFAULT_SORT);
        if (StringUtil.isEmpty(logGuid) && StringUtil.isEmpty(taskGuid) && StringUtil.isEmpty(appGuid)) {
            return detailRepo.findAll(pageRequest);
        } else if (StringUtil.isNotEmpty(logGuid)) {
            return detailRepo.findByLogGuid(logGuid, pageRequest);
        } else if (StringUtil.isNotEmpty(taskGuid)) {
            return detailRepo.findByTaskGuid(taskGuid, pageRequest);
        }
        return detailRepo.findByAppGuid(appGuid, pageRequest);
    }

    @Override
    public void deleteByLogGuids(List<String> logGuids) {
        // Skips the delete when the list is null or empty, or when its first element is null. Only
        // the first element is checked for null.
        if (CollectionUtils.isNotEmpty(logGuids) && logGuids.get(0) != null) {
            detailRepo.deleteByLogGuidIn(logGuids);
        }
    }

}
