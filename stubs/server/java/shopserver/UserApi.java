// Part of the shop backend stand-in (see Server.java): session, passport, user and address calls (API.md §2–§4).
package shopserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

class UserApi {
    private static final Random RANDOM = new Random();

    static void register(Map<String, Api> apis) {
        apis.put("passport_login", UserApi::login);
        apis.put("m_passport_logout", r -> {
            r.session.memberId = null;
            return "success";
        });
        apis.put("m_user_get_login_info", r -> {
            Map<String, Object> m = r.member();
            return Data.map("member_id", m.get("member_id"), "experience", m.get("experience"), "point", m.get("point"),
                    "showname", m.get("showname"), "money", m.get("money"), "group_name", m.get("group_name"), "merchant", m.get("merchant"));
        });
        apis.put("passport_message_register", r -> {
            if (r.data.find("members", "mobile", r.get("mobile")) != null) throw new Fail("该手机号已注册");
            return sendCode(r.data, r.get("mobile"), "register");
        });
        apis.put("passport_register_mobile", UserApi::registerMobile);
        apis.put("check_member", r -> {
            Map<String, Object> m = r.data.find("members", "mobile", r.get("mobile"));
            return m == null ? "" : Data.map("showname", m.get("showname"), "group", Data.map("name", m.get("group_name")));
        });
        apis.put("passport_message_forgot", r -> {
            if (r.data.find("members", "mobile", r.get("mobile")) == null) throw new Fail("该手机号未注册");
            return sendCode(r.data, r.get("mobile"), "forgot");
        });
        apis.put("passport_forgot", r -> {
            Map<String, Object> m = r.data.find("members", "mobile", r.get("mobile"));
            if (m == null) throw new Fail("该手机号未注册");
            checkCode(r.data, r.get("mobile"), "forgot", r.get("verif"));
            if (r.get("password").isEmpty() || !r.get("password").equals(r.get("password_confirm"))) throw new Fail("两次输入的密码不一致");
            m.put("password", r.get("password"));
            return "success";
        });
        apis.put("m_passport_changepwd", r -> {
            Map<String, Object> m = r.member();
            if (!r.get("old_passwd").equals(m.get("password"))) throw new Fail("原密码错误");
            if (r.get("passwd").isEmpty() || !r.get("passwd").equals(r.get("passwd_re"))) throw new Fail("两次输入的密码不一致");
            m.put("password", r.get("passwd"));
            return "success";
        });
        apis.put("m_user_order_count", UserApi::orderCount);
        apis.put("save_avator_photo", r -> {
            Map<String, Object> m = r.member();
            if (!r.get("base64_string").contains(",")) throw new Fail("图片数据错误");
            m.put("avatar", r.data.upload("a" + m.get("member_id") + "_" + r.data.nextId("avatars"), r.get("base64_string")));
            return "success";
        });
        apis.put("m_user_get_address", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> a : r.data.select("addresses", "member_id", r.memberId()))
                l.add(Data.map("addr_id", a.get("addr_id"), "contname", a.get("contname"), "mobile", a.get("mobile"),
                        "province", a.get("province"), "city", a.get("city"), "dist", a.get("dist"), "community", "",
                        "address", a.get("address"), "isdeliver", a.get("isdeliver"), "postalcode", a.get("postalcode")));
            return l;
        });
        apis.put("m_user_insert_address", r -> {
            Map<String, Object> a = Data.map("addr_id", r.data.nextId("addresses"), "member_id", r.memberId());
            saveAddress(r, a);
            r.data.table("addresses").add(a);
            return a.get("addr_id");
        });
        apis.put("m_user_modify_address", r -> {
            saveAddress(r, address(r));
            return "success";
        });
        apis.put("m_user_delete_address", r -> {
            Map<String, Object> a = address(r);
            r.data.table("addresses").remove(a);
            List<Map<String, Object>> rest = r.data.select("addresses", "member_id", r.memberId());
            if ("1".equals(a.get("isdeliver")) && !rest.isEmpty()) rest.get(0).put("isdeliver", "1");
            return "success";
        });
        apis.put("district_get_data", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> d : r.data.select("regions", "upid", r.get("upid").isEmpty() ? "0" : r.get("upid")))
                l.add(Data.map("id", d.get("id"), "name", d.get("name")));
            return l;
        });
    }

    static Object login(Req r) throws Fail {
        Map<String, Object> m = r.data.find("members", "mobile", r.get("username").trim());
        if (m == null || !r.get("password").equals(m.get("password"))) throw new Fail("用户名或密码错误");
        r.session.memberId = (String) m.get("member_id");
        return Data.map("memebr_id", m.get("member_id"), "member_id", m.get("member_id"));
    }

    static Object registerMobile(Req r) throws Fail {
        String mobile = r.get("username");
        if (r.data.find("members", "mobile", mobile) != null) throw new Fail("该手机号已注册");
        checkCode(r.data, mobile, "register", r.get("verify"));
        if (r.get("password").length() < 6 || !r.get("password").equals(r.get("password_again"))) throw new Fail("两次输入的密码不一致");
        Map<String, Object> inviter = r.data.find("members", "mobile", r.get("tomobile"));
        if (inviter == null) throw new Fail("推荐人不存在");
        r.data.table("members").add(Data.map("member_id", r.data.nextId("members"), "mobile", mobile, "password", r.get("password"),
                "password2", r.get("password"), "showname", r.get("realname"), "realname", r.get("realname"), "group_name", "普通会员",
                "inviter", inviter.get("member_id"), "experience", "0", "point", "0", "a_point", "0", "money", "0.00", "merchant", "0",
                "avatar", "", "shop_name", "", "shop_address", "", "shop_phone", "", "shop_content", "", "shop_x", "", "shop_y", "",
                "consum", "0", "shop_pics", "0"));
        return "success";
    }

    /** Creates a 6-digit code for a mobile and purpose; there is no SMS service, so it is printed. */
    static String sendCode(Data data, String mobile, String purpose) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        data.table("sms").removeIf(s -> mobile.equals(s.get("mobile")) && purpose.equals(s.get("purpose")));
        data.table("sms").add(Data.map("id", data.nextId("sms"), "mobile", mobile, "purpose", purpose, "code", code, "dateline", Data.now()));
        System.out.println("SMS to " + mobile + " (" + purpose + "): " + code);
        return "success";
    }

    /** Checks and consumes a code sent by sendCode. */
    static void checkCode(Data data, String mobile, String purpose, String code) throws Fail {
        if (code.isEmpty() || !data.table("sms").removeIf(s -> mobile.equals(s.get("mobile")) && purpose.equals(s.get("purpose"))
                && code.equals(s.get("code")))) throw new Fail("验证码错误");
    }

    static Object orderCount(Req r) throws Fail {
        int pay = 0, ready = 0, shiped = 0, evaluat = 0, deid = 0;
        for (Map<String, Object> o : r.data.select("orders", "member_id", r.memberId())) {
            if ("1".equals(o.get("hidden"))) continue;
            String st = Data.s(o, "statustext");
            if (st.equals("nopayment")) pay++;
            if (st.equals("readyship")) ready++;
            if (st.equals("shiped")) shiped++;
            if (st.equals("complete") && !"1".equals(o.get("is_evaluat"))) evaluat++;
            if ("1".equals(o.get("refund_status"))) deid++;
        }
        return Data.map("paynum", String.valueOf(pay), "readyship", String.valueOf(ready), "shiped", String.valueOf(shiped),
                "evaluat", String.valueOf(evaluat), "deid", String.valueOf(deid));
    }

    private static Map<String, Object> address(Req r) throws Fail {
        Map<String, Object> a = r.data.find("addresses", "addr_id", r.get("addr_id"));
        if (a == null || !r.memberId().equals(a.get("member_id"))) throw new Fail("地址不存在");
        return a;
    }

    /** Copies the posted fields; province/city/dist come as "id,name" and are stored as id and plain name. */
    private static void saveAddress(Req r, Map<String, Object> a) throws Fail {
        for (String k : new String[] {"contname", "mobile", "address", "postalcode"}) a.put(k, r.get(k));
        for (String k : new String[] {"province", "city", "dist"}) {
            String v = r.get(k);
            int c = v.indexOf(',');
            a.put(k + "_id", c < 0 ? "" : v.substring(0, c));
            a.put(k, v.substring(c + 1));
        }
        a.put("isdeliver", "1".equals(r.get("isdeliver")) ? "1" : "0");
        if ("1".equals(a.get("isdeliver")))
            for (Map<String, Object> o : r.data.select("addresses", "member_id", r.memberId())) if (o != a) o.put("isdeliver", "0");
    }
}
