/*
 * Gives every test class one running service plus a shared LDAP directory, an application database
 * and the app service process, all started once per JVM in the static block. Before each test,
 * reset restores the directory from its LDIF seed, recreates the app_user table and empties the
 * service's record list. Tests talk to the service only through call, get, post and sync, which
 * prefix "/ldapSync/" and parse the whole JSON answer. addApp and addTask post default settings
 * that point at these servers, and later name-value pairs override those defaults. The helpers
 * row, user and ldapValue read and write both sides directly so that each test can arrange data
 * and check the results.
 */
package com.melnelor.dasc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnelor.dcc.security.api.account.OrgChangedEvent;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The service on a free port with its tables in memory, beside an in-memory LDAP directory seeded
 * from stubs/ldap/example.ldif, an H2 application database and the app service stand-in; each test
 * starts from the seed, an empty application database and no service records.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = {LdapSyncApplication.class, SyncFixture.Events.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:h2:mem:ldapsync")
public abstract class SyncFixture {

    // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive between connections, so the service
    // and the JdbcTemplate below see the same tables.
    static final String APP_DB = "jdbc:h2:mem:app;DB_CLOSE_DELAY=-1";
    static final String PEOPLE = "ou=people,dc=example,dc=com";
    // Static, so one directory and one service process serve every test class and every Spring
    // context in the run.
    static final InMemoryDirectoryServer ldap;
    // The same list is handed to the app service, so tests seed records here and later read the
    // changes the sync made.
    static final JSONArray records = new JSONArray();
    static final HttpServer service;

    static {
        try {
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
            // These are the bind credentials that addApp's defaults send.
            config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
            // Port 0 lets the system choose a free port; getListenPort later reports it.
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
            ldap = new InMemoryDirectoryServer(config);
            ldap.startListening();
            // Starts on a free port. The names given must match the settings tests use, such as
            // serviceDataIdFieldName userid and actualDataFieldNameInResult data.
            service = appservice.AppServiceStub.start(0, "userid", "data", records);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keeps the OrgChangedEvents the service publishes.
     */
    public static class Events {
        /**
         * Never cleared by reset, so tests compare its size before and after a run instead of its
         * absolute size.
         */
        static final List<OrgChangedEvent> received = new ArrayList<>();

        @EventListener
        public void on(OrgChangedEvent event) {
            received.add(event);
        }
    }

    @Autowired
    TestRestTemplate rest;

    // A separate connection to the application database, not the service's own datasource.
    final JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(APP_DB, "sa", ""));

    // The service's own tables are not reset, so apps and tasks from earlier tests remain; tests
    // only look up the guids they created themselves.
    @Before
    public void reset() throws Exception {
        // true clears the directory before importing, so entries added or changed by a test are
        // gone.
        ldap.importFromLDIF(true, "stubs/ldap/example.ldif");
        // Also drops the extra tables some tests create, such as dept, user_group and dcc_user.
        db.execute("DROP ALL OBJECTS");
        db.execute("CREATE TABLE app_user (userid VARCHAR(40) PRIMARY KEY, username VARCHAR(40), surname VARCHAR(40),"
                + " email VARCHAR(80), pwd VARCHAR(80), guid VARCHAR(40), status INT, created TIMESTAMP, seq INT)");
        records.clear();
    }

    /**
     * The whole JSON answer of an API call.
     */
    JSONObject call(HttpMethod method, String path, Object body) {
        // A null body is sent as an empty entity, which GET, DELETE and the duplicate call need.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        String json = body == null ? null : JSON.toJSONString(body);
        return JSON.parseObject(rest.exchange("/ldapSync/" + path, method, new HttpEntity<>(json, headers), String.class).getBody());
    }

    // Shorthand for call with GET and no body.
    JSONObject get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    // Shorthand for call with POST and the given body.
    JSONObject post(String path, Object body) {
        return call(HttpMethod.POST, path, body);
    }

    // Expects alternating name and value pairs, with each name a String. JSONObject(true) keeps
    // insertion order, so a later duplicate name replaces the earlier value in place.
    static JSONObject json(Object... namesAndValues) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return json;
    }

    /**
     * Adds an app on the directory and the application database (or service), with the given
     * settings over the defaults, and returns its guid.
     */
    String addApp(Object... settings) {
        // The defaults make the app reach the in-memory directory as its manager, on its chosen
        // port, and use direct database access (type 1) on APP_DB.
        JSONObject app = json("name", "测试应用", "ldapServer", "localhost", "ldapPort", String.valueOf(ldap.getListenPort()),
                "ldapBindUser", "cn=Directory Manager", "ldapBindPassword", "secret", "syncDataAccessType", 1,
                "dbDriver", "org.h2.Driver", "dbUrl", APP_DB, "dbUser", "sa", "dbPassword", "");
        app.putAll(json(settings));
        return post("apps/add", app).getJSONObject("data").getString("guid");
    }

    /**
     * Adds a user task (ldap->app, inetOrgPerson under ou=people to app_user) with the given
     * settings over the defaults, and returns its guid.
     */
    String addTask(String appGuid, Object... settings) {
        // syncType 1 with syncDirection 1 is an entity task from LDAP to the app. The match and
        // field maps pair each LDAP attribute with an app_user column as attr=column.
        JSONObject task = json("name", "用户同步", "syncType", 1, "syncDirection", 1, "dbTable", "app_user",
                "ldapEntityContainerDn", PEOPLE, "ldapEntityClass", "inetOrgPerson", "ldapEntityRdnAttr", "uid",
                "entityMatchFieldsMap", "uid=userid", "syncFieldMaps", "uid=userid,cn=username,sn=surname,mail=email");
        task.putAll(json(settings));
        JSONObject answer = post("tasks/add?appGuid=" + appGuid, task);
        return answer.getJSONObject("data").getString("guid");
    }

    JSONObject sync(String taskGuid) {
        // The answer's data is the run's log, with counts, status and details.
        return get("tasks/" + taskGuid + "/sync").getJSONObject("data");
    }

    String serviceUrl(String path) {
        // Built from the service's real port, since it was started on port 0.
        return "http://localhost:" + service.getAddress().getPort() + path;
    }

    void user(String uid, String name, String surname, String email) {
        // Each row is inserted with status 1, the value the filtered tests treat as active.
        db.update("INSERT INTO app_user (userid, username, surname, email, status) VALUES (?, ?, ?, ?, 1)", uid, name, surname, email);
    }

    Map<String, Object> row(String uid) {
        List<Map<String, Object>> rows = db.queryForList("SELECT * FROM app_user WHERE userid = ?", uid);
        // Returns null when no row exists, which the deletion checks rely on.
        return rows.isEmpty() ? null : rows.get(0);
    }

    String ldapValue(String dn, String attr) throws Exception {
        Entry entry = ldap.getEntry(dn);
        // Returns null for a missing entry, otherwise the attribute's first value.
        return entry == null ? null : entry.getAttributeValue(attr);
    }
}
