package com.melnelor.bdf.util.base;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the framework's date utilities.
 */
public class DateUtil {

    public static Date now() {
        return new Date();
    }

    public static Timestamp nowTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss".
     */
    public static Date strToDate(String text) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        return format.parse(text);
    }

    public static String toStrWithFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
