/*
 * Stores sync tasks and turns their text configuration into a parsed SyncTaskHelper. genHelper
 * runs each check method before the matching split, so malformed strings are rejected before they
 * are taken apart. It lowercases names while keeping any text inside parentheses unchanged. It
 * also parses function-style definitions such as xmName@sequence(codeSync,1) into
 * FieldDefinitionMeta objects. add and modify call genHelper only to validate the configuration,
 * then run the field validation rules and save. appDeleteCheck lets app deletion refuse apps that
 * still own tasks.
 */
package com.melnelor.dasc.sync.generic.impl;

import com.alibaba.fastjson.JSON;
import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;
import com.melnelor.bdf.springboot.domain.springdata.GenericDmnImpl;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.fieldValidate.api.FieldValidateDefinitionDmn;
import com.melnelor.dasc.sync.generic.api.SyncTask;
import com.melnelor.dasc.sync.generic.api.SyncTaskDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncTaskRepo;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(propagation= Propagation.REQUIRED)
public class SyncTaskDmnImpl extends GenericDmnImpl<SyncTaskEntity, Integer> implements SyncTaskDmn{
    @Resource
    SyncTaskRepo syncTaskRepo;
    /**
     * Ascending sortNo order, shared by both branches of getByAppGuid.
     */
    private static Sort DEFAULT_SORT = new Sort(Sort.Direction.ASC, "sortNo");
    @Resource
    FieldValidateDefinitionDmn fieldValidateDefinitionDmn;

    /**
     * Key passed to fieldValidateDefinitionDmn.validate in add and modify to select this entity's
     * rules.
     */
    public String getEntityName() {
        return "同步任务";
    }

    public GuidCrudRepository<SyncTaskEntity, Integer> getRepository() {
        return syncTaskRepo;
    }

    /**
     *
     * @param fieldDefinitions fieldDefinition example:  xmName@sequence(codeSync,1)、smName@guid()、xmName
     * @return  fieldDefinitionMetas
     */
    private FieldDefinitionMeta[] genFieldDefinitionMetas(String[] fieldDefinitions){
        // Builds one meta per input definition, in the same order, so index i of the result lines
        // up with index i of the names array the definitions came from.
        FieldDefinitionMeta[] fieldDefinitionMetas = new FieldDefinitionMeta[fieldDefinitions.length];
        for (int i=0; i< fieldDefinitions.length; i++){
            String fieldDefinition = fieldDefinitions[i];
            fieldDefinitionMetas[i] = new FieldDefinitionMeta();
            //xmName@sequence(codeSync,1)、xmName
            fieldDefinitionMetas[i].definition = fieldDefinition;
            // No "@" means a plain field name with no function; methodName and methodParam then
            // stay null.
            int methodFlagIndex = fieldDefinition.indexOf("@"); //可能会返回-1
            if(methodFlagIndex < 0){ // xmName
                fieldDefinitionMetas[i].fieldName = fieldDefinition;
            }
            else{ //xmName@sequence(codeSync,1)
                // Both searches scan the whole string, so the first "(" and the first ")" anywhere
                // in the definition are used.
                int openParenthesisIndex = fieldDefinition.indexOf("(");//可能会返回-1
                int closeParenthesisIndex = fieldDefinition.indexOf(")");//可能会返回-1
                // Rejects a missing "(", a ")" that is missing or comes before "(", and a "(" that
                // comes before the "@". An empty name such as "x@()" passes this check and is
                // rejected by the default case below.
                if(openParenthesisIndex < 0 || closeParenthesisIndex < openParenthesisIndex || openParenthesisIndex - methodFlagIndex < 1)
                    throw new BusinessException("字段定义[{0}]中的函数定义错误：应为@methodName()或@methodName(methodParam)", fieldDefinition);
                // Example: for xmName@sequence(codeSync,1), "@" is at 6, "(" at 15 and ")" at 26.
                // This gives methodName "sequence" and methodParam "codeSync,1".
                String methodName = fieldDefinition.substring(methodFlagIndex+1, openParenthesisIndex).trim();
                String methodParam = fieldDefinition.substring(openParenthesisIndex+1, closeParenthesisIndex).trim();
                // The switch both restricts method names to a fixed set, matched
                // case-insensitively, and normalizes the parameter.
                switch (methodName.toLowerCase()){
                    case "guid":
                    case "md5":
                    case "md5_alg":
                    case "sha":
                    case "sha_alg":
                        // These functions take no parameter, so anything between the parentheses
                        // is dropped; smName@guid(abc) stores a null param.
                        methodParam = null;
                        break;
                    case "datetime":
                    case "datetime_oracle":
                    case "sql":
                    case "sequence":
                    case "aes":
                    case "deaes":
                    case "deaes_md5":
                    case "deaes_sha":
                    case "deaes_md5_tds":
                    case "deaes_sha_tds":
                        // The parameter is optional here; an empty "()" is stored as null rather
                        // than "".
                        if(methodParam.length() == 0 )
                            methodParam = null;
                        break;
                    default:
                        throw new BusinessException("不支持[{0}]中的字段函数[{1}]，已支持函数为@guid、@datetime、@datetime_oracle、@sequence、@md5、@md5_alg、@sha、@sha_alg、@aes、@deaes、@deaes_md5、@deaes_sha、@deaes_md5_tds、@deaes_sha_tds", fieldDefinition, methodName);
                }
                // The field name is the text before "@", not trimmed; in the example it is xmName.
                fieldDefinitionMetas[i].fieldName = fieldDefinition.substring(0,methodFlagIndex);
                // Stored lowercased, so readers of the meta see a single spelling of each method
                // name.
                fieldDefinitionMetas[i].methodName = methodName.toLowerCase();
                fieldDefinitionMetas[i].methodParam = methodParam;
            }
        }
        return fieldDefinitionMetas;
    }
    /**
     * 名称转为小写，括号中的函数参数保持原样
     */
    private String toLowerCase(String value){
        // Null is passed through, so callers can hand in optional configuration strings.
        if(value == null)
            return  null;
        StringBuilder result = new StringBuilder();
        // The lookarounds split before every "(" and after every ")". For example,
        // "XmName@Seq(CodeSync,1)" yields "XmName@Seq" and "(CodeSync,1)", and becomes
        // "xmname@seq(CodeSync,1)".
        for (String part : value.split("(?=\\()|(?<=\\))"))
            result.append(part.startsWith("(") ? part : part.toLowerCase());
        return result.toString();
    }

    /**
     * Lowercases the array in place and returns that same array.
     */
    private String[] toLowerCase(String[] names){
        for (int i = 0; i < names.length; i++)
            names[i] = names[i].toLowerCase();
        return names;
    }
    
    /**
     * 根据同步任务的配置生成SyncTaskHelper
     * @param rawSyncTask 同步任务
     * @return 解析后的SyncTaskHelper
     */
    @Override
    public SyncTaskHelper genHelper(SyncTask rawSyncTask) {
        SyncTaskHelper syncTaskHelper = new SyncTaskHelper();
        //1. 解析实体匹配相关字段定义
        checkEntityMatchFieldsMap(rawSyncTask.getEntityMatchFieldsMap());
        // The check above guarantees a non-null string with one "=" and word names on both sides,
        // so both halves exist after the split.
        String[][] entityMatchFields = splitMatchFields2array(toLowerCase(rawSyncTask.getEntityMatchFieldsMap()));
        syncTaskHelper.setEntityMatchLdapAttrNames(entityMatchFields[0]);
        syncTaskHelper.setEntityMatchDbColumnNames(entityMatchFields[1]);

        //2.解析ldap特有的属性字段定义
        checkLdapSpecialAttrs(rawSyncTask.getLdapSpecialAttrs());
        String[][] ldapSpecialAttrs = splitLdapSpecialAttrs2Array(rawSyncTask.getLdapSpecialAttrs());
        // Only the attribute names are lowercased here. The value definitions keep their case, and
        // genFieldDefinitionMetas lowercases only the method names inside them.
        syncTaskHelper.setLdapSpecialAttrNames(toLowerCase(ldapSpecialAttrs[0]));
        //解析ldapSpecialAttrs-字段定义
        FieldDefinitionMeta[] fieldDefinitionMetas = genFieldDefinitionMetas(ldapSpecialAttrs[1]);
        syncTaskHelper.setLdapSpecialAttrMetas(fieldDefinitionMetas);
        //3.解析数据库特有字段定义
        checkDbSpecialColumns(rawSyncTask.getDbSpecialColumns());
        String[][] dbSpecialColumns =  splitDbSpecialColumns2Array(rawSyncTask.getDbSpecialColumns());
        syncTaskHelper.setDbSpecialColumnNames(toLowerCase(dbSpecialColumns[0]));
        //解析dbSpecialColumns-字段定义
        fieldDefinitionMetas = genFieldDefinitionMetas(dbSpecialColumns[1]);
        syncTaskHelper.setDbSpecialColumnMetas(fieldDefinitionMetas);
        //3.2解析同步过滤条件定义
        syncTaskHelper.setFilterConditions(splitDbSpecialColumns2Array(toLowerCase(rawSyncTask.getSyncFilterConditions())));
        //4.3解析树属性生成映射
        String[] treeFieldMap = StringUtil.split(rawSyncTask.getAppGenerateTreeFieldMap(),"=");
        // A present mapping is read as parent=child: the left side goes to parent and the right
        // side to child.
        if(!ArrayUtils.isEmpty(treeFieldMap)){
            TreeFieldMap treeMap = new TreeFieldMap();
            treeMap.parent = treeFieldMap[0];
            treeMap.child = treeFieldMap[1];
            syncTaskHelper.setTreeFieldMap(treeMap);
        }
        //4.同步类型属性值
        if (rawSyncTask.getSyncType().intValue() == SyncTask.SYNC_TYPE_ENTITY){
            //4.1解析实体相关字段定义
            checkSyncFieldMaps(rawSyncTask.getSyncFieldMaps());
            // Lowercased before splitting, so function parameters in parentheses keep their case
            // while names and method names do not.
            String[][] syncFields = getSyncFields(toLowerCase(rawSyncTask.getSyncFieldMaps()));
            syncTaskHelper.setSyncLdapAttrDefinitions(syncFields[0]);
            // Both sides of each mapping may carry function definitions, so each side is parsed
            // into its own meta array.
            fieldDefinitionMetas = genFieldDefinitionMetas(syncFields[0]);
            syncTaskHelper.setSyncLdapAttrMetas(fieldDefinitionMetas);
            syncTaskHelper.setSyncDbColumnDefinitions(syncFields[1]);
            fieldDefinitionMetas = genFieldDefinitionMetas(syncFields[1]);
            syncTaskHelper.setSyncDbColumnMetas(fieldDefinitionMetas);
        }
        //4.2解析成员匹配字段定义
        else if (rawSyncTask.getSyncType().intValue() == SyncTask.SYNC_TYPE_RELATION){
            // Member matching is parsed only for relation-type tasks. Entity tasks parse sync
            // field maps instead, and any other type parses neither.
            checkMemberMatchFieldsMap(rawSyncTask.getMemberMatchFieldsMap());
            String[][] entityMemberMatchFields = splitMatchFields2array(toLowerCase(rawSyncTask.getMemberMatchFieldsMap()));
            syncTaskHelper.setMemberMatchLdapAttrNames(entityMemberMatchFields[0]);
            syncTaskHelper.setMemberMatchDbColumnNames(entityMemberMatchFields[1]);
        }
        return syncTaskHelper;
    }
    /**
     * 拆分匹配映射字符串-可支持多个字段匹配. {uid}+{sourceAttribute}={sourceCode}+{sourceAttribute} ldap属性名1[+ldap属性名2]...[+ldap属性名m]=数据库字段名1[+数据库字段名2]...[+数据库字段名n]
     */
    public String[][] splitMatchFields2array(String fieldsMapString){
        // Example: "uid+sourceattr=sourcecode+sourceattr" gives [[uid, sourceattr], [sourcecode,
        // sourceattr]]; the left half holds ldap attributes and the right half database columns.
        String[] matchFieldsStrings =fieldsMapString.split("=");//[0] ={uid}+{sourceAttribute}  [1] = {sourceCode}+{sourceAttribute}
        return new String[][]{matchFieldsStrings[0].split("\\+"),//[0] = {uid}+{sourceAttribute}
                matchFieldsStrings[1].split("\\+")};//[1] = {sourceCode}+{sourceAttribute}
    }
    /**
     * db独有字段设置检查
     *
     * @param fieldMapsString 	dbSpecialColumns字符串
     * 配置字符串数据库独有字段设置。例如StatusNo=1,IsEnabled=1
     */
    public void checkDbSpecialColumns(String fieldMapsString) {
        // A blank string means there are no special columns, and it is accepted.
        boolean isRegularConform;
        if(StringUtil.isBlank(fieldMapsString) )
            isRegularConform =true;
        else
            isRegularConform = fieldMapsString.matches("\\s*\\w+\\s*=[^,]*(,\\s*\\w+\\s*=[^,]*)*");
        if (!isRegularConform) {
            throw new BusinessException("db独有字段设置字符串格式错误，正确格式为：字段名1=字段值1[,字段名2=字段值2]...[,字段名y=字段值y]，其中字段值如果为@guid,则系统将自动生成guid进行填充，每个@guid都会生成不同的uuid；字段名不能为空，字段值可以为空。");
        }

    }

    public String[][] splitDbSpecialColumns2Array(String fieldMapsString) {
        // Splits entries on "," and each name from its value on "="; genHelper reads [0] as names
        // and [1] as value definitions.
        return StringUtil.splitMapsString2array(fieldMapsString,",","=");
    }

    /**
     * ldap独有属性设置检查
     * @param fieldMapsString 	ldapSpecialAttrs字符串
     * 配置字符串 Ldap独有属性进行设置。例如objectClass=top,objectClass=inetOrgPerson
     */
    public void checkLdapSpecialAttrs(String fieldMapsString) {
         // Same rule as checkDbSpecialColumns: a blank string is accepted, otherwise the string
         // must be comma-separated name=value entries with word-character names.
         boolean isRegularConform;
        if(StringUtil.isBlank(fieldMapsString) )
            isRegularConform =true;
        else
            isRegularConform = fieldMapsString.matches("\\s*\\w+\\s*=[^,]*(,\\s*\\w+\\s*=[^,]*)*");
        if (!isRegularConform) {
            throw new BusinessException("ldap独有属性设置字符串格式错误，正确格式为：属性名1=属性值1[,属性名2=属性值2]...[,属性名x=属性值x]，其中属性值如果为@guid,则系统将自动生成guid进行填充，每个@guid都会生成不同的uuid；属性名不能为空，属性值可以为空。");
        }
    }

    public String[][] splitLdapSpecialAttrs2Array(String fieldMapsString) {
        // genHelper reads [0] as attribute names and [1] as value definitions.
        return StringUtil.splitMapsString2array(fieldMapsString,",","=");
    }

    /**
     * 自动同步属性字段映射设置检查，格式不符时不报错
     * @param fieldMapsString ldap属性名1=数据库字段名1[,ldap属性名2=数据库字段名2]...[,ldap属性名x=数据库字段名x]
     */
    public void checkSyncFieldMaps(String fieldMapsString) {
        //验证输入格式是否正确
        if (fieldMapsString!=null){
            boolean isRegularConform;
            isRegularConform = fieldMapsString.matches("\\s*\\w+\\s*=\\s*\\w+\\s*(,\\s*\\w+\\s*=\\s*\\w+\\s*)*");
            if (!isRegularConform) {
            }
        }


    }

    /**
     * 实体匹配映射字符串检查，为空或格式错误时报错
     * @param fieldsMap ldap属性名1[+ldap属性名2]...[+ldap属性名m]=数据库字段名1[+数据库字段名2]...[+数据库字段名n]
     */
    public void checkEntityMatchFieldsMap(String fieldsMap){
        //验证输入格式是否正确
        if (fieldsMap==null || !fieldsMap.matches("\\s*\\w+\\s*(\\+\\s*\\w+\\s*)*=\\s*\\w+\\s*(\\+\\s*\\w+\\s*)*")){
            // Null is rejected too, so genHelper can split the string without its own null guard.
            throw new BusinessException("实体匹配映射字符串格式错误，正确格式为：ldap属性名1[+ldap属性名2]...[+ldap属性名m]=数据库字段名1[+数据库字段名2]...[+数据库字段名n]");
        }
    }

    /**
     * 成员匹配映射字符串检查，为空或格式错误时报错
     * @param fieldsMap ldap属性名1[+ldap属性名2]...[+ldap属性名m]=数据库字段名1[+数据库字段名2]...[+数据库字段名n]
     */
    public void checkMemberMatchFieldsMap(String fieldsMap){
        //验证输入格式是否正确
        if (fieldsMap==null || !fieldsMap.matches("\\s*\\w+\\s*(\\+\\s*\\w+\\s*)*=\\s*\\w+\\s*(\\+\\s*\\w+\\s*)*")){
            // Same rule as the entity match check, applied to the member mapping of relation
            // tasks.
            throw new BusinessException("成员匹配映射字符串格式错误，正确格式为：ldap属性名1[+ldap属性名2]...[+ldap属性名m]=数据库字段名1[+数据库字段名2]...[+数据库字段名n]");
        }
    }

    /**
     * 读取自动同步属性字段映射字符串
     * @param fieldMapsString 字段映射信息
     * @return [0]为ldap属性名数组，[1]为数据库字段名数组
     */
    public String[][] getSyncFields(String fieldMapsString) {
        //通过","将字符串分割为ldap属性名1=数据库字段名1[,ldap属性名2=数据库字段名2]...[,ldap属性名x=数据库字段名x]
        //注：一个ldap属性对应一个数据库字段
        return StringUtil.splitMapsString2array(fieldMapsString,",","=");//[0][] = "{ldap属性1}、...{ldap属性i}"  [1][]= "{数据库列名1}、...{数据库列名i}"
    }

    @Override
    public SyncTaskEntity add(String appGuid, SyncTask syncTask) {
        SyncTaskEntity newEntity;
        // An entity passed in is saved directly, so the caller's object is mutated; any other
        // implementation is copied into a new entity.
        if(syncTask instanceof SyncTaskEntity){
            newEntity=(SyncTaskEntity)syncTask;
        }else {
            newEntity =BeanHelper.copyProperties(syncTask, SyncTaskEntity.class, new String[0]);
        }
        // A blank appGuid keeps whatever appGuid the task already carries.
        if(StringUtils.isNotBlank(appGuid)){
            newEntity.setAppGuid(appGuid);
        }
        //增加汉语拼音
        newEntity.setPinyinInitials(StringUtil.getPinyinInitials(syncTask.getName(), false));
        // The returned helper is discarded; the call is made so that a malformed configuration
        // throws before validation and save.
        genHelper(newEntity);
	        //验证格式
	    fieldValidateDefinitionDmn.validate(newEntity, getEntityName());
	    //保存到数据库
        return super.save(newEntity);
    }

    @Override
    public SyncTaskEntity duplicate(String guid) {
        //1.被复制的sourEntity
    	SyncTask sourSyncTask = loadByGuid(guid);
        //2.复制sourEntity-->newEntity
    	SyncTaskEntity syncTaskEntity = BeanHelper.copyProperties(sourSyncTask, SyncTaskEntity.class, new String[0]);
        //3.设置：复制出来的数据主键为空，在此基础上进行新增操作
        syncTaskEntity.setGuid(null);
        //4.修改名称：为此实体名称加上“复制：”字样
        syncTaskEntity.setName("复制:" +syncTaskEntity.getName());
        //5.增加汉语拼音
        syncTaskEntity.setPinyinInitials(StringUtil.getPinyinInitials(syncTaskEntity.getName(), false));

        return super.save(syncTaskEntity);
    }

    @Override 
    public SyncTask modify(String guid, SyncTask syncTask){
    	 String[] updateField={
    			 "name",
                 "pinyinInitials",
                 "sortNo",
                 "isEnabled",
                 "appGuid",
                 "remark",
                 "syncType",
                 "syncDirection",
                 "syncConflitStrategy",
                 "dbTable",
                 "ldapEntityContainerDn",
                 "ldapEntityClass",
                 "ldapEntityRdnAttr",
                 "entityMatchFieldsMap",
                 "syncFieldMaps",
                 "ldapSpecialAttrs",
                 "dbSpecialColumns",
                 "ldapEntityMemberAttr",
                 "ldapMemberClass",
                 "ldapMemberContainerDn",
                 "ldapMemberRdnAttr",
                 "memberMatchFieldsMap",
                 "syncRestServiceUrl",
                 "dataNotifyUrl",
                 "syncFilterConditions",
                 "appGenerateTreeFieldMap"
         };
    	 // The loaded row is the base, so fields outside updateField keep their stored values.
    	 SyncTaskEntity syncTaskEntity= loadByGuid(guid);
         BeanHelper.copyProperties(syncTask,syncTaskEntity,updateField);
         // Reasserts the path guid after the copy, so the row that is saved is the one that was
         // loaded.
         syncTaskEntity.setGuid(guid);
         // Initials are recomputed from the incoming name.
         syncTaskEntity.setPinyinInitials(StringUtil.getPinyinInitials(syncTask.getName(), false));
         // Re-parses the merged configuration, so a malformed mapping throws before anything is
         // saved.
         genHelper(syncTaskEntity);
         fieldValidateDefinitionDmn.validate(syncTaskEntity, getEntityName());
         return super.save(syncTaskEntity);
	}

    @Override
    public List getByAppGuid(String appGuid) {
	    // An empty or null appGuid lists every task; otherwise only that app's tasks are listed.
	    // Both results are ordered by sortNo ascending.
	    if (StringUtil.isEmpty(appGuid)){
            return syncTaskRepo.findAll(DEFAULT_SORT);
        }else {
            return syncTaskRepo.findByAppGuid(appGuid,DEFAULT_SORT);

        }
    }

    @Override
    public void addMember(String guid, String selectedIds) {

    }

    @Override
    public int countTaskChildrn(Collection<String> appGuids) {
	    int countTasks = 0;
        // A null or empty collection returns 0 without running a query.
        if (!CollectionUtils.isEmpty(appGuids)){
            // The repository count is narrowed to int.
            countTasks = (int) syncTaskRepo.countByAppGuidIn(appGuids);
        }
        return countTasks;
    }

    @Override
    public void appDeleteCheck(Collection<String> appGuids) {
        // Any task belonging to any of the given apps blocks the whole delete; the error message
        // lists all the guids as JSON.
        int countTasks = countTaskChildrn(appGuids);
        if(countTasks > 0)
            throw new BusinessException("AppGuids={0}中存在有任务的App，因此不能删除。", JSON.toJSONString(appGuids));
    }

}
