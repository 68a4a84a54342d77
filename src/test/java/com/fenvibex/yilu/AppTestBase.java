package com.fenvibex.yilu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.fenvibex.yilu.ImageSelect.ImageGroupActivity;
import com.fenvibex.yilu.activity.LoadActivity;
import com.fenvibex.yilu.activity.LoginActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.base.BaseActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.zxing.camera.CameraManager;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import shopserver.Server;

/** Runs each test against a fresh backend stand-in on the address the app's setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Server server;
    private Set<Thread> threadsBefore;

    /** The app's static state starts afresh for each test, as in a newly started process. */
    @Before
    public void startServer() throws Exception {
        server = Server.start(8180);
        BaseActivity.AllBaseActivity.clear();
        ReflectionHelpers.setStaticField(Default.class, "SessionID", null);
        clearMessageClock();
        ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
        ImageGroupActivity.maxSelectCount = 0;
        // The scanner's beep: a sound the player knows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        threadsBefore = Thread.getAllStackTraces().keySet();
    }

    /**
     * Lets the test's own app threads (requests, image loads) end and their results and pending frames run here, so none
     * reaches the next test (whose setup runs the main looper before it has an application) or its server.
     */
    @After
    public void stopServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            while (appThreadsRunning() && System.currentTimeMillis() < end) Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } while (appThreadsRunning() && System.currentTimeMillis() < end);
        server.stop();
        // The windows close as the process ends: no layout of this test's screens is left to run later.
        Object windows = ReflectionHelpers.callStaticMethod(WindowManagerGlobal.class, "getInstance");
        for (String name : (String[]) ReflectionHelpers.callInstanceMethod(windows, "getViewRootNames")) {
            View root = ReflectionHelpers.callInstanceMethod(windows, "getRootView", ClassParameter.from(String.class, name));
            ReflectionHelpers.callInstanceMethod(windows, "removeView", ClassParameter.from(View.class, root), ClassParameter.from(boolean.class, true));
        }
    }

    private boolean appThreadsRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (!threadsBefore.contains(t.getKey()) && t.getKey().isAlive() && !t.getKey().isDaemon())
                for (StackTraceElement e : t.getValue()) if (e.getClassName().startsWith("com.fenvibex.yilu.")) return true;
        return false;
    }

    /** The app shows a server message at most once in 2 s (Default.lastalerttime): clears that clock. */
    protected static void clearMessageClock() {
        ReflectionHelpers.setStaticField(Default.class, "lastalerttime", -1L);
    }

    /** The message of the alert showing last, or null. */
    protected static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Whether the alert showing last says the given text. */
    protected static boolean alerted(String message) {
        return message.equals(alert());
    }

    /** Closes a screen still open as the user's back does (BackActivity); returns it. */
    protected static <T extends Activity> T close(T screen) {
        if (!screen.isFinishing()) ((BaseActivity) screen).BackActivity();
        return screen;
    }

    /** Hands the closed child's result to the screen that started it, as Android does, which drops finished screens. */
    protected static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        BaseActivity.AllBaseActivity.removeIf(Activity::isFinishing);
    }

    /** {@link #back}, then the parent resumes. */
    protected static void backAndResume(Activity parent, Activity child) {
        back(parent, child);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ends the 60 s countdown a code button starts once the code is sent: its daemon Timer would tick into later tests.
     * The tick that finds 1 left stops the timer and enables the button again.
     */
    protected static void endCountdown(View button) {
        waitUntil(() -> !button.isEnabled());
        button.setTag(1);
        waitUntil(button::isEnabled);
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

    /** Lets every request the app has sent come back and its reply run. */
    protected static void awaitReplies() {
        waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> java.util.Arrays.stream(s)
                .anyMatch(e -> e.getClassName().startsWith("com.fenvibex.yilu.base.Default$") && e.getMethodName().equals("run"))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app as a user does: LoadActivity, through the guide, into MainActivity. */
    protected static MainActivity launch() {
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        ((ViewPager) load.findViewById(R.id.mainview)).setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        load.findViewById(R.id.btn_goto).performClick();
        MainActivity main = next(load);
        BaseActivity.AllBaseActivity.removeIf(Activity::isFinishing);
        return main;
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
