/*
 * Holds the settings of one sync task as a mutable object that implements SyncTask through plain
 * fields and accessors, so it can be passed wherever a SyncTask is read or written. copyProperties
 * fills it from another SyncTask by calling this object's own setters, then returns this. The sync
 * type, direction and conflict strategy setters also store a Chinese display name, which has only
 * a getter. Each name stays in step with its code only while the code is set through its setter,
 * because subclasses can assign the protected fields directly.
 */
package com.melnelor.dasc.sync.generic.api;

import com.melnelor.bdf.base.common.vo.BaseVo;

import io.swagger.annotations.ApiModelProperty;

public class SyncTaskDto extends BaseVo<SyncTask> implements SyncTask {
	/**
	 * These three fields sit apart from their accessors, which are at the end of the class;
	 * copyProperties copies each of them.
	 */
	private String dataNotifyUrl;
	private String syncFilterConditions;
	private String appGenerateTreeFieldMap;
	/**
	 * Swagger shows this text as the field's API description. This class only stores and returns
	 * the URL and appends nothing to it.
	 */
	@ApiModelProperty("服务方式,用于同步的url，标准的rest接口方式,新增使用POST，删除是用Delete，修改使用PUT。请求方式是application/json删除、修改请求url会在该值后面添加/${serviceDataIdFieldName},获取所有Entity的使用该链接，。")
	protected String syncRestServiceUrl;

	/**
	 * Every field starts null, including the three display names, which hold "未知" only after their
	 * setter has run once.
	 */
	public SyncTaskDto() {

	}

	@Override
	public SyncTaskDto copyProperties(SyncTask entity) {
		// The entity must not be null, since this first getter call would throw
		// NullPointerException before anything is copied. dn is not among the copied values, so it
		// keeps whatever this object already held.
		this.setId(entity.getId());
		this.setGuid(entity.getGuid());
		this.setAppGuid(entity.getAppGuid());
		this.setName(entity.getName());
		this.setIsEnabled(entity.getIsEnabled());
		this.setSortNo(entity.getSortNo());
		this.setRemark(entity.getRemark());
		this.setPinyinInitials(entity.getPinyinInitials());
		// The three code setters run their switch; a null type, direction or conflict strategy is
		// copied as null with the name "未知".
		this.setSyncType(entity.getSyncType());
		this.setSyncDirection(entity.getSyncDirection());
		this.setSyncConflitStrategy(entity.getSyncConflitStrategy());
		// The remaining values are strings passed through unchanged, so null stays null and empty
		// text stays empty.
		this.setDbTable(entity.getDbTable());
		this.setLdapEntityContainerDn(entity.getLdapEntityContainerDn());
		this.setLdapEntityClass(entity.getLdapEntityClass());
		this.setLdapEntityRdnAttr(entity.getLdapEntityRdnAttr());
		this.setSyncFieldMaps(entity.getSyncFieldMaps());
		this.setEntityMatchFieldsMap(entity.getEntityMatchFieldsMap());
		this.setLdapSpecialAttrs(entity.getLdapSpecialAttrs());
		this.setDbSpecialColumns(entity.getDbSpecialColumns());
		this.setLdapEntityMemberAttr(entity.getLdapEntityMemberAttr());
		this.setLdapMemberClass(entity.getLdapMemberClass());
		this.setLdapMemberContainerDn(entity.getLdapMemberContainerDn());
		this.setLdapMemberRdnAttr(entity.getLdapMemberRdnAttr());
		this.setMemberMatchFieldsMap(entity.getMemberMatchFieldsMap());
		this.setSyncRestServiceUrl(entity.getSyncRestServiceUrl());
		this.setDataNotifyUrl(entity.getDataNotifyUrl());
		this.setSyncFilterConditions(entity.getSyncFilterConditions());
		this.setAppGenerateTreeFieldMap(entity.getAppGenerateTreeFieldMap());

		// Returning this lets a caller write new SyncTaskDto().copyProperties(task) as one
		// expression.
		return this;
	}

	@Override
	public Integer getId() {
		return this.id;
	}
	@Override
	public void setId(Integer id) {
		this.id = id;
	}
	/**
	 * Each field is declared after its accessors. Because it is protected, subclasses can write it
	 * directly.
	 */
	protected Integer id;

	@Override
	public String getGuid() {
		return this.guid;
	}
	@Override
	public void setGuid(String guid) {
		this.guid = guid;
	}
	protected String guid;

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	protected String dn;


	@Override
	public String getName() {
		return this.name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	protected String name;

	@Override
	public String getPinyinInitials() {
		return this.pinyinInitials;
	}
	@Override
	public void setPinyinInitials(String pinyinInitials) {
		this.pinyinInitials = pinyinInitials;
	}
	protected String pinyinInitials;

	@Override
	public String getRemark() {
		return this.remark;
	}
	@Override
	public void setRemark(String remark) {
		this.remark = remark;
	}
	protected String remark;

	@Override
	public Integer getSyncDirection() {
		return this.syncDirection;
	}

	/**
	 * Sets the direction code and derives its display name.
	 */
	@Override
	public void setSyncDirection(Integer syncDirection) {
		this.syncDirection = syncDirection;
		// Starting from "未知" lets the default branch keep that name without an assignment of its
		// own.
		String name = "未知";
		// A null code is switched as 0, so it gets the name "未知".
		switch (syncDirection == null ? 0 : syncDirection) {
			case SYNC_DIRECTION_LDAP_TO_APP:
				name = "ldap->应用";
				break;
			case SYNC_DIRECTION_APP_TO_LDAP:
				name = "应用->ldap";
				break;
			case SYNC_DIRECTION_TWO_WAY:
				name = "双向";
				break;
			default:
				break;
		}
		// The name is rewritten on every call. For example,
		// setSyncDirection(SYNC_DIRECTION_TWO_WAY) followed by setSyncDirection(null) leaves the
		// code null and the name "未知", not "双向".
		this.syncDirectionName = name;
	}
	protected Integer syncDirection;

	/**
	 * There is no setter, so this name changes only through setSyncDirection.
	 */
	public String getSyncDirectionName() {
		return syncDirectionName;
	}

	protected String syncDirectionName;

	@Override
	public String getEntityMatchFieldsMap() {
		return entityMatchFieldsMap;
	}
	@Override
	public void setEntityMatchFieldsMap(String entityMatchFieldsMap) {
		this.entityMatchFieldsMap = entityMatchFieldsMap;
	}
	protected String entityMatchFieldsMap;

	@Override
	public String getSyncFieldMaps() {
		return this.syncFieldMaps;
	}
	@Override
	public void setSyncFieldMaps(String syncFieldMaps) {
		this.syncFieldMaps = syncFieldMaps;
	}
	protected String syncFieldMaps;

	@Override
	public Integer getSortNo() {
		return this.sortNo;
	}
	@Override
	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}
	protected Integer sortNo;

	@Override
	public String getAppGuid() {
		return this.appGuid;
	}
	@Override
	public void setAppGuid(String appGuid) {
		this.appGuid = appGuid;
	}
	protected String appGuid;

	@Override
	public Boolean getIsEnabled() {
		return this.isEnabled;
	}
	@Override
	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}
	protected Boolean isEnabled;

	@Override
	public String getDbTable() {
		return this.dbTable;
	}
	@Override
	public void setDbTable(String dbTable) {
		this.dbTable = dbTable;
	}
	protected String dbTable;

	@Override
	public String getLdapEntityContainerDn() {
		return this.ldapEntityContainerDn;
	}
	@Override
	public void setLdapEntityContainerDn(String ldapEntityContainerDn) {
		this.ldapEntityContainerDn = ldapEntityContainerDn;
	}
	protected String ldapEntityContainerDn;

	@Override
	public String getLdapEntityClass() {
		return this.ldapEntityClass;
	}
	@Override
	public void setLdapEntityClass(String ldapEntityClass) {
		this.ldapEntityClass = ldapEntityClass;
	}
	protected String ldapEntityClass;

	@Override
	public String getLdapEntityRdnAttr() {
		return this.ldapEntityRdnAttr;
	}
	@Override
	public void setLdapEntityRdnAttr(String ldapEntityRdnAttr) {
		this.ldapEntityRdnAttr = ldapEntityRdnAttr;
	}
	protected String ldapEntityRdnAttr;

	@Override
	public String getLdapSpecialAttrs() {
		return this.ldapSpecialAttrs;
	}
	@Override
	public void setLdapSpecialAttrs(String ldapSpecialAttrs) {
		this.ldapSpecialAttrs = ldapSpecialAttrs;
	}
	protected String ldapSpecialAttrs;

	@Override
	public String getDbSpecialColumns() {
		return this.dbSpecialColumns;
	}
	@Override
	public void setDbSpecialColumns(String dbSpecialColumns) {
		this.dbSpecialColumns = dbSpecialColumns;
	}
	protected String dbSpecialColumns;

	@Override
	public Integer getSyncConflitStrategy() {
		return syncConflitStrategy;
	}

	/**
	 * Sets the conflict strategy code and derives its display name.
	 */
	@Override
	public void setSyncConflitStrategy(Integer syncConflitStrategy) {
		this.syncConflitStrategy = syncConflitStrategy;
		// This uses the same default-first pattern as the direction setter: a code that matches no
		// case leaves "未知".
		String name = "未知";
		// A null strategy and codes outside 1 to 4 map to "未知".
		switch (syncConflitStrategy == null ? 0 : syncConflitStrategy) {
			case SYNC_CONFLIT_STRATEGY_LDAP_OVERWRITE_APP:
				name = "ldap覆盖应用";
				break;
			case SYNC_CONFLIT_STRATEGY_APP_OVERWRITE_LDAP:
				name = "应用覆盖ldap";
				break;
			case SYNC_CONFLIT_STRATEGY_CONFLIT_NOT_SYNC:
				name = "冲突记录不同步";
				break;
			case SYNC_CONFLIT_STRATEGY_ALL_NOT_SYNC:
				name = "所有记录不同步";
				break;
			default:
				break;
		}
		// For example, SYNC_CONFLIT_STRATEGY_CONFLIT_NOT_SYNC selects "冲突记录不同步", and the break
		// stops fall-through, so that text is what gets stored.
		this.syncConflitStrategyName = name;
	}
	protected Integer syncConflitStrategy;

	/**
	 * This name is read-only and is kept in step only by setSyncConflitStrategy.
	 */
	public String getSyncConflitStrategyName() {
		return syncConflitStrategyName;
	}

	protected String syncConflitStrategyName;

	@Override
	public String getLdapEntityMemberAttr() {
		return ldapEntityMemberAttr;
	}

	@Override
	public void setLdapEntityMemberAttr(String ldapEntityMemberAttr) {
		this.ldapEntityMemberAttr = ldapEntityMemberAttr;
	}
	protected String ldapEntityMemberAttr;

	@Override
	public String getLdapMemberContainerDn() {
		return ldapMemberContainerDn;
	}

	@Override
	public void setLdapMemberContainerDn(String ldapMemberContainerDn) {
		this.ldapMemberContainerDn = ldapMemberContainerDn;
	}
	protected String ldapMemberContainerDn;

	@Override
	public String getLdapMemberRdnAttr() {
		return ldapMemberRdnAttr;
	}

	@Override
	public void setLdapMemberRdnAttr(String ldapMemberRdnAttr) {
		this.ldapMemberRdnAttr = ldapMemberRdnAttr;
	}
	protected String ldapMemberRdnAttr;

	@Override
	public String getMemberMatchFieldsMap() {
		return memberMatchFieldsMap;
	}

	@Override
	public void setMemberMatchFieldsMap(String memberMatchFieldsMap) {
		this.memberMatchFieldsMap = memberMatchFieldsMap;
	}
	protected String memberMatchFieldsMap;

	@Override
	public Integer getSyncType() {
		return this.syncType;
	}

	/**
	 * Sets the sync type code and derives its display name.
	 */
	@Override
	public void setSyncType(Integer syncType) {
		this.syncType = syncType;
		String name = "未知";
		// A null type and codes other than 1 and 2 map to "未知".
		switch (syncType == null ? 0 : syncType) {
			case SYNC_TYPE_ENTITY:
				name = "实体";
				break;
			case SYNC_TYPE_RELATION:
				name = "关系";
				break;
			default:
				break;
		}
		// For example, SYNC_TYPE_RELATION yields "关系". Only the two type constants are matched, so
		// any other code leaves "未知".
		this.syncTypeName = name;
	}
	protected Integer syncType;

	/**
	 * This name is read-only and is set only inside setSyncType.
	 */
	public String getSyncTypeName() {
		return syncTypeName;
	}

	protected String syncTypeName;

	@Override
	public String getLdapMemberClass() {
		return ldapMemberClass;
	}

	@Override
	public void setLdapMemberClass(String ldapMemberClass) {
		this.ldapMemberClass = ldapMemberClass;
	}
	protected String ldapMemberClass;

	/**
	 * syncFilterConditions, appGenerateTreeFieldMap, syncRestServiceUrl and dataNotifyUrl are
	 * stored as given, with no parsing or checks.
	 */
	@Override
	public String getSyncFilterConditions() {
		return syncFilterConditions;
	}

	@Override
	public void setSyncFilterConditions(String syncFilterConditions) {
		this.syncFilterConditions = syncFilterConditions;
	}

	@Override
	public String getAppGenerateTreeFieldMap() {
		return this.appGenerateTreeFieldMap;
	}

	@Override
	public void setAppGenerateTreeFieldMap(String appGenerateTreeFieldMap) {
		this.appGenerateTreeFieldMap = appGenerateTreeFieldMap;
	}

	@Override
	public String getSyncRestServiceUrl() {
		return syncRestServiceUrl;
	}

	@Override
	public void setSyncRestServiceUrl(String syncRestServiceUrl) {
		this.syncRestServiceUrl = syncRestServiceUrl;
	}

	@Override
	public String getDataNotifyUrl() {
		return dataNotifyUrl;
	}

	@Override
	public void setDataNotifyUrl(String dataNotifyUrl) {
		this.dataNotifyUrl = dataNotifyUrl;
	}
}
