package com.melnelor.bdf.common.jdbc;

import java.util.LinkedHashMap;

/**
 * Stand-in for the framework's keyed record collection: key to record.
 */
public class RecordMap extends LinkedHashMap<String, FieldMap> {

    private static final long serialVersionUID = 1L;

    public RecordMap() {
    }

    public RecordMap(int initialCapacity) {
        super(initialCapacity);
    }
}
