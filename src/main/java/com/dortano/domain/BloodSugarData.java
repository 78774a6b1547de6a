/*
 * Holds one reading as plain fields. BleSender fills a new one from a glucose measurement, and
 * CoreMessenger reads each getter to build the JSON it uploads.
 */
package com.dortano.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * One glucose reading: its time, value (mmol/L), temperature, out-of-range code, record number and
 * whether it came from the history ("1") or as the current result ("-1").
 */
public class BloodSugarData implements Serializable {
    /**
     * Must be set before upload, because CoreMessenger sends creatTime.getTime() as the reading's
     * time.
     */
    private Date creatTime;
    /**
     * BleSender rounds the value to one decimal, so 7.46 becomes 7.5.
     */
    private float bloodSugarValue;
    private float temperature;
    private byte code;
    /**
     * This is a string, not a flag: BleSender sets "1" or "-1", and the upload sends it unchanged
     * as history.
     */
    private String isHistory;
    /**
     * The meter's record sequence number, 0 to 65535, built from two little-endian bytes.
     */
    private int dataNum;

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }

    public float getBloodSugarValue() {
        return bloodSugarValue;
    }

    public void setBloodSugarValue(float bloodSugarValue) {
        this.bloodSugarValue = bloodSugarValue;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public String getIsHistory() {
        return isHistory;
    }

    public void setIsHistory(String isHistory) {
        this.isHistory = isHistory;
    }

    public int getDataNum() {
        return dataNum;
    }

    public void setDataNum(int dataNum) {
        this.dataNum = dataNum;
    }

    @Override
    public String toString() {
        return creatTime + " " + bloodSugarValue + " mmol/L";
    }
}
