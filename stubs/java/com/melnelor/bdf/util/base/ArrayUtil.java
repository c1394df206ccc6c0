package com.melnelor.bdf.util.base;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Stand-in for the framework's array utilities.
 */
public class ArrayUtil {

    /**
     * Concatenates the two arrays, taking null as empty.
     */
    public static String[] merge(String[] a, String[] b) {
        return ArrayUtils.addAll(a == null ? new String[0] : a, b == null ? new String[0] : b);
    }

    public static String[] distinct(String[] array) {
        return new LinkedHashSet<>(Arrays.asList(array)).toArray(new String[0]);
    }

    public static String[] append(String[] array, String value) {
        return ArrayUtils.add(array, value);
    }

    public static String[] clone(String[] array) {
        return array.clone();
    }
}
