/*
 * Spring service for sync task log summaries, running in a required transaction. add fills in the
 * derived fields and saves the summary, then stamps and saves each attached detail through
 * SyncTaskLogDetailDmn. The list and page methods return logs newest first by startTime, filtered
 * by task or by app. findByTaskGuidIn gathers the logs of several tasks.
 */
package com.melnelor.dasc.sync.generic.impl;

import com.melnelor.bdf.common.status.Status;
import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;
import com.melnelor.bdf.springboot.domain.springdata.GenericDmnImpl;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.sync.generic.api.SyncTaskLogDetailDmn;
import com.melnelor.dasc.sync.generic.api.SyncTaskLogDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogDetailEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogRepo;

import java.util.ArrayList;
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
 * 同步任务日志业务领域实现
 */
@Service
@Transactional(propagation = Propagation.REQUIRED)
public class SyncTaskLogDmnImpl extends GenericDmnImpl<SyncTaskLogEntity, Integer> implements SyncTaskLogDmn {

    @Resource
    SyncTaskLogRepo summaryRepo;

    @Resource
    SyncTaskLogDetailDmn detailDmn;

    /**
     * An instance field, unlike the static sort in the detail service. It is shared by list and
     * page.
     */
    private Sort DEFAULT_SORT = new Sort(Sort.Direction.DESC, "startTime");

    public String getEntityName() {
        return "任务日志";
    }

    public GuidCrudRepository<SyncTaskLogEntity, Integer> getRepository() {
        return summaryRepo;
    }

    /**
     * Derives the status name and the elapsed time in milliseconds from the end time minus the
     * start time. For example, start 1000 and end 4500 give 3500. A null start or end time throws
     * a NullPointerException before anything is saved.
     */
    @Override
    public SyncTaskLogEntity add(SyncTaskLogEntity entity) {
        entity.setStatusName(Status.getName(entity.getStatus()));

        //手工计算消耗时间
        entity.setElapsedTime(entity.getEndTime().getTime() - entity.getStartTime().getTime());
        // The details loop uses the entity returned by save, whose guid becomes each detail's
        // logGuid. That is why the summary has to be saved before its details.
        entity = super.save(entity);
        if (entity.getDetails() != null) {
            for (SyncTaskLogDetailEntity detail : entity.getDetails()) {
                detail.setAppGuid(entity.getAppGuid());
                detail.setLogGuid(entity.getGuid());
                // Fills in the detail's appGuid, its logGuid, a type name looked up from typeNames
                // by the detail's type, and a status name before the detail is saved.
                detail.setTypeName(SyncTaskLogDetailEntity.typeNames.get(detail.getType()));
                detail.setStatusName(Status.getName(detail.getStatus()));
                detailDmn.save(detail);
            }
        }
        return entity;
    }

    @Override
    public List list(String appGuid, String taskGuid) {
        //默认查询全部
        if (StringUtil.isEmpty(taskGuid) && StringUtil.isEmpty(appGuid)) {
            return summaryRepo.findAll(DEFAULT_SORT);
        } else if (StringUtil.isNotEmpty(taskGuid)) {
            //传任务标识时，查询指定任务下的日志
            return summaryRepo.findByTaskGuid(taskGuid, DEFAULT_SORT);
        }
        //传应用标识时，查询指定应用下的日志
        return summaryRepo.findByAppGuid(appGuid, DEFAULT_SORT);
    }

    @Override
    public Page page(int pageIndex, int pageSize, String appGuid, String taskGuid) {
        // Converts the 1-based pageIndex to Spring's 0-based page number, so pageIndex 1 means the
        // first page. If taskGuid and appGuid are both given, taskGuid wins.
        PageRequest pageRequest = new PageRequest(pageIndex - 1, pageSize, DEFAULT_SORT);
        //默认查询全部
        if (StringUtil.isEmpty(taskGuid) && StringUtil.isEmpty(appGuid)) {
            return summaryRepo.findAll(pageRequest);
        } else if (StringUtil.isNotEmpty(taskGuid)) {
            //传任务标识时，查询指定任务下的日志
            return summaryRepo.findByTaskGuid(taskGuid, pageRequest);
        }
        //传应用标识时，查询指定应用下的日志
        return summaryRepo.findByAppGuid(appGuid, pageRequest);
    }

    @Override
    public List<SyncTaskLogEntity> findByTaskGuidIn(List<String> guids) {
        List<SyncTaskLogEntity> logs = null;
        // The repository is only queried for a non-empty list of task guids.
        if (CollectionUtils.isNotEmpty(guids)) {
            logs = summaryRepo.findByTaskGuidIn(guids);
        }
        // Turns both a skipped query and an empty result into a new empty list, so callers can
        // iterate the result without a null check.
        logs = CollectionUtils.isEmpty(logs) ? new ArrayList<>() : logs;
        return logs;
    }

}
