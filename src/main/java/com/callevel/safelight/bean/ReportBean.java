/*
 * One alarm report row parsed by Gson; alerm_id anchors paging and identifies the report on
 * delete.
 */
package com.callevel.safelight.bean;

public class ReportBean {
    public String createTime;
    public String createtime;
    public String name;
    public String phone;
    public String devicemsg;
    public int alarm_msg_id;
    public String alerm_id;
    public String msg;
}
