package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.fenvibex.yilu.activity.LoginActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.MessageActivity;
import com.fenvibex.yilu.activity.RegisterActivity;
import com.fenvibex.yilu.activity.SettingActivity;
import com.fenvibex.yilu.activity.ShowImageActivity;
import com.fenvibex.yilu.activity.WebActivity;
import com.fenvibex.yilu.base.Default;
import com.fenvibex.yilu.view.FirstView;
import com.fenvibex.yilu.view.HomeView;
import com.fenvibex.yilu.view.MainWebView;
import com.fenvibex.yilu.view.MessageView;
import com.fenvibex.yilu.view.UserCenterView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebTest extends AppTestBase {
    /**
     * Pages opened from the Me tab load through this server redirect, with the page's own address
     * appended after url=.
     */
    private static final String SKIP = "http://127.0.0.1:8180/index.php?moudle=interface&control=web&method=skip_url&url=";
    /**
     * Plugin path that the app joins to Default.MainURL or to a host; the func value names the
     * page.
     */
    private static final String PLUGIN = "index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=";

    @Test
    public void meTabPagesLoadThroughSkipUrlAndBackWalksTheHistory() throws Exception {
        MainActivity main = loggedInMe();
        WebActivity web = open(main, main.findViewById(R.id.tap_safe));
        assertEquals("安全中心", title(web));
        String url = loaded(web);
        assertTrue(url, url.startsWith(SKIP));
        String html = fetch(url);
        // The fetched page must be the safety page for the logged-in member, with the phone number
        // masked.
        assertTrue(html, html.contains("<title>安全中心</title>") && html.contains("138****0001"));

        // Once the page has loaded, its storecodeinfo://ad link gets the block's data handed to the page's function.
        WebView b = web.findViewById(R.id.main_view);
        // The page must finish loading first; only then does the ad link hand the block's data to
        // the page's storecodehtml function.
        shadowOf(b).getWebViewClient().onPageFinished(b, url);
        assertTrue(shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, "storecodeinfo://ad?id=1477989204"));
        waitUntil(() -> loaded(web).startsWith("javascript:storecodehtml('"));
        // The payload between the quotes is URL-encoded twice, so it is decoded twice before it
        // can be searched.
        String data = URLDecoder.decode(URLDecoder.decode(loaded(web).split("'")[1], "UTF-8"), "UTF-8");
        assertTrue(data, data.contains("商家入驻"));

        // With history the back button calls goBack once and the screen stays open; without
        // history it finishes the screen.
        shadowOf(b).setCanGoBack(true);
        web.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(b).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(b).setCanGoBack(false);
        web.findViewById(R.id.btn_back).performClick();
        assertTrue(web.isFinishing());
        backAndResume(main, web);

        WebActivity settled = open(main, main.findViewById(R.id.member_tap_settled));
        assertEquals("商家入驻", title(settled));
        // 商家入驻 and 我的徒弟 open the same way; the pages must belong to the logged-in member.
        assertTrue(fetch(loaded(settled)).contains("您的会员编号 1001"));
        backAndResume(main, settled);
        WebActivity pupils = open(main, main.findViewById(R.id.tap_apprentice));
        assertEquals("我的徒弟", title(pupils));
        assertTrue(fetch(loaded(pupils)).contains("<title>我的徒弟</title>"));
    }

    @Test
    public void bannersAndTheAgreementOpenRelativeAndWwwLinks() throws Exception {
        server.data.find("blocks", "id", "3").put("url", "www.shop.example/" + PLUGIN + "main_register_aggrement");
        MainActivity main = launch();
        View banner = views(main.findViewById(R.id.main_tab_content), FirstView.class, main).get(0);
        ViewPager pager = banner.findViewById(R.id.first_view);
        pager.setCurrentItem(1);
        // Banner 1 holds a relative link, which the app prefixes with Default.MainURL; logged out,
        // the page offers the login link, and following it starts LoginActivity.
        WebActivity store = open(main, tagged(banner, 1));
        assertEquals(Default.MainURL + PLUGIN + "main_get_register_store", store.getIntent().getStringExtra("url"));
        String html = fetch(loaded(store));
        assertTrue(html, html.contains("请先登录") && html.contains("storecodeweb://gotologin"));
        command(store, "storecodeweb://gotologin");
        waitUntil(() -> shadowOf(store).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        backAndResume(main, store);

        pager.setCurrentItem(2);
        // Lays the screen out again after turning the pager, so the views of the new page are in
        // the tree before the tag search.
        layout(main);
        WebActivity www = open(main, tagged(banner, 2));
        assertEquals("http://www.shop.example/" + PLUGIN + "main_register_aggrement", www.getIntent().getStringExtra("url"));
        assertTrue(fetch(loaded(www)).contains("会员注册协议"));
        backAndResume(main, www);

        // Logged out, the Me tab starts login; from there register and its agreement button open
        // the agreement page under its own title.
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        LoginActivity login = next(main);
        RegisterActivity reg = open(login, find(login, "注册新用户"));
        WebActivity agree = open(reg, reg.findViewById(R.id.btn_user_agree));
        assertEquals("用户协议", title(agree));
        assertEquals(Default.MainURL + PLUGIN + "main_register_aggrement", agree.getIntent().getStringExtra("url"));
        assertTrue(fetch(loaded(agree)).contains("会员注册协议"));
    }

    @Test
    public void settingsProfileWithMoreAndAMessageDetail() throws Exception {
        MainActivity main = loggedInMe();
        main.findViewById(R.id.btn_setting).performClick();
        SettingActivity set = next(main);
        WebActivity profile = open(set, set.findViewById(R.id.wdzl));
        assertEquals("我的资料", title(profile));
        // The profile page's right button reads 更多 and opens a second page with the referrer's
        // masked number.
        assertTrue(fetch(loaded(profile)).contains("李明"));
        TextView more = profile.findViewById(R.id.btn_right);
        assertEquals("更多", more.getText().toString());
        WebActivity extra = open(profile, more);
        assertEquals("更多", title(extra));
        String html = fetch(loaded(extra));
        assertTrue(html, html.contains("推荐人") && html.contains("138****0002"));
        backAndResume(set, profile);

        MessageActivity msgs = open(set, set.findViewById(R.id.ggxx));
        List<MessageView> rows = new ArrayList<>();
        // The message rows come from the server, so each poll lays the screen out and collects the
        // rows again until one with the wanted title shows up.
        waitUntil(() -> {
            layout(msgs);
            rows.clear();
            for (MessageView m : views(msgs.getWindow().getDecorView(), MessageView.class, msgs)) if (texts(m).contains("端午节积分兑换活动")) rows.add(m);
            return !rows.isEmpty();
        });
        WebActivity detail = open(msgs, rows.get(0));
        assertEquals("详情", title(detail));
        assertEquals(Default.MainURL + PLUGIN + "member_get_sysmsg_details&msg_id=2", detail.getIntent().getStringExtra("url"));
        assertTrue(fetch(loaded(detail)).contains("端午期间积分超市全场商品九折兑换"));
        // Opening the message marks it read in the server data.
        assertEquals("1", server.data.find("messages", "msg_id", "2").get("readed"));
    }

    @Test
    public void pageCommandsThatStayOnThePage() throws Exception {
        MainActivity main = loggedInMe();
        WebActivity web = open(main, main.findViewById(R.id.tap_safe));

        // The clipboard command copies the decoded text and shows a confirmation alert.
        command(web, "storecodeweb://clipboard?text=" + enc("订单 100003"));
        ClipboardManager cm = (ClipboardManager) web.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("订单 100003", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(alerted("复制成功"));

        // The share command starts a chooser around a send intent whose subject is the title and
        // whose text joins title, link and image with newlines.
        command(web, "storecodeweb://share?title=" + enc("每日签到") + "&url=" + enc("http://127.0.0.1:8180/sign/Prize.htm") + "&img_url=" + enc("http://127.0.0.1:8180/upload/a.png"));
        Intent chooser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("每日签到", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("每日签到\nhttp://127.0.0.1:8180/sign/Prize.htm\nhttp://127.0.0.1:8180/upload/a.png", send.getStringExtra(Intent.EXTRA_TEXT));

        // A command without its parameter, and an unknown command, are taken from the page and do nothing.
        command(web, "storecodeweb://showimages");
        command(web, "storecodeweb://nosuch?x=1");
        // Neither command started anything, and an ordinary http link is left to the WebView
        // (false).
        assertNull(shadowOf(web).getNextStartedActivity());
        assertFalse(web.isFinishing());
        WebView b = web.findViewById(R.id.main_view);
        assertFalse(shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, "http://127.0.0.1:8180/sign/Prize.htm"));

        // The empty entry in the list is dropped, so the image screen gets two paths.
        command(web, "storecodeweb://showimages?json=" + enc("[\"upload/a.png\",\"\",\"upload/b.png\"]"));
        ShowImageActivity pics = open(web, null);
        assertEquals(List.of("upload/a.png", "upload/b.png"), pics.getIntent().getStringArrayListExtra("images"));
        backAndResume(web, pics);

        // nowurl loads the given address in the same view instead of opening a new screen.
        command(web, "storecodeweb://nowurl?url=" + enc(Default.MainURL + PLUGIN + "main_register_aggrement"));
        assertEquals(Default.MainURL + PLUGIN + "main_register_aggrement", loaded(web));

        // A new page, closed by its back command with isrefresh: the page under it loads its page again.
        shadowOf(b).getWebViewClient().onPageStarted(b, Default.MainURL + PLUGIN + "main_get_safe_index&sid=x", null);
        // storecodenewurl opens a new WebActivity for the path after the scheme, prefixed with
        // Default.MainURL.
        command(web, "storecodenewurl://" + PLUGIN + "main_get_user_info");
        WebActivity child = open(web, null);
        assertEquals(Default.MainURL + PLUGIN + "main_get_user_info", child.getIntent().getStringExtra("url"));
        assertTrue(fetch(loaded(child)).contains("李明"));
        command(child, "storecodeweb://back?isrefresh=1");
        assertTrue(child.isFinishing());
        // back with isrefresh=1 finishes with isrefresh "true" in the result, which makes the page
        // beneath reload its address.
        assertEquals("true", shadowOf(child).getResultIntent().getStringExtra("isrefresh"));
        backAndResume(web, child);
        assertEquals(Default.MainURL + PLUGIN + "main_get_safe_index&sid=x", loaded(web));

        // Plain back finishes with no result intent, so nothing is refreshed underneath.
        command(web, "storecodeweb://back");
        assertTrue(web.isFinishing());
        assertNull(shadowOf(web).getResultIntent());
    }

    @Test
    public void pageCommandsThatCloseThePageReachMain() throws Exception {
        MainActivity main = loggedInMe();
        // Each payment command with the state it must return: success 0, fail 1, cancel 2, for
        // both command families.
        String[][] pays = {{"mspdpay_success", "0"}, {"mspdpay_fail", "1"}, {"mspdpay_cancel", "2"},
                {"msxppay_success", "0"}, {"msxppay_fail", "1"}, {"msxppay_cancel", "2"}};
        for (String[] p : pays) {
            WebActivity web = open(main, main.findViewById(R.id.tap_safe));
            command(web, "storecodeweb://" + p[0]);
            assertTrue(web.isFinishing());
            Intent r = shadowOf(web).getResultIntent();
            assertTrue(r.getBooleanExtra("pay", false));
            assertEquals(Integer.parseInt(p[1]), r.getIntExtra("state", -1));
            // Clears earlier dialogs, so alerted sees only what main shows for this round; only
            // the success states show 支付完成.
            ShadowAlertDialog.reset();
            backAndResume(main, web);
            assertEquals(p[0], "0".equals(p[1]), alerted("支付完成"));
        }

        WebActivity web = open(main, main.findViewById(R.id.tap_safe));
        // home finishes with result code 1; on that result main switches to the home tab and
        // removes the user centre view.
        command(web, "storecodeweb://home");
        assertTrue(web.isFinishing());
        assertEquals(1, shadowOf(web).getResultCode());
        backAndResume(main, web);
        assertEquals(View.VISIBLE, views(main.findViewById(R.id.main_tab_content), HomeView.class, null).get(0).getVisibility());
        assertTrue(views(main.findViewById(R.id.main_tab_content), UserCenterView.class, null).isEmpty());

        // From Settings → 我的资料 → a page it opens: each screen hands home on down to MainActivity.
        main.findViewById(R.id.tab_my).performClick();
        SettingActivity set = open(main, main.findViewById(R.id.btn_setting));
        WebActivity profile = open(set, set.findViewById(R.id.wdzl));
        command(profile, "storecodenewurl://" + PLUGIN + "main_get_user_info");
        WebActivity page = open(profile, null);
        command(page, "storecodeweb://home");
        back(profile, page);
        back(set, profile);
        assertTrue(set.isFinishing());
        backAndResume(main, set);
        assertEquals(View.VISIBLE, views(main.findViewById(R.id.main_tab_content), HomeView.class, null).get(0).getVisibility());
        assertTrue(views(main.findViewById(R.id.main_tab_content), UserCenterView.class, null).isEmpty());
    }

    @Test
    public void prizeTabLoadsTheSignInPageAndHandsLaterLinksToTheApp() throws Exception {
        // Logged out, the prize tab still loads its page through the skip redirect.
        MainActivity main = launch();
        WebView b0 = prize(main);
        String out = loaded(b0);
        assertTrue(out.startsWith(SKIP));
        // A blank, a bare # or the page shown is no new page to load.
        for (String same : new String[] {out, "about:blank", "#"}) shadowOf(b0).getWebViewClient().shouldOverrideUrlLoading(b0, same);
        assertEquals(out, loaded(b0));
        assertTrue(fetch(loaded(b0)).contains("请先登录"));
        // After the page has finished, gotologin starts the login screen from main.
        shadowOf(b0).getWebViewClient().onPageFinished(b0, loaded(b0));
        assertTrue(shadowOf(b0).getWebViewClient().shouldOverrideUrlLoading(b0, "storecodeweb://gotologin"));
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        backAndResume(main, login(main, "13800000001", "123456"));

        // The tab loads its page again after the login.
        WebView b = prize(main);
        // After login the tab loads a different address, and the fetched page shows the member's
        // points.
        assertNotEquals(out, loaded(b));
        String html = fetch(loaded(b));
        assertTrue(html, html.contains("当前积分：5000"));
        // Takes the sign-in link from the page, turns &amp; back into &, and adds the host, since
        // the page gives only a path.
        String sign = "http://127.0.0.1:8180" + html.substring(html.indexOf("/sign/Prize.htm?do=sign")).split("\"")[0].replace("&amp;", "&");
        // Before the first page has loaded, a link loads in the tab itself.
        assertTrue(shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, sign));
        assertEquals(sign, loaded(b));
        assertTrue(fetch(sign).contains("恭喜获得"));
        // Fetching the link signs in exactly once: one sign-in point entry is logged for the
        // member.
        assertEquals(1, server.data.select("point_log", "member_id", "1001").stream().filter(l -> "每日签到".equals(l.get("reason"))).count());

        // After it, links open in the app; the page shown is none to open.
        shadowOf(b).getWebViewClient().onPageFinished(b, sign);
        // Once the page has finished, its own address opens nothing, while another link opens a
        // WebActivity and showimages starts the image screen from main.
        shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, sign);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, Default.MainURL + PLUGIN + "main_get_safe_index"));
        WebActivity web = open(main, null);
        assertEquals(Default.MainURL + PLUGIN + "main_get_safe_index", web.getIntent().getStringExtra("url"));
        assertTrue(fetch(loaded(web)).contains("<title>安全中心</title>"));
        backAndResume(main, web);
        shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, "storecodeweb://showimages?json=" + enc("[\"upload/a.png\"]"));
        assertEquals(ShowImageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static WebView prize(MainActivity main) {
        // Selects the prize tab and waits until its MainWebView exists, then returns the WebView
        // inside it.
        main.findViewById(R.id.tab_prize).performClick();
        return views(main.findViewById(R.id.main_tab_content), MainWebView.class, main).get(0).findViewById(R.id.main_view);
    }

    private static String enc(String s) throws Exception {
        // Form-encodes as UTF-8, so spaces become + and the Chinese text becomes %-escapes.
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    /** Fetches a URL the app loaded as a WebView would: follows redirects by hand, keeping the cookie they set. */
    private static String fetch(String url) throws IOException {
        // Only the name=value part of the latest Set-Cookie is kept and sent on the next hop;
        // attributes after the first ; are dropped.
        String cookie = null;
        // Five requests at most, so a redirect loop fails the test instead of hanging.
        for (int hop = 0; hop < 5; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            int code = c.getResponseCode();
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) cookie = set.split(";")[0];
            // Any 3xx answer is followed by hand: Location is resolved against the current URL, so
            // a relative path such as /sign/x keeps the host.
            if (code / 100 == 3) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                continue;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toString(StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError("too many redirects");
    }

    private static String loaded(Activity web) {
        return loaded((WebView) web.findViewById(R.id.main_view));
    }

    private static String loaded(WebView b) {
        return shadowOf(b).getLastLoadedUrl();
    }

    /** A page following a link, as the WebView hands it to the app's WebViewClient; the app must take it. */
    private static void command(Activity web, String url) {
        WebView b = web.findViewById(R.id.main_view);
        // The app must take the link (true); idle then runs anything the command posted, such as
        // starting a screen or showing a dialog.
        assertTrue(shadowOf(b).getWebViewClient().shouldOverrideUrlLoading(b, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.top_title)).getText().toString();
    }

    private MainActivity loggedInMe() {
        // Same path as a merchant login, but for the member account; it waits until the Me page
        // shows the member's name.
        MainActivity main = launch();
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        backAndResume(main, login(main, "13800000001", "123456"));
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> texts(main.findViewById(R.id.main_tab_content)).contains("小李"));
        return main;
    }

    /** Taps a view (if any), then opens the screen that started last, as Android would. */
    private static <T extends Activity> T open(Activity from, View v) {
        // With a null view the screen was started by a link already, so only the wait and the
        // handover are done.
        if (v != null) {
            layout(from);
            // Lays the screen out first so the view has a size and is attached, and asserts that a
            // click listener handled the tap.
            assertTrue(v.performClick());
        }
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        T a = next(from);
        layout(a);
        return a;
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Measures the whole window at exactly 1080 by 1920 pixels, so list and pager children are
        // created and views can be searched.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tagged(View root, int tag) {
        // Tags are compared as Integer objects, so a view tagged with the string "1" does not
        // match.
        for (View v : views(root, View.class, null)) if (Integer.valueOf(tag).equals(v.getTag())) return v;
        throw new AssertionError("no view tagged " + tag);
    }

    /**
     * Returns the first text view whose text equals the given text exactly, searching the whole
     * window.
     */
    private static View find(Activity a, String text) {
        for (TextView v : views(a.getWindow().getDecorView(), TextView.class, null)) if (text.equals(v.getText().toString())) return v;
        throw new AssertionError("no view " + text);
    }

    /** The views of a type under root; with a screen given, waits (laying it out) until there is one. */
    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, Class<T> type, Activity wait) {
        // With a screen given, polls, laying it out each time, until at least one match exists,
        // then searches once more without waiting; otherwise walks the tree depth first, root
        // before children.
        List<T> out = new ArrayList<>();
        if (wait != null) {
            waitUntil(() -> { layout(wait); return !views(root, type, null).isEmpty(); });
            return views(root, type, null);
        }
        if (type.isInstance(root)) out.add((T) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type, null));
        return out;
    }
}
