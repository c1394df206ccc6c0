/*
 * JPA entity describing one sync task: the owning application by GUID string, the database table
 * and LDAP container, object class and RDN attribute it covers, how fields and matching keys map
 * between the two sides, the member-related LDAP settings, and the REST and notify URLs used for
 * service-based access. It implements SyncTask so the same data can travel through that interface,
 * and copyProperties pulls every instance field from another SyncTask into this entity. Mapping
 * strings, filters and URLs are stored as opaque text; nothing in this class parses them. Field
 * defaults apply only to newly constructed instances.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.framework.core.entity.GUIDBaseEntity;
import com.melnelor.dasc.sync.generic.api.SyncTask;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

// ldap和数据库同步的同步任务表
@Entity
@Table
public class SyncTaskEntity extends GUIDBaseEntity implements SyncTask {
    private static final long serialVersionUID = -3097439303652920228L;
	@ApiModelProperty("服务方式,用于同步的url，标准的rest接口方式,新增使用POST，删除是用Delete，修改使用PUT。请求方式是application/json删除、修改请求url会在该值后面添加/${serviceDataIdFieldName},获取所有Entity的使用该链接，。")
	protected String syncRestServiceUrl;

	@ApiModelProperty(value = "数据通知服务调用地址。")
	protected String dataNotifyUrl;

	protected String name;
    protected String pinyinInitials;
    protected Integer sortNo = 999;
    protected Boolean isEnabled = true;
    /**
     * GUID of the owning application, kept as text; its 38-character column matches the appGuid
     * and taskGuid columns of SyncTaskLogDetailEntity.
     */
    protected String appGuid;
    protected String remark;
    protected Integer syncType;
    protected Integer syncDirection;
    protected Integer syncConflitStrategy;
    protected String dbTable;
    protected String ldapEntityContainerDn;
    protected String ldapEntityClass;
    protected String ldapEntityRdnAttr;
    /**
     * Match and field maps are plain strings of up to 200 characters, stored unparsed by this
     * class.
     */
    protected String entityMatchFieldsMap;
    protected String syncFieldMaps;
    protected String ldapSpecialAttrs;
    protected String dbSpecialColumns;
    /**
     * The ldapMember fields and memberMatchFieldsMap mirror the entity-level container, class, RDN
     * and match settings, each with the same column length as its entity counterpart: 200, 40, 40
     * and 200.
     */
    protected String ldapEntityMemberAttr;
    protected String ldapMemberClass;
    protected String ldapMemberContainerDn;
    protected String ldapMemberRdnAttr;
    protected String memberMatchFieldsMap;
    /**
     * Unlike the other fields, these two are package-private, so subclasses outside this package
     * can reach them only through the accessors.
     */
    String syncFilterConditions;
    String appGenerateTreeFieldMap;
	
	
	/**
	 * The column is declared non-null and at most 40 characters, but the setter checks neither, so
	 * the limits are met only when the row is written.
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
	public Integer getSortNo() {
		return sortNo;
	}

	@Override
	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	@Column
	@Override
	public Integer getSyncDirection() {
		return syncDirection;
	}

	@Override
	public void setSyncDirection(Integer syncDirection) {
		this.syncDirection = syncDirection;
	}
	@Column(length = 200)
	@Override
	public String getEntityMatchFieldsMap() {
		return entityMatchFieldsMap;
	}

	@Override
	public void setEntityMatchFieldsMap(String entityMatchFieldsMap) {
		this.entityMatchFieldsMap = entityMatchFieldsMap;
	}
	@Column(length = 200)
	@Override
	public String getSyncFieldMaps() {
		return syncFieldMaps;
	}

	@Override
	public void setSyncFieldMaps(String syncFieldMaps) {
		this.syncFieldMaps = syncFieldMaps;
	}
	@Column(length = 38)
	@Override
	public String getAppGuid() {
		return appGuid;
	}

	@Override
	public void setAppGuid(String appGuid) {
		this.appGuid = appGuid;
	}
	@Column
	@Override
	public Boolean getIsEnabled() {
		return isEnabled;
	}

	@Override
	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	@Column(length = 40)
	@Override
	public String getDbTable() {
		return dbTable;
	}

	@Override
	public void setDbTable(String dbTable) {
		this.dbTable = dbTable;
	}
	@Column(length = 200)
	@Override
	public String getLdapEntityContainerDn() {
		return ldapEntityContainerDn;
	}

	@Override
	public void setLdapEntityContainerDn(String ldapEntityContainerDn) {
		this.ldapEntityContainerDn = ldapEntityContainerDn;
	}
	@Column(length = 40)
	@Override
	public String getLdapEntityClass() {
		return ldapEntityClass;
	}

	@Override
	public void setLdapEntityClass(String ldapEntityClass) {
		this.ldapEntityClass = ldapEntityClass;
	}
	@Column(length = 40)
	@Override
	public String getLdapEntityRdnAttr() {
		return ldapEntityRdnAttr;
	}

	@Override
	public void setLdapEntityRdnAttr(String ldapEntityRdnAttr) {
		this.ldapEntityRdnAttr = ldapEntityRdnAttr;
	}
	@Column(length = 200)
	@Override
	public String getLdapSpecialAttrs() {
		return ldapSpecialAttrs;
	}

	@Override
	public void setLdapSpecialAttrs(String ldapSpecialAttrs) {
		this.ldapSpecialAttrs = ldapSpecialAttrs;
	}
	@Column(length = 200)
	@Override
	public String getDbSpecialColumns() {
		return dbSpecialColumns;
	}

	@Override
	public void setDbSpecialColumns(String dbSpecialColumns) {
		this.dbSpecialColumns = dbSpecialColumns;
	}
	@Column
	@Override
	public Integer getSyncConflitStrategy() {
		return syncConflitStrategy;
	}

	@Override
	public void setSyncConflitStrategy(Integer syncConflitStrategy) {
		this.syncConflitStrategy = syncConflitStrategy;
	}
	@Column
	@Override
	public Integer getSyncType() {
		return syncType;
	}

	@Override
	public void setSyncType(Integer syncType) {
		this.syncType = syncType;
	}
	@Column(length = 40)
	@Override
	public String getLdapEntityMemberAttr() {
		return ldapEntityMemberAttr;
	}

	@Override
	public void setLdapEntityMemberAttr(String ldapEntityMemberAttr) {
		this.ldapEntityMemberAttr = ldapEntityMemberAttr;
	}
	@Column(length = 200)
	@Override
	public String getLdapMemberContainerDn() {
		return ldapMemberContainerDn;
	}

	@Override
	public void setLdapMemberContainerDn(String ldapMemberContainerDn) {
		this.ldapMemberContainerDn = ldapMemberContainerDn;
	}
	@Column(length = 40)
	@Override
	public String getLdapMemberRdnAttr() {
		return ldapMemberRdnAttr;
	}

	@Override
	public void setLdapMemberRdnAttr(String ldapMemberRdnAttr) {
		this.ldapMemberRdnAttr = ldapMemberRdnAttr;
	}
	@Column(length = 200)
	@Override
	public String getMemberMatchFieldsMap() {
		return memberMatchFieldsMap;
	}

	@Override
	public void setMemberMatchFieldsMap(String memberMatchFieldsMap) {
		this.memberMatchFieldsMap = memberMatchFieldsMap;
	}
	@Column(length = 40)
	@Override
	public String getLdapMemberClass() {
		return ldapMemberClass;
	}

	@Override
	public void setLdapMemberClass(String ldapMemberClass) {
		this.ldapMemberClass = ldapMemberClass;
	}

	/**
	 * Both service URLs are capped at 100 characters by their column mapping.
	 */
	@Column(length = 100)
	@Override
	public String getSyncRestServiceUrl() {
		return syncRestServiceUrl;
	}

	@Column(length = 100)
	@Override
	public String getDataNotifyUrl() {
		return dataNotifyUrl;
	}

	@Column(length = 100)
	@Override
	public String getSyncFilterConditions() {
		return syncFilterConditions;
	}

	@Override
	public void setSyncFilterConditions(String syncFilterConditions) {
		this.syncFilterConditions = syncFilterConditions;
	}

	/**
	 * At 32 characters this column is far narrower than the 200-character map columns, so a longer
	 * tree field map does not fit.
	 */
	@Column(length = 32)
	@Override
	public String getAppGenerateTreeFieldMap() {
		return appGenerateTreeFieldMap;
	}

	@Override
	public void setAppGenerateTreeFieldMap(String appGenerateTreeFieldMap) {
		this.appGenerateTreeFieldMap = appGenerateTreeFieldMap;
	}

	@Override
	public void setDataNotifyUrl(String dataNotifyUrl) {
		this.dataNotifyUrl = dataNotifyUrl;
	}

	@Override
	public void setSyncRestServiceUrl(String syncRestServiceUrl) {
		this.syncRestServiceUrl = syncRestServiceUrl;

	}

	/**
	 * Copies every instance field declared in this class from task and returns this for chaining.
	 * Only setters declared here are called, so whatever state GUIDBaseEntity holds stays as it
	 * was, and a loaded entity can be refreshed from incoming data and saved in place. A field
	 * added to this class must also be copied here, or the copy will silently leave it unchanged.
	 */
	public SyncTaskEntity copyProperties(SyncTask task) {
		setAppGuid(task.getAppGuid());
		setName(task.getName());
		setPinyinInitials(task.getPinyinInitials());
		// No setter filters nulls, so a source with a null isEnabled or sortNo replaces the
		// defaults true and 999 with null.
		setIsEnabled(task.getIsEnabled());
		setSortNo(task.getSortNo());
		setSyncType(task.getSyncType());
		setSyncDirection(task.getSyncDirection());
		setRemark(task.getRemark());
		setSyncConflitStrategy(task.getSyncConflitStrategy());
		setDbTable(task.getDbTable());
		setLdapEntityContainerDn(task.getLdapEntityContainerDn());
		setLdapEntityClass(task.getLdapEntityClass());
		setLdapEntityRdnAttr(task.getLdapEntityRdnAttr());
		setSyncFieldMaps(task.getSyncFieldMaps());
		setEntityMatchFieldsMap(task.getEntityMatchFieldsMap());
		setLdapSpecialAttrs(task.getLdapSpecialAttrs());
		setDbSpecialColumns(task.getDbSpecialColumns());
		setLdapEntityMemberAttr(task.getLdapEntityMemberAttr());
		setLdapMemberClass(task.getLdapMemberClass());
		setLdapMemberContainerDn(task.getLdapMemberContainerDn());
		setLdapMemberRdnAttr(task.getLdapMemberRdnAttr());
		setMemberMatchFieldsMap(task.getMemberMatchFieldsMap());
		setSyncRestServiceUrl(task.getSyncRestServiceUrl());
		setDataNotifyUrl(task.getDataNotifyUrl());
		setSyncFilterConditions(task.getSyncFilterConditions());
		setAppGenerateTreeFieldMap(task.getAppGenerateTreeFieldMap());
		return this;
	}
}
