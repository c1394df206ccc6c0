/*
 * Holds the configuration of a sync task: LDAP attribute names and database column names used to
 * match entities and members, the fields to sync on each side with their metas and definitions,
 * extra special fields, filter conditions and a parent/child tree mapping. Most members only store
 * and return the arrays they are given, by reference and without checks. The two sync-meta setters
 * also derive the matching name arrays from each meta's fieldName, so names and metas stay aligned
 * by index. The sync name setters are not public, which steers callers to set metas rather than
 * names.
 */
package com.melnelor.dasc.sync.generic.impl;

import java.util.stream.Stream;

public class SyncTaskHelper {

    /**
     * LDAP-side and database-side match names are kept in separate arrays; nothing here checks
     * that the arrays have equal lengths.
     */
    protected String[] entityMatchLdapAttrNames;
    protected String[] entityMatchDbColumnNames;

    protected String[] memberMatchLdapAttrNames;
    protected String[] memberMatchDbColumnNames;

    /**
     * Filled only through setSyncLdapAttrMetas (or a subclass calling the protected setter); entry
     * i is the fieldName of syncLdapAttrMetas[i].
     */
    protected String[] syncLdapAttrNames;
    /**
     * Set independently of the metas and names; nothing derives or checks it.
     */
    protected String[] syncLdapAttrDefinitions;
    protected FieldDefinitionMeta[] syncLdapAttrMetas;

    protected String[] syncDbColumnNames;
    protected String[] syncDbColumnDefinitions;

    protected FieldDefinitionMeta[] syncDbColumnMetas;

    protected String[] ldapSpecialAttrNames;
    protected FieldDefinitionMeta[] ldapSpecialAttrMetas;

    protected String[] dbSpecialColumnNames;
    /**
     * An array of string arrays whose inner shape is not checked or read by this class.
     */
    protected String[][] filterConditions;

    public String[][] getFilterConditions() {
        return filterConditions;
    }

    public void setFilterConditions(String[][] filterConditions) {
        this.filterConditions = filterConditions;
    }

    /**
     * Stays null until setTreeFieldMap is called, so readers must handle a missing tree mapping.
     */
    protected TreeFieldMap treeFieldMap = null;

    protected FieldDefinitionMeta[] dbSpecialColumnMetas;

    public String[] getEntityMatchLdapAttrNames() {
        return entityMatchLdapAttrNames;
    }

    public void setEntityMatchLdapAttrNames(String[] entityMatchLdapAttrNames) {
        this.entityMatchLdapAttrNames = entityMatchLdapAttrNames;
    }

    public String[] getEntityMatchDbColumnNames() {
        return entityMatchDbColumnNames;
    }

    public void setEntityMatchDbColumnNames(String[] entityMatchDbColumnNames) {
        this.entityMatchDbColumnNames = entityMatchDbColumnNames;
    }

    public String[] getMemberMatchLdapAttrNames() {
        return memberMatchLdapAttrNames;
    }

    public void setMemberMatchLdapAttrNames(String[] memberMatchLdapAttrNames) {
        this.memberMatchLdapAttrNames = memberMatchLdapAttrNames;
    }

    public String[] getMemberMatchDbColumnNames() {
        return memberMatchDbColumnNames;
    }

    public void setMemberMatchDbColumnNames(String[] memberMatchDbColumnNames) {
        this.memberMatchDbColumnNames = memberMatchDbColumnNames;
    }

    public String[] getSyncLdapAttrNames() {
        return syncLdapAttrNames;
    }

    /**
     * Calling this directly replaces the names without touching syncLdapAttrMetas, so the two
     * arrays can drift apart.
     */
    protected void setSyncLdapAttrNames(String[] syncLdapAttrNames) {
        this.syncLdapAttrNames = syncLdapAttrNames;
    }

    public FieldDefinitionMeta[] getSyncLdapAttrMetas() {
        return syncLdapAttrMetas;
    }

    /**
     * Stores the metas first, then builds a new name array of the same length. For example, metas
     * with fieldNames "cn" and "mail" give names ["cn", "mail"]. A null argument fails at .length
     * after the metas field has already been replaced.
     */
    public void setSyncLdapAttrMetas(FieldDefinitionMeta[] syncLdapAttrMetas) {
        this.syncLdapAttrMetas = syncLdapAttrMetas;
        String[] names = new String[syncLdapAttrMetas.length];
        for (int i = 0; i < syncLdapAttrMetas.length; i++) {
            names[i] = syncLdapAttrMetas[i].fieldName;
        }
        setSyncLdapAttrNames(names);
    }

    public String[] getSyncDbColumnNames() {
        return syncDbColumnNames;
    }

    /**
     * Private, so only setSyncDbColumnMetas can change the column names, and they always come from
     * the metas.
     */
    private void setSyncDbColumnNames(String[] syncDbColumnNames) {
        this.syncDbColumnNames = syncDbColumnNames;
    }

    public FieldDefinitionMeta[] getSyncDbColumnMetas() {
        return syncDbColumnMetas;
    }

    /**
     * Works the same way as setSyncLdapAttrMetas, but for the database side: the column names
     * array is rebuilt from each meta's fieldName, keeping the same index order.
     */
    public void setSyncDbColumnMetas(FieldDefinitionMeta[] syncDbColumnMetas) {
        this.syncDbColumnMetas = syncDbColumnMetas;
        String[] names = new String[syncDbColumnMetas.length];
        for (int i = 0; i < syncDbColumnMetas.length; i++) {
            names[i] = syncDbColumnMetas[i].fieldName;
        }
        setSyncDbColumnNames(names);
    }

    public FieldDefinitionMeta[] getLdapSpecialAttrMetas() {
        return ldapSpecialAttrMetas;
    }

    public void setLdapSpecialAttrMetas(FieldDefinitionMeta[] ldapSpecialAttrMetas) {
        this.ldapSpecialAttrMetas = ldapSpecialAttrMetas;
    }

    public FieldDefinitionMeta[] getDbSpecialColumnMetas() {
        return dbSpecialColumnMetas;
    }

    public void setDbSpecialColumnMetas(FieldDefinitionMeta[] dbSpecialColumnMetas) {
        this.dbSpecialColumnMetas = dbSpecialColumnMetas;
    }

    public String[] getLdapSpecialAttrNames() {
        return ldapSpecialAttrNames;
    }

    public void setLdapSpecialAttrNames(String[] ldapSpecialAttrNames) {
        this.ldapSpecialAttrNames = ldapSpecialAttrNames;
    }

    public String[] getDbSpecialColumnNames() {
        return dbSpecialColumnNames;
    }

    public void setDbSpecialColumnNames(String[] dbSpecialColumnNames) {
        this.dbSpecialColumnNames = dbSpecialColumnNames;
    }

    public String[] getSyncLdapAttrDefinitions() {
        return syncLdapAttrDefinitions;
    }

    public void setSyncLdapAttrDefinitions(String[] syncLdapAttrDefinitions) {
        this.syncLdapAttrDefinitions = syncLdapAttrDefinitions;
    }

    public String[] getSyncDbColumnDefinitions() {
        return syncDbColumnDefinitions;
    }

    public void setSyncDbColumnDefinitions(String[] syncDbColumnDefinitions) {
        this.syncDbColumnDefinitions = syncDbColumnDefinitions;
    }

    private String[] toLowerCase(String[] array) {
        Stream.of(array).forEach(value -> value.toLowerCase());
        return array;
    }

    public TreeFieldMap getTreeFieldMap() {
        return treeFieldMap;
    }

    public void setTreeFieldMap(TreeFieldMap treeFieldMap) {
        this.treeFieldMap = treeFieldMap;
    }
}
