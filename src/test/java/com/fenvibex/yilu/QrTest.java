/*
 * Robolectric tests that drive the app's QR code flows end to end against the base class's fake
 * server: camera scanning, showing a member's or shop's own code, a merchant checking an order
 * code, and point payments and transfers on the payment screen. Each test first seeds rows in the
 * server's tables, for example a code row through token, and logs in through loggedIn. It then
 * clicks views and waits on the alerts the app raises, and finally checks the server's balances.
 * Scanned payloads are Base64 text of comma-separated fields, and shownCode decodes a displayed QR
 * image back into those fields.
 */
package com.fenvibex.yilu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.fenvibex.yilu.activity.CaptureActivity;
import com.fenvibex.yilu.activity.CreateCodeActivity;
import com.fenvibex.yilu.activity.IntegralPayActivity;
import com.fenvibex.yilu.activity.MainActivity;
import com.fenvibex.yilu.activity.MyCodeActivity;
import com.fenvibex.yilu.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import shopserver.Data;
import shopserver.Fail;

public class QrTest extends AppTestBase {

    @Test
    public void scanningAShopCodeWithTheCameraPaysTheShop() throws Exception {
        // Seeds shop code 1234567890, owned by member 1002 with type 2, so the payload
        // "1234567890,2" resolves to that shop.
        token("1234567890", "1002", "2");
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.btn_right).performClick();
        // The scanner is built from the exact intent the home screen started, so it sees the same
        // extras as in the app.
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        CaptureActivity capture = c.get();
        // The manual code row stays hidden on this path; the merchant scan path shows it instead.
        assertEquals(View.GONE, capture.findViewById(R.id.rela_code).getVisibility());
        // Calls the surface callback by hand; afterwards CameraManager's private camera field
        // holds the Camera the preview frames are pushed through.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder());
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");

        // 320*240*3/2 = 115200 bytes, an NV21 frame: a 76800-byte luma plane followed by a
        // 38400-byte interleaved chroma plane. All 0xff is a blank white frame with no code in it.
        byte[] blank = new byte[320 * 240 * 3 / 2];
        Arrays.fill(blank, (byte) 0xff);
        shadowOf(camera).invokePreviewCallback(blank);
        // Once the preview handler is set, the decode pipeline is running, and the blank frame
        // must not have finished the activity.
        waitUntil(() -> ReflectionHelpers.getField(CameraManager.get(), "previewHandler") != null);
        assertFalse(capture.isFinishing());

        // CRLF mode appends a line break, and that exact string must arrive unchanged as the
        // payment screen's result extra.
        String text = Base64.encodeToString("1234567890,2".getBytes(), Base64.CRLF);
        // The QR code carries the Base64 text, not the raw payload, just as the app's own codes
        // do.
        shadowOf(camera).invokePreviewCallback(frame(text));
        waitUntil(capture::isFinishing);
        IntegralPayActivity pay = next(capture);
        c.pause().stop().destroy();
        assertEquals(text, pay.getIntent().getStringExtra("result"));
        // Type 2 payloads show the shop section; the text shows the payer starting with 5000
        // points.
        waitUntil(() -> pay.findViewById(R.id.type_two).getVisibility() == View.VISIBLE);
        assertTrue(texts(pay.findViewById(R.id.type_two)).startsWith("店铺名称：鹿城小馆\n可用积分：5000\n"));
        ((EditText) pay.findViewById(R.id.txt_pay2)).setText("300");
        ((EditText) pay.findViewById(R.id.txt_psd2)).setText("654321");
        pay.findViewById(R.id.sure).performClick();
        waitUntil(() -> "操作成功".equals(alert()));
        ok();
        assertTrue(pay.isFinishing());
        // The payer goes from 5000 to 5000 - 300 = 4700, and the shop's balance reads 300.
        assertEquals("4700", point("1001"));
        assertEquals("300", point("1002"));
    }

    @Test
    public void myReceiveCodeAndPayCodeAfterTheSecondaryPassword() throws Exception {
        MainActivity main = loggedIn("13800000001");
        main.findViewById(R.id.tab_my).performClick();
        main.findViewById(R.id.btn_setting).performClick();
        Activity setting = next(main);
        setting.findViewById(R.id.wdewm).performClick();
        MyCodeActivity my = next(setting);

        my.findViewById(R.id.wysk).performClick();
        // Peeked rather than taken, so the same intent can be handed back with a result after next
        // consumes it.
        Intent started = shadowOf(my).peekNextStartedActivity();
        // A receive code decodes to [turn_id, type "1", mobile], and its turn_id must map to the
        // logged-in member 1001 in the qrcodes table.
        String[] get = shownCode(next(my));
        assertEquals("1", get[1]);
        assertEquals("13800000001", get[2]);
        assertEquals("1001", server.data.find("qrcodes", "turn_id", get[0]).get("member_id"));
        // A cancelled result stands for returning from the receive code screen before the pay code
        // is tried.
        shadowOf(my).receiveResult(started, Activity.RESULT_CANCELED, null);

        my.findViewById(R.id.wyfk).performClick();
        // The pay code is guarded by a dialog asking for the secondary password.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("111111");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "二级密码错误".equals(alert()));
        // A wrong password leaves the dialog open and starts no screen.
        assertTrue(ask.isShowing());
        assertNull(shadowOf(my).peekNextStartedActivity());
        ((EditText) shadowOf(ask).getView()).setText("654321");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(my::isFinishing);
        String[] pay = shownCode(next(my));
        // Pay codes carry type 4, unlike the type 1 receive code.
        assertEquals("4", pay[1]);
        assertEquals("13800000001", pay[2]);
        assertEquals("1001", server.data.find("qrcodes", "turn_id", pay[0]).get("member_id"));
    }

    @Test
    public void merchantsShopCodeShowsTheShop() throws Exception {
        MainActivity main = loggedIn("13800000002");
        main.findViewById(R.id.tab_my).performClick();
        // The merchant section becomes visible only once the member data has loaded, so the test
        // must wait before clicking inside it.
        waitUntil(() -> main.findViewById(R.id.linear_business1).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.business_tap_createcode).performClick();
        CreateCodeActivity code = next(main);
        String[] shop = shownCode(code);
        // Shop codes hold only turn_id and type, with no mobile field.
        assertEquals(2, shop.length);
        assertEquals("2", shop[1]);
        assertEquals("1002", server.data.find("qrcodes", "turn_id", shop[0]).get("member_id"));
        Map<String, Object> m = server.data.find("members", "member_id", "1002");
        // The shop text is built from the member row's shop fields in this exact order and these
        // exact line breaks.
        assertEquals("店铺名称：" + m.get("shop_name") + "\n" + m.get("shop_address") + "\n联系电话：" + m.get("shop_phone") + "\n",
                texts(code.findViewById(R.id.shop)));
    }

    @Test
    public void merchantChecksACustomersOrderCode() {
        MainActivity main = loggedIn("13800000002");
        main.findViewById(R.id.tab_my).performClick();
        waitUntil(() -> main.findViewById(R.id.linear_business1).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.business_tap_scan).performClick();
        ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        CaptureActivity capture = c.get();
        // The merchant path shows the row for typing an order's check code.
        assertEquals(View.VISIBLE, capture.findViewById(R.id.rela_code).getVisibility());
        EditText input = capture.findViewById(R.id.txt_code);
        // The check button is taken as the second child of the input's parent, so it depends on
        // the layout's child order.
        View check = ((ViewGroup) input.getParent()).getChildAt(1);
        check.performClick();
        // An empty code is refused at once without a server call, so no wait is needed.
        assertEquals("请填写验证码", alert());
        input.setText("61000000");
        check.performClick();
        waitUntil(() -> "该验证码已使用".equals(alert()));
        input.setText("12345678");
        check.performClick();
        waitUntil(() -> "验证码无效".equals(alert()));
        // Surrounding spaces are expected to be trimmed, since the order with code 52718364 ends
        // up marked as used.
        input.setText(" 52718364 ");
        check.performClick();
        waitUntil(() -> "验证成功".equals(alert()));
        assertEquals("1", server.data.find("orders", "iden_code", "52718364").get("iden_used"));
        ok();
        assertTrue(capture.isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void shopPaymentNeedsTheSecondaryPasswordAndTheBalanceButNoSmsCode() {
        token("1234567890", "1002", "2");
        loggedIn("13800000001");
        IntegralPayActivity pay = scanned("1234567890,2");
        waitUntil(() -> pay.findViewById(R.id.type_two).getVisibility() == View.VISIBLE);
        EditText amount = pay.findViewById(R.id.txt_pay2), password = pay.findViewById(R.id.txt_psd2);
        amount.setText("2000");
        pay.findViewById(R.id.sure).performClick();
        // A missing password is checked locally before any request.
        assertEquals("二级密码不能为空", alert());
        password.setText("111111");
        pay.findViewById(R.id.sure).performClick();
        waitUntil(() -> "二级密码错误".equals(alert()));
        password.setText("654321");
        amount.setText("5001");
        pay.findViewById(R.id.sure).performClick();
        // 5001 is one more than the 5000 available, so the refusal names the current balance and
        // no points move.
        waitUntil(() -> "积分不足，当前可用5000".equals(alert()));
        assertEquals("5000", point("1001"));
        amount.setText("2000");
        pay.findViewById(R.id.sure).performClick();
        waitUntil(() -> "操作成功".equals(alert()));
        // 5000 - 2000 = 3000 for the payer, and no SMS step appears on shop payments.
        assertEquals("3000", point("1001"));
        assertEquals("2000", point("1002"));
    }

    @Test
    public void transferToAMembersReceiveCodeAsksForAnSmsCodeAboveTheLimit() {
        // A type 1 receive code owned by member 1003.
        token("2000000001", "1003", "1");
        loggedIn("13800000001");
        IntegralPayActivity pay = scanned("2000000001,1,13800000003");
        waitUntil(() -> pay.findViewById(R.id.type_one).getVisibility() == View.VISIBLE);
        assertTrue(texts(pay.findViewById(R.id.type_one))
                .startsWith("对方名称：" + server.data.find("members", "member_id", "1003").get("showname") + "\n可用积分：5000\n"));
        ((EditText) pay.findViewById(R.id.value1)).setText("0");
        pay.findViewById(R.id.sure).performClick();
        waitUntil(() -> "请输入正确的积分数".equals(alert()));
        // A rejected amount must leave the confirm button clickable for another try.
        assertTrue(pay.findViewById(R.id.sure).isClickable());
        clearMessageClock();
        ((EditText) pay.findViewById(R.id.value1)).setText("1500");
        pay.findViewById(R.id.sure).performClick();
        // 1500 is large enough that the second step appears with the SMS code row.
        waitUntil(() -> pay.findViewById(R.id.type_one2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.rela_code).getVisibility());
        ((EditText) pay.findViewById(R.id.txt_psd1)).setText("654321");
        pay.findViewById(R.id.sure).performClick();
        // A password without an SMS code is refused locally.
        assertEquals("请输入验证码", alert());
        ((EditText) pay.findViewById(R.id.txt_code)).setText("000000");
        pay.findViewById(R.id.sure).performClick();
        waitUntil(() -> "验证码错误".equals(alert()));
        pay.findViewById(R.id.txt_get_code).performClick();
        endCountdown(pay.findViewById(R.id.txt_get_code));
        ((EditText) pay.findViewById(R.id.txt_code)).setText((String) server.data.find("sms", "purpose", "turn").get("code"));
        pay.findViewById(R.id.sure).performClick();
        waitUntil(() -> "操作成功".equals(alert()));
        // The payer drops by the 1500 transferred: 5000 - 1500 = 3500.
        assertEquals("3500", point("1001"));
        assertEquals("2500", point("1003"));
    }

    @Test
    public void aFailedPaymentOrTransferLeavesTheConfirmButtonWorking() {
        token("1234567890", "1002", "2");
        token("2000000001", "1003", "1");
        loggedIn("13800000001");
        // The fake server's endpoints are replaced by handlers that throw Fail, and its message is
        // what the app must show.
        server.apis.put("turn_point_shop", r -> { throw new Fail("店铺暂停收款"); });
        server.apis.put("turn_point_member", r -> { throw new Fail("系统繁忙"); });
        IntegralPayActivity shop = scanned("1234567890,2");
        waitUntil(() -> shop.findViewById(R.id.type_two).getVisibility() == View.VISIBLE);
        ((EditText) shop.findViewById(R.id.txt_pay2)).setText("300");
        ((EditText) shop.findViewById(R.id.txt_psd2)).setText("654321");
        shop.findViewById(R.id.sure).performClick();
        waitUntil(() -> "店铺暂停收款".equals(alert()));
        assertTrue(shop.findViewById(R.id.sure).isClickable());

        clearMessageClock();
        IntegralPayActivity member = scanned("2000000001,1,13800000003");
        waitUntil(() -> member.findViewById(R.id.type_one).getVisibility() == View.VISIBLE);
        ((EditText) member.findViewById(R.id.value1)).setText("100");
        member.findViewById(R.id.sure).performClick();
        waitUntil(() -> member.findViewById(R.id.type_one2).getVisibility() == View.VISIBLE);
        ((EditText) member.findViewById(R.id.txt_psd1)).setText("654321");
        member.findViewById(R.id.sure).performClick();
        waitUntil(() -> "系统繁忙".equals(alert()));
        assertTrue(member.findViewById(R.id.sure).isClickable());
        // Neither failed request moved any of the payer's points.
        assertEquals("5000", point("1001"));
    }

    @Test
    public void merchantChargesAPayCodeOnceWithinTheOwnersBalance() {
        // A type 4 pay code owned by member 1001, scanned here by merchant 1002.
        token("3000000001", "1001", "4");
        loggedIn("13800000002");
        IntegralPayActivity pay = scanned("3000000001,4,13800000001");
        waitUntil(() -> pay.findViewById(R.id.type_four).getVisibility() == View.VISIBLE);
        assertEquals("对方编号：13800000001", ((TextView) pay.findViewById(R.id.code4)).getText().toString());
        ((EditText) pay.findViewById(R.id.value4)).setText("5001");
        pay.findViewById(R.id.sure).performClick();
        // The check is against the code owner's 5000 points, not the merchant's.
        waitUntil(() -> "对方积分不足".equals(alert()));
        ((EditText) pay.findViewById(R.id.value4)).setText("200");
        pay.findViewById(R.id.sure).performClick();
        waitUntil(() -> "操作成功".equals(alert()));
        ok();
        assertTrue(pay.isFinishing());
        // The owner goes from 5000 to 5000 - 200 = 4800, and the merchant receives 200.
        assertEquals("4800", point("1001"));
        assertEquals("200", point("1002"));

        // The same code scanned again is refused, so a pay code is charged only once, and its
        // section stays hidden.
        IntegralPayActivity again = scanned("3000000001,4,13800000001");
        waitUntil(() -> "二维码无效或已过期".equals(alert()));
        assertEquals(View.GONE, again.findViewById(R.id.type_four).getVisibility());
        ok();
        assertTrue(again.isFinishing());
    }

    @Test
    public void scannedTextThatIsNoCodeOfTheShopIsRefused() {
        loggedIn("13800000001");
        // A text that does not decode to an id and type is refused during setup, before any
        // request, and the confirm button is hidden.
        IntegralPayActivity foreign = Robolectric.buildActivity(IntegralPayActivity.class,
                new Intent().putExtra("result", "20240101")).setup().get();
        assertEquals("二维码有误，请检查", alert());
        assertEquals(View.GONE, foreign.findViewById(R.id.sure).getVisibility());
        ok();
        assertTrue(foreign.isFinishing());

        // A well-formed payload whose id was never seeded is refused by the server.
        IntegralPayActivity unknown = scanned("9999999999,2");
        waitUntil(() -> "二维码无效或已过期".equals(alert()));
        ok();
        assertTrue(unknown.isFinishing());
    }

    /** Starts the app and logs in through the home scan button (which asks for a login first). */
    private MainActivity loggedIn(String mobile) {
        // The home scan button needs a login, so clicking it leads to the login screen that login
        // then fills in.
        MainActivity main = launch();
        main.findViewById(R.id.btn_right).performClick();
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Returns to the home screen with the login result so the session is in place before the
        // test continues.
        back(main, login(main, mobile, "123456"));
        return main;
    }

    /** The payment screen as the scanner opens it for a code with this payload. */
    private static IntegralPayActivity scanned(String payload) {
        // Encoded the same way as the text in the camera test's QR code, so this skips the camera
        // but not the payload format.
        Intent i = new Intent().putExtra("result", Base64.encodeToString(payload.getBytes(), Base64.CRLF));
        return Robolectric.buildActivity(IntegralPayActivity.class, i).setup().get();
    }

    private void token(String id, String member, String type) {
        // Codes start unused with an empty expiry.
        server.data.table("qrcodes").add(Data.map("turn_id", id, "member_id", member, "qrType", type, "used", "0", "expire", ""));
    }

    private String point(String member) {
        return (String) server.data.find("members", "member_id", member).get("point");
    }

    private static void ok() {
        // Idling the main looper after the click lets the dialog's handler run, for example
        // finishing the activity, before the caller checks isFinishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the code screen's QR image and reads it back with zxing: the fields of its payload. */
    private static String[] shownCode(CreateCodeActivity a) throws Exception {
        ImageView v = a.findViewById(R.id.code_image);
        // The image is set asynchronously once the code has been generated.
        waitUntil(() -> v.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Packed ARGB pixels, which RGBLuminanceSource turns into luminance for the binarizer and
        // reader.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        // DEFAULT decoding accepts the trailing line break of CRLF-encoded text; the comma split
        // yields 2 or 3 fields depending on the code type.
        return new String(Base64.decode(text, Base64.DEFAULT)).split(",");
    }

    /** A 320x240 NV21 preview frame with the QR code of the text in the middle. */
    private static byte[] frame(String text) throws Exception {
        // The 150x150 matrix includes zxing's quiet zone around the modules.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        byte[] f = new byte[320 * 240 * 3 / 2];
        Arrays.fill(f, (byte) 0xff);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) f[(45 + y) * 320 + 85 + x] = 0;
        return f;
    }
}
