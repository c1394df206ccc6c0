package com.melnelor.bdf.base.common.vo;

/**
 * Stand-in for the framework's value-object base (the framework itself can't be had): a DTO fills
 * itself from its domain object.
 */
public abstract class BaseVo<T> {

    public abstract BaseVo<T> copyProperties(T source);
}
