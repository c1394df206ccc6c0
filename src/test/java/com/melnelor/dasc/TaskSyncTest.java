/*
 * Runs whole syncs and checks their effect on both sides: the in-memory directory and the H2
 * application database, or the record list of the app service. Each test shapes the data first
 * with SQL, LDAP edits or service records, then creates an app and a task with overrides on the
 * fixture defaults and reads the returned log. A few tests call SyncSvc directly to reach syncApp
 * and the attribute checks that bypass HTTP. Where one test covers several settings, it calls
 * reset() between them, which clears the directory, the database and the records but keeps the
 * apps already created.
 */
package com.melnelor.dasc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.base.common.helper.EncryptHelper;
import com.melnelor.dasc.sync.generic.api.SyncSvc;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogEntity;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Jobs 13 to 18: a task's sync against the directory, the application database and the app
 * service stand-in.
 */
public class TaskSyncTest extends SyncFixture {

    /**
     * The seeded group, read to check its member values.
     */
    static final String ADMINS = "cn=admins,ou=groups,dc=example,dc=com";

    @Autowired
    SyncSvc syncSvc;

    /**
     * The seeded directory holds alice and bob. After the run, alice is added, bob's username
     * follows LDAP, and carol, who has no entry, is deleted, which makes the 3 details. dave has
     * status 0 and so falls outside the filter status=1; his row is neither matched nor deleted.
     */
    @Test
    public void ldapToDatabaseAddsModifiesAndDeletesRows() {
        // With status NOT NULL, alice's insert only succeeds because dbSpecialColumns supplies
        // status=1.
        db.execute("ALTER TABLE app_user ALTER COLUMN status SET NOT NULL");
        user("bob", "Robert", "Builder", "bob@example.com");
        user("carol", "Carol", "Cook", "carol@example.com");
        db.update("INSERT INTO app_user (userid, status) VALUES ('dave', 0)");
        JSONObject log = sync(addTask(addApp(), "dbSpecialColumns", "guid=@guid(),status=1,created=@datetime(),seq=@sql(6*7)",
                "syncFilterConditions", "status=1"));
        assertEquals(1, log.getIntValue("status"));
        assertEquals(3, log.getJSONArray("details").size());
        assertEquals("Alice", row("alice").get("username"));
        assertEquals(36, row("alice").get("guid").toString().length());
        assertEquals(1, row("alice").get("status"));
        assertNotNull(row("alice").get("created"));
        // @sql(6*7) stores the expression's value, 42.
        assertEquals(42, row("alice").get("seq"));
        assertEquals("Bob", row("bob").get("username"));
        assertNull(row("carol"));
        assertNotNull(row("dave"));
    }

    /**
     * From the database to LDAP: alice has no row, so her entry is deleted; bob's cn becomes
     * Robert; carol gets a new entry with the special attributes and the two encoded password
     * values.
     */
    @Test
    public void databaseToLdapAddsModifiesAndDeletesEntries() throws Exception {
        user("bob", "Robert", "Builder", "bob@example.com");
        user("carol", "Carol", "Cook", "carol@example.com");
        db.update("UPDATE app_user SET pwd = 'secret' WHERE userid = 'carol'");
        JSONObject log = sync(addTask(addApp(), "syncDirection", 2, "ldapSpecialAttrs", "objectclass=inetorgperson,description=Synced",
                "syncFieldMaps", "uid=userid,cn=username,sn=surname,mail=email,userpassword=pwd@sha_alg(),title=pwd@aes(Key)"));
        assertEquals(1, log.getIntValue("status"));
        assertNull(ldap.getEntry("uid=alice," + PEOPLE));
        assertEquals("Robert", ldapValue("uid=bob," + PEOPLE, "cn"));
        Entry carol = ldap.getEntry("uid=carol," + PEOPLE);
        assertTrue(carol.hasAttributeValue("objectClass", "inetOrgPerson"));
        assertEquals("Synced", carol.getAttributeValue("description"));
        // The title value must equal EncryptHelper.encrypt of the password with the key named in
        // @aes(Key).
        assertEquals(EncryptHelper.encrypt("secret", "Key"), carol.getAttributeValue("title"));
        // userPassword is expected as "{SHA}" followed by the Base64 of the SHA-1 digest of the
        // UTF-8 password.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest("secret".getBytes("UTF-8"));
        assertEquals("{SHA}" + Base64.getEncoder().encodeToString(sha), carol.getAttributeValue("userPassword"));
    }

    /**
     * Rows are inserted child first, qa before its parent rd, so the run must create parents
     * before children. Each entry's DN nests under its parent's, giving ou=qa,ou=rd,ou=hq under
     * the container.
     */
    @Test
    public void treeTaskNestsChildrenUnderParentsAndASecondRunChangesNothing() throws Exception {
        db.execute("CREATE TABLE dept (code VARCHAR(20), name VARCHAR(40), parentcode VARCHAR(20))");
        db.update("INSERT INTO dept VALUES ('qa', '测试部', 'rd'), ('hq', '总部', NULL), ('rd', '研发部', 'hq')");
        String task = addTask(addApp(), "syncDirection", 2, "dbTable", "dept", "ldapEntityContainerDn", "o=depts,dc=example,dc=com",
                "ldapEntityClass", "organizationalUnit", "ldapEntityRdnAttr", "ou", "entityMatchFieldsMap", "ou=code",
                "syncFieldMaps", "ou=code,description=name", "appGenerateTreeFieldMap", "parentcode=code");
        assertEquals(3, sync(task).getIntValue("ldapAddSuccessCount"));
        assertEquals("测试部", ldapValue("ou=qa,ou=rd,ou=hq,o=depts,dc=example,dc=com", "description"));
        // A second run with nothing changed writes no details; after one name changes, exactly one
        // modify follows.
        assertTrue(sync(task).getJSONArray("details").isEmpty());
        db.update("UPDATE dept SET name = '质量部' WHERE code = 'qa'");
        assertEquals(1, sync(task).getIntValue("ldapModifySuccessCount"));
        assertEquals("质量部", ldapValue("ou=qa,ou=rd,ou=hq,o=depts,dc=example,dc=com", "description"));
    }

    /**
     * A two-way run on each conflict strategy. Bob differs between the two sides, alice exists
     * only in LDAP and carol only in the database. Strategies 1 and 2 settle bob's name to one
     * side; strategies 3 and 4 leave both values. Only strategy 4 adds neither alice nor carol.
     */
    @Test
    public void twoWaySyncFollowsTheConflictStrategy() throws Exception {
        String app = addApp();
        // strategy, bob's name then in the database and in the directory
        String[][] cases = {{"1", "Bob", "Bob"}, {"2", "Robert", "Robert"}, {"3", "Robert", "Bob"}, {"4", "Robert", "Bob"}};
        for (String[] each : cases) {
            // reset recreates app_user without the NOT NULL, so it is set again after the inserts.
            reset();
            user("bob", "Robert", "Builder", "bob@example.com");
            user("carol", "Carol", "Cook", "carol@example.com");
            db.execute("ALTER TABLE app_user ALTER COLUMN status SET NOT NULL");
            // sn is not mapped, so ldapSpecialAttrs supplies it for carol's new inetOrgPerson
            // entry, whose schema requires sn.
            assertEquals(1, sync(addTask(app, "syncDirection", 3, "syncConflitStrategy", Integer.valueOf(each[0]), "dbSpecialColumns", "status=1",
                    "syncFieldMaps", "uid=userid,cn=username,mail=email", "ldapSpecialAttrs", "sn=Unknown")).getIntValue("status"));
            assertEquals(each[1], row("bob").get("username"));
            assertEquals(each[2], ldapValue("uid=bob," + PEOPLE, "cn"));
            boolean adds = !"4".equals(each[0]);
            assertEquals(adds, row("alice") != null);
            assertEquals(adds, ldap.getEntry("uid=carol," + PEOPLE) != null);
        }
    }

    /**
     * dave already exists as an account entry, not as inetOrgPerson, so the run does not match him
     * and his add fails on the taken DN while erin is still added. Status 3 marks a run with some
     * failures.
     */
    @Test
    public void failedRecordsAreLoggedWhileTheOthersGoThrough() throws Exception {
        ldap.add("dn: uid=dave," + PEOPLE, "objectClass: account", "uid: dave");
        user("dave", "Dave", "Doe", "dave@example.com");
        user("erin", "Erin", "Eve", "erin@example.com");
        JSONObject log = sync(addTask(addApp(), "syncDirection", 2));
        assertEquals(3, log.getIntValue("status"));
        assertEquals(1, log.getIntValue("ldapAddFailCount"));
        assertNotNull(ldap.getEntry("uid=erin," + PEOPLE));

        reset();
        // Shortening username makes two of the directory users fail their database insert. The run
        // still ends with status 3, not an error answer.
        db.execute("ALTER TABLE app_user ALTER COLUMN username VARCHAR(4)");
        log = sync(addTask(addApp()));
        assertEquals(3, log.getIntValue("status"));
        assertEquals(2, log.getIntValue("dbAddFailCount"));
        assertNull(row("bob"));
    }

    /**
     * Some failures stop the whole run, and the sync call then answers with a message instead of a
     * log: a required email that alice now lacks, and a task type of 3.
     */
    @Test
    public void aRunThatCannotGoOnAnswersTheCodesMessage() throws Exception {
        String app = addApp();
        db.execute("ALTER TABLE app_user ALTER COLUMN email SET NOT NULL");
        ldap.modify("uid=alice," + PEOPLE, new Modification(ModificationType.DELETE, "mail"));
        String message = get("tasks/" + addTask(app) + "/sync").getString("message");
        assertTrue(message, message.contains("中必填字段[email]为null"));
        assertEquals("任务[用户同步]的类型[3]不正确", get("tasks/" + addTask(app, "syncType", 3) + "/sync").getString("message"));
    }

    /**
     * With syncDataAccessType 2, the sync reads and writes the records through the REST service.
     * In the first app, records are matched by serviceDataIdFieldName.
     */
    @Test
    public void restServiceAppAddsModifiesAndDeletesRecords() {
        records.add(json("userid", "bob", "username", "Robert", "surname", "Builder", "email", "bob@example.com"));
        records.add(json("userid", "carol", "username", "Carol", "surname", "Cook", "email", "carol@example.com"));
        String app = addApp("syncDataAccessType", 2, "serviceDataIdFieldName", "userid", "actualDataFieldNameInResult", "data");
        JSONObject log = sync(addTask(app, "syncRestServiceUrl", serviceUrl("/records")));
        assertEquals(1, log.getIntValue("status"));
        // After the run, carol's record is removed, bob is changed and alice is added at the end.
        assertEquals(Arrays.asList("bob", "alice"), Arrays.asList(records.getJSONObject(0).getString("userid"), records.getJSONObject(1).getString("userid")));
        assertEquals("Bob", records.getJSONObject(0).getString("username"));
        HashSet<String> types = new HashSet<>();
        log.getJSONArray("details").forEach(detail -> types.add(((JSONObject) detail).getString("typeName")));
        assertEquals(new HashSet<>(Arrays.asList("db删除", "db添加", "db修改")), types);

        records.add(json("userid", "carol", "username", "Carol", "surname", "Cook", "email", "carol@example.com"));
        // A second app without serviceDataIdFieldName still deletes the re-added carol, bringing
        // the records back to 2.
        String byMatch = addApp("syncDataAccessType", 2, "actualDataFieldNameInResult", "data");
        assertEquals(1, sync(addTask(byMatch, "syncRestServiceUrl", serviceUrl("/records"))).getIntValue("status"));
        assertEquals(2, records.size());

        records.clear();
        records.add(json("userid", "bob", "username", "Robert", "surname", "Builder", "email", "bob@example.com"));
        // A two-way run with strategy 1 gives bob the directory's name and adds alice to the
        // service.
        sync(addTask(app, "syncRestServiceUrl", serviceUrl("/records"), "syncDirection", 3, "syncConflitStrategy", 1));
        assertEquals("Bob", records.getJSONObject(0).getString("username"));
        assertEquals("alice", records.getJSONObject(1).getString("userid"));
    }

    /**
     * With syncDataAccessType 3, the changes are posted as one body to dataNotifyUrl, with add,
     * modify and delete lists, and the records themselves stay at 2.
     */
    @Test
    public void notificationAppPostsOneBodyWithItsLists() {
        records.add(json("userid", "bob", "username", "Robert", "surname", "Builder", "email", "bob@example.com"));
        records.add(json("userid", "carol", "username", "Carol", "surname", "Cook", "email", "carol@example.com"));
        String app = addApp("syncDataAccessType", 3, "actualDataFieldNameInResult", "data");
        sync(addTask(app, "syncRestServiceUrl", serviceUrl("/records"), "dataNotifyUrl", serviceUrl("/notify")));
        // A GET on /notify returns every body received so far; the last one belongs to this run.
        JSONArray received = JSON.parseArray(rest.getForObject(serviceUrl("/notify"), String.class));
        JSONObject body = received.getJSONObject(received.size() - 1);
        assertEquals("carol", body.getJSONArray("delete").getJSONObject(0).getString("userid"));
        assertEquals("alice", body.getJSONArray("add").getJSONObject(0).getString("userid"));
        assertEquals("Bob", body.getJSONArray("modify").getJSONObject(0).getString("username"));
        assertEquals(2, records.size());
    }

    /**
     * A relation task over admins' member values and user_group rows, run once per direction and
     * then against the service. The last pair in relation is syncDirection, so overwriting its
     * last slot switches the direction.
     */
    @Test
    public void relationTaskSyncsMembershipEachWay() throws Exception {
        String app = addApp();
        Object[] relation = {"syncType", 2, "dbTable", "user_group", "ldapEntityContainerDn", "ou=groups,dc=example,dc=com",
                "ldapEntityClass", "groupOfNames", "ldapEntityRdnAttr", "cn", "ldapEntityMemberAttr", "member",
                "entityMatchFieldsMap", "cn=groupCode", "ldapMemberContainerDn", PEOPLE, "ldapMemberClass", "inetOrgPerson",
                "ldapMemberRdnAttr", "uid", "memberMatchFieldsMap", "uid=userId", "syncDirection", 1};
        db.execute("CREATE TABLE user_group (groupcode VARCHAR(20), userid VARCHAR(40))");
        db.update("INSERT INTO user_group VALUES ('admins', 'bob')");
        assertEquals(1, sync(addTask(app, relation)).getIntValue("status"));
        // From LDAP to the database, the table ends up with only the seeded membership, alice, and
        // bob's row is removed.
        assertEquals(Arrays.asList("alice"), members());

        reset();
        db.execute("CREATE TABLE user_group (groupcode VARCHAR(20), userid VARCHAR(40))");
        db.update("INSERT INTO user_group VALUES ('admins', 'bob'), ('admins', 'carol')");
        ldap.add("dn: uid=carol," + PEOPLE, "objectClass: inetOrgPerson", "uid: carol", "cn: Carol", "sn: Cook");
        // bob is added to the group first so that the database-to-LDAP run must keep him, add
        // carol and drop alice.
        ldap.modify(ADMINS, new Modification(ModificationType.ADD, "member", "uid=bob," + PEOPLE));
        relation[relation.length - 1] = 2;
        assertEquals(1, sync(addTask(app, relation)).getIntValue("status"));
        assertEquals(new HashSet<>(Arrays.asList("uid=bob," + PEOPLE, "uid=carol," + PEOPLE)),
                new HashSet<>(Arrays.asList(ldap.getEntry(ADMINS).getAttributeValues("member"))));

        reset();
        db.execute("CREATE TABLE user_group (groupcode VARCHAR(20), userid VARCHAR(40))");
        db.update("INSERT INTO user_group VALUES ('admins', 'bob')");
        relation[relation.length - 1] = 3;
        assertEquals(1, sync(addTask(app, relation)).getIntValue("status"));
        // Two-way: each side gains the other's member, giving 2 members on each side.
        assertEquals(Arrays.asList("alice", "bob"), members());
        assertEquals(2, ldap.getEntry(ADMINS).getAttributeValues("member").length);

        reset();
        records.add(json("groupcode", "admins", "userid", "bob"));
        String service = addApp("syncDataAccessType", 2, "actualDataFieldNameInResult", "data");
        // ArrayUtils.addAll appends the service URL to the relation settings, whose syncDirection
        // is still 3.
        assertEquals(1, sync(addTask(service, ArrayUtils.addAll(relation, "syncRestServiceUrl", serviceUrl("/records")))).getIntValue("status"));
        assertEquals("alice", records.getJSONObject(1).getString("userid"));
        assertEquals(2, ldap.getEntry(ADMINS).getAttributeValues("member").length);
    }

    /**
     * dcc_user copies app_user's columns but no rows. syncApp runs both tasks, returns a log for
     * each and publishes one OrgChangedEvent per call; the second task fills dcc_user with the 2
     * seeded users.
     */
    @Test
    public void syncAppRunsEveryTaskOfTheAppAndPublishesOrgChanged() {
        db.execute("CREATE TABLE dcc_user AS SELECT * FROM app_user");
        String app = addApp();
        addTask(app);
        addTask(app, "dbTable", "DCC_USER");
        int published = Events.received.size();
        List<SyncTaskLogEntity> logs = syncSvc.syncApp(app);
        assertEquals(2, logs.size());
        assertEquals(Integer.valueOf(1), logs.get(1).getStatus());
        assertEquals(published + 1, Events.received.size());
        assertEquals(2, db.queryForObject("SELECT COUNT(*) FROM dcc_user", Integer.class).intValue());
    }

    /**
     * Calls the service directly: an attribute missing from the schema is refused on add and on
     * modify, and in both cases nothing is stored or changed.
     */
    @Test
    public void syncSvcRefusesAttributesTheSchemaLacksAndRollsBack() {
        String app = addApp();
        try {
            syncSvc.add(null, task(app, "uid=userid,nosuch=email"));
            fail();
        } catch (BusinessException e) {
            assertEquals("任务中配置的属性不正确，因为没有在Ldap中找到属性[nosuch]", e.getMessage());
        }
        assertTrue(get("tasks/list?appGuid=" + app).getJSONArray("data").isEmpty());

        String guid = syncSvc.add(null, task(app, "uid=userid,cn=username")).getGuid();
        assertEquals("uid=userid,mail=email", syncSvc.modify(guid, task(app, "uid=userid,mail=email")).getSyncFieldMaps());
        try {
            syncSvc.modify(guid, task(app, "nosuch=email"));
            fail();
        } catch (BusinessException e) {
            assertEquals("任务中配置的属性不正确，因为没有在Ldap中找到属性[nosuch]", e.getMessage());
        }
        assertEquals("uid=userid,mail=email", get("tasks/get?guid=" + guid).getJSONObject("data").getString("syncFieldMaps"));
    }

    /**
     * Builds the entity through fastjson from the same names the REST body uses.
     */
    private SyncTaskEntity task(String app, String syncFieldMaps) {
        return json("name", "任务", "appGuid", app, "syncType", 1, "ldapEntityClass", "inetOrgPerson",
                "entityMatchFieldsMap", "uid=userid", "syncFieldMaps", syncFieldMaps).toJavaObject(SyncTaskEntity.class);
    }

    /**
     * Sorted by userid, so the lists compare in a fixed order.
     */
    private List<String> members() {
        return db.queryForList("SELECT userid FROM user_group ORDER BY userid", String.class);
    }
}
