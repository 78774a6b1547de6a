/*
 * Opens MainActivity with a stored login, switches to the rb2 tab, and checks the three report
 * pages held by its fragment manager. page finds an attached fragment by class, list takes its
 * XRecyclerView, and rows counts the adapter. -1 stands for a page not yet created or without an
 * adapter, so waits can poll before the pages exist. Report counts come from the seeded backend,
 * and Constant.reportBean is shared with the app.
 */
package com.callevel.safelight;

import static com.callevel.safelight.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.callevel.safelight.activity.MainActivity;
import com.callevel.safelight.fragment.childFragment1;
import com.callevel.safelight.fragment.childFragment2;
import com.callevel.safelight.fragment.childFragment3;
import com.callevel.safelight.utils.Constant;
import com.google.android.material.tabs.TabLayout;
import com.jcodecraeer.xrecyclerview.ArrowRefreshHeader;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Safety notices, pending and handled reports, refresh, load more and handling one. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshBackend();
        AppTestSupport.loggedIn(AppTestSupport.PHONE, AppTestSupport.PWD);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is opened only after the elder list is filled.
        waitFor(() -> main.oldList.size() > 0);
        main.findViewById(R.id.rb2).performClick();
    }

    private Fragment page(Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private XRecyclerView list(Class<?> type) {
        Fragment f = page(type);
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycle);
    }

    private int rows(Class<?> type) {
        XRecyclerView rv = list(type);
        // -1 keeps "no list yet" apart from an empty list of 0 rows.
        return rv == null || rv.getAdapter() == null ? -1 : rv.getAdapter().getItemCount();
    }

    @Test
    public void pagesFillAndHandlingMovesAReportToHandled() {
        // The seed gives two notices and three pending reports.
        waitFor(() -> rows(childFragment1.class) == 2 && rows(childFragment2.class) == 3);
        // tvTip is hidden while the pending page has rows.
        assertEquals(View.GONE, page(childFragment2.class).getView().findViewById(R.id.tvTip).getVisibility());

        XRecyclerView pending = list(childFragment2.class);
        // Nothing is laid out until measured, so findViewHolderForAdapterPosition would return
        // null; a phone-sized layout binds the visible rows.
        pending.measure(1080, 1920);
        pending.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder first = pending.findViewHolderForAdapterPosition(0);
        // llDel handles the first pending report on the server.
        first.itemView.findViewById(R.id.llDel).performClick();
        waitFor(() -> "处理成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, rows(childFragment2.class));
        // One handled report is left in reportBean, and the stored isplaying flag is cleared.
        assertEquals(1, Constant.reportBean.size());
        assertFalse(Constant.getSp(main).getBoolean("isplaying", true));

        ((TabLayout) main.findViewById(R.id.tab)).getTabAt(2).select();
        // Opening the handled page shows three reports and empties reportBean.
        waitFor(() -> rows(childFragment3.class) == 3);
        assertEquals(0, Constant.reportBean.size());
    }

    @Test
    public void refreshAndLoadMoreKeepOneCopyOfEachReport() {
        waitFor(() -> rows(childFragment2.class) == 3);
        XRecyclerView pending = list(childFragment2.class);
        pending.refresh();
        // The refresh ends when the header state moves off 2; the count staying at 3 shows the
        // refreshed page replaced the rows rather than appending them.
        waitFor(() -> pending.getDefaultRefreshHeaderView().getState() != 2);
        assertEquals(3, rows(childFragment2.class));
        pending.measure(1080, 1920);
        pending.layout(0, 0, 1080, 1920);
        // An idle scroll state on a laid-out list prompts XRecyclerView to load more.
        pending.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        waitFor(() -> pending.getDefaultFootView().getState() == 1);
        // Loading more adds no copy of a report already shown.
        assertEquals(3, rows(childFragment2.class));
    }

    @Test
    public void aRefusedRefreshStillEndsTheRefresh() {
        waitFor(() -> rows(childFragment1.class) == 2);
        // A token the server does not know makes the next request refused with the expiry message.
        Constant.token = "expired";
        XRecyclerView notices = list(childFragment1.class);
        notices.refresh();
        waitFor(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        // Even when refused, the refresh header reaches the done state rather than spinning on.
        assertEquals(ArrowRefreshHeader.STATE_DONE, notices.getDefaultRefreshHeaderView().getState());
    }
}
