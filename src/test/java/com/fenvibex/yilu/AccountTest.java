/*
 * Drives the account screens end to end under Robolectric against the test server from
 * AppTestBase: logging in from the Me tab, registering, resetting and changing the password,
 * logging out, uploading an avatar, and each entry of the Me tab. Each test starts the app with
 * launch, opens started screens with next, and hands results back with backAndResume. It then
 * checks alerts, shown texts and the server's stored data. Replies arrive on the app's request
 * threads, so checks that follow a request wait with waitUntil instead of asserting at once.
 */
package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenvibex.yilu.activity.AddressActivity;
import com.fenvibex.yilu.activity.AllOrderActivity;
import com.fenvibex.yilu.activity.CaptureActivity;
import com.fenvibex.yilu.activity.CollectActivity;
import com.fenvibex.yilu.activity.CreateCodeActivity;
import com.fenvibex.yilu.activity.DyIntegralActivity;
import com.fenvibex.yilu.activity.FootprintsActivity;
import com.fenvibex.yilu.activity.ForgotActivity;
import com.fenvibex.yilu.activity.LoginActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.ManagementActivity;
import com.fenvibex.yilu.activity.OutIntegralActivity;
import com.fenvibex.yilu.activity.RegisterActivity;
import com.fenvibex.yilu.activity.ReportsActivity;
import com.fenvibex.yilu.activity.SettingActivity;
import com.fenvibex.yilu.activity.ShopActivity;
import com.fenvibex.yilu.activity.UpdateHeadActivity;
import com.fenvibex.yilu.activity.UpdatePsdActivity;
import com.fenvibex.yilu.activity.UseIntegralActivity;
import com.fenvibex.yilu.activity.WebActivity;
import com.fenvibex.yilu.base.AppStorage;
import com.fenvibex.yilu.view.UserCenterView;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AccountTest extends AppTestBase {

    /** Waits for the server's message; the app's 2 s message clock is cleared first. */
    private void serverSays(Runnable action, String message) {
        clearMessageClock();
        action.run();
        // Comparing with message.equals keeps a null alert (none showing) from matching, so the
        // loop keeps waiting.
        waitUntil(() -> message.equals(alert()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the visible view showing the text (buttons bound by android:onClick without an id). */
    private static boolean click(View v, String text) {
        // Hidden views and their whole subtree are skipped, so a button on a step page that is
        // GONE cannot be clicked. The search is depth-first in child order and stops at the first
        // visible match, returning performClick's result.
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static UserCenterView me(MainActivity main) {
        // Returns the UserCenterView among the tab content's children, or null when the Me page is
        // not there, as after logging out.
        ViewGroup content = main.findViewById(R.id.main_tab_content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof UserCenterView) return (UserCenterView) content.getChildAt(i);
        return null;
    }

    /** Taps the Me tab while logged out; returns once it has opened the login screen. */
    private static void tapMe(MainActivity main) {
        main.findViewById(R.id.tab_my).performClick();
        // Peeking leaves the started intent in place, so a following next(main) can still open the
        // login screen.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
    }

    private MainActivity loggedIn(String mobile, String showname) {
        MainActivity main = launch();
        tapMe(main);
        // login consumes the started login screen. Handing its result to main and resuming main is
        // what makes the Me page load the member.
        backAndResume(main, login(main, mobile, "123456"));
        // The shown name appearing means the member reply has been applied to the Me page.
        waitUntil(() -> texts(me(main)).contains(showname));
        return main;
    }

    private static void logInOn(LoginActivity login, String mobile, String password) {
        type(login, R.id.txt_username, mobile);
        type(login, R.id.txt_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Finishing is the sign of success; a failed login keeps the screen open.
        waitUntil(login::isFinishing);
    }

    /** Me → settings → log out; returns the settings screen once MainActivity has had its result. */
    private static SettingActivity logOut(MainActivity main) {
        me(main).findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = next(main);
        setting.findViewById(R.id.tap_loginout).performClick();
        waitUntil(setting::isFinishing);
        // Main receives the settings result here, which is what removes the Me page.
        backAndResume(main, setting);
        return setting;
    }

    private Map<String, Object> member(String mobile) {
        // Null when no member has that mobile.
        return server.data.find("members", "mobile", mobile);
    }

    @Test
    public void logInFromTheMeTab() throws Exception {
        MainActivity main = launch();
        tapMe(main);
        LoginActivity login = next(main);
        login.findViewById(R.id.btn_login).performClick();
        // Empty fields are rejected before any request, so the alert shows at once and needs no
        // waiting.
        assertEquals("请输入账号", alert());
        type(login, R.id.txt_username, "13800000001");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", alert());
        type(login, R.id.txt_password, "000000");
        serverSays(() -> login.findViewById(R.id.btn_login).performClick(), "用户名或密码错误");
        assertFalse(login.isFinishing());
        // After a failed login the button can be pressed again.
        assertTrue(login.findViewById(R.id.btn_login).isClickable());

        logInOn(login, "13800000001", "123456");
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("islogin", false));
        backAndResume(main, login);
        UserCenterView me = me(main);
        waitUntil(() -> texts(me).contains("小李"));
        assertEquals("银卡会员", text(me, R.id.lab_type));
        assertEquals("5000", text(me, R.id.lab_point));
        assertEquals("88.00", text(me, R.id.lab_endpoint));
        // These flags mark tabs that must reload. After login the Me tab has loaded, so its flag
        // is false and the other four are true. Showing the car tab clears only the car flag, so
        // order stays true.
        assertFalse(AppStorage.getMy(main));
        // The other tabs reload when next shown.
        assertTrue(AppStorage.getOrder(main) && AppStorage.getCar(main) && AppStorage.getHome(main) && AppStorage.getSort(main));
        main.findViewById(R.id.tab_car).performClick();
        assertFalse(AppStorage.getCar(main));
        assertTrue(AppStorage.getOrder(main));
    }

    @Test
    public void meTabRefreshedLoggedOutStopsItsSpinner() {
        MainActivity main = launch();
        tapMe(main);
        backAndResume(main, close((LoginActivity) next(main)));
        // The test does not drag. It sets the spinner and calls the page's listener, read from
        // SwipeRefreshLayout's private mListener field by reflection, so it depends on that field
        // name.
        SwipeRefreshLayout srl = me(main).findViewById(R.id.srl);
        // The end of a pull: the spinner shows and the page's refresh listener runs.
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(srl, "mListener")).onRefresh();
        waitUntil(() -> !srl.isRefreshing());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        MainActivity main = launch();
        tapMe(main);
        LoginActivity login = next(main);
        // The register link has no id, so it is found by its shown text under main_view.
        assertTrue(click(login.findViewById(R.id.main_view), "注册新用户"));
        RegisterActivity reg = next(login);
        TextView tag = reg.findViewById(R.id.tag_account);
        type(reg, R.id.txt_tjr, "13800000002");
        // The referrer is looked up as it is typed: a known number shows its name and level, an
        // unknown one shows the not-found text. Typing the known number again makes it the
        // referrer used at registration.
        waitUntil(() -> tag.getText().toString().equals("用户名：鹿城小馆老板  会员等级：商家会员"));
        type(reg, R.id.txt_tjr, "13800000099");
        waitUntil(() -> tag.getText().toString().equals("未找到推荐人"));
        type(reg, R.id.txt_tjr, "13800000002");

        reg.findViewById(R.id.btn_user_agree).performClick();
        WebActivity agreement = next(reg);
        assertEquals("用户协议", text(agreement.findViewById(R.id.main_view).getRootView(), R.id.top_title));
        // The agreement is a WebActivity whose url ends with the register-agreement func.
        assertTrue(agreement.getIntent().getStringExtra("url").endsWith("func=main_register_aggrement"));
        agreement.findViewById(R.id.btn_back).performClick();
        backAndResume(reg, agreement);

        reg.findViewById(R.id.btn_sure).performClick();
        assertEquals("请填写手机号", alert());
        type(reg, R.id.txt_phone, "13800000001");
        // Asking for a code for a registered number is refused by the server.
        serverSays(() -> reg.findViewById(R.id.txt_get_code).performClick(), "该手机号已注册");
        type(reg, R.id.txt_phone, "13900000009");
        reg.findViewById(R.id.txt_get_code).performClick();
        // Stops the countdown timer so it cannot tick into later tests.
        endCountdown(reg.findViewById(R.id.txt_get_code));
        // The code the server stored for this mobile in its sms table.
        String code = (String) server.data.find("sms", "mobile", "13900000009").get("code");
        // Picks a code guaranteed to be wrong: "111111" when the real code is "000000", otherwise
        // "000000".
        type(reg, R.id.txt_code, code.equals("000000") ? "111111" : "000000");
        type(reg, R.id.txt_name, "王五");
        type(reg, R.id.txt_psd, "abcdef");
        type(reg, R.id.txt_again_psd, "abcdeg");
        reg.findViewById(R.id.btn_sure).performClick();
        // The password match is checked before the agreement box, so the box is still unticked
        // here.
        assertEquals("两次输入的密码不一致", alert());
        type(reg, R.id.txt_again_psd, "abcdef");
        reg.findViewById(R.id.btn_sure).performClick();
        assertEquals("请阅读并同意会员协议", alert());
        reg.findViewById(R.id.check_box).performClick();
        serverSays(() -> reg.findViewById(R.id.btn_sure).performClick(), "验证码错误");
        // A rejected code creates no member.
        assertNull(member("13900000009"));

        type(reg, R.id.txt_code, code);
        reg.findViewById(R.id.btn_sure).performClick();
        waitUntil(reg::isFinishing);
        // The inviter is the member id of the referrer typed last.
        assertEquals("1002", member("13900000009").get("inviter"));
        backAndResume(login, reg);
        logInOn(login, "13900000009", "abcdef");
        backAndResume(main, login);
        waitUntil(() -> texts(me(main)).contains("王五"));
        assertEquals("普通会员", text(me(main), R.id.lab_type));
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        MainActivity main = launch();
        tapMe(main);
        LoginActivity login = next(main);
        assertTrue(click(login.findViewById(R.id.main_view), "忘记密码？"));
        ForgotActivity forgot = next(login);
        View page = forgot.findViewById(R.id.main_view);
        // With no mobile, the first step alerts without sending a request.
        click(page, "获取验证码");
        assertEquals("请输入手机号", alert());
        type(forgot, R.id.txt_mobile, "13900000000");
        serverSays(() -> click(page, "获取验证码"), "该手机号未注册");
        type(forgot, R.id.txt_mobile, "13800000001");
        click(page, "获取验证码");
        // view2 is the code step, shown once the server has sent a code.
        waitUntil(() -> forgot.findViewById(R.id.view2).getVisibility() == View.VISIBLE);
        // back to the first step during the countdown and the code sent again: one countdown runs
        forgot.findViewById(R.id.btn_back).performClick();
        click(page, "获取验证码");
        waitUntil(() -> forgot.findViewById(R.id.view2).getVisibility() == View.VISIBLE);
        endCountdown(forgot.findViewById(R.id.btn_get_repcode));
        // Sleeping lets any second countdown tick after the first has ended. waitUntil(() -> true)
        // then runs the main looper once, so the label updates that were posted apply before the
        // checks.
        Thread.sleep(1500);
        waitUntil(() -> true);
        // A single ended countdown leaves the retry label; a second running timer would have
        // changed it.
        assertEquals("重新获取", text(page, R.id.btn_get_repcode));
        assertEquals(View.GONE, forgot.findViewById(R.id.view1).getVisibility());
        String code = (String) server.data.find("sms", "mobile", "13800000001").get("code");

        click(page, "下一步");
        assertEquals("请输入验证码", alert());
        // A wrong code still moves on to view3. The server only checks the code when the new
        // password is confirmed.
        type(forgot, R.id.txt_code, code.equals("000000") ? "111111" : "000000");
        click(page, "下一步");
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.view3).getVisibility());
        type(forgot, R.id.txt_password, "newpass");
        serverSays(() -> click(page, "确定"), "验证码错误");
        // The server refused the reset, so the stored password is unchanged.
        assertEquals("123456", member("13800000001").get("password"));
        // Back goes one step back: the code can be typed again.
        forgot.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.view2).getVisibility());
        type(forgot, R.id.txt_code, code);
        click(page, "下一步");
        click(page, "确定");
        waitUntil(forgot::isFinishing);
        // The result tells the login screen that the password was reset.
        assertTrue(shadowOf(forgot).getResultIntent().getBooleanExtra("isupdate", false));

        backAndResume(login, forgot);
        // The new password works, so the reset reached the server.
        logInOn(login, "13800000001", "newpass");
    }

    @Test
    public void changePasswordLogsOutAndOpensLogin() throws Exception {
        MainActivity main = loggedIn("13800000001", "小李");
        me(main).findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = next(main);
        setting.findViewById(R.id.mmxg).performClick();
        UpdatePsdActivity psd = next(setting);
        psd.findViewById(R.id.btn_sure).performClick();
        assertEquals("请输入旧密码", alert());
        type(psd, R.id.txt_old_psd, "123456");
        psd.findViewById(R.id.btn_sure).performClick();
        assertEquals("请输入新密码", alert());
        type(psd, R.id.txt_new_psd, "12345");
        // The length must be 6 to 20: five characters and twenty-one characters are both refused.
        psd.findViewById(R.id.btn_sure).performClick();
        assertEquals("密码长度为6至20位", alert());
        type(psd, R.id.txt_new_psd, "123456789012345678901");
        psd.findViewById(R.id.btn_sure).performClick();
        assertEquals("密码长度为6至20位", alert());
        type(psd, R.id.txt_new_psd, "abcdef");
        psd.findViewById(R.id.btn_sure).performClick();
        // All of these checks run on the screen without a request, in this order: old, new,
        // length, confirmation, match.
        assertEquals("请填写确认密码", alert());
        type(psd, R.id.txt_new_psd_again, "abcdeg");
        psd.findViewById(R.id.btn_sure).performClick();
        assertEquals("两次输入的新密码不一致", alert());
        type(psd, R.id.txt_new_psd_again, "abcdef");
        type(psd, R.id.txt_old_psd, "999999");
        // A wrong old password is refused by the server, and the screen stays open.
        serverSays(() -> psd.findViewById(R.id.btn_sure).performClick(), "原密码错误");
        assertFalse(psd.isFinishing());

        type(psd, R.id.txt_old_psd, "123456");
        psd.findViewById(R.id.btn_sure).performClick();
        waitUntil(psd::isFinishing);
        // A successful change logs out both in local storage and on the server: no session keeps a
        // member.
        assertEquals("false", AppStorage.getSetting("islogin", main));
        assertTrue(server.sessions.values().stream().allMatch(x -> x.memberId == null));
        // login uses the login screen that psd started, so the change itself opened login. The new
        // password gives member 1001 a session again.
        login(psd, "13800000001", "abcdef");
        assertTrue(server.sessions.values().stream().anyMatch(x -> "1001".equals(x.memberId)));
    }

    @Test
    public void logOutReturnsToTheFirstTab() {
        MainActivity main = loggedIn("13800000001", "小李");
        // The settings screen's result carries the tofirst action, which main answers by dropping
        // the Me page.
        assertEquals("tofirst", shadowOf(logOut(main)).getResultIntent().getAction());
        assertNull(me(main));
        // The home tab shows the selected color.
        assertEquals(main.getResources().getColor(R.color.yellow), ((TextView) main.findViewById(R.id.tab_home)).getCurrentTextColor());
        assertTrue(server.sessions.values().stream().allMatch(x -> x.memberId == null));
        tapMe(main);
        // tapMe opens login again. The Me page that was added shows an empty user name.
        assertEquals("", text(me(main), R.id.lab_username));
    }

    /** The centre pixel of the Me tab's avatar, 0 while it has no bitmap. */
    private static int avatar(MainActivity main) {
        // A drawable that is not a bitmap counts as no picture, giving 0 like an empty view. For
        // the 300x300 upload, the pixel read is (150,150).
        Drawable d = ((ImageView) me(main).findViewById(R.id.user_image)).getDrawable();
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void avatarFromTheGalleryIsUploadedAndShown() {
        MainActivity main = loggedIn("13800000001", "小李");
        // Waits until the member's stored avatar has loaded and shows its known center color.
        waitUntil(() -> avatar(main) == 0xffb0b8c0);
        me(main).findViewById(R.id.user_image).performClick();
        UpdateHeadActivity head = next(main);
        head.findViewById(R.id.btn_sure).performClick();
        assertEquals("请先选择图片", alert());
        // Dismissing the alert means the same check after the crop is cancelled only passes if a
        // new alert shows.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // 取消 closes the picture menu.
        head.findViewById(R.id.btn_add_img).performClick();
        View cancel = head.findViewById(R.id.item_popupwindows_cancel);
        cancel.performClick();
        // Cancel hides the menu that holds it.
        assertEquals(View.GONE, ((View) cancel.getParent()).getVisibility());

        head.findViewById(R.id.btn_add_img).performClick();
        head.findViewById(R.id.item_popupwindows_Photo).performClick();
        // The gallery is opened for a result with ACTION_PICK. The picked URI is then passed to
        // the crop request as its data.
        ShadowActivity.IntentForResult pick = shadowOf(head).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(head).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(head).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        // Backing out of cropping leaves no picture to upload; the user then picks it again.
        shadowOf(head).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        head.findViewById(R.id.btn_sure).performClick();
        assertEquals("请先选择图片", alert());
        head.findViewById(R.id.btn_add_img).performClick();
        head.findViewById(R.id.item_popupwindows_Photo).performClick();
        shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        crop = shadowOf(head).getNextStartedActivityForResult();
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The crop result carries the cropped bitmap in the data extra; here it is a plain red
        // 300x300 bitmap.
        shadowOf(head).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", red));

        // A server that takes the picture but answers other than success: its answer is shown.
        shopserver.Api save = server.apis.put("save_avator_photo", r -> "图片过大");
        head.findViewById(R.id.btn_sure).performClick();
        waitUntil(() -> "图片过大".equals(alert()));
        // put returned the real handler when it was swapped above, so this restores it for the
        // second try.
        server.apis.put("save_avator_photo", save);
        head.findViewById(R.id.btn_sure).performClick();
        waitUntil(head::isFinishing);
        String path = (String) member("13800000001").get("avatar");
        // The path is given as the assertion message, so a failure shows it.
        assertTrue(path, path.startsWith("upload/"));
        backAndResume(main, head);
        // Loose bounds on red and green let scaling and encoding change the exact pixel.
        waitUntil(() -> Color.red(avatar(main)) > 200 && Color.green(avatar(main)) < 60);
    }

    /** Clicks an entry of the Me tab, opens the screen it asked for and closes it again; returns its intent. */
    private static Intent opened(MainActivity main, int id, Class<?> screen) {
        // Clicks the entry and checks which screen it started, then builds and finishes that
        // screen. The cancelled result is handed back so main sees the screen close. The intent is
        // returned so the caller can check its extras.
        me(main).findViewById(id).performClick();
        Intent i = shadowOf(main).peekNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        next(main).finish();
        shadowOf(main).receiveResult(i, Activity.RESULT_CANCELED, null);
        return i;
    }

    @Test
    public void meTabShowsCountsAndPanelsAndOpensEachEntry() {
        MainActivity main = loggedIn("13800000001", "小李");
        UserCenterView me = me(main);
        // Waits for the order counts to arrive before reading all five.
        waitUntil(() -> text(me, R.id.lab_tobeshipped).equals("3"));
        assertEquals("1 3 1 1 1", text(me, R.id.lab_pendingpayment) + " " + text(me, R.id.lab_tobeshipped) + " "
                + text(me, R.id.lab_inbound) + " " + text(me, R.id.lab_tobeevaluated) + " " + text(me, R.id.lab_tobecols));
        // A plain member sees the member panel and not the merchant panels.
        assertEquals(View.VISIBLE, me.findViewById(R.id.linear_member).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.linear_business1).getVisibility());

        assertEquals("1001", opened(main, R.id.tap_historicalpoints, DyIntegralActivity.class).getStringExtra("id"));
        opened(main, R.id.usejf, UseIntegralActivity.class);
        // The all-orders entry has no type. Each state entry has its index as type, in the states
        // array's order: the first is "0" and the fifth is "4".
        assertNull(opened(main, R.id.all_order, AllOrderActivity.class).getStringExtra("type"));
        int[] states = {R.id.tap_pendingpayment, R.id.tap_tobeshipped, R.id.tap_inbound, R.id.tap_tobeevaluated, R.id.tap_tobecolse};
        for (int s = 0; s < states.length; s++)
            assertEquals(String.valueOf(s), opened(main, states[s], AllOrderActivity.class).getStringExtra("type"));
        opened(main, R.id.member_tap_address, AddressActivity.class);
        assertEquals("商家入驻", opened(main, R.id.member_tap_settled, WebActivity.class).getStringExtra("title"));
        assertEquals("1001", opened(main, R.id.member_tap_management, ManagementActivity.class).getStringExtra("id"));
        opened(main, R.id.tap_outintegral, OutIntegralActivity.class);
        assertEquals("我的徒弟", opened(main, R.id.tap_apprentice, WebActivity.class).getStringExtra("title"));
        assertEquals("安全中心", opened(main, R.id.tap_safe, WebActivity.class).getStringExtra("title"));
        opened(main, R.id.tap_collect, CollectActivity.class);
        opened(main, R.id.tap_foot, FootprintsActivity.class);
        opened(main, R.id.btn_setting, SettingActivity.class);
        opened(main, R.id.user_image, UpdateHeadActivity.class);

        // A merchant, after logging out.
        logOut(main);
        tapMe(main);
        // Logs in as the merchant member 1002 on the login screen opened by tapMe.
        backAndResume(main, login(main, "13800000002", "123456"));
        waitUntil(() -> texts(me(main)).contains("鹿城小馆老板"));
        UserCenterView boss = me(main);
        // For a merchant the member panel is hidden and both merchant panels are shown.
        assertEquals(View.GONE, boss.findViewById(R.id.linear_member).getVisibility());
        assertEquals(View.VISIBLE, boss.findViewById(R.id.linear_business1).getVisibility());
        assertEquals(View.VISIBLE, boss.findViewById(R.id.linear_business2).getVisibility());
        // The merchant's scan opens the scanner with is_store set.
        assertTrue(opened(main, R.id.business_tap_scan, CaptureActivity.class).getBooleanExtra("is_store", false));
        assertEquals("1002", opened(main, R.id.business_tap_shop, ShopActivity.class).getStringExtra("id"));
        assertEquals("1002", opened(main, R.id.business_tap_report, ReportsActivity.class).getStringExtra("id"));
        // The create-code entry asks for a shop code.
        assertEquals("shop", opened(main, R.id.business_tap_createcode, CreateCodeActivity.class).getStringExtra("type"));
        opened(main, R.id.business_tap_address, AddressActivity.class);
        assertEquals("1002", opened(main, R.id.business_tap_management, ManagementActivity.class).getStringExtra("id"));
    }
}
