package com.melnelor.dasc.sync.generic.impl;

/**
 * 字段定义元数据
 *
 */
class FieldDefinitionMeta {
    /**
     * 字段定义，如：userName@guid(prefix+sufix)
     */
    String definition;
    /**
     * 字段名称：如userName
     */
    String fieldName;
    /**
     * 字段定义中的函数名称：如guid
     */
    String methodName;
    /**
     * 字段定义中的函数参数：如prefix+sufix
     */
    String methodParam;
}
