/*
 * Checks the first-launch guide in LoadActivity: a five-page pager whose go button is visible only
 * on the last page and which, when pressed, starts MainActivity and finishes the guide. A second
 * LoadActivity built afterwards finishes at once and starts MainActivity, so the first run leaves
 * state behind that skips the guide.
 */
package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import com.fenvibex.yilu.activity.LoadActivity;
import com.fenvibex.yilu.activity.MainActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void guideLeadsToMainAndASecondLaunchGoesStraightThere() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        ViewPager guide = load.findViewById(R.id.mainview);
        View go = load.findViewById(R.id.btn_goto);
        assertEquals(5, guide.getAdapter().getCount());
        assertEquals(View.GONE, go.getVisibility());
        // Pages 0 to 4 exist; only page 4 shows the button, and going back to page 3 hides it
        // again.
        guide.setCurrentItem(4);
        // Runs the posted page-change callbacks before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, go.getVisibility());
        guide.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, go.getVisibility());
        guide.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        go.performClick();
        assertTrue(next(load) instanceof MainActivity);
        assertTrue(load.isFinishing());

        LoadActivity again = Robolectric.buildActivity(LoadActivity.class).setup().get();
        // This instance never shows the guide: it finishes during setup and has already started
        // MainActivity.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
