/*
 * Describes one sync task that belongs to an application, identified by appGuid. It covers what is
 * synced (entities or relations), the direction between LDAP and the application, how conflicts
 * are resolved, and the match mappings, field mappings, filters, LDAP locations, database table
 * and endpoints that are used. The int constants give the allowed codes for sync type, direction
 * and conflict strategy.
 */
package com.melnelor.dasc.sync.generic.api;

public interface SyncTask {

    /**
     * Interface fields are implicitly public static final. Each of the three code groups starts at
     * 1 and reuses the same numbers, so a value such as 2 alone does not tell which setting it
     * belongs to.
     */
    public static  int SYNC_TYPE_ENTITY = 1;
    public static  int SYNC_TYPE_RELATION = 2;

    public static  int SYNC_DIRECTION_LDAP_TO_APP = 1;
    public static  int SYNC_DIRECTION_APP_TO_LDAP = 2;
    public static  int SYNC_DIRECTION_TWO_WAY = 3;

    /**
     * The CONFLIT spelling is part of these names and of getSyncConflitStrategy and
     * setSyncConflitStrategy, so references must use it exactly.
     */
    public static  int SYNC_CONFLIT_STRATEGY_LDAP_OVERWRITE_APP = 1;
    public static  int SYNC_CONFLIT_STRATEGY_APP_OVERWRITE_LDAP = 2;
    public static  int SYNC_CONFLIT_STRATEGY_CONFLIT_NOT_SYNC = 3;
    public static  int SYNC_CONFLIT_STRATEGY_ALL_NOT_SYNC = 4;

    Integer getId();

    void setId(Integer id);

    String getGuid();

    void setGuid(String guid);

    String getName();

    void setName(String name);

    String getPinyinInitials();

    void setPinyinInitials(String pinyinInitials);

    String getRemark();

    void setRemark(String remark);

    Integer getSortNo();

    void setSortNo(Integer sortNo);

    Boolean getIsEnabled();

    void setIsEnabled(Boolean isEnabled);

    String getAppGuid();

    void setAppGuid(String appGuid);

    Integer getSyncDirection();

    void setSyncDirection(Integer syncDirection);

    /**
     * Match mappings and field mappings are each held as a single String, and this interface
     * enforces no structure on them.
     */
    String getEntityMatchFieldsMap();

    void setEntityMatchFieldsMap(String entityMatchFieldsMap);

    String getSyncFieldMaps();

    void setSyncFieldMaps(String syncFieldMaps);

    String getDbTable();

    void setDbTable(String dbTable);

    String getLdapEntityContainerDn();

    void setLdapEntityContainerDn(String ldapEntityContainerDn);

    String getLdapEntityClass();

    void setLdapEntityClass(String ldapEntityClass);

    String getLdapEntityRdnAttr();

    void setLdapEntityRdnAttr(String ldapEntityRdnAttr);

    String getLdapSpecialAttrs();

    void setLdapSpecialAttrs(String ldapSpecialAttrs);

    String getDbSpecialColumns();

    void setDbSpecialColumns(String dbSpecialColumns);

    Integer getSyncConflitStrategy();

    void setSyncConflitStrategy(Integer syncConflitStrategy);

    Integer getSyncType();

    void setSyncType(Integer syncType);

    String getLdapEntityMemberAttr();

    void setLdapEntityMemberAttr(String ldapEntityMemberAttr);

    String getLdapMemberContainerDn();

    void setLdapMemberContainerDn(String ldapMemberContainerDn);

    String getLdapMemberRdnAttr();

    void setLdapMemberRdnAttr(String ldapMemberRdnAttr);

    String getMemberMatchFieldsMap();

    void setMemberMatchFieldsMap(String memberMatchFieldsMap);

    String getLdapMemberClass();

    void setLdapMemberClass(String ldapMemberClass);

    /**
     * The getters for the REST service URL and the notify URL sit here, but their setters are at
     * the end of the interface. The pairs still match by name.
     */
    String getSyncRestServiceUrl();

    String getDataNotifyUrl();

    String getSyncFilterConditions();

    void setSyncFilterConditions(String syncFilterConditions);

    String getAppGenerateTreeFieldMap();

    void setAppGenerateTreeFieldMap(String appGenerateTreeFieldMap);

    void setDataNotifyUrl(String dataNotifyUrl);

    void setSyncRestServiceUrl(String syncRestServiceUrl);
}
