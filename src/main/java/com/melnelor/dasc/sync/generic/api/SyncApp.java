/*
 * Describes one sync application as a set of properties: identity and display fields, whether and
 * when it syncs automatically, the last sync time, LDAP connection settings, database connection
 * settings, and how its data is reached. Implementations such as SyncAppDto hold the values, and
 * SyncAppDmn and SyncSvc take and return them.
 */
package com.melnelor.dasc.sync.generic.api;

import java.util.Date;

public interface SyncApp{

    /**
     * Operation names for the notify style of access, kept as Strings and separate from the
     * integer access types below.
     */
    String NOTIFY_OPERATION_METHOD_MODIFY = "modify";
    String NOTIFY_OPERATION_METHOD_ADD = "add";
    String NOTIFY_OPERATION_METHOD_DELETE = "delete";

    /**
     * Interface fields are implicitly final, so these three values are fixed constants even
     * without the keyword. getSyncDataAccessType returns a boxed Integer, so comparing it with
     * these ints unboxes it and throws NullPointerException when it is null.
     */
    public static  int SYNC_DATA_ACCESS_TYPE_DB = 1;
    public static  int SYNC_DATA_ACCESS_TYPE_SERVICE = 2;
    public static  int SYNC_DATA_ACCESS_TYPE_NOTIFY = 3;

    Integer getId();

    void setId(Integer id);

    String getGuid();

    void setGuid(String guid);

    String getName();

    void setName(String name);

    String getPinyinInitials();

    void setPinyinInitials(String pinyinInitials);

    Integer getType();

    void setType(Integer type);

    Integer getSortNo();

    void setSortNo(Integer sortNo);

    String getRemark();

    void setRemark(String remark);

    Boolean getIsAuto();

    void setIsAuto(Boolean isAuto);

    String getAutoSyncSchedule();

    void setAutoSyncSchedule(String autoSyncSchedule);

    Date getLastSyncTime();

    void setLastSyncTime(Date lastSyncTime);

    String getLdapServer();

    void setLdapServer(String ldapServer);

    /**
     * The port is kept as a String here, not a number.
     */
    String getLdapPort();

    void setLdapPort(String ldapPort);

    String getLdapBindUser();

    void setLdapBindUser(String ldapBindUser);

    String getLdapBindPassword();

    void setLdapBindPassword(String ldapBindPassword);

    String getDbDriver();

    void setDbDriver(String dbDriver);

    String getDbUrl();

    void setDbUrl(String dbUrl);

    String getDbUser();

    void setDbUser(String dbUser);

    String getDbPassword();

    void setDbPassword(String dbPassword);

    Integer getSyncDataAccessType();

    void setSyncDataAccessType(Integer syncDataAccessType);

    String getServiceDataIdFieldName();

    void setServiceDataIdFieldName(String serviceDataIdFieldName);

    String getActualDataFieldNameInResult();

    void setActualDataFieldNameInResult(String actualDataFieldNameInResult);
}
