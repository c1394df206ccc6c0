/*
 * JPA entity for one detail line of a sync run: the time it was recorded, the application, task
 * and parent log it belongs to, the kind of operation and its status with readable names, and the
 * old-data, new-data and result texts. The full constructor stamps the current time, takes
 * typeName from the static typeNames table and statusName from Status.getName. The three text
 * setters cut their input to 1,024 characters so it fits the columns.
 */
package com.melnelor.dasc.sync.generic.impl.jpa;

import com.melnelor.bdf.common.status.Status;
import com.melnelor.bdf.framework.core.entity.GUIDBaseEntity;
import com.melnelor.bdf.util.base.DateUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table
public class SyncTaskLogDetailEntity extends GUIDBaseEntity {

	private static final long serialVersionUID = 4209345452973097899L;
	/**
	 * 日志类型
	 */
	public final static int TYPE_LDAP_CHECK = 10;
	public final static int TYPE_LDAP_READ = 11;
	public final static int TYPE_LDAP_ADD = 12;
	public final static int TYPE_LDAP_DELETE = 13;
	public final static int TYPE_LDAP_MODIFY = 14;
	public final static int TYPE_DB_CHECK = 20;
	public final static int TYPE_DB_READ = 21;
	public final static int TYPE_DB_ADD = 22;
	public final static int TYPE_DB_DELETE = 23;
	public final static int TYPE_DB_MODIFY = 24;
	/**
	 * Maps each type code to its display name. Codes in the tens are LDAP operations and codes in
	 * the twenties database operations, and the units digit 0 to 4 means check, read, add, delete
	 * or modify, so 23 maps to db删除.
	 */
	public static Map<Integer, String> typeNames = new HashMap<Integer, String>();

	static {
		typeNames.put(TYPE_LDAP_CHECK, "ldap检查");
		typeNames.put(TYPE_LDAP_READ, "ldap读取");
		typeNames.put(TYPE_LDAP_ADD, "ldap添加");
		typeNames.put(TYPE_LDAP_DELETE, "ldap删除");
		typeNames.put(TYPE_LDAP_MODIFY, "ldap修改");
		typeNames.put(TYPE_DB_CHECK, "db检查");
		typeNames.put(TYPE_DB_READ, "db读取");
		typeNames.put(TYPE_DB_ADD, "db添加");
		typeNames.put(TYPE_DB_DELETE, "db删除");
		typeNames.put(TYPE_DB_MODIFY, "db修改");
	}

	protected Timestamp time;
	protected String appGuid;
	protected String taskGuid;
	protected String logGuid;
	protected Integer type;
	protected String typeName;
	protected Integer status;
	protected String statusName;
	protected String oldData;
	protected String newData;
	protected String result;

	/**
	 * No-argument constructor required by JPA to materialise rows; it sets nothing, so time and
	 * the derived names stay null.
	 */
	public SyncTaskLogDetailEntity() {
	}

	/**
	 * Builds a complete detail row in one call. The time is taken at construction rather than when
	 * the row is saved, and an unlisted type code such as 15 leaves typeName null.
	 */
	public SyncTaskLogDetailEntity(String appGuid, String taskGuid, String logGuid, Integer type, Integer status,
			String oldData, String newData, String result) {
		super();
		this.setTime(DateUtil.nowTimestamp());
		this.setAppGuid(appGuid);
		this.setTaskGuid(taskGuid);
		this.setLogGuid(logGuid);
		this.setType(type);
		this.setTypeName(typeNames.get(type));
		this.setStatus(status);
		this.setStatusName(Status.getName(status));
		this.setOldData(oldData);
		this.setNewData(newData);
		this.setResult(result);
	}

	@Column
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	@Column(length = 1024)
	public String getNewData() {
		return newData;
	}

	/**
	 * Keeps at most the first 1,024 characters, so a 1,500-character string stores characters 0 to
	 * 1023, while 1,024 or fewer are stored whole. A null argument is ignored, which leaves the
	 * previous value in place, so this setter can never clear the field.
	 */
	public void setNewData(String newData) {
		if (newData != null) {
			this.newData = newData.length() < 1024 ? newData : newData.substring(0, 1024);
		}
	}

	@Column(length = 1024)
	public String getResult() {
		return result;
	}

	/**
	 * Truncates and handles null exactly as setNewData does; setOldData behaves the same way.
	 */
	public void setResult(String result) {
		if (result != null) {
			this.result = result.length() < 1024 ? result : result.substring(0, 1024);
		}
	}

	@Column(length = 38)
	public String getLogGuid() {
		return logGuid;
	}

	public void setLogGuid(String logGuid) {
		this.logGuid = logGuid;
	}

	@Column(length = 1024)
	public String getOldData() {
		return oldData;
	}

	public void setOldData(String oldData) {
		if (oldData != null) {
			this.oldData = oldData.length() < 1024 ? oldData : oldData.substring(0, 1024);
		}
	}

	@Column(length = 38)
	public String getAppGuid() {
		return appGuid;
	}

	public void setAppGuid(String appGuid) {
		this.appGuid = appGuid;
	}

	@Column(length = 38)
	public String getTaskGuid() {
		return taskGuid;
	}

	public void setTaskGuid(String taskGuid) {
		this.taskGuid = taskGuid;
	}

	@Column(length = 40)
	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	@Column
	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	@Column(length = 40)
	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	@Column
	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}
}
