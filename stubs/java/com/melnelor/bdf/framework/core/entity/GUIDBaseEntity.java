package com.melnelor.bdf.framework.core.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * Stand-in for the framework's entity base: an Integer id and a unique String guid, mapped on the
 * getters.
 */
@MappedSuperclass
public abstract class GUIDBaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String guid;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Column(length = 38, unique = true)
    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }
}
