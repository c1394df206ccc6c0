/*
 * Pairs a parent field name with a child field name; SyncTaskHelper holds one instance.
 */
package com.melnelor.dasc.sync.generic.impl;

/**
 * 树状字段映射类
 */
class TreeFieldMap {

    String parent;
    String child;

}
