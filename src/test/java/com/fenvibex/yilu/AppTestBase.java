package com.fenvibex.yilu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;
import com.fenvibex.yilu.activity.LoadActivity;
import com.fenvibex.yilu.activity.LoginActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import shopserver.Server;

/** Runs each test against a fresh backend stand-in on the address the app's setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Server server;

    @Before
    public void startServer() throws Exception {
        server = Server.start(8180);
        BaseActivity.AllBaseActivity.clear();
        Field sid = Default.class.getDeclaredField("SessionID");
        sid.setAccessible(true);
        sid.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the app's request threads and the main looper run until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Starts the app as a user does: LoadActivity, through the guide, into MainActivity. */
    protected static MainActivity launch() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        ((ViewPager) load.findViewById(R.id.mainview)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        load.findViewById(R.id.btn_goto).performClick();
        return next(load);
    }

    /** Logs in on the login screen that the given screen opened last; returns it once it has closed. */
    protected static LoginActivity login(Activity from, String mobile, String password) {
        LoginActivity login = next(from);
        ((EditText) login.findViewById(R.id.txt_username)).setText(mobile);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        return login;
    }

    /** Opens the screen the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no screen started");
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees under a view, one line each. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
