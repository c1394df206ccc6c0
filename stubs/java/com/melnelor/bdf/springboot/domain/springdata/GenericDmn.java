package com.melnelor.bdf.springboot.domain.springdata;

import java.util.Collection;

/**
 * Stand-in for the framework's generic domain interface.
 */
public interface GenericDmn<T, ID> {

    T loadByGuid(String guid);

    T save(T entity);

    void deleteByGuid(String guid);

    void deleteByGuids(Collection<String> guids);
}
