/*
 * Shows daily statistics for one person on a chosen date. The date is kept as text in tvDate,
 * starting at today. The previous-day, next-day and today buttons, the date picker and setName
 * each change the date or the person and then call getData, which posts the date on EventBus
 * instead of making a request itself. The person list arrives as a serializable intent extra and
 * feeds the BelowPop chooser, and the pager holds a single BaseTjFragment.
 */
package com.callevel.safelight.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.callevel.safelight.R;
import com.callevel.safelight.adapter.MyFragmentPagerAdapter;
import com.callevel.safelight.base.NetActivity;
import com.callevel.safelight.bean.DateBean;
import com.callevel.safelight.bean.Homebean;
import com.callevel.safelight.fragment.BaseTjFragment;
import com.callevel.safelight.utils.Utils;
import com.callevel.safelight.view.BelowPop;
import com.callevel.safelight.view.NoScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

//统计报表
public class TjbbActivity extends NetActivity implements View.OnClickListener {

    private NoScrollView vp;
    private MyFragmentPagerAdapter adapter;
    private TimePickerView pvTime;
    private TextView tv3, tv1, tv2, tvName, tvDate, tvtv;
    //0:前一天；1:后一天；2：今天
    private int item = 2;
    /**
     * Public, unlike the other fields; it starts as the id stored under name in the safelight
     * preferences and is replaced by setName.
     */
    public String peopleid;
    private String name, time;
    private ImageView ivRight;
    private RelativeLayout llRight;
    private List<String> strings;
    private List<Homebean> list;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tjbb);
        // Unchecked cast of the extra; when it is absent, list stays null and strings is never
        // built.
        list = (List<Homebean>) getIntent().getSerializableExtra("list");
        setTitleAndBack("统计报表");
        peopleid = getSharedPreferences("safelight", Context.MODE_PRIVATE).getString("name", "");
        name = getSharedPreferences("safelight", Context.MODE_PRIVATE).getString("name1", "");

        if (list != null && list.size() > 0) {
            strings = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                strings.add(list.get(i).name + "");
            }
        }

        tvDate = findViewById(R.id.tvDate);
        // tvDate always holds yyyy-MM-dd text, which getDays parses back, so any other format
        // there ends in a ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String date = sdf.format(new Date());
        tvDate.setText(date);


        tvtv = findViewById(R.id.tvtv);
        tvName = findViewById(R.id.tvName);
        tvName.setVisibility(View.VISIBLE);
        tvName.setText(name);
        ivRight = findViewById(R.id.ivRight);
        llRight = findViewById(R.id.llRight);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tv3 = findViewById(R.id.tv3);
        vp = findViewById(R.id.vp);
        List<Fragment> fragmentList = new ArrayList<>();
        BaseTjFragment baseTjFragment = new BaseTjFragment();
        fragmentList.add(baseTjFragment);
        adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList);
        vp.setAdapter(adapter);
        vp.setOffscreenPageLimit(0);
        vp.setCurrentItem(0);
        // Highlights tv3, matching the initial item value of 2 and the date shown above.
        setSelect();
        llRight.setOnClickListener(this);
        tv1.setOnClickListener(this);
        tv2.setOnClickListener(this);
        tv3.setOnClickListener(this);
        tvDate.setOnClickListener(this);
    }

    @Override
    public void onFailure(String error, int requestCode) {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llRight:
                // Passes this activity to BelowPop along with list, which is null when no extra
                // was given.
                BelowPop.showPop(list, tvtv, this);
                break;
            case R.id.tvDate:
                showPvTime();
                break;
            case R.id.tv3:
                // Resets to the current date. tv1 and tv2 instead step from whatever date is
                // shown, so pressing tv1 twice lands two days before the starting date.
                item = 2;
                setSelect();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String date = sdf.format(new Date());
                tvDate.setText(date);
                getData();
                break;
            case R.id.tv2:
                item = 1;
                setSelect();
                getDays(1);
                break;
            case R.id.tv1:
                item = 0;
                setSelect();
                getDays(-1);
                break;
            case R.id.tvFind:
                getData();
                break;
        }
    }

    /**
     * Parses the shown date and shifts it with Calendar.add, so month and year borders roll over:
     * adding -1 to the first of a month gives the last day of the previous month. It then shows
     * the new date and refreshes. On a parse failure the stack trace is printed and neither the
     * date nor the data changes.
     */
    private void getDays(final int days) {
        Calendar calendar = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            calendar.setTime(sdf.parse(tvDate.getText().toString()));
            calendar.add(Calendar.DATE, days);
            time = Utils.formatDate(calendar.getTime(), "yyyy-MM-dd");
            tvDate.setText(time);
            getData();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    //切换人员并刷新数据
    public void setName(String name, String peopleid, String ysname) {
        this.name = name;
        this.peopleid = peopleid;
        tvName.setText(name + "");
        // The posted DateBean carries only the date; peopleid is not part of it.
        getData();
    }


    /**
     * Only shows a toast when the date text is empty. Otherwise any subscriber to DateBean on the
     * default EventBus receives the date; this activity handles no response itself.
     */
    private void getData() {
        String date = tvDate.getText().toString().trim();
        if (TextUtils.isEmpty(date)) {
            Utils.toastLong(this, "日期不能为空");
            return;
        }
        DateBean d = new DateBean();
        d.date = date;
        EventBus.getDefault().post(d);
    }

    /**
     * Clears all three before selecting one, so exactly one is highlighted for item 0, 1 or 2 and
     * none for any other value.
     */
    private void setSelect() {
        tv1.setSelected(false);
        tv2.setSelected(false);
        tv3.setSelected(false);
        if (item == 0) {
            tv1.setSelected(true);
        } else if (item == 1) {
            tv2.setSelected(true);
        } else if (item == 2) {
            tv3.setSelected(true);
        }
    }

    private void showPvTime() {

        // Built once on first use and reused, so later opens keep the builder settings; the title
        // set below replaces the builder title on every show.
        if (pvTime == null) {
            int colorOne = Color.parseColor("#1880D1");
            int colorTwo = Color.parseColor("#999999");
            pvTime = new TimePickerBuilder(TjbbActivity.this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // A picked date refreshes the data but leaves item and the button highlight
                    // unchanged.
                    time = Utils.formatDate(date, "yyyy-MM-dd");
                    tvDate.setText(time);
                    getData();
                }
            })
                    .setType(new boolean[]{true, true, true, false, false, false})
                    .setCancelText("取消")
                    .setSubmitText("确定")
                    .setTitleSize(20)
                    .setTitleText("选择维修时间")
                    .setOutSideCancelable(false)
                    .isCyclic(true)
                    .setTitleColor(Color.BLACK)
                    .setSubmitColor(colorOne)
                    .setCancelColor(colorTwo)
                    .setTitleBgColor(Color.parseColor("#ffffff"))
                    .setBgColor(Color.parseColor("#ffffff"))
                    .setLabel("年", "月", "日", "", "", "")
                    .isCenterLabel(false)
                    .isDialog(false)
                    .build();
        }
        pvTime.setTitleText("选择有效期");
        pvTime.show();
    }

    @Override
    protected void onSuccess(JSONObject data, int requestCode, boolean success) {

    }
}
