/*
 * Holds one run of a sync task as a JPA entity: the app and task it belongs to, when it started
 * and ended, its status, and total, success and failure counts for add, delete and modify against
 * LDAP and against the database, plus LDAP and database check failures. Column mappings sit on the
 * getters, so each value is stored under the column its getter names, which often differs from the
 * field name. The detail list is built up in memory through addDetail and is not mapped to a
 * column of this row.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.framework.core.entity.GUIDBaseEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * No table name is given, so JPA uses its default table name for this entity.
 */
@Entity
@Table
public class SyncTaskLogEntity extends GUIDBaseEntity {

    private static final long serialVersionUID = 1103122572170446852L;

    protected String appGuid; // 应用id
    protected String appName; // 应用名称
    protected String taskGuid; // 任务id
    protected String taskName; // 任务名称
    protected Timestamp startTime; // 开始时间
    protected Timestamp endTime; // 结束时间
    /**
     * Not derived from startTime and endTime anywhere in this class; it holds whatever value is
     * set.
     */
    protected Long elapsedTime; // 同步耗时
    /**
     * status and statusName are set independently, and nothing here keeps the code and its name in
     * step.
     */
    protected Integer status; // 任务状态
    protected String statusName; // 状态名称
    /**
     * Every counter starts at 0 rather than null, so a fresh log can be incremented without a null
     * check; it only becomes null if a setter is passed null.
     */
    protected Integer ldapCheckFailCount = 0; // LDAP校验失败数量
    protected Integer ldapAddTotalNum = 0; // LDAP新增数量
    protected Integer ldapAddSuccessCount = 0; // LDAP新增成功数量
    protected Integer ldapAddFailCount = 0; // LDAP新增失败数量
    protected Integer ldapDeleteTotalNum = 0; // LDAP删除数量
    protected Integer ldapDeleteSuccessCount = 0; // LDAP删除成功数量
    protected Integer ldapDeleteFailCount = 0; // LDAP删除失败数量
    protected Integer ldapModifyTotalNum = 0; // LDAP修改数量
    protected Integer ldapModifySuccessCount = 0; // LDAP修改成功数量
    protected Integer ldapModifyFailCount = 0; // LDAP修改失败数量
    protected Integer dbCheckFailCount = 0; // 数据库校验失败数量
    protected Integer dbAddTotalNum = 0; // 数据库新增数量
    protected Integer dbAddSuccessCount = 0; // 数据库新增成功数量
    protected Integer dbAddFailCount = 0; // 数据库新增失败数量
    protected Integer dbDeleteTotalNum = 0; // 数据库删除数量
    protected Integer dbDeleteSuccessCount = 0; // 数据库删除成功数量
    protected Integer dbDeleteFailCount = 0; // 数据库删除失败数量
    protected Integer dbModifyTotalNum = 0; // 数据库修改数量
    protected Integer dbModifySuccessCount = 0; // 数据库修改成功数量
    protected Integer dbModifyFailCount = 0; // 数据库修改失败数量
    /**
     * Starts as an empty, mutable list; addDetail appends to whatever list this field holds at the
     * time.
     */
    protected List<SyncTaskLogDetailEntity> details = new ArrayList<>(); // 日志详情

    /**
     * Column names follow the getters, not the fields: appGuid is stored as APP_ID, and the id
     * columns hold at most 38 characters.
     */
    @Column(name = "APP_ID", length = 38)
    public String getAppGuid() {
        return appGuid;
    }

    public void setAppGuid(String appGuid) {
        this.appGuid = appGuid;
    }

    /**
     * Name columns are limited to 40 characters, as are TASK_NAME and STATUS_NAME.
     */
    @Column(name = "APP_NAME", length = 40)
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Column(name = "TASK_ID", length = 38)
    public String getTaskGuid() {
        return taskGuid;
    }

    public void setTaskGuid(String taskGuid) {
        this.taskGuid = taskGuid;
    }

    @Column(name = "TASK_NAME", length = 40)
    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    @Column(name = "START_TIME")
    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    @Column(name = "END_TIME")
    public Timestamp getEndTime() {
        return endTime;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    @Column(name = "ELAPSED_TIME")
    public Long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(Long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    @Column(name = "STATUS")
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Column(name = "STATUS_NAME", length = 40)
    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    /**
     * Total counts use the column suffix _COUNT while the field says TotalNum, so ldapAddTotalNum
     * is stored in LDAP_ADD_COUNT, next to LDAP_ADD_SUCCESS_COUNT and LDAP_ADD_FAIL_COUNT.
     */
    @Column(name = "LDAP_ADD_COUNT")
    public Integer getLdapAddTotalNum() {
        return ldapAddTotalNum;
    }

    public void setLdapAddTotalNum(Integer ldapAddTotalNum) {
        this.ldapAddTotalNum = ldapAddTotalNum;
    }

    @Column(name = "LDAP_ADD_SUCCESS_COUNT")
    public Integer getLdapAddSuccessCount() {
        return ldapAddSuccessCount;
    }

    public void setLdapAddSuccessCount(Integer ldapAddSuccessCount) {
        this.ldapAddSuccessCount = ldapAddSuccessCount;
    }

    @Column(name = "LDAP_ADD_FAIL_COUNT")
    public Integer getLdapAddFailCount() {
        return ldapAddFailCount;
    }

    public void setLdapAddFailCount(Integer ldapAddFailCount) {
        this.ldapAddFailCount = ldapAddFailCount;
    }

    @Column(name = "LDAP_DELETE_COUNT")
    public Integer getLdapDeleteTotalNum() {
        return ldapDeleteTotalNum;
    }

    public void setLdapDeleteTotalNum(Integer ldapDeleteTotalNum) {
        this.ldapDeleteTotalNum = ldapDeleteTotalNum;
    }

    @Column(name = "LDAP_DELETE_SUCCESS_COUNT")
    public Integer getLdapDeleteSuccessCount() {
        return ldapDeleteSuccessCount;
    }

    public void setLdapDeleteSuccessCount(Integer ldapDeleteSuccessCount) {
        this.ldapDeleteSuccessCount = ldapDeleteSuccessCount;
    }

    @Column(name = "LDAP_DELETE_FAIL_COUNT")
    public Integer getLdapDeleteFailCount() {
        return ldapDeleteFailCount;
    }

    public void setLdapDeleteFailCount(Integer ldapDeleteFailCount) {
        this.ldapDeleteFailCount = ldapDeleteFailCount;
    }

    @Column(name = "LDAP_MODIFY_COUNT")
    public Integer getLdapModifyTotalNum() {
        return ldapModifyTotalNum;
    }

    public void setLdapModifyTotalNum(Integer ldapModifyTotalNum) {
        this.ldapModifyTotalNum = ldapModifyTotalNum;
    }

    @Column(name = "LDAP_MODIFY_SUCCESS_COUNT")
    public Integer getLdapModifySuccessCount() {
        return ldapModifySuccessCount;
    }

    public void setLdapModifySuccessCount(Integer ldapModifySuccessCount) {
        this.ldapModifySuccessCount = ldapModifySuccessCount;
    }

    @Column(name = "LDAP_MODIFY_FAIL_COUNT")
    public Integer getLdapModifyFailCount() {
        return ldapModifyFailCount;
    }

    public void setLdapModifyFailCount(Integer ldapModifyFailCount) {
        this.ldapModifyFailCount = ldapModifyFailCount;
    }

    /**
     * The database counters mirror the LDAP ones under a DB_ prefix, so dbDeleteTotalNum goes to
     * DB_DELETE_COUNT.
     */
    @Column(name = "DB_ADD_COUNT")
    public Integer getDbAddTotalNum() {
        return dbAddTotalNum;
    }

    public void setDbAddTotalNum(Integer dbAddTotalNum) {
        this.dbAddTotalNum = dbAddTotalNum;
    }

    @Column(name = "DB_ADD_SUCCESS_COUNT")
    public Integer getDbAddSuccessCount() {
        return dbAddSuccessCount;
    }

    public void setDbAddSuccessCount(Integer dbAddSuccessCount) {
        this.dbAddSuccessCount = dbAddSuccessCount;
    }

    @Column(name = "DB_ADD_FAIL_COUNT")
    public Integer getDbAddFailCount() {
        return dbAddFailCount;
    }

    public void setDbAddFailCount(Integer dbAddFailCount) {
        this.dbAddFailCount = dbAddFailCount;
    }

    @Column(name = "DB_DELETE_COUNT")
    public Integer getDbDeleteTotalNum() {
        return dbDeleteTotalNum;
    }

    public void setDbDeleteTotalNum(Integer dbDeleteTotalNum) {
        this.dbDeleteTotalNum = dbDeleteTotalNum;
    }

    @Column(name = "DB_DELETE_SUCCESS_COUNT")
    public Integer getDbDeleteSuccessCount() {
        return dbDeleteSuccessCount;
    }

    public void setDbDeleteSuccessCount(Integer dbDeleteSuccessCount) {
        this.dbDeleteSuccessCount = dbDeleteSuccessCount;
    }

    @Column(name = "DB_DELETE_FAIL_COUNT")
    public Integer getDbDeleteFailCount() {
        return dbDeleteFailCount;
    }

    public void setDbDeleteFailCount(Integer dbDeleteFailCount) {
        this.dbDeleteFailCount = dbDeleteFailCount;
    }

    @Column(name = "DB_MODIFY_COUNT")
    public Integer getDbModifyTotalNum() {
        return dbModifyTotalNum;
    }

    public void setDbModifyTotalNum(Integer dbModifyTotalNum) {
        this.dbModifyTotalNum = dbModifyTotalNum;
    }

    @Column(name = "DB_MODIFY_SUCCESS_COUNT")
    public Integer getDbModifySuccessCount() {
        return dbModifySuccessCount;
    }

    public void setDbModifySuccessCount(Integer dbModifySuccessCount) {
        this.dbModifySuccessCount = dbModifySuccessCount;
    }

    @Column(name = "DB_MODIFY_FAIL_COUNT")
    public Integer getDbModifyFailCount() {
        return dbModifyFailCount;
    }

    public void setDbModifyFailCount(Integer dbModifyFailCount) {
        this.dbModifyFailCount = dbModifyFailCount;
    }

    /**
     * Transient, so the details are neither loaded nor written when this row is persisted.
     */
    @Transient
    public List<SyncTaskLogDetailEntity> getDetails() {
        return details;
    }

    /**
     * Replaces the list that both addDetail methods append to; passing null makes them throw
     * NullPointerException.
     */
    public void setDetails(List<SyncTaskLogDetailEntity> details) {
        this.details = details;
    }

    /**
     * Appends the given detail unchanged and returns the list's add result, which is true for the
     * default ArrayList.
     */
    public boolean addDetail(SyncTaskLogDetailEntity detail) {
        return this.details.add(detail);
    }

    /**
     * Builds a detail from this log's app guid, task guid and own guid as read at call time, so
     * those must be set first; changing them later does not touch details already added. For
     * example, calling this before setTaskGuid leaves a null task guid in that detail.
     */
    public boolean addDetail(Integer type, Integer status, String oldData, String newData, String result) {
        return this.details.add(new SyncTaskLogDetailEntity(this.getAppGuid(), this.getTaskGuid(), this.getGuid(), type, status, oldData, newData, result));
    }

    /**
     * The check failure counts have no total or success partner; they map to LDAP_CHECK_FAIL_COUNT
     * and DB_CHECK_FAIL_COUNT like the other counters.
     */
    @Column(name = "LDAP_CHECK_FAIL_COUNT")
    public Integer getLdapCheckFailCount() {
        return ldapCheckFailCount;
    }

    public void setLdapCheckFailCount(Integer ldapCheckFailCount) {
        this.ldapCheckFailCount = ldapCheckFailCount;
    }

    @Column(name = "DB_CHECK_FAIL_COUNT")
    public Integer getDbCheckFailCount() {
        return dbCheckFailCount;
    }

    public void setDbCheckFailCount(Integer dbCheckFailCount) {
        this.dbCheckFailCount = dbCheckFailCount;
    }

}
