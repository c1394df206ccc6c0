/*
 * Drives the app, task, log and log-detail endpoints over HTTP and checks the JSON answers, using
 * the helpers and per-test reset inherited from SyncFixture. Failures come back as a message in
 * the answer rather than as an HTTP error, so each refusal is checked by comparing that message
 * text. Several tests first create an app and a task, run a sync to produce a log with details,
 * and then read or delete those records. Ordering checks compare positions found with indexOf.
 */
package com.melnelor.dasc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/**
 * Jobs 1 to 12 and 19 to 22: apps, tasks and logs through the REST API.
 */
public class LdapSyncControllerTest extends SyncFixture {

    /**
     * Asking for an unknown guid proves the context started and the app service answers with its
     * not-found message instead of failing.
     */
    @Test
    public void startsWithItsRealBeansJoined() {
        assertEquals("同步应用[none]不存在", get("apps/get?guid=none").getString("message"));
    }

    @Test
    public void prepareAppGivesTheDataAccessTypes() {
        // The test expects the data access types as an ordered list, so index 0 is the first type
        // and index 2 carries type number 3.
        JSONArray types = get("apps/prepare").getJSONObject("data").getJSONArray("syncDataAccessTypes");
        assertEquals("直接更改数据库", types.getJSONObject(0).getString("name"));
        assertEquals(3, types.getJSONObject(2).getIntValue("type"));
    }

    /**
     * Both refusals come from the Column rules applied before saving: a blank non-nullable field,
     * and text longer than the column length.
     */
    @Test
    public void addAppAndTaskValidateTheirFields() {
        JSONObject app = post("apps/add", json("name", "人力系统", "isAuto", true)).getJSONObject("data");
        // A guid of 36 characters matches the standard UUID text form, 32 hex digits plus 4
        // hyphens.
        assertEquals(36, app.getString("guid").length());
        // isAuto was sent as true but comes back false, so add does not take this flag from the
        // request body.
        assertFalse(app.getBoolean("isAuto"));
        // pinyinInitials is not sent; the service derives it from the name.
        assertEquals("rlxt", app.getString("pinyinInitials"));

        int apps = get("apps/list").getJSONArray("data").size();
        // The message follows the not-blank pattern "{0}的字段[{1}]不能为空", with the app's entity name
        // as {0} and the property name as {1}.
        assertEquals("同步应用的字段[name]不能为空", post("apps/add", json("name", "")).getString("message"));
        // An unchanged count shows that a refused add stores nothing.
        assertEquals(apps, get("apps/list").getJSONArray("data").size());

        // 41 characters is one more than the expected column length of 40, so only the length rule
        // fires.
        String longName = String.join("", Collections.nCopies(41, "x"));
        JSONObject refused = post("tasks/add?appGuid=" + app.getString("guid"), json("name", longName, "syncType", 1,
                "entityMatchFieldsMap", "uid=userid", "syncFieldMaps", "uid=userid"));
        assertEquals("同步任务的字段[name]长度不能超过40", refused.getString("message"));
        // The refused task must not appear in the app's task list.
        assertTrue(get("tasks/list?appGuid=" + app.getString("guid")).getJSONArray("data").isEmpty());
    }

    /**
     * The apps are added in reverse sortNo order, so the list order must come from sortNo and not
     * from insertion order.
     */
    @Test
    public void getAndListAppsAsDtosBySortNo() {
        String second = addApp("name", "第二", "sortNo", 2);
        String first = addApp("name", "第一", "sortNo", 1, "remark", "备注");
        JSONObject app = get("apps/get?guid=" + first).getJSONObject("data");
        assertEquals("dy", app.getString("pinyinInitials"));
        assertEquals("备注", app.getString("remark"));
        JSONArray list = get("apps/list").getJSONArray("data");
        assertTrue(indexOf(list, first) < indexOf(list, second));
    }

    /**
     * Changing the name also recomputes pinyinInitials, here from the new name.
     */
    @Test
    public void modifyAppUpdatesTheListedFields() {
        String guid = addApp();
        post("apps/modify?guid=" + guid, json("name", "新名称", "dbUrl", "jdbc:h2:mem:other", "syncDataAccessType", 2));
        JSONObject app = get("apps/get?guid=" + guid).getJSONObject("data");
        assertEquals("xmc", app.getString("pinyinInitials"));
        assertEquals("jdbc:h2:mem:other", app.getString("dbUrl"));
        assertEquals(2, app.getIntValue("syncDataAccessType"));
    }

    /**
     * While the app still owns a task, the delete is refused and the message lists the requested
     * guids as a JSON array; once the task is gone, the same request succeeds.
     */
    @Test
    public void deleteAppsIsRefusedWhileAnAppHasTasks() {
        String app = addApp();
        String task = addTask(app);
        assertEquals("AppGuids=[\"" + app + "\"]中存在有任务的App，因此不能删除。",
                post("apps/delete", Collections.singletonList(app)).getString("message"));
        post("tasks/delete", Collections.singletonList(task));
        assertTrue(post("apps/delete", Collections.singletonList(app)).getBoolean("success"));
        assertEquals("同步应用[" + app + "]不存在", get("apps/get?guid=" + app).getString("message"));
    }

    @Test
    public void prepareTaskGivesTypesDirectionsAndStrategies() {
        // The positions 1, 2 and 3 hold the second type, the third direction and the fourth
        // conflict strategy of each prepared list.
        JSONObject data = get("tasks/prepare").getJSONObject("data");
        assertEquals("关系", data.getJSONArray("syncTypes").getJSONObject(1).getString("name"));
        assertEquals("双向", data.getJSONArray("syncDirections").getJSONObject(2).getString("name"));
        assertEquals("所有记录不同步", data.getJSONArray("syncConflitStrategies").getJSONObject(3).getString("name"));
    }

    @Test
    public void addTaskChecksItsMaps() {
        String app = addApp();
        JSONObject task = json("name", "任务", "syncType", 1, "syncFieldMaps", "uid=userid");
        task.put("entityMatchFieldsMap", "uid");
        assertTrue(post("tasks/add?appGuid=" + app, task).getString("message").startsWith("实体匹配映射字符串格式错误"));
        task.put("entityMatchFieldsMap", "uid=userid");
        task.put("dbSpecialColumns", "code=@nosuch()");
        assertTrue(post("tasks/add?appGuid=" + app, task).getString("message").startsWith("不支持[@nosuch()]中的字段函数[nosuch]"));
        task.put("dbSpecialColumns", "code=@guid()");
        // The stored task carries the appGuid taken from the query parameter, not from the body.
        assertEquals(app, post("tasks/add?appGuid=" + app, task).getJSONObject("data").getString("appGuid"));
    }

    /**
     * A task with no conflict strategy lists a null strategy and the fallback strategy name, not
     * an error.
     */
    @Test
    public void getAndListTasksWithTheirNames() {
        String app = addApp();
        String guid = addTask(app, "remark", "一个备注", "sortNo", 2);
        String first = addTask(app, "sortNo", 1);
        JSONObject task = get("tasks/get?guid=" + guid).getJSONObject("data");
        assertEquals("实体", task.getString("syncTypeName"));
        assertEquals("ldap->应用", task.getString("syncDirectionName"));
        assertNull(task.getInteger("syncConflitStrategy"));
        assertEquals("未知", task.getString("syncConflitStrategyName"));
        assertEquals("一个备注", task.getString("remark"));
        assertEquals("yhtb", task.getString("pinyinInitials"));
        JSONArray list = get("tasks/list?appGuid=" + app).getJSONArray("data");
        // The task added second has sortNo 1, so it is listed first.
        assertEquals(Arrays.asList(first, guid), Arrays.asList(list.getJSONObject(0).getString("guid"), list.getJSONObject(1).getString("guid")));
        // Without appGuid, tasks/list returns the tasks of every app.
        assertTrue(indexOf(get("tasks/list").getJSONArray("data"), guid) >= 0);
    }

    /**
     * The copy gets its own guid and database id, a prefixed name and the same field maps.
     */
    @Test
    public void duplicateTaskMakesANewOne() {
        String guid = addTask(addApp());
        JSONObject source = get("tasks/get?guid=" + guid).getJSONObject("data");
        // duplicate takes no body, so null is sent.
        JSONObject copy = post("tasks/duplicate?guid=" + guid, null).getJSONObject("data");
        assertFalse(guid.equals(copy.getString("guid")));
        assertFalse(source.getInteger("id").equals(copy.getInteger("id")));
        assertEquals("复制:用户同步", copy.getString("name"));
        assertEquals(source.getString("syncFieldMaps"), copy.getString("syncFieldMaps"));
    }

    @Test
    public void modifyTaskUpdatesTheListedFields() {
        String guid = addTask(addApp());
        JSONObject task = get("tasks/get?guid=" + guid).getJSONObject("data");
        // putAll over the task as fetched sends every field, so only the listed ones change.
        task.putAll(json("name", "改名", "syncDirection", 3, "syncRestServiceUrl", "http://localhost/users",
                "dataNotifyUrl", "http://localhost/notify", "syncFilterConditions", "status=1", "appGenerateTreeFieldMap", "pid=id"));
        post("tasks/modify?guid=" + guid, task);
        JSONObject modified = get("tasks/get?guid=" + guid).getJSONObject("data");
        assertEquals("gm", modified.getString("pinyinInitials"));
        assertEquals("双向", modified.getString("syncDirectionName"));
        assertEquals("http://localhost/users", modified.getString("syncRestServiceUrl"));
        assertEquals("http://localhost/notify", modified.getString("dataNotifyUrl"));
        assertEquals("status=1", modified.getString("syncFilterConditions"));
        assertEquals("pid=id", modified.getString("appGenerateTreeFieldMap"));
    }

    /**
     * Deleting a task also removes its logs and every log detail filed under it.
     */
    @Test
    public void deleteTasksDeletesTheirLogsAndDetails() {
        String task = addTask(addApp());
        JSONObject log = sync(task);
        post("tasks/delete", Collections.singletonList(task));
        assertEquals("同步任务[" + task + "]不存在", get("tasks/get?guid=" + task).getString("message"));
        assertEquals("任务日志[" + log.getString("guid") + "]不存在", get("logs/" + log.getString("guid")).getString("message"));
        assertTrue(get("logDetails?taskGuid=" + task).getJSONArray("data").isEmpty());
    }

    /**
     * Each sync writes a new log, so the second one is the newer. Pages are numbered from 1: with
     * pageSize 1, page 2 holds the second-newest log, which is older.
     */
    @Test
    public void readLogsFilteredNewestFirstInPagesFromOne() {
        String app = addApp();
        String task = addTask(app);
        String older = sync(task).getString("guid");
        String newer = sync(task).getString("guid");
        assertEquals(task, get("logs/" + older).getJSONObject("data").getString("taskGuid"));
        JSONArray byTask = get("logs?taskGuid=" + task).getJSONArray("data");
        assertEquals(Arrays.asList(newer, older), Arrays.asList(byTask.getJSONObject(0).getString("guid"), byTask.getJSONObject(1).getString("guid")));
        assertEquals(2, get("logs?appGuid=" + app).getJSONArray("data").size());
        JSONObject page = get("logs/page?appGuid=" + app + "&pageIndex=2&pageSize=1").getJSONObject("data");
        assertEquals(2, page.getIntValue("totalElements"));
        assertEquals(older, page.getJSONArray("content").getJSONObject(0).getString("guid"));
        assertTrue(indexOf(get("logs").getJSONArray("data"), newer) >= 0);
    }

    /**
     * Logs can be deleted with a list of guids in the body or with one guid in the path; both
     * forms are used, and their details go with them.
     */
    @Test
    public void deleteLogsDeletesTheirDetails() {
        String task = addTask(addApp());
        String first = sync(task).getString("guid");
        String second = sync(task).getString("guid");
        call(HttpMethod.DELETE, "logs", Collections.singletonList(first));
        call(HttpMethod.DELETE, "logs/" + second, null);
        assertTrue(get("logs?taskGuid=" + task).getJSONArray("data").isEmpty());
        assertTrue(get("logDetails?taskGuid=" + task).getJSONArray("data").isEmpty());
    }

    /**
     * One run of the default task yields two details, and the same two are found by log, by app
     * and by task.
     */
    @Test
    public void readLogDetailsFilteredByAppTaskOrLog() {
        String app = addApp();
        String task = addTask(app);
        JSONObject log = sync(task);
        JSONArray details = get("logDetails?logGuid=" + log.getString("guid")).getJSONArray("data");
        assertEquals(2, details.size());
        JSONObject detail = get("logDetails/" + details.getJSONObject(0).getString("guid")).getJSONObject("data");
        assertEquals("db添加", detail.getString("typeName"));
        assertEquals("成功", detail.getString("statusName"));
        assertEquals(2, get("logDetails?appGuid=" + app).getJSONArray("data").size());
        JSONObject page = get("logDetails/page?taskGuid=" + task + "&pageIndex=1&pageSize=1").getJSONObject("data");
        // Two details at one per page make 2 pages.
        assertEquals(2, page.getIntValue("totalPages"));
    }

    /**
     * Deletes by a guid list and by path one each of the two stored details, which leaves none.
     */
    @Test
    public void deleteLogDetailsByTheirGuids() {
        String task = addTask(addApp());
        JSONArray details = sync(task).getJSONArray("details");
        String log = get("logs?taskGuid=" + task).getJSONArray("data").getJSONObject(0).getString("guid");
        JSONArray stored = get("logDetails?logGuid=" + log).getJSONArray("data");
        // The details returned by the sync call must match, in count, those stored under its log.
        assertEquals(details.size(), stored.size());
        call(HttpMethod.DELETE, "logDetails", Collections.singletonList(stored.getJSONObject(0).getString("guid")));
        call(HttpMethod.DELETE, "logDetails/" + stored.getJSONObject(1).getString("guid"), null);
        assertTrue(get("logDetails?logGuid=" + log).getJSONArray("data").isEmpty());
    }

    /**
     * Linear search by guid; it returns -1 when the guid is absent, so an index of at least 0
     * means the guid is listed.
     */
    private static int indexOf(JSONArray list, String guid) {
        for (int i = 0; i < list.size(); i++) {
            if (guid.equals(list.getJSONObject(i).getString("guid"))) {
                return i;
            }
        }
        return -1;
    }
}
