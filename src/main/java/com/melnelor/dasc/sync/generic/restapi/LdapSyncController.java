/*
 * Exposes HTTP endpoints under /ldapSync for managing sync apps and sync tasks, running a task,
 * and reading or deleting its execution log summaries and log details. Each handler hands its
 * parameters to one injected domain object or to SyncSvc, then wraps the returned value (or
 * nothing) with the inherited success method into the String body that @ResponseBody writes out.
 * App and task reads go through BeanHelper.copyProperties into DTO types, while log summary and
 * detail reads return JPA entities unchanged. The class-level @Transactional puts all the domain
 * calls made by one request into one transaction.
 */
package com.melnelor.dasc.sync.generic.restapi;

import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.bdf.base.common.result.Result;
import com.melnelor.bdf.framework.core.controller.LoggedonController;
import com.melnelor.dasc.sync.generic.api.SyncApp;
import com.melnelor.dasc.sync.generic.api.SyncAppDmn;
import com.melnelor.dasc.sync.generic.api.SyncAppDto;
import com.melnelor.dasc.sync.generic.api.SyncSvc;
import com.melnelor.dasc.sync.generic.api.SyncTask;
import com.melnelor.dasc.sync.generic.api.SyncTaskDmn;
import com.melnelor.dasc.sync.generic.api.SyncTaskDto;
import com.melnelor.dasc.sync.generic.api.SyncTaskLogDetailDmn;
import com.melnelor.dasc.sync.generic.api.SyncTaskLogDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncAppEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogDetailEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskLogEntity;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 同步任务管理接口。
 */
@Controller
@RequestMapping("/ldapSync")
@Api(tags = "同步任务管理接口")
@Transactional
public class LdapSyncController extends LoggedonController {

	/**
	 * The logger is created with getClass(), so a subclass logs under its own runtime class name.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	@Resource
	private SyncAppDmn syncAppDmn;
	@Resource
	private SyncTaskDmn syncTaskDmn;
	@Resource
	private SyncTaskLogDmn logDmn;
	@Resource
	private SyncTaskLogDetailDmn detailDmn;
	@Resource
	private SyncSvc syncSvc;

	@ResponseBody
	@GetMapping(value = "/apps/get")
	@ApiOperation(value = "查询应用", response = Result.class)
	public String loadApp(@ApiParam("应用guid") @RequestParam String guid) {
		// The domain object from loadByGuid is converted to SyncAppDto before wrapping, so the
		// response has the DTO shape rather than the SyncApp type.
		SyncApp syncApp = syncAppDmn.loadByGuid(guid);
		return super.success(BeanHelper.copyProperties(syncApp, SyncAppDto.class));
	}

	@ResponseBody
	@GetMapping(value = "/apps/list")
	@ApiOperation(value = "获取所有的应用", response = Result.class)
	public String listApps() {
		List<SyncApp> syncApps = syncAppDmn.list();
		// The list form of copyProperties converts every SyncApp in the list to a SyncAppDto.
		return super.success(BeanHelper.copyProperties(syncApps, SyncAppDto.class));
	}

	@ResponseBody
	@GetMapping(value = "/apps/prepare")
	@ApiOperation(value = "准备新建应用数据", response = Result.class)
	public String prepareApp() {
		// Unlike most handlers, this passes an extra true flag to success, and the prepared data
		// is returned without DTO conversion.
		return super.success(syncAppDmn.prepare(), true);
	}

	@ResponseBody
	@PostMapping(value = "/apps/add")
	@ApiOperation(value = "添加应用", response = Result.class)
	public String addApp(@ApiParam("应用实体") @RequestBody SyncAppEntity dto) {
		// The JSON body is bound straight to the JPA entity type, and whatever add returns becomes
		// the response data.
		return super.success(syncAppDmn.add(dto));
	}

	@ResponseBody
	@PostMapping(value = "/apps/modify")
	@ApiOperation(value = "修改应用", response = Result.class)
	public String modifyApp(@ApiParam("应用guid") @RequestParam String guid,
			@ApiParam("应用实体") @RequestBody SyncAppEntity dto) {
		// The query parameter guid picks the app to change, and the body carries the new values.
		// Both are passed to modify together.
		return super.success(syncAppDmn.modify(guid, dto));
	}

	@ResponseBody
	@PostMapping(value = "/apps/delete")
	@ApiOperation(value = "批量删除应用", response = Result.class)
	public String deleteApps(@ApiParam("应用guid数组对象") @RequestBody List<String> guids) {
		// The task-side check runs before the delete, so if it throws, deleteByGuids is never
		// reached and no apps are removed. The class-level transaction covers both calls.
		syncTaskDmn.appDeleteCheck(guids);
		syncAppDmn.deleteByGuids(guids);
		return super.success();
	}

	@ResponseBody
	@ApiOperation(value = "执行同步任务", response = Result.class)
	@RequestMapping(value = "/tasks/{guid}/sync", method = RequestMethod.GET)
	public String sync(@ApiParam("任务guid") @PathVariable String guid) {
		// The sync runs on a GET request with the task guid in the path, and the value returned by
		// syncSvc.sync is sent back as the response data.
		return super.success(syncSvc.sync(guid));
	}

	@ResponseBody
	@ApiOperation(value = "查询任务", response = Result.class)
	@RequestMapping(value = "/tasks/get", method = RequestMethod.GET)
	public String loadTask(@ApiParam("任务guid") @RequestParam String guid) {
		SyncTask syncTask = syncTaskDmn.loadByGuid(guid);
		return super.success(BeanHelper.copyProperties(syncTask, SyncTaskDto.class));
	}

	@ResponseBody
	@RequestMapping(value = "/tasks/list", method = RequestMethod.GET)
	@ApiOperation(value = "通过app获取相关任务清单.", response = Result.class)
	public String listTasksByAppGuid(
			@RequestParam(required = false) @ApiParam("应用guid") String appGuid) {
		// appGuid is optional. When it is omitted, Spring passes null, and that null goes
		// unchanged to getByAppGuid.
		List<SyncTask> syncTasks = syncTaskDmn.getByAppGuid(appGuid);
		return super.success(BeanHelper.copyProperties(syncTasks, SyncTaskDto.class));
	}

	@ResponseBody
	@RequestMapping(value = "/tasks/prepare", method = RequestMethod.GET)
	@ApiOperation(value = "任务操作元数据获取", response = Result.class)
	public String prepareTask(@ApiParam("任务对应的应用appGuid。")
	@RequestParam(required = false) String appGuid) {
		// As with the task list, an absent appGuid reaches prepareTask as null. The same extra
		// true flag is passed to success here as in prepareApp.
		return super.success(syncSvc.prepareTask(appGuid), true);
	}

	@ResponseBody
	@RequestMapping(method = RequestMethod.POST, value = "/tasks/add")
	@ApiOperation(value = "添加任务", response = Result.class)
	public String addTask(@ApiParam("应用guid,非必须") @RequestParam(required = false) String appGuid,
			@ApiParam("任务实体") @RequestBody SyncTaskEntity dto) {
		// appGuid is optional and may be null here, while the task fields come from the JSON body
		// bound to SyncTaskEntity.
		return super.success(syncTaskDmn.add(appGuid, dto));
	}

	@ResponseBody
	@RequestMapping(value = "/tasks/duplicate", method = RequestMethod.POST)
	@ApiOperation(value = "复制任务。自动生成id，并在name前增加“复制：”，其他信息完全相同。", response = Result.class)
	public String duplicateTask(@ApiParam("任务id") @RequestParam String guid) {
		// Only the source task's guid is sent. The copy is produced entirely by duplicate, and its
		// return value becomes the response.
		return super.success(syncTaskDmn.duplicate(guid));
	}

	@ApiOperation(value = "修改任务基本信息", response = Result.class)
	@ResponseBody
	@RequestMapping(value = "/tasks/modify", method = RequestMethod.POST)
	public String modifyTask(@ApiParam("任务id") @RequestParam String guid,
			@ApiParam("由SpringMVC将body中的json串自动绑定的对象") @RequestBody SyncTaskEntity dto) {
		// The guid selects which task to update, and the request body supplies its new basic
		// fields.
		return super.success(syncTaskDmn.modify(guid, dto));
	}

	@ResponseBody
	@RequestMapping(value = "/tasks/delete", method = RequestMethod.POST)
	@ApiOperation(value = "删除指定的多个任务", response = Result.class)
	public String deleteTasks(@ApiParam("任务id列表") @RequestBody List<String> guids) {
		// Task deletion goes through syncSvc rather than syncTaskDmn, unlike app deletion, which
		// calls the domain object directly.
		syncSvc.deleteTaskByGuids(guids);
		return super.success();
	}

	@ResponseBody
	@RequestMapping(value = "logs/{guid}", method = RequestMethod.GET)
	@ApiOperation(value = "查询任务执行汇总信息", response = SyncTaskLogEntity.class)
	public String loadLog(@ApiParam("查询任务执行汇总信息") @PathVariable String guid) {
		// The log summary entity is returned as-is, with no DTO conversion.
		SyncTaskLogEntity summary = logDmn.loadByGuid(guid);
		return super.success(summary);
	}

	@ResponseBody
	@RequestMapping(value = "logs", method = RequestMethod.GET)
	@ApiOperation(value = "查询任务执行汇总列表", response = SyncTaskLogEntity.class)
	public String listLogs(@ApiParam("应用guid") @RequestParam(required = false) String appGuid,
			@ApiParam("任务guid") @RequestParam(required = false) String taskGuid) {
		// Both filters are optional, and any one left absent reaches list as null.
		return super.success(logDmn.list(appGuid, taskGuid));
	}

	@ResponseBody
	@RequestMapping(value = "logs/page", method = RequestMethod.GET)
	@ApiOperation(value = "查询任务执行汇总列表", response = SyncTaskLogEntity.class)
	public String pageLogs(@ApiParam("应用guid") @RequestParam(required = false) String appGuid,
			@ApiParam("任务guid") @RequestParam(required = false) String taskGuid,
			@ApiParam("页码从1开始") @RequestParam int pageIndex,
			@ApiParam("页面大小") @RequestParam int pageSize) {
		// pageIndex and pageSize are required ints, so Spring rejects a request that lacks them or
		// sends non-numbers before this method runs. The page arguments come before the filters in
		// the call to page.
		return super.success(logDmn.page(pageIndex, pageSize, appGuid, taskGuid));
	}

	@ResponseBody
	@RequestMapping(value = "logs", method = RequestMethod.DELETE)
	@ApiOperation("删除指定的多个任务执行汇总")
	public String deleteLogs(@ApiParam("任务执行汇总guid") @RequestBody List<String> guids) {
		// Batch deletion uses the DELETE method with the guid list carried in a JSON request body.
		syncSvc.deleteLog(guids);
		return super.success();
	}

	@ResponseBody
	@RequestMapping(value = "logs/{guid}", method = RequestMethod.DELETE)
	@ApiOperation("删除指定的任务执行汇总")
	public String deleteLog(@ApiParam("任务执行汇总guid") @PathVariable String guid) {
		// The single-guid path reuses the batch method by wrapping the guid in a one-element,
		// fixed-size list from Arrays.asList.
		syncSvc.deleteLog(Arrays.asList(guid));
		return super.success();
	}

	@ResponseBody
	@RequestMapping(value = "logDetails/{guid}", method = RequestMethod.GET)
	@ApiOperation("查询任务执行详细信息")
	public String loadLogDetail(@ApiParam("任务执行详细guid") @PathVariable String guid) {
		// The log detail is looked up by the guid in the path and returned as the entity, without
		// conversion.
		SyncTaskLogDetailEntity detail = detailDmn.loadByGuid(guid);
		return super.success(detail);
	}

	@ResponseBody
	@RequestMapping(value = "logDetails", method = RequestMethod.GET)
	@ApiOperation("查询任务执行详细列表")
	public String listLogDetails(@ApiParam("应用guid") @RequestParam(required = false) String appGuid,
			@ApiParam("任务guid") @RequestParam(required = false) String taskGuid,
			@ApiParam("任务执行汇总guid") @RequestParam(required = false) String logGuid) {
		// All three filters (app, task and log summary) are optional, and absent ones are passed
		// to find as null.
		return super.success(detailDmn.find(appGuid, taskGuid, logGuid));
	}

	@ResponseBody
	@RequestMapping(value = "logDetails/page", method = RequestMethod.GET)
	@ApiOperation("分页查询详细任务日志")
	public String pageLogDetails(@ApiParam("应用guid") @RequestParam(required = false) String appGuid,
			@ApiParam("任务guid") @RequestParam(required = false) String taskGuid,
			@ApiParam("任务执行汇总guid") @RequestParam(required = false) String logGuid,
			@ApiParam("页码,从1开始") @RequestParam int pageIndex,
			@ApiParam("页面大小") @RequestParam int pageSize) {
		// The paging arguments come first, then the three optional filters in the same order as
		// the listing endpoint uses.
		return super.success(detailDmn.page(pageIndex, pageSize, appGuid, taskGuid, logGuid));
	}

	@ResponseBody
	@RequestMapping(value = "logDetails", method = RequestMethod.DELETE)
	@ApiOperation("删除指定的多个任务执行详细信息")
	public String deleteLogDetails(@ApiParam("任务执行详细guid数组对应json串") @RequestBody List<String> guids) {
		// Unlike log summaries, details are deleted directly through detailDmn, not through
		// syncSvc.
		detailDmn.deleteByGuids(guids);
		return super.success();
	}

	@ResponseBody
	@RequestMapping(value = "logDetails/{guid}", method = RequestMethod.DELETE)
	@ApiOperation("删除任务执行详细信息")
	public String deleteLogDetail(@ApiParam("任务执行详细日志guid") @PathVariable String guid) {
		// The single-detail delete calls the domain object's own deleteByGuid rather than wrapping
		// the guid in a list as deleteLog does.
		detailDmn.deleteByGuid(guid);
		return super.success();
	}

}
