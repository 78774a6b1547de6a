/*
 * Plain holder of a date, a weekday label and message text.
 */
package com.callevel.safelight.bean;

public class ShowWeekBean {

    public String date;

    public String week;

    public String msg;
}
