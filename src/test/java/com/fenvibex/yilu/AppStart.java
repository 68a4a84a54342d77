package com.fenvibex.yilu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import com.fenvibex.yilu.activity.LoadActivity;
import com.fenvibex.yilu.activity.MainActivity;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start: the backend stand-in, then LoadActivity under Robolectric, through the first-run
 * guide into MainActivity; prints what the home screen shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        ViewPager guide = load.findViewById(R.id.mainview);
        for (int page = 0; page < guide.getAdapter().getCount(); page++) {
            guide.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("guide page " + (page + 1) + " of " + guide.getAdapter().getCount());
        }
        load.findViewById(R.id.btn_goto).performClick();
        MainActivity main = next(load);
        List<Map<String, Object>> goods = server.data.table("goods");
        waitUntil(() -> goods.stream().anyMatch(g -> texts(main.getWindow().getDecorView()).contains(g.get("name").toString())));
        System.out.println("== home screen ==");
        System.out.print(texts(main.getWindow().getDecorView()));
    }
}
