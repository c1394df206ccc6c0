/*
 * Compares entries in an LDAP directory with records of an application, read from a JDBC table or
 * a REST service, and writes the differences to either side or posts them to a notify URL. sync
 * loads a task and its app, then entitySync or memberSync queries both sides and keys every record
 * by its match values, prefixed by ancestor keys for tree tasks. It splits records into LDAP-only,
 * application-only and conflicting sets and runs the batch writers chosen by sync direction and
 * conflict strategy. Every writer records details and counters on one shared SyncTaskLogEntity,
 * from which sync derives the status and which it saves in a finally block.
 */
package com.melnelor.dasc.sync.generic.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.bdf.base.common.helper.EncryptHelper;
import com.melnelor.bdf.common.jdbc.FieldMap;
import com.melnelor.bdf.common.jdbc.JdbcExecuter;
import com.melnelor.bdf.common.jdbc.RecordMap;
import com.melnelor.bdf.util.base.ArrayUtil;
import com.melnelor.bdf.util.base.DateUtil;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.ldap.LdapGenericDao;
import com.melnelor.dasc.ldap.LdapHelper;
import com.melnelor.dasc.sync.generic.api.SyncApp;
import com.melnelor.dasc.sync.generic.api.SyncAppDmn;
import com.melnelor.dasc.sync.generic.api.SyncSvc;
import com.melnelor.dasc.sync.generic.api.SyncTask;
import com.melnelor.dasc.sync.generic.api.SyncTaskDmn;
import com.melnelor.dasc.sync.generic.api.SyncTaskLogDetailDmn;
import com.melnelor.dasc.sync.generic.api.SyncTaskLogDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogDetailEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogEntity;
import com.melnelor.dasc.util.HttpRequestHelper;
import com.melnelor.dcc.security.api.account.OrgChangedEvent;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Resource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The class-level REQUIRED propagation puts each public call in a transaction or joins the
 * caller's. Because syncApp reaches sync through this rather than through the proxy, those task
 * runs share syncApp's transaction.
 */
@Service
@Transactional(propagation = Propagation.REQUIRED)
public class SyncSvcImpl implements SyncSvc {

    /**
     * Many methods take a parameter also named log, the task log entity, which hides this field,
     * so the logger is reached as this.log inside them.
     */
    protected final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Used only by sync, to publish an OrgChangedEvent after tasks that may write a table named
     * dcc_user.
     */
    @Autowired
    ApplicationEventPublisher applicationEventPublisher;
    /**
     * Carries all directory I/O: connections, schema lookups, queries, adds, modifies, deletes and
     * member changes.
     */
    @Resource
    LdapGenericDao ldapGenericDao;
    /**
     * Persists SyncTaskLogEntity rows; sync adds one per run in its finally block, even when the
     * run fails.
     */
    @Resource
    SyncTaskLogDmn logDmn;
    /**
     * Detail rows are removed by their log guid in deleteLog, before the log rows themselves.
     */
    @Resource
    SyncTaskLogDetailDmn logDetailDmn;
    /**
     * Loads app settings such as LDAP server, data access type and database credentials, and
     * stores the app again after each sync so its last sync time is kept.
     */
    @Resource
    SyncAppDmn syncAppDmn;
    /**
     * Loads and saves tasks and builds the SyncTaskHelper that supplies the attribute, column,
     * definition and filter arrays of a task.
     */
    @Resource
    SyncTaskDmn syncTaskDmn;

    /**
     * entry之间的连接符
     */
    final protected static String ENTRY_CONNECTOR = "<---->";

    /**
     * Removes one LDAP entry per record, building its DN from the record's value for rdnAttr under
     * parentDn. A record lacking that value, or a server error, is caught, logged as a failed
     * detail with the record as JSON, and counted; the loop then goes on with the next record. The
     * counts are assigned to the log's LDAP delete counters and the success count is returned.
     * Elapsed time is logged in seconds.
     */
    public int batchDelete(LDAPConnection ldapConnection, String parentDn, String objectClass, String rdnAttr, List<FieldMap> dataList, SyncTaskLogEntity log) {
        Long startTime = DateUtil.now().getTime();
        int success = 0;
        int fail = 0;
        for (FieldMap record : dataList) {
            try {
                String value = record.get(rdnAttr);
                if (value == null) {
                    throw new BusinessException("缺少属性[{0}]", rdnAttr);
                }
                String dn = LdapHelper.createDn(rdnAttr, value, parentDn);
                ldapGenericDao.deleteByDn(ldapConnection, dn);
                // Status 1 marks success and 2 failure in the details; for deletes the DN goes
                // into the old-value slot.
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_DELETE, 1, dn, null, null);
                success++;
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_DELETE, 2, JSON.toJSONString(record), null, e.getMessage());
                fail++;
            }
        }
        // Assigned, not accumulated, so a later call in the same run that sets these counters
        // replaces these values.
        log.setLdapDeleteSuccessCount(success);
        log.setLdapDeleteFailCount(fail);
        this.log.info("batchDelete() count={}, time={}", dataList.size(), (DateUtil.now().getTime() - startTime) / 1000f);
        return success;
    }

    /**
     * Adds one entry per record under containerDn through the DAO, passing the RDN attribute name
     * and the required and attribute name arrays along with the record. The objectClass attribute
     * list is fetched once before the loop and reused for every add. Each failure is caught and
     * logged with the record as JSON, so one bad record does not stop the batch. Counters are
     * assigned to the log's LDAP add fields and the success count is returned; elapsed time is
     * logged in milliseconds here.
     */
    public int ldapBatchAdd(
            LDAPConnection ldapConnection,
            String containerDn,
            String objectClass,
            String rdnAttrName,
            String[] requiredAttrNames,
            String[] attrNames,
            List<FieldMap> dataList,
            SyncTaskLogEntity log) {
        Long startTime = System.currentTimeMillis();
        List<Attribute> objectClassAttributes = ldapGenericDao.genObjectClassAttributes(ldapConnection, objectClass);
        int success = 0;
        int fail = 0;
        for (FieldMap record : dataList) {
            try {
                Entry entry = ldapGenericDao.add(ldapConnection, containerDn, objectClassAttributes, rdnAttrName, requiredAttrNames, attrNames, record);
                // The entry returned by the DAO is logged as the new value.
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_ADD, 1, null, entry.toString(), null);
                success++;
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_ADD, 2, null, JSON.toJSONString(record), e.getMessage());
                fail++;
            }
        }
        log.setLdapAddSuccessCount(success);
        log.setLdapAddFailCount(fail);
        this.log.info("batchAdd() count={}, time={}", dataList.size(), System.currentTimeMillis() - startTime);
        return success;
    }

    /**
     * Applies record values to existing entries. Each record's key is rebuilt with the same scheme
     * entryList2map used for oldEntryMap, the stored entry is looked up, a duplicate is changed in
     * memory with the record's values, and the DAO then sends the change to the server with the
     * untouched original for comparison. A record whose key comes out empty is logged as a
     * TYPE_LDAP_CHECK failure and skipped. Counters go to the LDAP modify fields and the success
     * count is returned.
     */
    public int ldapBatchModify(
            LDAPConnection ldapConnection,
            Map<String, Entry> oldEntryMap,
            String[] requiredAttrNames,
            String[] matchAttrNames,
            String[] modifyAttrNames,
            List<FieldMap> dataList,
            SyncTaskLogEntity log) {
        Long startTime = DateUtil.now().getTime();
        int success = 0;
        int fail = 0;
        for (FieldMap record : dataList) {
            // Values of matchAttrNames are folded together in array order through
            // LdapHelper.concatKey, as concatId does.
            String id = "";
            for (String name : matchAttrNames) {
                id = LdapHelper.concatKey(id, record.get(name));
            }
            if (StringUtil.isEmpty(id)) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_CHECK, 2, record.toString(), null, "由匹配串[" + matchAttrNames + "]生成的id为空或null");
                fail++;
                continue;
            }
            // 树状任务：与entryList2map一致，逐级在前面拼接父节点的id
            for (FieldMap parent = record.getParent(); parent != null; parent = parent.getParent()) {
                // Each step puts a parent's key and ENTRY_CONNECTOR in front, so the nearest
                // parent is added first and the root ends up leftmost. Example: own key x, parent
                // key a and grandparent key g give a<---->x, then g<---->a<---->x, the same order
                // entryList2map builds from its root-first parent list. concatId throws if a
                // parent lacks a match value.
                id = concatId(parent, matchAttrNames) + ENTRY_CONNECTOR + id;
            }
            Entry oldEntry = oldEntryMap.get(id);
            // Working on a duplicate keeps oldEntry unchanged, so the DAO can compare old with new
            // and both can be logged.
            Entry newEntry = ldapGenericDao.modifyEntry(oldEntry.duplicate(), requiredAttrNames, modifyAttrNames, record);
            try {
                newEntry = ldapGenericDao.modify(ldapConnection, oldEntry, requiredAttrNames, newEntry);
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_MODIFY, 1, oldEntry.toString(), newEntry.toString(), null);
                success++;
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_MODIFY, 2, oldEntry.toString(), newEntry.toString(), e.getMessage());
                fail++;
            }
        }
        log.setLdapModifySuccessCount(success);
        log.setLdapModifyFailCount(fail);
        this.log.info("batchModify() count={}, time={}", dataList.size(), (DateUtil.now().getTime() - startTime) / 1000f);
        return success;
    }

    /**
     * Adds one membership per record: the record holds the subject's DN under the field named by
     * subjectDnName and the member's DN under memberDnName, and the DAO adds the member DN to
     * subjectMemberAttrName of that subject. memberSync writes those two fields before calling.
     * Failures are caught per record, and counts are assigned to the log's LDAP add counters, the
     * same fields ldapBatchAdd uses.
     */
    public int batchAddMembers(LDAPConnection ldapConnection, String subjectParentDn, String subjectDnName, String subjectMemberAttrName, String memberParentDn, String memberDnName, List<FieldMap> dataList, SyncTaskLogEntity log) {
        Long startTime = DateUtil.now().getTime();
        int success = 0;
        int fail = 0;
        for (FieldMap record : dataList) {
            try {
                ldapGenericDao.addMember(ldapConnection, record.get(subjectDnName),
                        record.get(memberDnName), subjectMemberAttrName);
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_ADD, 1, null, "dn=" + record.get(subjectDnName) + " " + subjectMemberAttrName + "=" + record.get(memberDnName), null);
                success++;
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_ADD, 2, null, JSON.toJSONString(record), e.getMessage());
                fail++;
            }
        }
        log.setLdapAddSuccessCount(success);
        log.setLdapAddFailCount(fail);
        this.log.info("batchAddMembers() count={}, time={}", dataList.size(), (DateUtil.now().getTime() - startTime) / 1000f);
        return success;
    }

    /**
     * Counterpart of batchAddMembers: removes the member DN from the subject's member attribute
     * for each record, logging delete details and assigning the LDAP delete counters. The DNs come
     * from the record fields named by subjectDnName and memberDnName, which entry2memberMap sets
     * on LDAP-side records.
     */
    public int batchDeleteMembers(LDAPConnection ldapConnection, String subjectParentDn, String subjectDnName, String subjectMemberAttrName, String memberParentDn, String memberDnName, List<FieldMap> dataList, SyncTaskLogEntity log) {
        Long startTime = DateUtil.now().getTime();
        int success = 0;
        int fail = 0;
        for (FieldMap record : dataList) {
            try {
                ldapGenericDao.deleteMember(ldapConnection, record.get(subjectDnName), record.get(memberDnName), subjectMemberAttrName);
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_DELETE, 1, "dn=" + record.get(subjectDnName) + " " + subjectMemberAttrName + "=" + record.get(memberDnName), null, null);
                success++;
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_LDAP_DELETE, 2, JSON.toJSONString(record), null, e.getMessage());
                fail++;
            }
        }
        log.setLdapDeleteSuccessCount(success);
        log.setLdapDeleteFailCount(fail);
        this.log.info("batchDeleteMembers() count={}, time={}", dataList.size(), (DateUtil.now().getTime() - startTime) / 1000f);
        return success;
    }

    /**
     * The task is saved first and then validated against the directory schema with the saved
     * entity's app guid; checkLdapAttr throws a BusinessException when a configured attribute is
     * not defined for the task's LDAP class.
     */
    @Override
    public SyncTaskEntity add(String appGuid, SyncTask syncTask) {
        SyncTaskEntity taskEntity = (SyncTaskEntity) syncTaskDmn.add(appGuid, syncTask);
        checkLdapAttr(taskEntity.getAppGuid(), syncTask);
        return taskEntity;
    }

    /**
     * Same save-then-validate order as add, with the app guid taken from the stored task.
     */
    @Override
    public SyncTaskEntity modify(String guid, SyncTask syncTask) {
        SyncTaskEntity taskEntity = (SyncTaskEntity) syncTaskDmn.modify(guid, syncTask);
        checkLdapAttr(taskEntity.getAppGuid(), syncTask);
        return taskEntity;
    }

    /**
     * Opens a connection to the app's directory, closed by try-with-resources, reads the attribute
     * names defined for the task's LDAP entity class, and requires every sync, match and special
     * attribute name from the helper to be among them. ArrayUtils.contains compares with equals,
     * so names must match exactly, and the first missing name ends the check with a
     * BusinessException.
     */
    void checkLdapAttr(String appGuid, SyncTask syncTaskEntity) {
        SyncTaskHelper helper = syncTaskDmn.genHelper(syncTaskEntity);
        try (LDAPConnection ldapConnection = getLdapConnection(syncAppDmn.loadByGuid(appGuid))) {
            String[] ldapAttrs = ldapGenericDao.getObjectAttributes(ldapConnection, syncTaskEntity.getLdapEntityClass());
            String[] confAttr = ArrayUtil.merge(ArrayUtil.merge(helper.getSyncLdapAttrNames(), helper.getEntityMatchLdapAttrNames()), helper.getLdapSpecialAttrNames());
            for (String attr : confAttr) {
                if (!ArrayUtils.contains(ldapAttrs, attr)) {
                    throw new BusinessException("任务中配置的属性不正确，因为没有在Ldap中找到属性[{0}]", attr);
                }
            }
        }
    }

    /**
     * Links tree rows: each row's parent column value is compared with every row's child column
     * value, and the first equal row becomes its parent. Column names are lowercased before
     * lookup, the scan is quadratic in the row count, and a null treeFieldMap leaves rows
     * untouched. Example: a row whose parent column holds 10 is linked to the row whose child
     * column holds 10.
     */
    void genFieldMapParent(List<FieldMap> rowList, TreeFieldMap treeFieldMap) {
        if (treeFieldMap != null) {
            for (FieldMap fieldMap : rowList) {
                String parentValue = fieldMap.get(treeFieldMap.parent.toLowerCase());
                for (FieldMap candidate : rowList) {
                    String currentValue = candidate.get(treeFieldMap.child.toLowerCase());
                    if (StringUtil.equals(parentValue, currentValue)) {
                        fieldMap.setParent(candidate);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a record key from the values of matchColumnNames in array order through
     * LdapHelper.concatKey; a missing value throws a BusinessException naming the row and column.
     * An empty name array yields the empty string.
     */
    String concatId(FieldMap row, String[] matchColumnNames) {
        String id = "";
        for (String matchColumn : matchColumnNames) {
            String value = row.get(matchColumn);
            if (value == null) {
                throw new BusinessException("记录[{0}]中不存在匹配字段的值[{1}]", row, matchColumn);
            }
            id = LdapHelper.concatKey(id, value);
        }
        return id;
    }

    /**
     * Keys application rows for comparison with LDAP. Parents are linked first, then each row's
     * key is its own match value, prefixed for tree tasks by the keys of its ancestors joined with
     * ENTRY_CONNECTOR. A key seen twice throws a BusinessException, so match columns must be
     * unique within the data.
     */
    public RecordMap rowList2map(List<FieldMap> rowList, String[] matchColumnNames, TreeFieldMap treeFieldMap) {
        RecordMap rowMap = new RecordMap(rowList.size());

        genFieldMapParent(rowList, treeFieldMap);

        for (FieldMap row : rowList) {
            String id = concatId(row, matchColumnNames);

            if (treeFieldMap != null) {
                // Inserting at position 0 puts each higher ancestor further left, giving
                // root-first order.
                StringBuffer parentId = new StringBuffer(id);
                int countTime = 0;
                // 逐级向上拼接父节点的id，最多16级
                FieldMap parent = row;
                // countTime rises once per step and the loop stops once it passes 15, so at most
                // 16 ancestors are prepended. Example: row X with parent P and root R gives
                // P<---->X on step 1, R<---->P<---->X on step 2, and step 3 finds no parent and
                // stops.
                do {
                    parent = parent.getParent();
                    if (parent != null) {
                        parentId.insert(0, ENTRY_CONNECTOR);
                        parentId.insert(0, concatId(parent, matchColumnNames));
                    }
                    countTime++;
                } while (parent != null && countTime <= 15);

                id = parentId.toString();
            }
            // Without this check a second row with the same key would replace the first in the map
            // and drop out of the comparison.
            if (rowMap.containsKey(id)) {
                throw new BusinessException("记录[{0}]中匹配字段[{1}]组合形成的值[{2}]不唯一", row, JSON.toJSONString(matchColumnNames), id);
            }
            rowMap.put(id, row);
        }
        return rowMap;
    }

    /**
     * Finds an entry's parent among the queried entries. Entries directly under containerDn return
     * null. Otherwise the list is scanned for an entry whose lowercased DN equals the child's
     * parent DN string; with several matches the last one wins, and with none the result is null,
     * which ends the upward walk in entryList2map. An LDAPException from DN parsing is logged and
     * whatever parent was found so far is returned.
     */
    Entry getParentEntry(Entry entry, List<SearchResultEntry> entryList, String containerDn) {
        Entry parent = null;
        try {
            if (StringUtil.equals(entry.getParentDNString(), containerDn)) {
                return null;
            }

            for (Entry preParent : entryList) {
                if (StringUtil.equals(preParent.getDN().toLowerCase(), entry.getParentDNString())) {
                    parent = preParent;
                }
            }
        } catch (LDAPException e) {
            log.error("获取Entry的parentDn出了问题", e);
        }
        return parent;
    }

    /**
     * Keys LDAP entries the way rowList2map keys rows, so matching records on both sides share a
     * key. For tree tasks the ancestors are collected by walking getParentEntry until it returns
     * null, and their keys are joined with ENTRY_CONNECTOR in front of the entry's own key.
     * Without a treeFieldMap the key is just the entry's own match values. A duplicate key throws
     * a BusinessException.
     */
    public Map<String, Entry> entryList2map(List<SearchResultEntry> entryList, String[] matchAttrNames, String baseDnString, TreeFieldMap treeFieldMap) {
        Map<String, Entry> recordMap = new HashMap<>(entryList.size());
        for (Entry entry : entryList) {
            List<Entry> parentList = null;
            if (treeFieldMap != null) {
                parentList = new LinkedList<>();
                Entry parent = entry;
                do {
                    parent = getParentEntry(parent, entryList, baseDnString);
                    if (parent != null) {
                        // add(0) reverses the upward walk so the root comes first. Example: entry
                        // U whose parent B sits under top-level A gives [A, B] and the key
                        // A<---->B<---->U, using their match values.
                        parentList.add(0, parent);
                    }
                } while (parent != null);
            }

            String id = concatId(entry, matchAttrNames);
            // Top-level entries, and all entries when there is no tree, have an empty or null list
            // and keep their plain key.
            if (!CollectionUtils.isEmpty(parentList)) {
                StringBuffer parentId = new StringBuffer();
                for (Entry parent : parentList) {
                    parentId.append(concatId(parent, matchAttrNames)).append(ENTRY_CONNECTOR);
                }
                id = parentId.append(id).toString();
            }

            if (recordMap.containsKey(id)) {
                throw new BusinessException("条目[{0}]中匹配属性[{1}]组合形成的值[{2}]不唯一", entry, matchAttrNames, id);
            }
            recordMap.put(id, entry);
        }
        return recordMap;
    }

    /**
     * Entry counterpart of the row version: folds the first value of each match attribute, as
     * getAttributeValue returns the first of several values, in array order, and throws if the
     * entry lacks one.
     */
    private String concatId(Entry entry, String[] matchAttrNames) {
        String id = "";
        for (String attrName : matchAttrNames) {
            String value = entry.getAttributeValue(attrName);
            if (value == null) {
                throw new BusinessException("条目[{0}]中不存在匹配属性[{1}]", entry, attrName);
            }
            id = LdapHelper.concatKey(id, value);
        }
        return id;
    }

    /**
     * Indexes entries by their DN string as returned, with no case folding; a later entry with the
     * same DN string replaces an earlier one. memberSync uses it to resolve member attribute
     * values to entries.
     */
    public Map<String, Entry> entryList2dnMap(List<SearchResultEntry> entryList) {
        Map<String, Entry> entryMap = new HashMap<>(entryList.size());
        for (Entry entry : entryList) {
            entryMap.put(entry.getDN(), entry);
        }
        return entryMap;
    }

    /**
     * 由主条目及其成员属性创建成员关系记录
     */
    public RecordMap entry2memberMap(List<SearchResultEntry> subjectEntryList, String subjectRdnAttrName, String recordSubjectDnName, String[] subjectMatchAttrNames, String subjectMemberAttrName, Map<String, Entry> memberDnMap, String memberRdnAttrName, String recordMemberDnName, String[] memberMatchAttrNames, String[] recordMemberMatchAttrNames) {
        // Expands each subject entry into one record per member DN listed in its member attribute.
        // A record holds the subject's match values under their own names, the member's under the
        // parallel recordMemberMatchAttrNames, and both DNs under recordSubjectDnName and
        // recordMemberDnName. Its key is the subject values followed by the member values, the
        // order memberSync uses for database match columns. Example: group g1 listing u1 and u2
        // yields two records keyed from g1,u1 and g1,u2. Records with equal keys replace each
        // other without error.
        RecordMap recordMap = new RecordMap();

        for (Entry subjectEntry : subjectEntryList) {
            for (String memberDn : subjectEntry.getAttributeValues(subjectMemberAttrName)) {
                FieldMap fieldMap = new FieldMap();
                // Empty member values are skipped and produce no record.
                if (!memberDn.isEmpty()) {
                    String id = "";
                    Entry memberEntry = memberDnMap.get(memberDn);
                    if (memberEntry == null) {
                        // The member DN must appear as an exact key among the queried member
                        // entries; otherwise the whole run fails with this exception.
                        throw new BusinessException("主条目[{0}]中成员属性[{1}]中的dn[{2}]在成员条目中不存在", subjectEntry, subjectRdnAttrName, memberDn);
                    }
                    for (String name : subjectMatchAttrNames) {
                        String value = subjectEntry.getAttributeValue(name);
                        if (value == null) {
                            throw new BusinessException("主条目[{0}]中匹配属性[{1}]的值为null", subjectEntry, name);
                        }
                        fieldMap.put(name, value);
                        id = LdapHelper.concatKey(id, value);
                    }

                    for (int i = 0; i < memberMatchAttrNames.length; i++) {
                        String name = memberMatchAttrNames[i];
                        String value = memberEntry.getAttributeValue(name);
                        if (value == null) {
                            throw new BusinessException("成员条目[{0}]中匹配属性[{1}]的值为null", memberEntry, name);
                        }
                        // Member values go under the prefixed names so they cannot overwrite
                        // subject values that use the same attribute name.
                        fieldMap.put(recordMemberMatchAttrNames[i], value);
                        id = LdapHelper.concatKey(id, value);
                    }

                    fieldMap.put(recordSubjectDnName, subjectEntry.getDN());
                    fieldMap.put(recordMemberDnName, memberDn);

                    recordMap.put(id, fieldMap);
                }
            }
        }
        return recordMap;
    }

    /**
     * Converts entries to flat records under the same keys, with attribute names lowercased. If
     * any configured name contains the attribute name followed by a colon, every value is stored
     * under name:index; otherwise only the first value is kept under the plain name. Example: with
     * mail:0 configured and two mail values the record gets mail:0 and mail:1, while an
     * unconfigured cn with two values keeps only the first under cn.
     */
    public RecordMap entryMap2RecordMap(Map<String, Entry> entryMap, String[] attrNames) {
        RecordMap recordMap = new RecordMap(entryMap.size());
        for (Map.Entry<String, Entry> entry : entryMap.entrySet()) {
            FieldMap fieldMap = new FieldMap();
            for (Attribute attr : entry.getValue().getAttributes()) {
                String attrName = attr.getName().toLowerCase();
                String nameWithSuffix = attrName + ":";
                long count = Stream.of(attrNames).filter(name -> name.indexOf(nameWithSuffix) >= 0).count();
                if (count > 0) {
                    String[] values = attr.getValues();
                    for (int i = 0; i < values.length; i++) {
                        fieldMap.put(nameWithSuffix + i, values[i]);
                    }
                } else {
                    fieldMap.put(attrName, attr.getValue());
                }
            }
            recordMap.put(entry.getKey(), fieldMap);
        }
        return recordMap;
    }

    /**
     * Renames fields for the other side: each source record is converted by convertLdap into a new
     * record holding the value of sourceFieldNames[i] under targetFieldNames[i], and its parent
     * chain is converted too so tree keys can be rebuilt later. Unequal array lengths throw a
     * BusinessException. The output keeps the input order, which dbBatchModify relies on to pair
     * old and new rows.
     */
    public List<FieldMap> copyValue(List<FieldMap> sourceList, String[] sourceFieldNames, String[] targetFieldNames) {
        if (sourceFieldNames.length != targetFieldNames.length) {
            throw new BusinessException("sourceFields的长度与targetFields的长度不一致");
        }
        List<FieldMap> targetList = new ArrayList<>();
        for (FieldMap source : sourceList) {
            FieldMap target = convertLdap(source, sourceFieldNames, targetFieldNames);

            FieldMap targetCursor = target;
            int countTime = 0;
            // countTime is tested before it rises, passing for 0 through 15, so at most 16
            // ancestors are converted. Each record gets its own converted ancestors, so rows
            // sharing a parent do not share the converted copy.
            for (FieldMap parent = source.getParent(); parent != null && countTime <= 15; parent = parent.getParent()) {
                countTime++;
                FieldMap parentTarget = convertLdap(parent, sourceFieldNames, targetFieldNames);
                targetCursor.setParent(parentTarget);
                targetCursor = parentTarget;
            }
            targetList.add(target);
        }

        return targetList;
    }

    /**
     * For each source field name, takes the value of the first source key equal to it ignoring
     * case and stores it under the target name at the same index. A name with no matching key
     * still produces an entry holding null. Example: source {CN: Ann}, sourceFieldNames [cn] and
     * targetFieldNames [user_name] give {user_name: Ann}.
     */
    private FieldMap convertLdap(FieldMap source, String[] sourceFieldNames, String[] targetFieldNames) {
        FieldMap target = new FieldMap();
        Set<String> keySet = source.keySet();
        for (int i = 0; i < sourceFieldNames.length; i++) {
            String value = null;
            for (String key : keySet) {
                if (key.toLowerCase().equals(sourceFieldNames[i].toLowerCase())) {
                    value = source.get(key);
                    break;
                }
            }
            target.put(targetFieldNames[i], value);
        }

        return target;
    }

    private String executeMethod(FieldDefinitionMeta fieldDefinitionMeta) {
        if (fieldDefinitionMeta.methodName == null) {
            return fieldDefinitionMeta.definition;
        }

        String resultValue = null;
        switch (fieldDefinitionMeta.methodName) {
            case "guid":
                resultValue = UUID.randomUUID().toString();
                break;

            case "datetime":
            case "datetime_oracle":
                try {
                    Date date = StringUtil.isBlank(fieldDefinitionMeta.methodParam) ? DateUtil.now() : DateUtil.strToDate(fieldDefinitionMeta.methodParam);
                    resultValue = DateUtil.toStrWithFormat(date, "yyyy-MM-dd HH:mm:ss");
                    if (fieldDefinitionMeta.methodName.equals("datetime_oracle")) {
                        resultValue = "@sql(to_date('" + resultValue + "', 'YYYY-MM-DD HH24:MI:SS'))";
                    }
                } catch (Exception e) {
                    // Any parse or format error, whatever its type, is reported as this one
                    // BusinessException showing the expected forms.
                    throw new BusinessException("[{0}]的格式不正确：请使用[@datetime()]或[@datetime(yyyy-MM-dd HH:mm:ss)]格式", fieldDefinitionMeta.definition);
                }
                break;

            case "sequence":
                // oracle形式
                resultValue = "@sql(" + fieldDefinitionMeta.methodParam + ".nextval)";
                break;

            // Example: sequence with parameter seq_user yields @sql(seq_user.nextval); sql with
            // parameter max(id)+1 yields @sql(max(id)+1).
            case "sql":
                resultValue = "@sql(" + fieldDefinitionMeta.methodParam + ")";
                break;

            default:
                throw new BusinessException("不支持[{0}]中的字段函数[{1}]，已支持函数为@guid、@datetime、@datetime_oracle、@sequence、@sql", fieldDefinitionMeta.definition, fieldDefinitionMeta.methodName);
        }

        return resultValue;
    }

    /**
     * Transforms one field value during prepareValue. A null value stays null, and a meta without
     * a definition or method passes the value through. guid, datetime and sequence ignore the
     * value and behave as in the other overload; md5 and sha hash it, and the _alg forms prefix
     * {MD5} or {SHA}; aes encrypts and deaes decrypts with methodParam as key; deaes_md5 and
     * deaes_sha decrypt then hash, the _tds forms adding the same prefixes. sql has no case here
     * and reaches default, which throws.
     */
    private String executeMethod(FieldDefinitionMeta fieldDefinitionMeta, String fieldValue) {
        if (fieldValue == null) {
            return null;
        }
        if (fieldDefinitionMeta.definition == null || fieldDefinitionMeta.methodName == null) {
            return fieldValue;
        }

        String resultValue = null;
        switch (fieldDefinitionMeta.methodName) {
            case "guid":
                resultValue = UUID.randomUUID().toString();
                break;

            case "datetime":
            case "datetime_oracle":
                try {
                    Date date = StringUtil.isBlank(fieldDefinitionMeta.methodParam) ? DateUtil.now() : DateUtil.strToDate(fieldDefinitionMeta.methodParam);
                    resultValue = DateUtil.toStrWithFormat(date, "yyyy-MM-dd HH:mm:ss");
                    if (fieldDefinitionMeta.methodName.equals("datetime_oracle")) {
                        resultValue = "@sql(to_date('" + resultValue + "', 'YYYY-MM-DD HH24:MI:SS'))";
                    }
                } catch (Exception e) {
                    throw new BusinessException("[{0}]的格式不正确：请使用[@datetime()]或[@datetime(yyyy-MM-dd HH:mm:ss)]格式", fieldDefinitionMeta.definition);
                }
                break;

            case "sequence":
                // oracle形式
                resultValue = "@sql(" + fieldDefinitionMeta.methodParam + ".nextval)";
                break;

            case "md5":
                resultValue = EncryptHelper.md5(fieldValue);
                break;

            case "md5_alg":
                resultValue = "{MD5}" + EncryptHelper.md5(fieldValue);
                break;

            case "sha":
                resultValue = EncryptHelper.sha(fieldValue);
                break;

            case "sha_alg":
                resultValue = "{SHA}" + EncryptHelper.sha(fieldValue);
                break;

            case "aes":
                resultValue = EncryptHelper.encrypt(fieldValue, fieldDefinitionMeta.methodParam);
                break;

            case "deaes":
                resultValue = EncryptHelper.decrypt(fieldValue, fieldDefinitionMeta.methodParam);
                break;

            case "deaes_md5":
                resultValue = EncryptHelper.md5(EncryptHelper.decrypt(fieldValue, fieldDefinitionMeta.methodParam));
                break;

            case "deaes_sha":
                resultValue = EncryptHelper.sha(EncryptHelper.decrypt(fieldValue, fieldDefinitionMeta.methodParam));
                break;

            case "deaes_md5_tds":
                resultValue = "{MD5}" + EncryptHelper.md5(EncryptHelper.decrypt(fieldValue, fieldDefinitionMeta.methodParam));
                break;

            case "deaes_sha_tds":
                resultValue = "{SHA}" + EncryptHelper.sha(EncryptHelper.decrypt(fieldValue, fieldDefinitionMeta.methodParam));
                break;

            default:
                throw new BusinessException("不支持[{0}]中的字段函数[{1}]，可用函数为：@guid、@datetime、@datetime_oracle", fieldDefinitionMeta.definition, fieldDefinitionMeta.methodName);
        }

        return resultValue;
    }

    /**
     * Writes the computed special values into every record in place and returns the same list.
     * fieldNames and metas are parallel arrays indexed together, and executeMethod is called per
     * record, so guid and current-time values are produced anew for each record rather than once
     * per batch.
     */
    public List<FieldMap> appendSpecialValue(List<FieldMap> dataList, String[] fieldNames, FieldDefinitionMeta[] metas) {
        for (int i = 0; i < dataList.size(); i++) {
            FieldMap fieldMap = dataList.get(i);
            for (int j = 0; j < metas.length; j++) {
                fieldMap.put(fieldNames[j], executeMethod(metas[j]));
            }
        }
        return dataList;
    }

    /**
     * Posts the whole change set as one JSON body to the task's data notify URL. The outcome is
     * recorded as a single detail of type 0 with status 1 or 2 and the body as new value; a
     * failure is logged, not thrown. A null object sends nothing.
     */
    private void notifyBatchSync(
                                 JSONObject jsonObject, SyncTask syncTask, SyncTaskLogEntity log) {

        if (jsonObject == null) {
            return;
        }

        try {
            String url = syncTask.getDataNotifyUrl();
            HttpRequestHelper.jsonRequest(url, RequestMethod.POST, jsonObject.toJSONString());
            log.addDetail(0, 1, null, jsonObject.toString(), null);
        } catch (Exception e) {
            log.addDetail(0, 2, null, jsonObject.toString(), e.getMessage());
        }
    }

    /**
     * Sends one HTTP DELETE per record to the task's REST URL. A record with a non-blank value in
     * the app's id field is addressed as url/id; otherwise the non-blank values of params form a
     * query string. Example: params [code, org] with code=7 and org blank give url?code=7.
     * Outcomes are logged per record as TYPE_DB_DELETE details, and the log's counters are not
     * changed here.
     */
    private void serviceBatchDelete(
                                    List<FieldMap> dataList,
                                    SyncApp syncApp, SyncTask syncTask, String[] params, SyncTaskLogEntity log) {

        String idField = syncApp.getServiceDataIdFieldName();

        for (FieldMap data : dataList) {
            String deleteId = data.get(idField);
            String url = syncTask.getSyncRestServiceUrl();

            // 构建请求url
            if (StringUtils.isNotBlank(deleteId)) {
                url = url + "/" + deleteId;
            } else {
                StringBuffer paramStringSB = new StringBuffer("?");
                if (!ArrayUtils.isEmpty(params)) {
                    for (String param : params) {
                        String value = data.get(param);
                        if (StringUtils.isNotBlank(value)) {
                            paramStringSB.append(param).append("=").append(value).append("&");
                        }
                    }
                }
                String paramStr = paramStringSB.toString();
                // A trailing & exists only when at least one parameter was appended, so when none
                // has a value the bare URL is used without a lone question mark.
                if (paramStr.endsWith("&")) {
                    paramStr = paramStr.substring(0, paramStr.length() - 1);
                    url = url + paramStr;
                }
            }

            try {
                // 访问联动接口
                HttpRequestHelper.jsonRequest(url, RequestMethod.DELETE, null);
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_DELETE, 1, null, data.toString(), null);
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_DELETE, 2, null, data.toString(), e.getMessage());
            }
        }
    }

    /**
     * POSTs each record as a flat JSON object to the task's REST URL and logs a TYPE_DB_ADD detail
     * per record; a failed request does not stop the rest, and counters are left unchanged.
     */
    private void serviceBatchAdd(
                                 List<FieldMap> dataList,
                                 SyncApp syncApp, SyncTask syncTask, SyncTaskLogEntity log) {

        // 组成json数据
        for (FieldMap data : dataList) {
            try {
                HttpRequestHelper.jsonRequest(syncTask.getSyncRestServiceUrl(), RequestMethod.POST, getEntityJson(data).toJSONString());
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_ADD, 1, null, data.toString(), null);
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_ADD, 2, null, data.toString(), e.getMessage());
            }
        }
    }

    /**
     * Sends each record with PUT to url/id, the id read from the app's configured id field, and
     * logs a TYPE_DB_MODIFY detail per record; failures are caught per record.
     */
    private void serviceBatchModify(
                                    List<FieldMap> dataList,
                                    SyncApp syncApp, SyncTask syncTask, SyncTaskLogEntity log) {

        String idField = syncApp.getServiceDataIdFieldName();
        for (FieldMap data : dataList) {
            try {
                String modifyId = data.get(idField);
                String url = syncTask.getSyncRestServiceUrl() + "/" + modifyId;
                HttpRequestHelper.jsonRequest(url, RequestMethod.PUT, getEntityJson(data).toJSONString());
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_MODIFY, 1, null, data.toString(), null);
            } catch (Exception e) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_MODIFY, 2, null, data.toString(), e.getMessage());
            }
        }
    }

    /**
     * Deletes all records in one JdbcExecuter call keyed by matchColumnNames. Logging is
     * all-or-nothing: on success every record gets a success detail and the success count equals
     * the list size; on any exception every record gets a failure detail with the same message and
     * the fail count equals the list size.
     */
    private void dbBatchDelete(String driver, String url, String username, String password, String tableName, String[] matchColumnNames, List<FieldMap> dataList, SyncTaskLogEntity log) {
        try {
            JdbcExecuter.batchDelete(driver, url, username, password, tableName, matchColumnNames, dataList);
            for (FieldMap fieldMap : dataList) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_DELETE, 1, null, fieldMap.toString(), null);
            }
            log.setDbDeleteSuccessCount(dataList.size());
        } catch (Exception e) {
            for (FieldMap fieldMap : dataList) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_DELETE, 2, null, fieldMap.toString(), e.getMessage());
            }
            log.setDbDeleteFailCount(dataList.size());
        }
    }

    /**
     * Updates modifyColumnNames of the rows found by matchColumnNames, using newDataList in one
     * call. oldDataList and newDataList are read with the same index for each detail, so they must
     * be the same length and order, as the conflict list and its copyValue result are. Logging and
     * counts are all-or-nothing as in dbBatchDelete.
     */
    private void dbBatchModify(String driver, String url, String username, String password, String tableName, String[] modifyColumnNames, String[] matchColumnNames, List<FieldMap> oldDataList, List<FieldMap> newDataList, SyncTaskLogEntity log) {
        try {
            JdbcExecuter.batchModify(driver, url, username, password, tableName, modifyColumnNames, matchColumnNames, newDataList);
            for (int i = 0; i < newDataList.size(); i++) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_MODIFY, 1, oldDataList.get(i).toString(), newDataList.get(i).toString(), null);
            }
            log.setDbModifySuccessCount(newDataList.size());
        } catch (Exception e) {
            for (int i = 0; i < newDataList.size(); i++) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_MODIFY, 2, oldDataList.get(i).toString(), newDataList.get(i).toString(), e.getMessage());
            }
            log.setDbModifyFailCount(newDataList.size());
        }

    }

    /**
     * Inserts every record with the given columns in one JdbcExecuter call and logs
     * all-or-nothing, as dbBatchDelete does.
     */
    private void dbBatchAdd(String driver, String url, String username, String password, String tableName, String[] columnNames, List<FieldMap> dataList, SyncTaskLogEntity log) {
        try {
            JdbcExecuter.batchAdd(driver, url, username, password, tableName, columnNames, dataList);
            for (int i = 0; i < dataList.size(); i++) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_ADD, 1, null, dataList.get(i).toString(), null);
            }
            log.setDbAddSuccessCount(dataList.size());
        } catch (Exception e) {
            for (int i = 0; i < dataList.size(); i++) {
                log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_ADD, 2, null, dataList.get(i).toString(), e.getMessage());
            }
            log.setDbAddFailCount(dataList.size());
        }
    }

    /**
     * Detail rows go first, selected by log guid, then the log rows themselves.
     */
    @Override
    public void deleteLog(List<String> guids) {
        logDetailDmn.deleteByLogGuids(guids);
        logDmn.deleteByGuids(guids);
    }

    /**
     * Collects the guid property of every log belonging to the tasks, removes those logs with
     * their details, and only then removes the tasks.
     */
    @Override
    public void deleteTaskByGuids(List<String> taskGuids) {
        List<SyncTaskLogEntity> logs = logDmn.findByTaskGuidIn(taskGuids);
        deleteLog(BeanHelper.copyPropertyToList(logs, String.class, "guid"));
        syncTaskDmn.deleteByGuids(taskGuids);
    }

    /**
     * Returns fixed option lists for the task form as a JSON string: sync type 1 entity and 2
     * relation, direction 1 LDAP to app, 2 app to LDAP and 3 both ways, and conflict strategies 1
     * to 4.
     */
    @Override
    public String prepareTask(String appGuid) {
        return "{\"syncTypes\":[{\"type\":1,\"name\":\"实体\"},{\"type\":2,\"name\":\"关系\"}]," +
                " \"syncDirections\":[{\"type\":1,\"name\":\"Ldap->应用\"},{\"type\":2,\"name\":\"应用->Ldap\"},{\"type\":3,\"name\":\"双向\"}]," +
                " \"syncConflitStrategies\":[{\"type\":1,\"name\":\"ldap覆盖应用\"},{\"type\":2,\"name\":\"应用覆盖ldap\"},{\"type\":3,\"name\":\"冲突记录不同步\"},{\"type\":4,\"name\":\"所有记录不同步\"}]}";
    }

    /**
     * Runs the app's tasks one after another and returns their logs in task order. An exception
     * from one task propagates and leaves the remaining tasks unrun; a null or empty task list
     * gives an empty result.
     */
    @Override
    public List<SyncTaskLogEntity> syncApp(String appGuid) {
        SyncApp syncApp = syncAppDmn.loadByGuid(appGuid);
        List<SyncTask> syncTasks = syncTaskDmn.getByAppGuid(syncApp.getGuid());
        List<SyncTaskLogEntity> logs = new ArrayList<>();
        if (!CollectionUtils.isEmpty(syncTasks)) {
            for (SyncTask syncTask : syncTasks) {
                logs.add(this.sync(syncTask.getGuid()));
            }
        }
        return logs;
    }

    /**
     * Runs one task and returns its log. The task type selects entitySync or memberSync, and any
     * other type fails. Status 1 means no failure counter is positive, 3 means some records
     * failed, and 2 means the run threw. The finally block stamps the end time, saves the log and
     * saves the app, so a failed run still leaves a log and an updated last sync time.
     */
    @Override
    public SyncTaskLogEntity sync(String taskGuid) {
        SyncTaskLogEntity log = new SyncTaskLogEntity();

        SyncTask syncTask = syncTaskDmn.loadByGuid(taskGuid);
        SyncApp syncApp = syncAppDmn.loadByGuid(syncTask.getAppGuid());

        this.log.debug("task id={} sync start:{}", syncTask.getId(), log.getStartTime());

        try {
            log.setAppGuid(syncTask.getAppGuid());
            log.setAppName(syncApp.getName());
            log.setTaskGuid(taskGuid);
            log.setTaskName(syncTask.getName());
            log.setStartTime(DateUtil.nowTimestamp());
            // The app's last sync time is the start of this run; it is saved in the finally block.
            syncApp.setLastSyncTime(log.getStartTime());

            if (syncTask.getSyncType() == SyncTask.SYNC_TYPE_ENTITY) {
                // 新增：删除；修改：修改；两者都存在：根据冲突策略来制定
                entitySync(syncApp, syncTask, log);
            } else if (syncTask.getSyncType() == SyncTask.SYNC_TYPE_RELATION) {
                // 新增：删除；修改：修改；两者都存在：根据冲突策略来制定
                memberSync(syncApp, syncTask, log);
            } else {
                log.setStatus(2);
                throw new BusinessException("任务[{0}]的类型[{1}]不正确", syncTask.getName(), syncTask.getSyncType());
            }

            // Status comes from the counters alone, so writers that only add detail rows, such as
            // the REST service ones, do not lead to status 3.
            if (log.getLdapCheckFailCount() > 0 || log.getDbCheckFailCount() > 0
                    || log.getLdapAddFailCount() > 0 || log.getLdapDeleteFailCount() > 0 || log.getLdapModifyFailCount() > 0
                    || log.getDbAddFailCount() > 0 || log.getDbDeleteFailCount() > 0 || log.getDbModifyFailCount() > 0) {
                log.setStatus(3);
            } else {
                log.setStatus(1);
            }

            // 发布机构变更事件
            if (syncTask.getSyncDirection() != SyncTask.SYNC_DIRECTION_APP_TO_LDAP && syncTask.getDbTable() != null && "dcc_user".equals(syncTask.getDbTable().toLowerCase())) {
                // Fires after tasks that may write into the application, meaning any direction but
                // app to LDAP, when the table name is dcc_user in any letter case; the event
                // carries null.
                applicationEventPublisher.publishEvent(new OrgChangedEvent(null));
            }

            return log;
        } catch (Exception e) {
            // Status 2 is set before rethrowing so the log saved in finally records the failure.
            log.setStatus(2);
            throw e;
        } finally {
            log.setEndTime(DateUtil.nowTimestamp());
            logDmn.add(log);
            this.syncAppDmn.modify(syncApp.getGuid(), syncApp);
            this.log.debug("task id={} sync elapsed time:{}", syncTask.getId(), log.getElapsedTime() / 1000f);
        }
    }

    /**
     * For each meta that has a definition, computes executeMethod from the row's fieldName value
     * and stores the result under the definition text itself, leaving the original field in place.
     * Later comparisons and copies read these values by the helper's definition names. Metas
     * without a definition are skipped.
     */
    public void prepareValue(List<FieldMap> dataList, FieldDefinitionMeta[] definitionMetas) {
        for (int i = 0; i < definitionMetas.length; i++) {
            if (definitionMetas[i].definition == null) {
                continue;
            }
            String fieldName = definitionMetas[i].fieldName;
            for (FieldMap map : dataList) {
                String fieldValue = map.get(fieldName);
                String resultValue = executeMethod(definitionMetas[i], fieldValue);
                map.put(definitionMetas[i].definition, resultValue);
            }
        }
    }

    /**
     * Same as the list form, applied to every LDAP record in the map.
     */
    public void prepareValue(RecordMap ldapRecordMap, FieldDefinitionMeta[] definitionMetas) {
        for (int i = 0; i < definitionMetas.length; i++) {
            if (definitionMetas[i].definition == null) {
                continue;
            }
            String fieldName = definitionMetas[i].fieldName;
            for (Map.Entry<String, FieldMap> ldapRecordEntry : ldapRecordMap.entrySet()) {
                FieldMap map = ldapRecordEntry.getValue();
                String fieldValue = map.get(fieldName);
                String resultValue = executeMethod(definitionMetas[i], fieldValue);
                map.put(definitionMetas[i].definition, resultValue);
            }
        }
    }

    /**
     * Orders keys by ascending length, null first. In tree tasks a child's key is an ancestor's
     * key plus ENTRY_CONNECTOR plus its own part, so it is longer than any ancestor's; sorting by
     * length therefore lists ancestors before descendants, and the add lists built in this order
     * hold parents before children.
     */
    Comparator<String> sortByStrLength = (o1, o2) -> {
        int o1Length = o1 == null ? Integer.MIN_VALUE : o1.length();
        int o2Length = o2 == null ? Integer.MIN_VALUE : o2.length();
        return o1Length - o2Length;
    };

    /**
     * 去掉尾部的下标
     */
    private String[] normalize(String[] attrNames) {
        // Strips an index suffix from each name before the LDAP query, so mail:0 becomes mail; a
        // colon at position 0 is left alone. It works on the array from ArrayUtil.clone.
        String[] normals = ArrayUtil.clone(attrNames);
        for (int i = 0; i < normals.length; i++) {
            int index = normals[i].indexOf(":");
            if (index > 0) {
                normals[i] = normals[i].substring(0, index);
            }
        }
        return normals;
    }

    /**
     * 实体同步：比较ldap与应用中的数据，按同步方向和冲突策略进行同步
     */
    public SyncTaskLogEntity entitySync(SyncApp syncApp, SyncTask syncTask, SyncTaskLogEntity log) {
        // Runs entity sync in four stages: check required columns and attributes for the side that
        // will be written, fetch both sides, compute definition values, then classify and write.
        // Keys must be built the same way on both sides, so LDAP entries go through entryList2map
        // and application rows through rowList2map with the same tree settings. The LDAP
        // connection is closed when the method returns or throws.
        try (LDAPConnection ldapConnection = getLdapConnection(syncApp)) {
            SyncTaskHelper helper = syncTaskDmn.genHelper(syncTask);

            // 1. 数据库表中要求不能为null的字段和ldap中的必填字段进行检测
            String[] dbNotNullColumnNames = new String[0];
            // The required column check runs only for database access and only when the database
            // can be written; for REST service access the special column names are treated as
            // required; for notify access or app to LDAP the list stays empty.
            if (syncApp.getSyncDataAccessType() == SyncApp.SYNC_DATA_ACCESS_TYPE_DB
                    && syncTask.getSyncDirection() != SyncTask.SYNC_DIRECTION_APP_TO_LDAP) {

                dbNotNullColumnNames = JdbcExecuter.checkRequiredColumns(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                        syncTask.getDbTable(), ArrayUtil.merge(ArrayUtil.merge(helper.getSyncDbColumnNames(), helper.getEntityMatchDbColumnNames()), helper.getDbSpecialColumnNames()));
            } else if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                dbNotNullColumnNames = helper.getDbSpecialColumnNames();
            }

            String[] ldapRequiredAttrNames = null;
            // Stays null for LDAP to app; only the branches for other directions pass it to
            // checkLdapNotNullAttrs and the LDAP writers.
            if (SyncTask.SYNC_DIRECTION_LDAP_TO_APP != syncTask.getSyncDirection()) {
                ldapRequiredAttrNames = ldapGenericDao.checkRequiredAttrs(ldapConnection, syncTask.getLdapEntityClass(),
                        ArrayUtil.merge(ArrayUtil.merge(helper.getSyncLdapAttrNames(), helper.getEntityMatchLdapAttrNames()), helper.getLdapSpecialAttrNames()));
            }

            // 2. 获取数据
            List<SearchResultEntry> ldapEntryList = ldapGenericDao.query(ldapConnection, syncTask.getLdapEntityContainerDn(), SearchScope.SUB,
                    syncTask.getLdapEntityClass(), normalize(ArrayUtil.merge(ArrayUtil.merge(helper.getSyncLdapAttrNames(), helper.getEntityMatchLdapAttrNames()), helper.getLdapSpecialAttrNames())));
            // This map keeps the original entries, which ldapBatchModify later finds by the same
            // keys.
            Map<String, Entry> ldapEntryMap = entryList2map(ldapEntryList, helper.getEntityMatchLdapAttrNames(), syncTask.getLdapEntityContainerDn(), helper.getTreeFieldMap());

            // Record keys equal the entry map keys, so LDAP records and database rows meet under
            // one key.
            RecordMap ldapRecordMap = entryMap2RecordMap(ldapEntryMap, helper.getSyncLdapAttrNames());

            // 将过滤条件中的字段也添加到查询字段中
            final String[] keyArray = helper.getFilterConditions()[0];
            // Filter keys are added to the queried columns so the row filter below can read them.
            String[] allColumnNames = ArrayUtil.merge(helper.getSyncDbColumnNames(), helper.getEntityMatchDbColumnNames());
            allColumnNames = ArrayUtil.merge(allColumnNames, helper.getDbSpecialColumnNames());
            allColumnNames = ArrayUtil.merge(allColumnNames, keyArray);
            // The tree columns are queried so genFieldMapParent can link rows.
            if (helper.getTreeFieldMap() != null) {
                allColumnNames = ArrayUtil.merge(allColumnNames, new String[] { helper.getTreeFieldMap().child,
                        helper.getTreeFieldMap().parent });
            }

            List<FieldMap> entityRowList;
            // Any access type other than database, including notify, reads rows with a GET on the
            // task's REST URL.
            if (syncApp.getSyncDataAccessType() != SyncApp.SYNC_DATA_ACCESS_TYPE_DB) {
                entityRowList = getEntityRowList(syncTask.getSyncRestServiceUrl(), syncApp.getActualDataFieldNameInResult());
            } else {
                entityRowList = JdbcExecuter.simpleQuery(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                        syncTask.getDbTable(), allColumnNames);
            }

            // The filter keeps a row when any one key/value pair matches, an OR across conditions;
            // keys and values are parallel arrays from getFilterConditions. Walking from the end
            // lets remove(i) work without skipping rows. Example: conditions status=1 and type=A
            // keep a row with status=1, type=B and drop one with status=0, type=B.
            if (!ArrayUtils.isEmpty(keyArray)) {
                for (int i = entityRowList.size() - 1; i > -1; i--) {
                    FieldMap entity = entityRowList.get(i);
                    String[] valueArray = helper.getFilterConditions()[1];
                    boolean match = false;
                    for (int j = 0; j < keyArray.length; j++) {
                        if (StringUtil.equals(entity.get(keyArray[j]), valueArray[j])) {
                            match = true;
                            break;
                        }
                    }
                    if (!match) {
                        entityRowList.remove(i);
                    }
                }
            }

            // 3. 准备数据，将特殊值赋值到用于可以获取的字段中进行统一处理：datetime、guid
            prepareValue(ldapRecordMap, helper.getSyncLdapAttrMetas());
            // Both sides get their computed values first, so the comparison below sees transformed
            // values on each side.
            prepareValue(entityRowList, helper.getSyncDbColumnMetas());

            // 4. 检查：找到冲突数据、添加到ldap中的数据、添加到数据库中的数据
            // Ldap和数据库按照同样的匹配规则进行匹配，冲突的话则按照策略进行同步
            RecordMap dbRowMap = rowList2map(entityRowList, helper.getEntityMatchDbColumnNames(), helper.getTreeFieldMap());

            // 需要进行同步的结果集
            List<FieldMap> ldapConflitList = new ArrayList<>(), dbConflitList = new ArrayList<>();
            List<FieldMap> ldapOnlyRecordList = new ArrayList<>(), dbOnlyRecordList = new ArrayList<>();
            List<String> ldapKeySet = new ArrayList<>(ldapRecordMap.keySet());
            // Length order lists parents before children; see sortByStrLength.
            Collections.sort(ldapKeySet, sortByStrLength);
            for (String ldapEntryKey : ldapKeySet) {
                FieldMap dbRow = dbRowMap.get(ldapEntryKey);
                // No row under the same key means the entry exists only in LDAP.
                if (dbRow == null) {
                    ldapOnlyRecordList.add(ldapRecordMap.get(ldapEntryKey));
                } else {
                    // Definitions are compared pairwise by index, so the LDAP and database
                    // definition arrays must line up. A pair conflicts when LDAP is null and the
                    // database value non-empty, when LDAP has a value and the database null, or
                    // when both differ; LDAP null against an empty string is no conflict. The
                    // first differing field adds the pair once and stops. Example: LDAP mail ""
                    // against database null conflicts.
                    for (int i = 0; i < helper.getSyncLdapAttrDefinitions().length; i++) {
                        String ldapValue = ldapRecordMap.get(ldapEntryKey).get(helper.getSyncLdapAttrDefinitions()[i]);
                        String dbValue = dbRow.get(helper.getSyncDbColumnDefinitions()[i]);
                        if ((ldapValue == null && dbValue != null && dbValue.length() != 0) || (ldapValue != null && dbValue == null) || (ldapValue != null && dbValue != null && !ldapValue.equals(dbValue))) {
                            ldapConflitList.add(ldapRecordMap.get(ldapEntryKey));
                            dbConflitList.add(dbRow);
                            break;
                        }
                    }
                }
            }

            // Rows whose key is missing from LDAP are application-only; keys present on both sides
            // were handled above.
            List<String> dbEntityKeySet = new ArrayList<>(dbRowMap.keySet());
            Collections.sort(dbEntityKeySet, sortByStrLength);
            for (String dbEntityKey : dbEntityKeySet) {
                FieldMap ldapRecord = ldapRecordMap.get(dbEntityKey);
                if (ldapRecord == null) {
                    dbOnlyRecordList.add(dbRowMap.get(dbEntityKey));
                }
            }

            // Notify apps get no direct writes; their changes go out as one JSON post in the else
            // branch.
            if (SyncApp.SYNC_DATA_ACCESS_TYPE_NOTIFY != syncApp.getSyncDataAccessType()) {
                // 1. 只是单向同步
                if (syncTask.getSyncDirection() == SyncTask.SYNC_DIRECTION_LDAP_TO_APP) {
                    // 1.1 数据库中多余的数据删除
                    if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {

                        // When a row has no id, the distinct match column names become the DELETE
                        // query parameters.
                        serviceBatchDelete(dbOnlyRecordList, syncApp, syncTask, ArrayUtil.distinct(helper.getEntityMatchDbColumnNames()), log);

                    } else {
                        dbBatchDelete(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                syncTask.getDbTable(), helper.getEntityMatchDbColumnNames(), dbOnlyRecordList, log);
                    }
                    // 1.2 数据库中数据添加
                    List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, helper.getSyncLdapAttrDefinitions(),
                            helper.getSyncDbColumnDefinitions());
                    // Added records get special column values, such as a fresh guid per record.
                    dbAddList = appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                    // 可以支持表中必填字段的检查
                    checkDbNotNullColumns(dbAddList, dbNotNullColumnNames);

                    if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                        serviceBatchAdd(dbAddList, syncApp, syncTask, log);
                    } else {
                        // Insert columns are the sync columns followed by the special columns, so
                        // added records must carry both.
                        dbBatchAdd(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                syncTask.getDbTable(), ArrayUtil.merge(helper.getSyncDbColumnNames(), helper.getDbSpecialColumnNames()),
                                dbAddList, log);

                    }

                    // 1.3 数据库中数据更新
                    List<FieldMap> dbUpdateList = copyValue(ldapConflitList, helper.getSyncLdapAttrDefinitions(),
                            helper.getSyncDbColumnDefinitions());
                    dbUpdateList = appendSpecialValue(dbUpdateList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                    checkDbNotNullColumns(dbUpdateList, dbNotNullColumnNames);

                    if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                        serviceBatchModify(dbUpdateList, syncApp, syncTask, log);
                    } else {
                        // dbConflitList supplies old values for the log, paired by index with
                        // dbUpdateList, which was built from ldapConflitList in the same order.
                        dbBatchModify(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                syncTask.getDbTable(), helper.getSyncDbColumnNames(), helper.getEntityMatchDbColumnNames(), dbConflitList, dbUpdateList, log);
                    }
                } else if (syncTask.getSyncDirection() == SyncTask.SYNC_DIRECTION_APP_TO_LDAP) {
                    // 2.1 ldap中多余的数据删除
                    batchDelete(ldapConnection, syncTask.getLdapEntityContainerDn(), syncTask.getLdapEntityClass(), syncTask.getLdapEntityRdnAttr(), ldapOnlyRecordList, log);

                    // 2.2 ldap添加数据
                    List<FieldMap> ldapAddList = copyValue(dbOnlyRecordList, helper.getSyncDbColumnDefinitions(),
                            helper.getSyncLdapAttrDefinitions());
                    // App to LDAP: LDAP-only entries were deleted just above; here
                    // application-only records are converted to LDAP attribute names, given
                    // special attribute values, checked for required attributes and added.
                    ldapAddList = appendSpecialValue(ldapAddList, helper.getLdapSpecialAttrNames(), helper.getLdapSpecialAttrMetas());
                    checkLdapNotNullAttrs(ldapAddList, ldapRequiredAttrNames);
                    ldapBatchAdd(ldapConnection, syncTask.getLdapEntityContainerDn(), syncTask.getLdapEntityClass(), syncTask.getLdapEntityRdnAttr(),
                            ldapRequiredAttrNames, ArrayUtil.merge(helper.getSyncLdapAttrNames(), helper.getLdapSpecialAttrNames()), ldapAddList, log);

                    // 2.3 ldap中数据修改
                    List<FieldMap> ldapModifyList = copyValue(dbConflitList, helper.getSyncDbColumnDefinitions(),
                            helper.getSyncLdapAttrDefinitions());
                    ldapModifyList = appendSpecialValue(ldapModifyList, helper.getLdapSpecialAttrNames(), helper.getLdapSpecialAttrMetas());
                    checkLdapNotNullAttrs(ldapModifyList, ldapRequiredAttrNames);
                    // Conflicting records update the LDAP entries found in ldapEntryMap by their
                    // match keys, rebuilt from the parent chains copyValue kept.
                    ldapBatchModify(ldapConnection, ldapEntryMap, ldapRequiredAttrNames, helper.getEntityMatchLdapAttrNames(),
                            helper.getSyncLdapAttrNames(), ldapModifyList, log);
                } else if (syncTask.getSyncDirection() == SyncTask.SYNC_DIRECTION_TWO_WAY) {
                    // ldap覆盖数据库
                    if (syncTask.getSyncConflitStrategy() == SyncTask.SYNC_CONFLIT_STRATEGY_LDAP_OVERWRITE_APP) {
                        // 1.1 数据库添加数据
                        List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, helper.getSyncLdapAttrDefinitions(),
                                helper.getSyncDbColumnDefinitions());
                        // Two-way with LDAP winning: records missing on either side are added to
                        // that side, nothing is deleted, and conflicts update the application from
                        // LDAP.
                        dbAddList = appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                        checkDbNotNullColumns(dbAddList, dbNotNullColumnNames);
                        if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                            serviceBatchAdd(dbAddList, syncApp, syncTask, log);
                        } else {
                            dbBatchAdd(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                    syncTask.getDbTable(), ArrayUtil.merge(helper.getSyncDbColumnNames(), helper.getDbSpecialColumnNames()),
                                    dbAddList, log);
                        }

                        // 1.2 ldap添加数据
                        List<FieldMap> ldapAddList = copyValue(dbOnlyRecordList, helper.getSyncDbColumnDefinitions(),
                                helper.getSyncLdapAttrDefinitions());
                        ldapAddList = appendSpecialValue(ldapAddList, helper.getLdapSpecialAttrNames(), helper.getLdapSpecialAttrMetas());
                        checkLdapNotNullAttrs(ldapAddList, ldapRequiredAttrNames);
                        ldapBatchAdd(ldapConnection, syncTask.getLdapEntityContainerDn(), syncTask.getLdapEntityClass(), syncTask.getLdapEntityRdnAttr(),
                                ldapRequiredAttrNames, ArrayUtil.merge(helper.getSyncLdapAttrNames(), helper.getLdapSpecialAttrNames()), ldapAddList, log);

                        // 1.3 数据库更新数据
                        List<FieldMap> dbUpdateList = copyValue(ldapConflitList, helper.getSyncLdapAttrDefinitions(),
                                helper.getSyncDbColumnDefinitions());
                        dbUpdateList = appendSpecialValue(dbUpdateList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                        checkDbNotNullColumns(dbUpdateList, dbNotNullColumnNames);
                        if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                            serviceBatchModify(dbUpdateList, syncApp, syncTask, log);
                        } else {
                            dbBatchModify(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                    syncTask.getDbTable(), helper.getSyncDbColumnNames(), helper.getEntityMatchDbColumnNames(), dbConflitList, dbUpdateList, log);
                        }
                            // 应用（数据库）覆盖ldap
                    } else if (syncTask.getSyncConflitStrategy() == SyncTask.SYNC_CONFLIT_STRATEGY_APP_OVERWRITE_LDAP) {
                        // 2.1 数据库添加数据
                        List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, helper.getSyncLdapAttrDefinitions(),
                                helper.getSyncDbColumnDefinitions());
                        // Two-way with the application winning: additions as in the branch above,
                        // but conflicts update LDAP from the application.
                        dbAddList = appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                        checkDbNotNullColumns(dbAddList, dbNotNullColumnNames);
                        if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                            serviceBatchAdd(dbAddList, syncApp, syncTask, log);
                        } else {
                            dbBatchAdd(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                    syncTask.getDbTable(), ArrayUtil.merge(helper.getSyncDbColumnNames(), helper.getDbSpecialColumnNames()),
                                    dbAddList, log);
                        }

                        // 2.2 ldap添加数据
                        List<FieldMap> ldapAddList = copyValue(dbOnlyRecordList, helper.getSyncDbColumnDefinitions(),
                                helper.getSyncLdapAttrDefinitions());
                        ldapAddList = appendSpecialValue(ldapAddList, helper.getLdapSpecialAttrNames(), helper.getLdapSpecialAttrMetas());
                        checkLdapNotNullAttrs(ldapAddList, ldapRequiredAttrNames);
                        ldapBatchAdd(ldapConnection, syncTask.getLdapEntityContainerDn(), syncTask.getLdapEntityClass(), syncTask.getLdapEntityRdnAttr(),
                                ldapRequiredAttrNames, ArrayUtil.merge(helper.getSyncLdapAttrNames(), helper.getLdapSpecialAttrNames()), ldapAddList, log);

                        // 2.3 ldap更新数据
                        List<FieldMap> ldapModifyList = copyValue(dbConflitList, helper.getSyncDbColumnDefinitions(),
                                helper.getSyncLdapAttrDefinitions());
                        ldapModifyList = appendSpecialValue(ldapModifyList, helper.getLdapSpecialAttrNames(), helper.getLdapSpecialAttrMetas());
                        checkLdapNotNullAttrs(ldapModifyList, ldapRequiredAttrNames);
                        ldapBatchModify(ldapConnection, ldapEntryMap, ldapRequiredAttrNames, helper.getEntityMatchLdapAttrNames(),
                                helper.getSyncLdapAttrNames(), ldapModifyList, log);
                            // 策略为：冲突记录不同步
                    } else if (syncTask.getSyncConflitStrategy() == SyncTask.SYNC_CONFLIT_STRATEGY_CONFLIT_NOT_SYNC) {
                        // 3.1 数据库添加数据
                        List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, helper.getSyncLdapAttrDefinitions(),
                                helper.getSyncDbColumnDefinitions());
                        // Conflicts are left alone here and only the additions in both directions
                        // run. A strategy matching none of the three branches writes nothing.
                        dbAddList = appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                        checkDbNotNullColumns(dbAddList, dbNotNullColumnNames);
                        if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                            serviceBatchAdd(dbAddList, syncApp, syncTask, log);
                        } else {
                            dbBatchAdd(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                    syncTask.getDbTable(), ArrayUtil.merge(helper.getSyncDbColumnNames(), helper.getDbSpecialColumnNames()),
                                    dbAddList, log);
                        }

                        // 3.2 ldap添加数据
                        List<FieldMap> ldapAddList = copyValue(dbOnlyRecordList, helper.getSyncDbColumnDefinitions(),
                                helper.getSyncLdapAttrDefinitions());
                        ldapAddList = appendSpecialValue(ldapAddList, helper.getLdapSpecialAttrNames(), helper.getLdapSpecialAttrMetas());
                        checkLdapNotNullAttrs(ldapAddList, ldapRequiredAttrNames);
                        ldapBatchAdd(ldapConnection, syncTask.getLdapEntityContainerDn(), syncTask.getLdapEntityClass(), syncTask.getLdapEntityRdnAttr(),
                                ldapRequiredAttrNames, ArrayUtil.merge(helper.getSyncLdapAttrNames(), helper.getLdapSpecialAttrNames()), ldapAddList, log);
                    }
                }
            } else {
                // Notify access ignores the direction: application-only rows are reported under
                // delete, converted LDAP-only records with special values under add, and converted
                // conflicts under modify, all in one POST.
                JSONObject resultObj = new JSONObject();
                // 1 数据库中添加数据
                List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, helper.getSyncLdapAttrDefinitions(),
                        helper.getSyncDbColumnDefinitions());
                dbAddList = appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                checkDbNotNullColumns(dbAddList, dbNotNullColumnNames);
                // 2 数据库中数据修改
                List<FieldMap> dbUpdateList = copyValue(ldapConflitList, helper.getSyncLdapAttrDefinitions(),
                        helper.getSyncDbColumnDefinitions());
                // The modify list gets no special values here, unlike the add list.
                checkDbNotNullColumns(dbUpdateList, dbNotNullColumnNames);

                prepareData(resultObj, "delete", dbOnlyRecordList);
                prepareData(resultObj, "add", dbAddList);
                prepareData(resultObj, "modify", dbUpdateList);
                notifyBatchSync(resultObj, syncTask, log);
            }

            // Results are carried in the log's details and counters, not in the return value's
            // identity.
            return log;
        }
    }

    /**
     * Stores the records under category as a JSON array of flat objects; a null or empty list
     * yields an empty array, and a blank category stores nothing.
     */
    private void prepareData(JSONObject jsonObj, String category, List<FieldMap> dbRecordList) {

        if (StringUtils.isBlank(category)) {
            return;
        }

        if (jsonObj == null) {
            jsonObj = new JSONObject();
        }
        JSONArray jsonArray = new JSONArray();

        if (!CollectionUtils.isEmpty(dbRecordList)) {
            for (FieldMap fieldMap : dbRecordList) {
                jsonArray.add(getEntityJson(fieldMap));
            }
        }
        jsonObj.put(category, jsonArray);
    }

    /**
     * The caller owns the returned connection; entitySync, memberSync and checkLdapAttr close it
     * with try-with-resources.
     */
    private LDAPConnection getLdapConnection(SyncApp syncApp) {
        return ldapGenericDao.getConnection(syncApp.getLdapServer(), syncApp.getLdapPort(), syncApp.getLdapBindUser(),
                syncApp.getLdapBindPassword());
    }

    /**
     * Fetches application rows with a GET and turns each JSON object element into a FieldMap,
     * skipping other elements. With a data key, an array under it is used, a missing key gives no
     * rows, and any other value falls back to reading the whole response as an array; without a
     * key the whole response is read as an array. Example: key data and body {"data":[{"id":"1"}]}
     * give one row {id: 1}. The result is never null.
     */
    private List<FieldMap> getEntityRowList(
                                            String syncRestServiceUrl,
                                            String realDataKey) {

        List<FieldMap> entityRowList = null;
        String entityListString = HttpRequestHelper.jsonRequest(syncRestServiceUrl, RequestMethod.GET, null);

        JSONObject jsonObj = JSON.parseObject(entityListString);
        JSONArray entityListJson = null;
        if (!StringUtils.isBlank(realDataKey)) {
            Object arrayObj = jsonObj.get(realDataKey);
            if (arrayObj instanceof JSONArray) {
                entityListJson = (JSONArray) arrayObj;
            }

            if (arrayObj == null) {
                entityListJson = new JSONArray();
            }
        }

        entityListJson = entityListJson == null ? JSON.parseArray(entityListString) : entityListJson;
        if (!CollectionUtils.isEmpty(entityListJson)) {
            entityRowList = new ArrayList<>();
            for (Object obj : entityListJson) {
                if (obj instanceof JSONObject) {
                    JSONObject json = (JSONObject) obj;
                    FieldMap map = getEntityFieldMap(json);
                    if (map != null) {
                        entityRowList.add(map);
                    }
                }
            }
        }
        return entityRowList == null ? new ArrayList<>() : entityRowList;
    }

    /**
     * Copies every top-level key with its value as fastjson's getString text, so nested objects
     * become JSON text; null input gives null.
     */
    FieldMap getEntityFieldMap(JSONObject json) {
        if (json == null) {
            return null;
        }

        FieldMap fieldMap = new FieldMap();
        for (String key : json.keySet()) {
            fieldMap.put(key, json.getString(key));
        }
        return fieldMap;
    }

    /**
     * Reverse of getEntityFieldMap: every key of the record becomes a property of a new JSON
     * object; null gives null.
     */
    JSONObject getEntityJson(FieldMap map) {
        if (map == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            json.put(key, map.get(key));
        }
        return json;
    }

    /**
     * 对条目中成员的同步主要是更新条目的成员属性
     */
    public SyncTaskLogEntity memberSync(SyncApp syncApp, SyncTask syncTask, SyncTaskLogEntity log) {

        // Synchronises memberships, each record being one subject–member pair. LDAP pairs come
        // from the subjects' member attribute and database pairs from rows holding subject and
        // member match columns, both keyed by subject values then member values. Database rows are
        // first resolved to LDAP entries; only resolved ones can be added to LDAP, and unresolved
        // ones count as check failures. The pair sets are then applied by direction.
        try (LDAPConnection ldapConnection = getLdapConnection(syncApp)) {
            SyncTaskHelper helper = syncTaskDmn.genHelper(syncTask);

            // Subjects need their match attributes, RDN attribute and member attribute; duplicates
            // are removed before querying.
            final String[] subjectNeededLdapAttrNames = ArrayUtil.distinct(
                    ArrayUtil.merge(helper.getEntityMatchLdapAttrNames(), new String[] { syncTask.getLdapEntityRdnAttr(),
                            syncTask.getLdapEntityMemberAttr() }));
            final String[] memberNeededLdapAttrNames = ArrayUtil.distinct(
                    ArrayUtil.append(helper.getMemberMatchLdapAttrNames(), syncTask.getLdapMemberRdnAttr()));

            // 0. 准备工作
            String recordSubjectDnName = "__subject_dn_", recordMemberDnName = "__member_dn_";
            // Prefixing member match names, so uid becomes __member_uid, keeps subject and member
            // values apart in one record even when both use the same attribute.
            String[] recordMemberMatchLdapAttrNames = helper.getMemberMatchLdapAttrNames().clone();
            for (int i = 0; i < recordMemberMatchLdapAttrNames.length; i++) {
                recordMemberMatchLdapAttrNames[i] = "__member_" + recordMemberMatchLdapAttrNames[i];
            }

            // 匹配字段（先添加主体，dn）
            String[] recordMatchLdapAttrNames = ArrayUtil.merge(helper.getEntityMatchLdapAttrNames(),
                    recordMemberMatchLdapAttrNames);
            // Subject columns come before member columns, the order entry2memberMap uses for LDAP
            // keys, so equal pairs get equal keys.
            String[] recordMatchDbColumnNames = ArrayUtil.merge(helper.getEntityMatchDbColumnNames(),
                    helper.getMemberMatchDbColumnNames());
            String[] recordNeededDbColumnNames = ArrayUtil
                    .distinct(ArrayUtil.merge(recordMatchDbColumnNames, helper.getDbSpecialColumnNames()));

            // Defaults to every needed column; for database access when the database may be
            // written, JdbcExecuter.checkRequiredColumns narrows it.
            String[] dbNotNullColumnNames = recordNeededDbColumnNames;
            if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE != syncApp.getSyncDataAccessType()
                    && syncTask.getSyncDirection() != SyncTask.SYNC_DIRECTION_APP_TO_LDAP) {
                dbNotNullColumnNames = JdbcExecuter.checkRequiredColumns(syncApp.getDbDriver(), syncApp.getDbUrl(),
                        syncApp.getDbUser(), syncApp.getDbPassword(), syncTask.getDbTable(), dbNotNullColumnNames);
            }

            // 1. 获取Ldap数据
            // 1.1 主条目
            List<SearchResultEntry> ldapSubjectEntryList = ldapGenericDao.query(ldapConnection,
                    syncTask.getLdapEntityContainerDn(), SearchScope.SUB, syncTask.getLdapEntityClass(),
                    subjectNeededLdapAttrNames);
            // Subjects are keyed by their match values alone, so a row's subject columns can be
            // looked up directly below.
            Map<String, Entry> ldapSubjectEntryMatchMap = entryList2map(ldapSubjectEntryList, helper.getEntityMatchLdapAttrNames(),
                    syncTask.getLdapMemberContainerDn(), null);
            entryList2dnMap(ldapSubjectEntryList);

            // 1.2 成员条目
            List<SearchResultEntry> ldapMemberEntryList = ldapGenericDao.query(ldapConnection,
                    syncTask.getLdapMemberContainerDn(), SearchScope.SUB, syncTask.getLdapMemberClass(),
                    memberNeededLdapAttrNames);
            Map<String, Entry> ldapMemberEntryMatchMap = entryList2map(ldapMemberEntryList,
                    helper.getMemberMatchLdapAttrNames(), syncTask.getLdapMemberContainerDn(), null);
            // Member attribute values are DNs; this map turns each into its member entry for
            // entry2memberMap.
            Map<String, Entry> ldapMemberEntryDnMap = entryList2dnMap(ldapMemberEntryList);

            // 1.3 进行封装
            RecordMap ldapRecordMap = entry2memberMap(ldapSubjectEntryList, syncTask.getLdapEntityRdnAttr(),
                    recordSubjectDnName, helper.getEntityMatchLdapAttrNames(), syncTask.getLdapEntityMemberAttr(),
                    ldapMemberEntryDnMap, syncTask.getLdapMemberRdnAttr(), recordMemberDnName,
                    helper.getMemberMatchLdapAttrNames(), recordMemberMatchLdapAttrNames);

            // 2. 获取数据库数据
            List<FieldMap> entityRowList;
            // Only REST service access reads through HTTP here; every other access type queries
            // the database table.
            if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                entityRowList = getEntityRowList(syncTask.getSyncRestServiceUrl(), syncApp.getActualDataFieldNameInResult());
            } else {
                entityRowList = JdbcExecuter.simpleQuery(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                        syncTask.getDbTable(), recordNeededDbColumnNames);
            }
            RecordMap dbRecordMap = rowList2map(entityRowList, recordMatchDbColumnNames, helper.getTreeFieldMap());

            // 需要进行同步的结果集
            List<FieldMap> ldapOnlyRecordList = new ArrayList<>(), dbOnlyRecordList = new ArrayList<>();

            // success counts rows resolved to both a subject and a member entry, and the rest
            // become the database check fail count. Example: 10 rows with 7 resolved give a fail
            // count of 3.
            int success = 0;
            for (Map.Entry<String, FieldMap> dbRow : dbRecordMap.entrySet()) {
                FieldMap fieldMap = dbRow.getValue();
                // 1. dn与数据库记录的匹配
                // 1.1 主体匹配
                String subjectKey = "";
                // The subject key is built from the database match columns in order and must equal
                // the key entryList2map built from the LDAP match attributes.
                for (String columnName : helper.getEntityMatchDbColumnNames()) {
                    String value = fieldMap.get(columnName);
                    if (value == null) {
                        log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_CHECK, 2,
                                fieldMap.toString(), null, "匹配字段[" + columnName + "]的值为null");
                        // null marks an unresolved row after its detail is logged; the if below
                        // then skips it.
                        subjectKey = null;
                        break;
                    } else {
                        subjectKey = LdapHelper.concatKey(subjectKey, value);
                    }
                }
                if (subjectKey != null) {
                    Entry ldapSubjectEntry = ldapSubjectEntryMatchMap.get(subjectKey);
                    if (ldapSubjectEntry == null) {
                        log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_CHECK, 2,
                                fieldMap.toString(), null, "在ldap中不存在匹配字段" + JSON.toJSONString(helper.getEntityMatchDbColumnNames()) + "的值对应的条目");
                        continue;
                    }

                    // 1.2 成员匹配
                    String memberKey = "";
                    for (String columnName : helper.getMemberMatchDbColumnNames()) {
                        String value = fieldMap.get(columnName);
                        if (value == null) {
                            log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_CHECK, 2,
                                    fieldMap.toString(), null, "匹配字段[" + columnName + "]的值为null");
                            memberKey = null;
                            break;
                        } else {
                            memberKey = LdapHelper.concatKey(memberKey, value);
                        }
                    }

                    if (memberKey == null) {
                        continue;
                    }

                    Entry ldapMemberEntry = ldapMemberEntryMatchMap.get(memberKey);
                    if (ldapMemberEntry == null) {
                        log.addDetail(SyncTaskLogDetailEntity.TYPE_DB_CHECK, 2,
                                fieldMap.toString(), null, "在ldap中不存在匹配字段" + JSON.toJSONString(helper.getMemberMatchDbColumnNames()) + "的值对应的条目");
                        continue;
                    }

                    // The resolved DNs are written into the row so batchAddMembers can use them if
                    // the row is application-only.
                    fieldMap.put(recordSubjectDnName, ldapSubjectEntry.getDN());
                    fieldMap.put(recordMemberDnName, ldapMemberEntry.getDN());
                    success++;

                    // Only resolved rows can join dbOnlyRecordList.
                    FieldMap ldapRecord = ldapRecordMap.get(dbRow.getKey());
                    if (ldapRecord == null) {
                        dbOnlyRecordList.add(dbRow.getValue());
                    }
                }
            }
            log.setDbCheckFailCount(dbRecordMap.size() - success);

            // LDAP pairs with no database row under the same key are LDAP-only.
            for (Map.Entry<String, FieldMap> ldapRecordEntry : ldapRecordMap.entrySet()) {
                FieldMap dbRecord = dbRecordMap.get(ldapRecordEntry.getKey());
                if (dbRecord == null) {
                    ldapOnlyRecordList.add(ldapRecordEntry.getValue());
                }
            }

            // 3. 同步
            if (SyncApp.SYNC_DATA_ACCESS_TYPE_NOTIFY != syncApp.getSyncDataAccessType()) {
                // LDAP to app: application-only pairs are deleted, and LDAP-only pairs are renamed
                // to database columns, given special values and inserted; the not-null check runs
                // only for database access.
                if (syncTask.getSyncDirection() == SyncTask.SYNC_DIRECTION_LDAP_TO_APP) {
                    if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                        serviceBatchDelete(dbOnlyRecordList, syncApp, syncTask, ArrayUtil.distinct(recordMatchDbColumnNames), log);
                    } else {
                        dbBatchDelete(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                syncTask.getDbTable(), recordMatchDbColumnNames, dbOnlyRecordList, log);
                    }
                    List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, recordMatchLdapAttrNames, recordMatchDbColumnNames);
                    appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                    if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                        serviceBatchAdd(dbAddList, syncApp, syncTask, log);
                    } else {
                        checkDbNotNullColumns(dbAddList, dbNotNullColumnNames);
                        dbBatchAdd(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                syncTask.getDbTable(), recordNeededDbColumnNames, dbAddList, log);
                    }

                } else if (syncTask.getSyncDirection() == SyncTask.SYNC_DIRECTION_APP_TO_LDAP) {
                    // App to LDAP: LDAP-only memberships are removed from their subjects and
                    // application-only ones added, filling the delete and the add counters.
                    // Two-way below only adds, on both sides.
                    batchDeleteMembers(ldapConnection, syncTask.getLdapEntityContainerDn(), recordSubjectDnName,
                            syncTask.getLdapEntityMemberAttr(), syncTask.getLdapMemberContainerDn(), recordMemberDnName, ldapOnlyRecordList, log);
                    batchAddMembers(ldapConnection, syncTask.getLdapEntityContainerDn(), recordSubjectDnName,
                            syncTask.getLdapEntityMemberAttr(), syncTask.getLdapMemberContainerDn(), recordMemberDnName, dbOnlyRecordList, log);
                } else if (syncTask.getSyncDirection() == SyncTask.SYNC_DIRECTION_TWO_WAY) {
                    List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, recordMatchLdapAttrNames, recordMatchDbColumnNames);
                    appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());
                    if (SyncApp.SYNC_DATA_ACCESS_TYPE_SERVICE == syncApp.getSyncDataAccessType()) {
                        serviceBatchAdd(dbAddList, syncApp, syncTask, log);
                    } else {
                        checkDbNotNullColumns(dbAddList, dbNotNullColumnNames);
                        dbBatchAdd(syncApp.getDbDriver(), syncApp.getDbUrl(), syncApp.getDbUser(), syncApp.getDbPassword(),
                                syncTask.getDbTable(), recordNeededDbColumnNames, dbAddList, log);
                    }

                    batchAddMembers(ldapConnection, syncTask.getLdapEntityContainerDn(), recordSubjectDnName,
                            syncTask.getLdapEntityMemberAttr(), syncTask.getLdapMemberContainerDn(), recordMemberDnName, dbOnlyRecordList, log);
                }
            } else {
                // Notify access reports application-only pairs under delete and converted
                // LDAP-only pairs under add in one POST; memberships have no modify list.
                JSONObject resultObj = new JSONObject();
                List<FieldMap> dbAddList = copyValue(ldapOnlyRecordList, recordMatchLdapAttrNames, recordMatchDbColumnNames);
                appendSpecialValue(dbAddList, helper.getDbSpecialColumnNames(), helper.getDbSpecialColumnMetas());

                prepareData(resultObj, "delete", dbOnlyRecordList);
                prepareData(resultObj, "add", dbAddList);
                notifyBatchSync(resultObj, syncTask, log);
            }

            return log;
        }
    }

    /**
     * Throws a BusinessException at the first record with a null in any required column, which,
     * called from sync, ends the run with status 2 before the batch is written. An empty list or
     * column array passes.
     */
    public void checkDbNotNullColumns(List<FieldMap> dbDataList, String[] dbNotNullColumns) {
        for (int i = 0; i < dbDataList.size(); i++) {
            FieldMap record = dbDataList.get(i);
            for (String fieldName : dbNotNullColumns) {
                if (record.get(fieldName) == null) {
                    throw new BusinessException("数据{0}中必填字段[{1}]为null：请在数据库特有字段配置中对字段[{1}]进行初始化，或者ldap条目中增加与字段[{1}]对应的属性", record, fieldName);
                }
            }
        }
    }

    /**
     * Same check for required LDAP attributes before adds and modifies; names are looked up in the
     * record exactly as given.
     */
    public void checkLdapNotNullAttrs(List<FieldMap> ldapDataList, String[] ldapNotNullAttrs) {
        for (int i = 0; i < ldapDataList.size(); i++) {
            FieldMap record = ldapDataList.get(i);
            for (String fieldName : ldapNotNullAttrs) {
                if (record.get(fieldName) == null) {
                    throw new BusinessException("数据{0}中必填属性[{1}]为null：请在ldap特有属性配置中对属性[{1}]进行初始化，或者设置数据库中与属性[{1}]对应的字段为非null的值", record, fieldName);
                }
            }
        }
    }
}
