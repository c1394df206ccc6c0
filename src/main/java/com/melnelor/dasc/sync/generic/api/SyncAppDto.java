/*
 * Holds one sync application's settings as a plain mutable object that is part of the Swagger API
 * model and implements SyncApp, so it can be passed wherever that interface is expected.
 * copyProperties fills every property from another SyncApp and returns this same instance, so a
 * copy can be made and used in one expression. Each getter and setter reads or writes its own
 * field directly, with no checks or conversion. syncDataAccessType is the only field with a
 * non-null default, and all the other fields start as null.
 */
package com.melnelor.dasc.sync.generic.api;

import com.melnelor.bdf.base.common.vo.BaseVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel
public class SyncAppDto extends BaseVo<SyncApp> implements SyncApp {

    /**
     * Copies every SyncApp property. A field added to SyncApp must also be copied here or it is silently
     * dropped. A null source throws a NullPointerException.
     */
    @Override
    public SyncAppDto copyProperties(SyncApp syncApp) {
        this.setId(syncApp.getId());
        this.setGuid(syncApp.getGuid());
        this.setName(syncApp.getName());
        this.setPinyinInitials(syncApp.getPinyinInitials());
        this.setType(syncApp.getType());
        this.setIsAuto(syncApp.getIsAuto());
        this.setRemark(syncApp.getRemark());
        this.setSortNo(syncApp.getSortNo());
        this.setAutoSyncSchedule(syncApp.getAutoSyncSchedule());
        // The Date is stored exactly as the source's getter returns it, without copying, so this
        // DTO and the source may share one mutable Date object.
        this.setLastSyncTime(syncApp.getLastSyncTime());
        this.setLdapServer(syncApp.getLdapServer());
        this.setLdapPort(syncApp.getLdapPort());

        this.setLdapBindUser(syncApp.getLdapBindUser());
        this.setLdapBindPassword(syncApp.getLdapBindPassword());

        this.setDbDriver(syncApp.getDbDriver());
        this.setDbUrl(syncApp.getDbUrl());
        this.setDbUser(syncApp.getDbUser());

        this.setDbPassword(syncApp.getDbPassword());

        // A null access type on the source replaces the default of 1. For example, copying from an
        // object whose getSyncDataAccessType returns null leaves this DTO with null, not 1.
        this.setSyncDataAccessType(syncApp.getSyncDataAccessType());
        this.setServiceDataIdFieldName(syncApp.getServiceDataIdFieldName());
        this.setActualDataFieldNameInResult(syncApp.getActualDataFieldNameInResult());
        return this;
    }

    /**
     * The default is SYNC_DATA_ACCESS_TYPE_DB (1). The description text numbers the types as the
     * constants do: 1 database, 2 service and 3 notify; the constants are what get stored.
     */
    @ApiModelProperty(value = "同步数据访问类型，1直接更改数据库、2使用Rest服务、3服务通知",required = true)
    protected Integer syncDataAccessType = SyncApp.SYNC_DATA_ACCESS_TYPE_DB;

    /**
     * According to its description, when this is unset the match fields are sent as request
     * parameters to delete or modify a record.
     */
    @ApiModelProperty(value = "服务数据记录中唯一标识属性名称，如果未设置，将使用匹配字段作为Param参数方式请求删除或修改记录")
    protected String serviceDataIdFieldName;

    /**
     * According to its description, this should be left empty when the REST response body is the
     * data object itself rather than a wrapper holding it in a field.
     */
    @ApiModelProperty(value = "结果数据字段名,在rest接口返回数据中，如果请求返回结果就是数据对象本身，则这个值设置为空")
    protected String actualDataFieldNameInResult;

    /**
     * id, and name through lastSyncTime, are public and can be written directly, bypassing the
     * setters. guid and the LDAP, database and service fields are protected.
     */
    public  Integer id;

    protected  String guid;

    public  String name;

    public  String pinyinInitials;

    public  Integer type;

    public Integer sortNo;

    public Boolean isAuto;

    public String remark;

    public String autoSyncSchedule;

    public Date lastSyncTime;


    /**
     * LDAP connection settings. The port is kept as text and is not parsed anywhere in this class.
     */
    protected String ldapServer;
    protected String ldapPort;


    protected String ldapBindUser;
    protected String ldapBindPassword;

    /**
     * Database connection settings, which this class copies and returns unchanged.
     */
    protected  String dbDriver;
    protected  String dbUrl;
    protected  String dbUser;
    protected  String dbPassword;



    /**
     * Every accessor below reads or writes its field directly, so a value written through a public
     * field shows up in the getter, and the reverse also holds.
     */
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }


    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getPinyinInitials() {
        return pinyinInitials;
    }

    @Override
    public void setPinyinInitials(String pinyinInitials) {
        this.pinyinInitials = pinyinInitials;
    }


    @Override
    public Integer getType() {
        return type;
    }

    @Override
    public void setType(Integer type) {
        this.type = type;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public void setRemark(String remark) {
        this.remark = remark;
    }


    @Override
    public Integer getSortNo() {
        return sortNo;
    }

    @Override
    public void setSortNo(Integer sortNo) {
        this.sortNo = sortNo;
    }

    @Override
    public String getAutoSyncSchedule() {
        return autoSyncSchedule;
    }

    @Override
    public void setAutoSyncSchedule(String autoSyncSchedule) {
        this.autoSyncSchedule = autoSyncSchedule;
    }

    @Override
    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    @Override
    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /**
     * This is a Boolean rather than a boolean, so null means unset, and unboxing it in a condition
     * throws NullPointerException.
     */
    @Override
    public Boolean getIsAuto() {
        return isAuto;
    }

    @Override
    public void setIsAuto(Boolean isAuto) {
        this.isAuto = isAuto;
    }

    @Override
    public String getLdapServer() {
        return ldapServer;
    }

    @Override
    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    @Override
    public String getLdapPort() {
        return ldapPort;
    }

    @Override
    public void setLdapPort(String ldapPort) {
        this.ldapPort = ldapPort;
    }

    @Override
    public String getLdapBindUser() {
        return ldapBindUser;
    }

    @Override
    public void setLdapBindUser(String ldapBindUser) {
        this.ldapBindUser = ldapBindUser;
    }

    @Override
    public String getLdapBindPassword() {
        return ldapBindPassword;
    }

    @Override
    public void setLdapBindPassword(String ldapBindPassword) {
        this.ldapBindPassword = ldapBindPassword;
    }

    @Override
    public String getDbDriver() {
        return dbDriver;
    }

    @Override
    public void setDbDriver(String dbDriver) {
        this.dbDriver = dbDriver;
    }

    @Override
    public String getDbUrl() {
        return dbUrl;
    }

    @Override
    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    @Override
    public String getDbUser() {
        return dbUser;
    }

    @Override
    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    @Override
    public String getDbPassword() {
        return dbPassword;
    }

    @Override
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    @Override
    public Integer getSyncDataAccessType() {
        return syncDataAccessType;
    }

    /**
     * Accepts null and any integer, including values other than the three SyncApp constants.
     * Nothing here checks the range.
     */
    @Override
    public void setSyncDataAccessType(Integer syncDataAccessType) {
        this.syncDataAccessType = syncDataAccessType;
    }

    @Override
    public String getServiceDataIdFieldName() {
        return serviceDataIdFieldName;
    }

    @Override
    public void setServiceDataIdFieldName(String serviceDataIdFieldName) {
        this.serviceDataIdFieldName = serviceDataIdFieldName;
    }

    @Override
    public String getActualDataFieldNameInResult() {
        return actualDataFieldNameInResult;
    }

    @Override
    public void setActualDataFieldNameInResult(String actualDataFieldNameInResult) {
        this.actualDataFieldNameInResult = actualDataFieldNameInResult;
    }
}
