/*
 * Shared constants: a timestamp pattern down to milliseconds, a tab separator, and extensions for
 * CSV and the two Excel formats.
 */
package com.example.greptool;

import java.time.format.DateTimeFormatter;

public class StringUtil {
    /**
     * Produces 17 digits running from year through milliseconds with no separators.
     */
    public static final DateTimeFormatter MillisecondsFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    public static final String TAB_STR = "\t";
    public static final String EXTENTISON_CSV = ".csv";
    public static final String EXTENTISON_XLS = ".xls";
    public static final String EXTENTISON_XLSX = ".xlsx";

}
