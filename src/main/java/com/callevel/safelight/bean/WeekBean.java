/*
 * Groups ReportBean lists by weekday, with one field for each day from sunday to saturday.
 */
package com.callevel.safelight.bean;

import java.util.List;

public class WeekBean {

    public List<ReportBean> sunday;

    public List<ReportBean> monday;

    public List<ReportBean> tuesday;

    public List<ReportBean> wednesday;

    public List<ReportBean> thursday;

    public List<ReportBean> friday;

    public List<ReportBean> saturday;
}
