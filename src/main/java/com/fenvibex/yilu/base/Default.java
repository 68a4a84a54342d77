/*
 * Static helpers for an Android app: screen and unit conversion, bitmap sizing, an image file
 * cache, clipboard, push-message storage and, above all, signed and encrypted posting to the
 * server. A request goes through PostServerInfo, which adds the session id and an MD5 signature,
 * then through GetEncryptPara, which DES-encrypts every value under a fresh random key and
 * registers that key in all_key under a random id sent inside the RSA-encrypted des_key. When a
 * reply's first eight characters match a registered id, CheckServerStatus or its silent twin
 * decrypts it with that key, and they return the JSON result field only when response is 1. Many
 * helpers reach the UI through getActivity, the last entry of BaseActivity.AllBaseActivity, and do
 * nothing or return defaults while that list is empty.
 */
package com.fenvibex.yilu.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.fenvibex.yilu.R;
import com.fenvibex.yilu.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Default
{
    /**
     * Prefix of every server URL built in this class; each request path such as
     * index.php?moudle=... is appended to it.
     */
    public static String MainURL = "";           ///主目录 ，网站首页
    public static String HttpURL = "http://";   //HTTP前缀
    public static String APPWebClient = "storecodeweb";
    public static String APPWebNewURL = "storecodenewurl";
    public static String APPWebHTML = "storecodehtml";
    /**
     * These fields are evaluated once, in order, when the class loads, using whatever activity is
     * on top at that moment. With no activity the name fields are empty, the pixel sizes fall back
     * to 320 by 480, the dip sizes become 0 because px2dip returns 0 for a null context, and
     * ScreenScale is 1.
     */
    public static String AppName = getApplicationName(Default.getActivity());  ///APP得名字
    /**
     * Example: a 1080 px wide screen at density 3 gives 1080 / 3 + 0.5 = 360.5, truncated to 360
     * dip.
     */
    public static int ScreenWidth =Default.px2dip(Default.getScreenWidth(Default.getActivity()),Default.getActivity());       ///宽。单位转换成dip
    public static int ScreenHeight =Default.px2dip(Default.getScreenHeight(Default.getActivity()),Default.getActivity());         ///高 单位转换成dip
    public static int ScreenSizeWidth = Default.getScreenWidth(Default.getActivity());   //屏幕宽 像素单位为px
    public static int ScreenSizeHeight = Default.getScreenHeight(Default.getActivity()); //屏幕高 像素单位为px
    public static String ProjectName = Default.getProjectName(Default.getActivity());           ///应用程序名
    public static float ScreenScale = Default.scale(Default.getActivity()); //屏幕比例
    /**
     * Concatenated once at class load, so it keeps the value MainURL had then; later assignments
     * to MainURL don't reach it.
     */
    public static String UpdateJson = Default.MainURL+"index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_updata_json"; //更新地址
    /**
     * Secret appended to the sorted parameter text before hashing in PostServerInfo, and hashed
     * alone as the sign of the session request.
     */
    public static String ServerKey = "";
    /**
     * Every des_key sent to the server is RSA-encrypted with this key.
     */
    public static String RsaKey = "";             ///服务器RSA公钥
    /**
     * Cached in memory by GetSessionID and mirrored in the sessionid setting; null means not
     * loaded yet.
     */
    private static String SessionID;                ///会话ID
    /**
     * Time in ms of the last dialog shown by ServerErrorShow; -1 until the first one.
     */
    private static long lastalerttime = -1;               //一次显示一个提示消息
    /**
     * Returns the bitmap's pixel memory in whole megabytes, truncated, so anything under 1 MB
     * gives 0. Below API 12 getByteCount is not available, so row bytes times height is used
     * instead.
     */
    public static int BitmapSize(Bitmap b) {
        int byteSize = Build.VERSION.SDK_INT < 12 ? b.getRowBytes() * b.getHeight() : b.getByteCount();
        return byteSize/1024/1024;
    }

    /**
     * Estimates decoded size in MB without loading pixels: inJustDecodeBounds makes decodeFile
     * fill only outWidth and outHeight. The pixel count is multiplied by the bytes per pixel of
     * the config, and a config not listed keeps factor 1. Example: 1920 by 1080 as ARGB_8888 gives
     * 2,073,600 × 4 = 8,294,400 bytes, which divides down to 7 MB.
     */
    public static int BitmapSize(String filename, Bitmap.Config config) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename,opts);
        long byteSize = opts.outHeight*opts.outWidth;
        if (config == Bitmap.Config.ALPHA_8) {
            byteSize *= 1;
        }
        else if (config == Bitmap.Config.ARGB_4444) {
            byteSize *= 2;
        }
        else if (config == Bitmap.Config.ARGB_8888) {
            byteSize *= 4;
        }
        else if (config == Bitmap.Config.RGB_565) {
            byteSize *= 2;
        }
        return (int)(byteSize/1024/1024);
    }

    /**
     * Shows the number in a confirmation dialog. Its positive button starts ACTION_CALL, which
     * places the call directly and needs the CALL_PHONE permission; its negative button only
     * cancels.
     */
    public static void CallPhone(final Context context, final String phonenumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(phonenumber);
        builder.setPositiveButton(context.getResources().getString(R.string.hjs),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phonenumber));
                context.startActivity(phoneIntent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(context.getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    ///检查缓存里是否由图片
    public static boolean CheckCacheImage(String url) {
        // True when a file named after the URL's last path segment exists in the cache folder.
        // With no activity or no slash in the URL it reports false.
        BaseActivity context = Default.getActivity();
        if (context != null) {
            int sl =url.lastIndexOf("/");
            if (sl >=0) {
                String filename = AppStorage.getFilesPath("cache/"+url.substring(sl+1),context);
                return AppStorage.fileExists(filename);
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    ///验证服务器返回的状态
    public static Object CheckServerStatus(String status) {
        // The four status words checked here come from the transport layer, not the server. null
        // and nointernet get a connection-failure dialog, while timeout, error and urlerror return
        // null with no dialog. Any other reply is treated as server output.
        if (status != null && "nointernet".equals(status) == false) {
            if ("timeout".equals(status) == false && "error".equals(status) == false && "urlerror".equals(status) == false) {
                // The first eight characters are read as the request id that AddDesKey registered,
                // so a reply is expected to be at least that long. If the id is unknown, the whole
                // reply, prefix included, is parsed as plain JSON.
                String prefx = status.substring(0, 8);
                String suffx = status.substring(8);

                String key = GetDesKey(prefx);
                if (key != null) {
                    // Decrypts with the key stored for that id and the same eight-byte array
                    // GetEncryptPara used; a failed decrypt shows an empty error dialog.
                    status = Security.DesDecrypt(suffx, key, new byte[]{1,2,3,4,5,6,7,8});
                    if (status == null) {
                        ServerErrorShow("");
                        return null;
                    }
                }
                JSONObject obj = null;
                try {
                    // nextValue returns whatever value the text starts with; anything other than a
                    // JSONObject makes the cast throw, which is handled like a parse failure.
                    Object o = new JSONTokener(status).nextValue();
                    if (o == null) {
                        ServerErrorShow("");
                        return null;
                    }
                    else {
                        obj  = (JSONObject)o;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ServerErrorShow("");
                    return null;
                }
                try {
                    if (obj != null) {
                        // Only response 1 yields a value: the reply's result field, which may be
                        // an object, array, string or number. Any other code shows the server's
                        // message and falls through to null, and a missing field throws and also
                        // gives null.
                        if (obj.getInt("response") == 1) {
                            return obj.get("result");
                        }
                        else {
                            ServerErrorShow(obj.getString("message"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            ServerErrorShow("未能连接到网络服务器");
        }
        return null;
    }

    ///检查服务器状态，不用提示显框
    public static Object CheckServerStatusNoMessageBox(String status) {
        // Same decoding as CheckServerStatus but never shows a dialog, so it suits background
        // calls such as the session request; every failure just returns null.
        if (status != null && "nointernet".equals(status) == false) {
            if ("timeout".equals(status) == false && "error".equals(status) == false && "urlerror".equals(status) == false) {
                String prefx = status.substring(0, 8);
                String suffx = status.substring(8);

                String key = GetDesKey(prefx);
                if (key != null) {
                    status = Security.DesDecrypt(suffx, key, new byte[]{1,2,3,4,5,6,7,8});
                    if (status == null) {

                        return null;
                    }
                }
                JSONObject obj = null;
                try {
                    Object o = new JSONTokener(status).nextValue();
                    if (o == null) {
                        return null;
                    }
                    else {
                        obj  = (JSONObject)o;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                try {
                    if (obj != null) {
                        if (obj.getInt("response") == 1) {
                            return obj.get("result");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    ///取得缓存图片
    public static Bitmap GetCacheImage(String url, int width, int height) {
        // Decodes the cached file, downsampled toward width by height through AppStorage. Returns
        // null when there is no activity, no slash in the URL or no cached file.
        Bitmap result = null;
        BaseActivity context = Default.getActivity();
        if (context != null) {
            int sl =url.lastIndexOf("/");
            if (sl >=0) {
                String filename = AppStorage.getFilesPath("cache/"+url.substring(sl+1),context);
                if (AppStorage.fileExists(filename)) {
                    result = AppStorage.decodeSampledFile(filename,width,height);
                }
            }
        }
        return result;
    }

    ///读取剪贴板字符串
    public static String GetClipboardString(Context context) {

            // Reads the clipboard text and trims it; an empty clipboard gives an empty string, not
            // null.
            ClipboardManager gClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text = gClipboard.getText();

        return text == null ? "" : text.toString().trim();
    }

    /**
     * Looks up the key registered for a reply id and removes it, so each key decrypts a single
     * reply. A second reply with the same id finds nothing and is parsed unencrypted.
     */
    private static String GetDesKey(String key) {
        String result = null;
        if (all_key.containsKey(key)) {
            result = all_key.get(key);
            all_key.remove(key);
        }
        return result;
    }
    /**
     * Maps each outstanding request id to the DES key its parameters were encrypted with;
     * AddDesKey fills it and GetDesKey empties it one entry at a time.
     */
    private static HashMap<String, String> all_key = new HashMap<String, String>();
    /**
     * Builds a redirect URL for the server's skip_url method. The target URL and the current
     * session id are DES-encrypted with a fresh key, and the key alone is RSA-encrypted. Unlike
     * GetEncryptPara, no id is registered, since no reply is decoded here.
     */
    public static String GetDesURL(String url) {
        String key = GetRandomString();
        String enurl = Security.DesEncrypt(url,key,new byte[]{1,2,3,4,5,6,7,8});
        String ensession = Security.DesEncrypt(Default.GetSessionID(false),key,new byte[]{1,2,3,4,5,6,7,8});

        String requrl = Default.MainURL + "index.php?moudle=interface&control=web&method=skip_url&url=";
        requrl += URLEncoded(enurl);
        requrl += "&session_id=" + URLEncoded(ensession);
        requrl += "&des_key="+URLEncoded(Security.RsaEncrypt(key,RsaKey));

        return requrl;
    }

    ///登记DES密钥
    private static String AddDesKey(String key) {
        // Draws random eight-character ids until one not already in all_key turns up, then stores
        // the key under it. Returns the key followed by the id; both come from GetRandomString, so
        // the result is 16 characters, the key first.
        String result = "";
        while (true) {
            result= GetRandomString();
            if (all_key.containsKey(result) == false) {
                all_key.put(result,key);
                break;
            }
        }
        return key + result;
    }

    ///对参数进行DES加密
    private static HashMap<String, String> GetEncryptPara(HashMap<String, String> hashMap) {
        // Encrypts every value under one fresh DES key, leaving the parameter names as they are,
        // and adds des_key holding the RSA-encrypted key plus its registered id. A new map is
        // returned and the input map is not changed.
        HashMap<String, String> map = new HashMap<String, String>();
        List<Map.Entry<String, String>> infoIds = new ArrayList<Map.Entry<String, String>>(hashMap.entrySet());
        String key = GetRandomString();
        for (Map.Entry<String, String> s : infoIds) {
            map.put(s.getKey(), Security.DesEncrypt(s.getValue(), key,new byte[]{1,2,3,4,5,6,7,8}));
        }
        map.put("des_key", Security.RsaEncrypt(AddDesKey(key),RsaKey));

        return map;
    }

    ///将字符串转成JSON OBJECT
    public static Object GetJson(String data) {
        // Returns the first JSON value in the text, which can be a JSONObject, JSONArray, string,
        // number or boolean, or null when parsing throws.
        Object obj = null;
        try {
            obj = new JSONTokener(data).nextValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    ///取得最大使用内存
    public static int GetMaxMemory() {
        // Heap limit of the process in whole megabytes, truncated.
        return (int)(Runtime.getRuntime().maxMemory()/1024/1024);
    }

    ///取得调用本地方法得那个类
    public static String GetParentMethod(int deep) {
        // Lists stack elements 1 to deep, one per line, each as class, method and a line number.
        // Rows past the end of the stack are skipped, and a deep of 0 gives an empty string.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        for (int i=1;i<(deep+1);i++) {
            if (i < stacks.length) {
                if (i != 1) {
                    sb.append("\r\n");
                }
                sb.append(stacks[i].getClassName()+"   "+stacks[i].getMethodName()+"   "+stacks[0].getLineNumber());
            }
        }
        return sb.toString();
    }
    ///取得服务器推送过来的消息
    public static JSONArray GetPushMessage() {
        // Reading the list clears the havanewpushmessage flag on the root activity when that
        // activity is a MainActivity. Then it returns the stored array, or an empty one when there
        // is no activity, no file or nothing parsable.
        BaseActivity firstActivity = BaseActivity.AllBaseActivity.get(0);
        if (firstActivity instanceof MainActivity) {
            AppStorage.saveSetting("havanewpushmessage", "false", firstActivity);
        }
        BaseActivity activity = getActivity();
        if (activity == null) {
            return new JSONArray();
        }
        else {
            String filename = AppStorage.getFilesPath("pushmess.data", activity);
            if (AppStorage.fileExists(filename)) {
                Object obj = Default.GetJson(AppStorage.readFileToString(filename));
                if (obj != null) {
                    return (JSONArray) obj;
                }
            }
            return new JSONArray();
        }
    }

    /**
     * Converts dp to px, with + 0.5 rounding half up: 10 dp at density 2.75 gives 27.5 + 0.5 = 28
     * px.
     */
    public static int dip2px(float dpValue, Context ctx){
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    ///取得当前界面
    public static BaseActivity getActivity() {
        // The top of the activity stack is the last entry of AllBaseActivity. An empty list, or
        // any exception while reading it, gives null, and callers here treat null as no UI
        // available.
        try {
            if (BaseActivity.AllBaseActivity.size() > 0) {
                return BaseActivity.AllBaseActivity.get(BaseActivity.AllBaseActivity.size()-1);
            }
            else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    ///取得应用程序名字
    private static String getApplicationName(Context context) {
        // Reads the app label through the package manager; with a null context it stays empty.
        String applicationName = "";
        if (context != null) {
            PackageManager packageManager = null;
            ApplicationInfo applicationInfo = null;
            try {
                packageManager = context.getApplicationContext().getPackageManager();
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                applicationInfo = null;
            }
            applicationName =(String) packageManager.getApplicationLabel(applicationInfo);
        }
        return applicationName;
    }

    /**
     * Compresses to JPEG at quality 70 in memory and returns the encoded bytes, not raw pixels.
     */
    public static byte[] getBytesFromBitMap(Bitmap bitmap){
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);//动态变成了jpg形式
        return baos.toByteArray();
    }
    /**
     * The name is the current time formatted by the pattern, followed by .jpg.
     */
    public static String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "");
        return dateFormat.format(date) + ".jpg";
    }
    ///取得程序名字
    public static String getProjectName(Context context) {
        // Same label as getApplicationName, read from the context's own ApplicationInfo; empty for
        // a null context.
        String projectName = "";
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = context.getApplicationInfo();
            projectName = ai.loadLabel(pm).toString();
        }
        return projectName;
    }
    ///取得屏幕高度
    public static int getScreenHeight(Activity context) {
        // Returns 480 when there is no activity, paired with the 320 default width; otherwise the
        // default display height in px.
        if (context == null) {
            return 480;
        }
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }
    ///取得屏幕宽度
    public static int getScreenWidth(Activity context) {
        // 320 px without an activity, otherwise the width of the default display in px.
        if (context == null) {
            return 320;
        }
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    ///能否查看预览过大图片
    public static boolean isCanReadImage() {
        // All values are in MB, truncated. When the heap in use is within 16 MB of the limit, it
        // asks for a collection. It then reports true only if more than 8 MB of headroom remains,
        // judged on the total read before the collection. Example: total 120 and max 128 give 136
        // ≥ 128, which triggers gc, and 128 < 128, which is false.
        long total = Runtime.getRuntime().totalMemory()/1024/1024;
        long maxMem = Runtime.getRuntime().maxMemory()/1024/1024;
        long free = Runtime.getRuntime().freeMemory()/1024/1024;
        if (total + 16 >= maxMem) {
            System.gc();
        }
        return total + 8 < maxMem;
    }



    ///是否是虚拟机
    public static boolean isEmulator(Context context) {
        // Reports an emulator when the device id equals the literal below or the build model is
        // sdk or google_sdk. Any exception while asking, such as a missing phone-state permission,
        // gives false.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();

            if (imei != null && imei.equals("000000000000000")) {
                return true;
            }
            return (Build.MODEL.equals("sdk")) || (Build.MODEL.equals("google_sdk"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    ///网络是否可用
    public static boolean isNetworkAvailable(Activity activity) {
        // True as soon as any network reported by getAllNetworkInfo is CONNECTED; a missing
        // service or an empty list gives false.
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
       if (connectivity != null) {
           // 获取网络连接管理的对象
           NetworkInfo[] info = connectivity.getAllNetworkInfo();
           if (info != null && info.length > 0) {
               for (int i = 0; i < info.length; i++) {
                   if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                       return true;
                   }
               }
           }
       }

        return false;
    }

    /**
     * Inverse of dip2px with the same rounding. Returns 0 for a null context, which is what the
     * screen fields get when the class loads without an activity.
     */
    public static int px2dip(float pxValue, Context ctx){
        if (ctx == null) return 0;
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so the result fits text sizes.
     */
    public static int px2sp(float pxValue, Context ctx){
        float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    ///除去JSONARRAY中的某一条记录，并返回新的JSONARRY
    private static JSONArray remove(JSONArray array, int line) {
        // Copies every entry except index line into a new array. Any line from 0 to length is
        // accepted, and line equal to length copies everything; outside that range the result is
        // empty. Entries are read as JSONObjects, so a non-object entry is logged and dropped.
        JSONArray result = new JSONArray();
        if (line >= 0 && line <= array.length()) {
            for (int i = 0;i<line;i++) {
                try {
                    result.put(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            for (int i = line+1;i<array.length();i++) {
                try {
                    result.put(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Builds eight characters from 0-9, A-Z and a-z. The remainder of nextInt by 62 lies in
     * -61..61, and abs maps it to 0..61. Values 0-9 add 48 for digits, 10-35 add 55 for A-Z, and
     * 36-61 add 61 for a-z. Example: 40 + 61 = 101, the letter e.
     */
    public static String GetRandomString() {
        StringBuilder sb = new StringBuilder();
        Random r = new SecureRandom();

        int number;
        for (int i = 0; i < 8; i++) {
            number = Math.abs((r.nextInt()) % 62);

            if (number >= 0 && number < 10)
                number += 48;

            else if (number >= 10 && number < 36)
                number += 55;

            else
                number += 61;

            sb.append((char) (number));

        }
        return sb.toString();
    }

    ///获得屏幕密度
    public static float scale(Context ctx){
        // Density factor; 1 for a null context, so dp and px stay equal.
        if (ctx == null)return 1;
        return ctx.getResources().getDisplayMetrics().density;
    }

    /**
     * Sp to px using scaledDensity, with + 0.5 rounding.
     */
    public static int sp2px(float spValue, Context ctx){
        float scale = ctx.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    ///取得或设置会话ID
    public static String GetSessionID(boolean getnew) {
        // With getnew it always asks the server for a new id. Otherwise it tries the memory copy,
        // then the saved sessionid setting, and only then the server. Success updates both memory
        // and the setting, while failure keeps the old value, and null is returned as an empty
        // string. No activity returns an empty string without touching the cache.
        BaseActivity activity = Default.getActivity();
        if (activity == null) {
            return "";
        }
        if (getnew) {
            String requrl = MainURL + "index.php?moudle=interface&control=app&method=get_session_id";
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // The session request is signed with the MD5 of ServerKey alone, then encrypted like
            // any other request.
            hashMap.put("sign", Security.GetMD5(ServerKey));
            Object o = CheckServerStatusNoMessageBox(ServerInfo.PostString(requrl, GetEncryptPara(hashMap)));
            if (o != null) {
                SessionID = o.toString();
                AppStorage.saveSetting("sessionid",SessionID,activity);
            }
        }
        else {
            if (SessionID == null) {
                String sid = AppStorage.getSetting("sessionid",activity);
                if (sid == null) {
                    String requrl = Default.MainURL + "index.php?moudle=interface&control=app&method=get_session_id";
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("sign", Security.GetMD5(Default.ServerKey));
                    Object o = Default.CheckServerStatusNoMessageBox(ServerInfo.PostString(requrl, Default.GetEncryptPara(hashMap)));
                    if (o != null) {
                        SessionID = o.toString();
                        AppStorage.saveSetting("sessionid",SessionID,activity);
                    }
                }
                else {
                    SessionID = sid;
                }
            }
        }
        return SessionID == null ? "":SessionID;
    }

    ///向服务器提交数据
    public static String PostServerInfo(String api, HashMap<String, String> dic) {
        String key = "";
        String requrl = "";

        // Mutates the caller's map. Dropping any earlier sign lets a map be posted again, as the
        // retry does, without the old signature entering the new one.
        if (dic.containsKey("sign")) {
            dic.remove("sign");
        }
        requrl = MainURL + "index.php?moudle=interface&control=app&method="+api;
        // Puts session_id into every request, so the joined text below is never empty.
        dic.put("session_id",GetSessionID(false));
        List<Map.Entry<String, String>> infoIds = new ArrayList<Map.Entry<String, String>>(dic.entrySet());
        // Sorts by key so the signed text has one fixed order whatever order the HashMap iterates
        // in.
        Collections.sort(infoIds, new Comparator<Map.Entry<String, String>>() {


            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return (o1.getKey()).compareTo(o2.getKey());
            }
        });

        key = "";
        for (Map.Entry<String, String> s : infoIds) {
            key += s.getKey()+"="+s.getValue()+"&";
        }
        // Cuts only the trailing ampersand. Example: a=1, b=2 and session id S give
        // a=1&b=2&session_id=S.
        key = key.substring(0,key.length()-1);
        // sign is the MD5 of the joined text plus ServerKey. It is added after joining, so it is
        // not signed itself, but GetEncryptPara encrypts it along with the other values.
        dic.put("sign",Security.GetMD5(key+ServerKey));
        return ServerInfo.PostString(requrl, GetEncryptPara(dic));
    }
    /**
     * Posts with no parameters of its own; session_id and sign are added downstream.
     */
    public static void PostServerInfo(String api, final ServerInfo.JsonObjectCallback callback) {
        PostServerInfo(api,new HashMap<String, String>(),callback);
    }
    ///向服务器提交数据
    public static void PostServerInfo(final String api, final HashMap<String, String> dic, final ServerInfo.JsonObjectCallback callback) {
        // On the main thread the request runs on a new thread, and this Handler, created on the
        // main looper, hands the result back to the main thread. On any other thread it runs in
        // place and calls back on that thread. A reply matching either session error pattern
        // refreshes the session id and posts the same map once more.
        if  (Looper.myLooper() == Looper.getMainLooper()) {
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.obj == null){
                        callback.OnJsonObject("");
                    }
                    else {
                        callback.OnJsonObject(msg.obj.toString());
                    }
                }
            };

            Thread t = new Thread() {
                public void run() {
                    String result = PostServerInfo(api, dic);
                    if (result.indexOf("-3") >= 0 && result.indexOf("") >= 0) {
                        GetSessionID(true);
                        result = PostServerInfo(api, dic);
                    }
                    else if (result.indexOf("-2") >= 0 && result.indexOf("未初始化会话") >= 0) {
                        GetSessionID(true);
                        result = PostServerInfo(api, dic);
                    }

                    Message msg = new Message();
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            };
            t.start();
        }
        else {
            String result = PostServerInfo(api, dic);

            // Same retry rule as the background path, but it blocks the calling thread.
            if (result.indexOf("-3") >= 0 && result.indexOf("") >= 0) {
                GetSessionID(true);
                result = PostServerInfo(api, dic);
            }
            else if (result.indexOf("-2") >= 0 && result.indexOf("未初始化会话") >= 0) {
                GetSessionID(true);
                result = PostServerInfo(api, dic);
            }

            callback.OnJsonObject(result);
        }
    }

    /**
     * Convenience form for a single key-value pair, packed into a fresh map.
     */
    public static void PostServerInfo(final String api, final String index, final String value, final ServerInfo.JsonObjectCallback callback) {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put(index,value);
        PostServerInfo(api,hashMap,callback);
    }

    ///显示一条提示消息，间隔2秒钟
    public static void ServerErrorShow(String message) {
        // Shows at most one dialog per 2 seconds: after one at t = 0 ms, a call at 1500 ms is
        // dropped and one at 2100 ms is shown. Dropped messages are not queued, and nothing
        // happens without an activity.
        BaseActivity context = Default.getActivity();
        if (context != null) {
            if (lastalerttime == -1) {
                lastalerttime = System.currentTimeMillis();
                DialogUtils.showAlert(message,context);
            }
            else if (System.currentTimeMillis()-lastalerttime >= 2000) {
                lastalerttime = System.currentTimeMillis();
                DialogUtils.showAlert(message,context);
            }

        }
    }

    ///缓存图片,FILE
    public static void SetCacheImage(String url, byte[] bitmap) {
        // Writes the bytes under the URL's last path segment in the cache folder, creating the
        // folder first, so different URLs ending in the same name share one file. Null bytes, no
        // activity or no slash skip the write.
        if (bitmap != null) {
            BaseActivity context = Default.getActivity();
            if (context != null) {
                int sl =url.lastIndexOf("/");
                if (sl >=0) {
                    String filename = url.substring(sl+1);
                    String filepath = AppStorage.getFilesPath("cache",context);
                    if (AppStorage.fileExists(filepath) == false) {
                        AppStorage.createDirectory(filepath);
                    }
                    AppStorage.writeBytesToFile(bitmap,AppStorage.getFilesPath("cache/"+filename,context));
                }
            }
        }
    }

    ///设置剪贴板
    public static void SetClipboardString(String message, Context context) {

        // Replaces the clipboard content with the message as plain text.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        cmb.setText(message);
    }

    ///保存推送的消息
    public static void SetPushMessage(String messid, String message, String url, String contentid) {
        // Appends a message to the list in pushmess.data. If its messid is already stored, it
        // returns without writing or setting the flag.
        BaseActivity activity = getActivity();
        if (activity != null) {
            String filename = AppStorage.getFilesPath("pushmess.data",activity);

            JSONArray jsonArray = new JSONArray();
            if (AppStorage.fileExists(filename)) {
                Object obj = Default.GetJson(AppStorage.readFileToString(filename));
                if (obj != null) {
                    jsonArray = (JSONArray) obj;
                }
            }
            try {
                for (int i = 0;i<jsonArray.length();i++) {
                    if (messid.equals(jsonArray.getJSONObject(i).getString("messid"))) {
                        return;
                    }
                }
                JSONObject json = new JSONObject();
                json.put("messid",messid);
                json.put("content",message);
                json.put("url",url);
                json.put("contentid",contentid);
                // Only the day is stored, with no time of day.
                json.put("time",new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                json.put("isread",false);

                // Keeps at most 20 entries: when 20 are stored, the oldest, at index 0, is dropped
                // before the new one is appended.
                if (jsonArray.length() >= 20) {
                    jsonArray = remove(jsonArray,0);
                }
                jsonArray.put(json);

                String msg = jsonArray.toString();
                if (msg != null) {
                    AppStorage.writeFile(msg,filename);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sets havanewpushmessage on the root activity when that is a MainActivity, and
            // GetPushMessage clears it again. This runs even when a JSON error stopped the write.
            BaseActivity firstActivity = BaseActivity.AllBaseActivity.get(0);
            if (firstActivity instanceof MainActivity) {
                AppStorage.saveSetting("havanewpushmessage","true",firstActivity);
            }
        }
    }

    ///URL解码
    public static String URLDecoded(String message) {
        // Returns an empty string for null, empty or undecodable input, so callers never receive
        // null.
        String result = "";
        if (message!=null && "".equals(message) == false) {
            try {
                result = URLDecoder.decode(new String(message.getBytes(), "UTF-8"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Encodes as UTF-8 form data; null, empty or failing input gives an empty string.
     */
    public static String URLEncoded(String message) {
        String result = "";
        if (message!=null && "".equals(message) == false) {
            try {
                result = URLEncoder.encode(new String(message.getBytes(), "UTF-8"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    ///UNICODE转字符串
    public static String UnicodeToString(String string) {
        // Walks the string from pre to each match at cur, copying the text between them unchanged.
        // When at least six characters start at cur, the four after the first two are parsed as
        // hex into one char, for example 4E2D becomes code 0x4E2D, and scanning resumes at cur +
        // 6. A shorter tail is copied as it is, and non-hex digits make parseInt throw.
        StringBuilder sbu = new StringBuilder();
        int pre = 0;
        int cur = 0;
        while (true) {
            cur = string.indexOf("",pre);

            if (cur == -1) {
                return sbu.toString();
            }
            sbu.append(string.substring(pre,cur));
            if (cur+5 < string.length()) {
                pre = cur+6;
                cur += 2;
                int i = Integer.parseInt(string.substring(cur, cur+4), 16);
                sbu.append((char) i);
            }
            else {
                sbu.append(string.substring(cur));
                return sbu.toString();
            }
        }
    }

}
