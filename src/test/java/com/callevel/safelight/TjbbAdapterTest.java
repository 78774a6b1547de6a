/*
 * Checks TjbbAdapter's bar widths and its slot counting on periods parsed from a JSON fixture with
 * Gson. The first test binds each list position into a new holder and compares each bar's width
 * with its share of the screen width less 30dp; the second calls lines directly on three inputs.
 */
package com.callevel.safelight;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.callevel.safelight.adapter.TjbbAdapter;
import com.callevel.safelight.bean.TjbbBean;
import com.callevel.safelight.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The statistics bars: 5-minute slots over 97 (day) or 193 (night), a shared boundary counted once. */
@RunWith(RobolectricTestRunner.class)
public class TjbbAdapterTest {
    /**
     * Worked: 12:00 to 14:00 is 120 minutes, 24 slots plus its end boundary, so 25; 14:00 to 15:00
     * starts on that shared boundary, so 12; 15:30 to 15:40 is 2 plus 1, so 3. The night period
     * runs 8 hours across midnight, 96 plus 1, so 97 of 193.
     */
    private static final String DAY = "[{\"title\":\"白天\",\"type\":3,\"sensorPeriodList\":["
            + "{\"startTime\":\"2026-01-01 12:00:00\",\"endTime\":\"2026-01-01 14:00:00\",\"flag\":1},"
            + "{\"startTime\":\"2026-01-01 14:00:00\",\"endTime\":\"2026-01-01 15:00:00\",\"flag\":0},"
            + "{\"startTime\":\"2026-01-01 15:30:00\",\"endTime\":\"2026-01-01 15:40:00\",\"flag\":1}]},"
            + "{\"title\":\"夜间\",\"type\":1,\"sensorPeriodList\":["
            + "{\"startTime\":\"2025-12-31 20:00:00\",\"endTime\":\"2026-01-01 04:00:00\",\"flag\":0}]}]";

    @Test
    public void barsAreSizedBySlotsOfTheirPeriod() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TjbbAdapter adapter = new TjbbAdapter(a);
        List<TjbbBean> beans = new Gson().fromJson(DAY, new TypeToken<List<TjbbBean>>() { }.getType());
        adapter.setData(beans);
        // The width that a row's bars divide; each bar is total times its slots over the period's
        // slot count, truncated by integer division.
        int total = Utils.getScreenWidth(a) - Utils.dip2px(a, 30);

        LinearLayout day = bind(adapter, a, 0);
        assertEquals(3, day.getChildCount());
        assertEquals(total * 25 / 97, day.getChildAt(0).getLayoutParams().width);
        assertEquals(total * 12 / 97, day.getChildAt(1).getLayoutParams().width);
        assertEquals(total * 3 / 97, day.getChildAt(2).getLayoutParams().width);

        LinearLayout night = bind(adapter, a, 1);
        assertEquals(total * 97 / 193, night.getChildAt(0).getLayoutParams().width);
        // ll1 is looked up from the parent of the bar container and must be visible on the night
        // row.
        assertEquals(View.VISIBLE, ((View) night.getParent()).findViewById(R.id.ll1).getVisibility());
    }

    private static LinearLayout bind(TjbbAdapter adapter, Activity a, int position) {
        // The FrameLayout gives the inflated item a parent for its layout params; view type 0 is
        // passed as given.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(a), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.llContent);
    }

    @Test
    public void slotCountRules() {
        TjbbAdapter adapter = new TjbbAdapter(Robolectric.buildActivity(Activity.class).get());
        // A first argument 12.5 minutes after the second counts 3 slots; one before it counts 0,
        // and so does a time not in the full date-time form.
        assertEquals(3, adapter.lines("2026-01-01 08:12:30", "2026-01-01 08:00:00", 1));
        assertEquals(0, adapter.lines("2026-01-01 07:00:00", "2026-01-01 08:00:00", 1));
        assertEquals(0, adapter.lines("08:00", "2026-01-01 08:00:00", 1));
    }
}
