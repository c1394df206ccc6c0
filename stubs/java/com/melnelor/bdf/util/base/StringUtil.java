package com.melnelor.bdf.util.base;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the framework's string utilities, on commons-lang3 and pinyin4j.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return StringUtils.isNotEmpty(value);
    }

    public static boolean isBlank(String value) {
        return StringUtils.isBlank(value);
    }

    /**
     * Null-safe and ignoring case.
     */
    public static boolean equals(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    /**
     * The trimmed parts of the text; an empty array for blank text.
     */
    public static String[] split(String text, String separator) {
        if (isBlank(text)) {
            return new String[0];
        }
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(text, separator);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Splits "name1=value1,name2=value2" into [0] the names and [1] the values; two empty arrays
     * for blank text. A value may itself hold the pair separator after the first one.
     */
    public static String[][] splitMapsString2array(String text, String mapSeparator, String pairSeparator) {
        String[] maps = split(text, mapSeparator);
        String[][] result = new String[2][maps.length];
        for (int i = 0; i < maps.length; i++) {
            int index = maps[i].indexOf(pairSeparator);
            result[0][i] = (index < 0 ? maps[i] : maps[i].substring(0, index)).trim();
            result[1][i] = index < 0 ? "" : maps[i].substring(index + pairSeparator.length()).trim();
        }
        return result;
    }

    /**
     * The first letter of each character's pinyin (other characters as they are), upper case when
     * upperCase is set.
     */
    public static String getPinyinInitials(String name, boolean upperCase) {
        if (name == null) {
            return null;
        }
        StringBuilder initials = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
            initials.append(pinyins == null || pinyins.length == 0 ? c : pinyins[0].charAt(0));
        }
        return upperCase ? initials.toString().toUpperCase() : initials.toString().toLowerCase();
    }
}
