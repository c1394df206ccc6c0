package com.melnelor.bdf.common.jdbc;

import java.util.LinkedHashMap;

/**
 * Stand-in for the framework's record type: field name to text value, with an optional parent
 * record for tree tasks.
 */
public class FieldMap extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    private transient FieldMap parent;

    public FieldMap getParent() {
        return parent;
    }

    public void setParent(FieldMap parent) {
        this.parent = parent;
    }
}
