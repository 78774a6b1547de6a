/*
 * Carries a date string; BaseTjFragment reloads its list when one is posted.
 */
package com.callevel.safelight.bean;

public class DateBean {
    public String date;
}
