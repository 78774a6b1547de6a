/*
 * Gson target for each element of the statistics list: activity description, sensor status,
 * heartbeat and breath rates, and a list of start/end time spans with a flag for each span.
 */
package com.callevel.safelight.bean;

import java.util.List;

public class TjbbBean {
    public String activity_id;

    public String activity_desc;

    public int sensor_status;

    public String heartbeat_rate;

    public String breath_rate;

    public List<SensorPeriodList> sensorPeriodList;

    public class SensorPeriodList{
        public String startTime;
        public String endTime;
        public int flag;
    }
    public String title;
    public int type;
}
