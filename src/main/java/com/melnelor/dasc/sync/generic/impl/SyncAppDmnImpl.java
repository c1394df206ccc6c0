/*
 * Manages sync application records on top of the generic GUID-based domain base class. add and
 * modify both derive pinyin initials from the name, run the field validation rules registered
 * under getEntityName(), and then save through the base class. list reads all apps ordered by
 * sortNo ascending. prepare gives the client a fixed set of data access choices. Every public
 * method runs in a Spring transaction, joining the caller's transaction if one is open.
 */
package com.melnelor.dasc.sync.generic.impl;

import com.melnelor.bdf.base.common.helper.BeanHelper;
import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;
import com.melnelor.bdf.springboot.domain.springdata.GenericDmnImpl;
import com.melnelor.bdf.util.base.StringUtil;
import com.melnelor.dasc.fieldValidate.api.FieldValidateDefinitionDmn;
import com.melnelor.dasc.sync.generic.api.SyncApp;
import com.melnelor.dasc.sync.generic.api.SyncAppDmn;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncAppEntity;
import com.melnelor.dasc.sync.generic.impl.jpa.SyncAppRepo;

import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(propagation= Propagation.REQUIRED)
public class SyncAppDmnImpl extends GenericDmnImpl<SyncAppEntity, Integer> implements SyncAppDmn{

    /**
     * Shared ascending sort on sortNo, used by list().
     */
    private static Sort DEFAULT_SORT = new Sort(Sort.Direction.ASC, "sortNo");

    @Resource
    private SyncAppRepo syncAppRepo;

    @Autowired
    FieldValidateDefinitionDmn fieldValidateDefinitionDmn;

    @Override
    public void sync(String appGuid) {

    }

    /**
     * The returned name is also the key that fieldValidateDefinitionDmn uses to select the
     * validation rules applied in add and modify.
     */
    public String getEntityName() {
        return "同步应用";
    }

    /**
     * Supplies the base class with syncAppRepo for the inherited save, load and delete calls.
     */
    public GuidCrudRepository<SyncAppEntity, Integer> getRepository() {
        return syncAppRepo;
    }


    @Override
    public SyncAppEntity add(SyncApp syncApp) {
        SyncAppEntity newEntity;
        // An entity instance is saved as is, so the caller's own object is mutated; any other
        // SyncApp implementation is copied into a fresh entity.
        if(syncApp instanceof SyncAppEntity){
            newEntity=(SyncAppEntity)syncApp;
        }else {
            newEntity =BeanHelper.copyProperties(syncApp, SyncAppEntity.class,
                    new String[0]);
        }

        //手工创建的数据不会带isAuto字段，需手工设置isAuto=false
        newEntity.setIsAuto(false);
        // Initials are computed from the incoming name and overwrite whatever value the caller
        // sent.
        newEntity.setPinyinInitials(StringUtil.getPinyinInitials(syncApp.getName(), false));
        // Validation runs before save, so a failing rule aborts the call before anything is
        // written.
        fieldValidateDefinitionDmn.validate(newEntity, getEntityName());
        return super.save(newEntity);
    }

    @Override
    public List<SyncAppEntity> list() {
        return this.syncAppRepo.findAll(DEFAULT_SORT);
    }

    @Override
    public void addMember(String guid, String selectedIds) {

    }

    @Override
    public String prepare() {
        // Fixed JSON listing the three data access types, numbered 1 to 3.
        return "{"
                +"\"syncDataAccessTypes\":["
                +"{\"name\":\"直接更改数据库\",\"type\":1}, "
                +"{\"name\":\"使用Rest服务\",\"type\":2}, "
                +"{\"name\":\"服务通知\",\"type\":3}"
                +"]"
                +"}";
    }

    @Override
    public SyncApp modify(String guid, SyncApp syncApp) {
        // Starts from the stored row, so fields outside updateField keep their saved values.
        SyncAppEntity syncAppEntity = loadByGuid(guid);

        String[] updateField = { 
        		   "name",
                   "pinyinInitials",
                   "type",
                   "sortNo",
                   "remark",
                   "isAuto",
                   "autoSyncSchedule",
                   "ldapServer",
                   "ldapPort",
                   "ldapBindUser",
                   "ldapBindPassword",
                   "syncDataAccessType",
                   "syncRestServiceUrl",
                   "actualDataFieldNameInResult",
                   "serviceDataIdFieldName",
                   "dbDriver",
                   "dbUrl",
                   "dbUser",
                   "dbPassword"
        };
        // Only the listed properties are copied from syncApp onto the loaded entity.
        BeanHelper.copyProperties(syncApp, syncAppEntity, updateField);
        // Recomputed after the copy so the initials always follow the new name, even though
        // pinyinInitials is also in updateField.
        syncAppEntity.setPinyinInitials(StringUtil.getPinyinInitials(syncApp.getName(), false));
        fieldValidateDefinitionDmn.validate(syncAppEntity, getEntityName());
        return super.save(syncAppEntity);
    }

	@Override
	public void deleteByGuids(Collection<String> guids) {
		super.deleteByGuids(guids);
	}
}
