package com.melnelor.bdf.springboot.domain.springdata;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.framework.core.entity.GUIDBaseEntity;
import com.melnelor.bdf.springboot.dao.springdata.GuidCrudRepository;

import java.util.Collection;
import java.util.UUID;

/**
 * Stand-in for the framework's generic domain implementation on a GuidCrudRepository.
 */
public abstract class GenericDmnImpl<T extends GUIDBaseEntity, ID> implements GenericDmn<T, ID> {

    public abstract String getEntityName();

    public abstract GuidCrudRepository<T, ID> getRepository();

    @Override
    public T loadByGuid(String guid) {
        T entity = getRepository().findByGuid(guid);
        if (entity == null) {
            throw new BusinessException("{0}[{1}]不存在", getEntityName(), guid);
        }
        return entity;
    }

    /**
     * An entity without a guid is new: it gets a new guid and no id.
     */
    @Override
    public T save(T entity) {
        if (entity.getGuid() == null) {
            entity.setId(null);
            entity.setGuid(UUID.randomUUID().toString());
        }
        return getRepository().save(entity);
    }

    @Override
    public void deleteByGuid(String guid) {
        getRepository().delete(loadByGuid(guid));
    }

    @Override
    public void deleteByGuids(Collection<String> guids) {
        for (String guid : guids) {
            deleteByGuid(guid);
        }
    }
}
