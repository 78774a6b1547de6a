/*
 * Shows one person's readings for the current day as three line charts: a status chart, and two
 * rate charts built from each record's heartbeat_rate and breath_rate fields. onCreate reads the
 * person list from the intent and the selected id and name from shared preferences, seeds the
 * charts with flat lines, then calls getData, which posts the id and today's date with tag 100.
 * onSuccess handles that reply: when ret is 0 it starts a 10-second Timer that repeats getData on
 * the UI thread and redraws all three charts; otherwise it shows the tip text. setName switches
 * person, stops the timer and fetches again, and onDestroy stops the timer.
 */
package com.callevel.safelight.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callevel.safelight.R;
import com.callevel.safelight.base.NetActivity;
import com.callevel.safelight.bean.Homebean;
import com.callevel.safelight.bean.TjbbBean;
import com.callevel.safelight.utils.ChatUtils;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.BelowPop;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class TzjcActivity extends NetActivity implements View.OnClickListener {
    LineChart chart;
    LineChart chart1;
    LineChart chart2;
    private List<String> strings;
    private List<Homebean> list;
    private String name, peopleid;
    private LinearLayout llContent;
    private ImageView ivRight;
    private RelativeLayout llRight;
    private TextView tvtv, tvName, tvTips, tvShare;
    /**
     * Timer and task are null whenever no polling is running; stopTimer resets both, and onSuccess
     * creates them only when timer is null, so repeated replies never stack timers.
     */
    private Timer timer;
    private TimerTask task;
    private Intent intent;

    @Override
    protected void onSuccess(JSONObject object, int tag, boolean check) {
        if (tag == 100) {
            if (object != null && object.has("ret")) {
                if (object.optInt("ret") == 0) {
                    // Only the first successful reply after a stop starts polling; replies
                    // triggered by the timer itself find timer set and skip this block.
                    if (timer == null) {
                        timer = new Timer();
                        task = new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the Timer's background thread, so the request
                                // is posted back to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getData();
                                    }
                                });
                            }
                        };
                        // With a delay of 0, the first scheduled run fires at once, so another
                        // request follows immediately after the first successful reply.
                        timer.schedule(task, 0, 10000);//10s执行一次
                    }

                    tvTips.setVisibility(View.GONE);
                    if (object.has("list")) {
                        String zonghscore = object.optString("list");
                        List<TjbbBean> jlist = new Gson().fromJson(zonghscore, new TypeToken<List<TjbbBean>>() {
                        }.getType());
                        if (jlist == null) {
                            jlist = new ArrayList<>();
                        }

                        // The charts always span 181 points, so records past index 180 are
                        // dropped: 200 records give dum 181, while 50 records fill slots 0 to 49
                        // and leave 50 to 180 at their defaults.
                        int dum = jlist.size();
                        if (dum > 181) {
                            dum = 181;
                        }
                        double[] xdata = new double[181];
                        double[] ydata = new double[181];

                        double[] xdata1 = new double[181];
                        double[] ydata1 = new double[181];

                        double[] xdata2 = new double[181];
                        double[] ydata2 = new double[181];
                        // Status slots default to -1 so that empty slots differ from every mapped
                        // status height; rate slots default to 0.
                        for (int i = 0; i < 181; i++) {
                            xdata[i] = i;
                            ydata[i] = -1;

                            xdata1[i] = i;
                            ydata1[i] = 0;

                            xdata2[i] = i;
                            ydata2[i] = 0;
                        }
                        chart.clear();
                        chart1.clear();
                        chart2.clear();
                        // If a rate string fails to parse, the catch ends the loop at that record;
                        // slots already filled are kept and later ones keep their defaults,
                        // because drawing happens after the catch.
                        try {
                            for (int i = 0; i < dum; i++) {
                                // Status codes map to heights 8 to 150, 4 to 100 and 1 to 50; any
                                // other code leaves the slot at -1.
                                if (jlist.get(i).sensor_status == 8) {
                                    ydata[i] = 150;
                                } else if (jlist.get(i).sensor_status == 4) {
                                    ydata[i] = 100;
                                } else if (jlist.get(i).sensor_status == 1) {
                                    ydata[i] = 50;

                                }

                                if (!TextUtils.isEmpty(jlist.get(i).heartbeat_rate)) {
                                    ydata1[i] = Double.parseDouble(jlist.get(i).heartbeat_rate);
                                }
                                if (!TextUtils.isEmpty(jlist.get(i).breath_rate)) {
                                    ydata2[i] = Double.parseDouble(jlist.get(i).breath_rate);
                                }


                            }
                        } catch (Exception e) {

                        }

                        // Only the status chart gets true here, matching the setupLineChart(chart,
                        // 1) call in onCreate.
                        ChatUtils.addData(chart, xdata, ydata, "", true);
                        ChatUtils.addData(chart1, xdata1, ydata1, "", false);
                        ChatUtils.addData(chart2, xdata2, ydata2, "", false);


                    }

                } else {
                    // A non-zero ret shows the tip, with the server's msg when it is non-empty;
                    // the charts and any running timer are left as they are.
                    tvTips.setVisibility(View.VISIBLE);
                    if (object.has("msg")) {
                        String msg = object.optString("msg");
                        if (!TextUtils.isEmpty(msg))
                            tvTips.setText(msg);
                    }
                }
            } else {
                tvTips.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onFailure(String msg, int tag) {
        // A failed request only shows the tip; a running timer keeps polling.
        tvTips.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tzjc);
        // If no list was passed, strings stays null and the popup in onClick receives null.
        list = (List<Homebean>) getIntent().getSerializableExtra("list");
        setTitleAndBack("体征监测");
        // The preference key "name" holds the id that is sent as cust_id, while "name1" holds the
        // display name.
        peopleid = getSharedPreferences("safelight", MODE_PRIVATE).getString("name", "");
        name = getSharedPreferences("safelight", MODE_PRIVATE).getString("name1", "");
        if (list != null && list.size() > 0) {
            strings = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                strings.add("" + list.get(i).name);
            }
        }
        tvtv = findViewById(R.id.tvtv);
        tvTips = findViewById(R.id.tvTips);
        tvName = findViewById(R.id.tvName);
        tvShare = findViewById(R.id.tvShare);
        tvName.setVisibility(View.VISIBLE);
        tvName.setText(name);
        llContent = findViewById(R.id.llContent);

        ivRight = findViewById(R.id.ivRight);
        llRight = findViewById(R.id.llRight);
        llRight.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        chart = findViewById(R.id.lines);
        ChatUtils.setupLineChart(chart, 1);

        chart1 = findViewById(R.id.lines1);
        ChatUtils.setupLineChart(chart1, 0);

        chart2 = findViewById(R.id.lines2);
        ChatUtils.setupLineChart(chart2, 0);
        // One pair of zero arrays is shared by all three seeding calls.
        double[] xdata = new double[181];
        double[] ydata = new double[181];

        for (int i = 0; i < 181; i++) {
            xdata[i] = i;
            ydata[i] = 0;

        }
        ChatUtils.addData(chart, xdata, ydata, "", true);
        ChatUtils.addData(chart1, xdata, ydata, "", false);
        ChatUtils.addData(chart2, xdata, ydata, "", false);
        getData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llRight:
                BelowPop.showPop(list, tvtv, this);
                break;
            case R.id.tvShare:
                intent = new Intent(TzjcActivity.this, ShareActivity.class);
                intent.putExtra("peopleid", peopleid);
                intent.putExtra("name", name);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * familyid is not used. Stopping the timer first means the next successful reply for the new
     * id starts a fresh one; if that reply fails, polling stays off.
     */
    public void setName(String name, String peopleid, String familyid) {
        this.name = name;
        this.peopleid = peopleid;
        tvName.setText("" + name);
        stopTimer();
        getData();
    }

    private void getData() {
        // The date is recomputed on every call, so polling that runs past midnight switches to the
        // new day.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        sendPost(URLCONN.Tzjc, new String[]{"cust_id", "date"}, new String[]{"" + peopleid, date}, 100);

    }

    /**
     * Returns a bare View that is white when i is 0 and gray otherwise.
     */
    private View addviews(int i) {
        View view = new View(this);
        if (i == 0) {
            view.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            view.setBackgroundColor(Color.parseColor("#666666"));
        }
        return view;

    }

    private void stopTimer() {
        if (timer != null) {
            // Nulling timer is what lets onSuccess start a new timer later.
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping here keeps the task from calling getData after the activity is destroyed.
        stopTimer();
    }
}
