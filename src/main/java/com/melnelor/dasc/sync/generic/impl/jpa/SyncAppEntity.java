/*
 * Persistent JPA entity holding one sync application's settings: display and ordering data,
 * whether it syncs automatically and on what schedule, when it last synced, connection details for
 * an LDAP server and a JDBC database, and how service-based data is accessed. It implements
 * SyncApp, so code working through that interface reads and writes these same fields through these
 * accessors. Column mapping is declared on the getters, while the Swagger descriptions sit on the
 * fields. No accessor validates or converts its value, and the field defaults apply only to newly
 * constructed instances.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.framework.core.entity.GUIDBaseEntity;
import com.melnelor.dasc.sync.generic.api.SyncApp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table
@ApiModel
public class SyncAppEntity extends GUIDBaseEntity implements SyncApp {
    private static final long serialVersionUID = -2317074287384688409L;
	//同步类型
	@ApiModelProperty(value = "同步数据访问类型，1.直接访问db方式;2.服务方式;3.服务通知方式。", required = true)
	protected Integer syncDataAccessType = SYNC_DATA_ACCESS_TYPE_DB;
	@ApiModelProperty("服务数据记录中唯一标识属性名称，如果未设置，将使用匹配字段作为参数方式请求删除或修改")
	protected String serviceDataIdFieldName;
	//数据访问提供者类型
	protected Integer dataProviderType;
	@ApiModelProperty("结果数据字段名")
	protected String actualDataFieldNameInResult;

	protected String name;
    protected String pinyinInitials;
    protected Integer type; //应用类型
    /**
     * New apps get sort number 999 and automatic sync switched on unless a caller sets these
     * fields otherwise.
     */
    protected Integer sortNo = 999;
    protected String remark;
    protected Boolean isAuto = true;
    protected String autoSyncSchedule;
    protected Date lastSyncTime;
    protected String ldapServer;
    protected String ldapPort;
    protected String ldapBindUser;
    protected String ldapBindPassword;
    protected String dbDriver;
    protected String dbUrl;
    protected String dbUser;
    protected String dbPassword;
	
	/**
	 * The column is declared non-null with at most 40 characters, but the setter checks neither
	 * limit, leaving enforcement to the persistence layer and the database.
	 */
	@Column(nullable = false, length = 40)
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	@Column(length = 40)
	@Override
	public String getPinyinInitials() {
		return pinyinInitials;
	}

	@Override
	public void setPinyinInitials(String pinyinInitials) {
		this.pinyinInitials = pinyinInitials;
	}
	@Column
	@Override
	public Integer getType() {
		return type;
	}

	@Override
	public void setType(Integer type) {
		this.type = type;
	}
	@Column
	@Override
	public Integer getSortNo() {
		return sortNo;
	}

	@Override
	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}
	@Column(length = 255)
	@Override
	public String getRemark() {
		return remark;
	}

	@Override
	public void setRemark(String remark) {
		this.remark = remark;
	}
	@Column
	@Override
	public Boolean getIsAuto() {
		return isAuto;
	}

	@Override
	public void setIsAuto(Boolean isAuto) {
		this.isAuto = isAuto;
	}
	/**
	 * Kept as text of at most 100 characters; nothing in this class parses or validates the
	 * schedule.
	 */
	@Column(length = 100)
	@Override
	public String getAutoSyncSchedule() {
		return autoSyncSchedule;
	}

	@Override
	public void setAutoSyncSchedule(String autoSyncSchedule) {
		this.autoSyncSchedule = autoSyncSchedule;
	}
	@Column
	@Override
	public Date getLastSyncTime() {
		return lastSyncTime;
	}

	@Override
	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
	@Column(length = 200)
	@Override
	public String getLdapServer() {
		return ldapServer;
	}

	@Override
	public void setLdapServer(String ldapServer) {
		this.ldapServer = ldapServer;
	}
	/**
	 * The port is stored as text of at most 10 characters, not as a number, so callers must
	 * convert it themselves.
	 */
	@Column(length = 10)
	@Override
	public String getLdapPort() {
		return ldapPort;
	}

	@Override
	public void setLdapPort(String ldapPort) {
		this.ldapPort = ldapPort;
	}
	@Column(length = 40)
	@Override
	public String getLdapBindUser() {
		return ldapBindUser;
	}

	@Override
	public void setLdapBindUser(String ldapBindUser) {
		this.ldapBindUser = ldapBindUser;
	}
	/**
	 * Stored exactly as given in a 40-character column; this class applies no encoding to it, and
	 * the same holds for dbPassword.
	 */
	@Column(length = 40)
	@Override
	public String getLdapBindPassword() {
		return ldapBindPassword;
	}

	@Override
	public void setLdapBindPassword(String ldapBindPassword) {
		this.ldapBindPassword = ldapBindPassword;
	}
	@Column(length = 100)
	@Override
	public String getDbDriver() {
		return dbDriver;
	}

	@Override
	public void setDbDriver(String dbDriver) {
		this.dbDriver = dbDriver;
	}
	@Column(length = 200)
	@Override
	public String getDbUrl() {
		return dbUrl;
	}

	@Override
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}
	@Column(length = 40)
	@Override
	public String getDbUser() {
		return dbUser;
	}

	@Override
	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}
	@Column(length = 40)
	@Override
	public String getDbPassword() {
		return dbPassword;
	}

	@Override
	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}
	@Column(length = 1)
	@Override
	public Integer getSyncDataAccessType() {
		return syncDataAccessType;
	}

	@Override
	public void setSyncDataAccessType(Integer syncDataAccessType) {
		this.syncDataAccessType = syncDataAccessType;
	}
	/**
	 * Both service field names, this one and actualDataFieldNameInResult, are limited to 20
	 * characters by their column mapping.
	 */
	@Column(length = 20)
	@Override
	public String getServiceDataIdFieldName() {
		return serviceDataIdFieldName;
	}

	@Override
	public void setServiceDataIdFieldName(String serviceDataIdFieldName) {
		this.serviceDataIdFieldName = serviceDataIdFieldName;
	}
	@Column(length = 20)
	@Override
	public String getActualDataFieldNameInResult() {
		return actualDataFieldNameInResult;
	}

	@Override
	public void setActualDataFieldNameInResult(String actualDataFieldNameInResult) {
		this.actualDataFieldNameInResult = actualDataFieldNameInResult;
	}

}
