// Part of the shop backend stand-in (see Server.java): the web side the app opens in its WebViews (API.md §14):
// skip_url (session hand-over + redirect), the plugin pages (index.php?moudle=plugin&control=app&method=call&plugin_name=…&func=…),
// and the daily sign-in prize page behind MainWebView. Pages are plain HTML built from the state.
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

class WebPages {
    private static final Random RANDOM = new Random();
    private static final String[] EVAL_TYPES = {"好评", "中评", "差评"};

    static boolean handle(Server s, HttpExchange ex) throws IOException {
        Map<String, String> q = Server.query(ex.getRequestURI().getRawQuery());
        if ("interface".equals(q.get("moudle")) && "web".equals(q.get("control")) && "skip_url".equals(q.get("method"))) {
            skip(s, ex, q);
            return true;
        }
        String sid = q.getOrDefault("sid", cookie(ex));
        Session se = s.session(sid);
        Map<String, Object> me = se == null || se.memberId == null ? null : s.data.find("members", "member_id", se.memberId);
        Web w = new Web(s.data, q, sid, me);
        String body;
        if (ex.getRequestURI().getPath().equals("/sign/Prize.htm")) body = w.prize();
        else if (!"plugin".equals(q.get("moudle")) || !"call".equals(q.get("method"))) return false;
        else if ("distribution".equals(q.get("plugin_name"))) {
            String f = q.getOrDefault("func", "");
            if (f.startsWith("main_show_new_")) {
                reply(ex, "application/json; charset=utf-8", Json.write(Data.map("status", w.distribution(f.endsWith("order")) ? "1" : "0")));
                return true;
            }
            if (!f.equals("member_distribution_look")) return false;
            body = w.apprentices();
        } else if ("main_get_updata_json".equals(q.get("func"))) {
            reply(ex, "application/json; charset=utf-8", Json.write(Data.map("version", "1.0", "versioncode", "1", "url", "", "content", "")));
            return true;
        } else {
            switch (q.getOrDefault("func", "")) {
                case "main_register_aggrement": body = w.agreement(); break;
                case "main_get_user_info": body = w.userInfo(); break;
                case "main_get_user_more_info": body = w.userMore(); break;
                case "main_get_store_consult": body = w.storeReviews(); break;
                case "main_get_register_store": body = w.registerStore(); break;
                case "main_get_safe_index": body = w.safe(); break;
                case "main_get_goods_detials": body = w.goodsDetail(); break;
                case "main_get_goods_evaluat": body = w.goodsReviews(); break;
                case "main_get_goods_consult": body = w.goodsConsult(); break;
                case "main_get_goods_sell": body = w.goodsSales(); break;
                case "member_get_sysmsg_details":
                case "member_get_message_details": body = w.message(); break;
                default: return false;
            }
        }
        reply(ex, "text/html; charset=utf-8", body);
        return true;
    }

    /** skip_url: decrypt url and session_id with the RSA-wrapped DES key, keep the session in a cookie (and sid=) and redirect. */
    private static void skip(Server s, HttpExchange ex, Map<String, String> q) throws IOException {
        String url, sid;
        try {
            String key = s.rsaDecrypt(q.get("des_key")).substring(0, 8);
            url = Server.desDecrypt(q.get("url"), key);
            sid = Server.desDecrypt(q.get("session_id"), key);
        } catch (Exception e) {
            reply(ex, "text/html; charset=utf-8", page("链接无效", "<p>链接无效或已过期。</p>"));
            return;
        }
        // Only this server is ever visited: an absolute address keeps just its path and query.
        String target;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            URI u = URI.create(url);
            target = (u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath()) + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery());
        } else target = "/" + url.replaceFirst("^/+", "");
        target += (target.contains("?") ? "&" : "?") + "sid=" + URLEncoder.encode(sid, StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        ex.getResponseHeaders().set("Location", target);
        Server.reply(ex, 302, "text/html; charset=utf-8", new byte[0]);
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) if (c.trim().startsWith("sid=")) return c.trim().substring(4);
        return "";
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        Server.reply(ex, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(Object o) {
        return String.valueOf(o == null ? "" : o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + esc(title) + "</title><style>body{font:14px sans-serif;margin:0;padding:8px;color:#333;background:#f5f5f5}"
                + ".c{background:#fff;padding:10px;margin:0 0 8px;border-radius:4px}.g{color:#999;font-size:12px}.p{color:#e4393c}"
                + "img{width:64px;height:64px;margin:2px;object-fit:cover}.big img{width:100%;height:auto}a{color:#1a6ed8;text-decoration:none}"
                + "table{width:100%;border-collapse:collapse}td{padding:4px;border-bottom:1px solid #eee}</style></head><body>" + body + "</body></html>";
    }

    /** One page request: the state, the query, the session id and the logged-in member (or null). */
    static class Web {
        final Data data;
        final Map<String, String> q;
        final String sid;
        final Map<String, Object> me;

        Web(Data data, Map<String, String> q, String sid, Map<String, Object> me) {
            this.data = data;
            this.q = q;
            this.sid = sid;
            this.me = me;
        }

        String p(String k) {
            return q.getOrDefault(k, "");
        }

        String login() {
            return page("请先登录", "<div class=c><p>请先登录。</p><p><a href=\"storecodeweb://gotologin\">去登录</a></p></div>");
        }

        static String masked(String mobile) {
            return mobile.length() == 11 ? mobile.substring(0, 3) + "****" + mobile.substring(7) : mobile;
        }

        String member(String id) {
            Map<String, Object> m = data.find("members", "member_id", id);
            return m == null ? "会员" + id : Data.s(m, "showname");
        }

        static String stars(String n) {
            int k = Math.max(0, Math.min(5, Data.i(n)));
            return "<span class=p>" + "★★★★★".substring(0, k) + "</span>" + "☆☆☆☆☆".substring(k);
        }

        /** Pictures; a tap shows them all in the app's image viewer. */
        static String pictures(List<String> paths) {
            if (paths.isEmpty()) return "";
            String link = "storecodeweb://showimages?json=" + URLEncoder.encode(Json.write(paths), StandardCharsets.UTF_8);
            StringBuilder b = new StringBuilder("<div>");
            for (String p : paths) b.append("<a href=\"").append(esc(link)).append("\"><img src=\"/").append(esc(p)).append("\"></a>");
            return b.append("</div>").toString();
        }

        String review(Map<String, Object> e, boolean withGoods) {
            List<String> photos = new ArrayList<>();
            for (int k = 1; k <= 5; k++) if (!Data.s(e, "photo_" + k).isEmpty()) photos.add(Data.s(e, "photo_" + k));
            String goods = withGoods ? " · " + esc(Data.s(data.find("goods", "goods_id", Data.s(e, "goods_id")), "name")) : "";
            return "<div class=c><b>" + esc("1".equals(e.get("hidden")) ? "匿名用户" : member(Data.s(e, "member_id"))) + "</b> "
                    + stars(Data.s(e, "point")) + " <span class=g>" + EVAL_TYPES[Math.max(0, Math.min(2, Data.i(Data.s(e, "eval_type"))))] + goods
                    + "</span><p>" + esc(Data.s(e, "content").isEmpty() ? "此用户没有填写评价" : e.get("content")) + "</p>" + pictures(photos)
                    + "<div class=g>" + esc(e.get("dateline")) + "</div></div>";
        }

        static List<Map<String, Object>> newest(List<Map<String, Object>> rows) {
            rows.sort(Comparator.comparing((Map<String, Object> m) -> Data.s(m, "dateline")).reversed());
            return rows;
        }

        String agreement() {
            return page("注册协议", "<div class=c><h3>会员注册协议</h3>"
                    + "<p>一、会员应使用本人手机号注册，并妥善保管登录密码与二级密码。</p>"
                    + "<p>二、会员积分可用于积分商城兑换商品、向其他会员转赠及在合作商家消费；积分不可兑换现金。</p>"
                    + "<p>三、转赠积分超过1000时需短信验证；因会员泄露密码造成的损失由会员自行承担。</p>"
                    + "<p>四、会员应遵守法律法规，不得发布违法信息或恶意评价。</p>"
                    + "<p>五、平台可根据运营需要调整本协议，调整后将在应用内公告。</p></div>");
        }

        String userInfo() {
            if (me == null) return login();
            String mid = Data.s(me, "member_id");
            return page("我的资料", "<div class=c><img src=\"/index.php?moudle=interface&control=avatar&method=index&member_id=" + esc(mid)
                    + "\"><table><tr><td>会员编号</td><td>" + esc(mid) + "</td></tr><tr><td>昵称</td><td>" + esc(me.get("showname"))
                    + "</td></tr><tr><td>姓名</td><td>" + esc(me.get("realname")) + "</td></tr><tr><td>手机</td><td>" + esc(masked(Data.s(me, "mobile")))
                    + "</td></tr><tr><td>会员等级</td><td>" + esc(me.get("group_name")) + "</td></tr><tr><td>经验值</td><td>" + esc(me.get("experience"))
                    + "</td></tr><tr><td>积分</td><td>" + esc(me.get("point")) + "</td></tr><tr><td>红积分</td><td>" + esc(me.get("a_point"))
                    + "</td></tr><tr><td>待用金额</td><td>" + esc(me.get("money")) + "</td></tr><tr><td>身份</td><td>"
                    + ("1".equals(me.get("merchant")) ? "商家（" + esc(me.get("shop_name")) + "）" : "会员") + "</td></tr></table></div>");
        }

        String userMore() {
            if (me == null) return login();
            String mid = Data.s(me, "member_id");
            Map<String, Object> inv = data.find("members", "member_id", Data.s(me, "inviter"));
            int orders = 0;
            for (Map<String, Object> o : data.select("orders", "member_id", mid)) if (!"1".equals(o.get("hidden"))) orders++;
            return page("更多资料", "<div class=c><table><tr><td>推荐人</td><td>" + (inv == null ? "无" : esc(inv.get("showname")) + " "
                    + esc(masked(Data.s(inv, "mobile")))) + "</td></tr><tr><td>我推荐的会员</td><td>" + data.select("members", "inviter", mid).size()
                    + "人</td></tr><tr><td>收货地址</td><td>" + data.select("addresses", "member_id", mid).size() + "个</td></tr><tr><td>订单</td><td>"
                    + orders + "个</td></tr><tr><td>收藏</td><td>" + data.select("favorites", "member_id", mid).size() + "个</td></tr><tr><td>足迹</td><td>"
                    + data.select("footprints", "member_id", mid).size() + "个</td></tr></table></div>");
        }

        String storeReviews() {
            Map<String, Object> shop = data.find("members", "member_id", p("id"));
            List<Map<String, Object>> all = newest(data.select("evaluations", "store_id", p("id")));
            int page = Math.max(1, Data.i(p("page"))), max = Math.max(1, (all.size() + Data.PAGE_SIZE - 1) / Data.PAGE_SIZE);
            StringBuilder b = new StringBuilder("<div class=c><b>" + esc(Data.s(shop, "shop_name")) + "</b> 共" + all.size() + "条评价</div>");
            for (int k = (page - 1) * Data.PAGE_SIZE; k < Math.min(all.size(), page * Data.PAGE_SIZE); k++) b.append(review(all.get(k), true));
            String base = "/index.php?moudle=plugin&control=app&method=call&plugin_name=wendumaoapp&func=main_get_store_consult&id="
                    + esc(p("id")) + "&sid=" + esc(sid) + "&page=";
            b.append("<div class=c>");
            if (page > 1) b.append("<a href=\"").append(base).append(page - 1).append("\">上一页</a> ");
            b.append(page).append("/").append(max);
            if (page < max) b.append(" <a href=\"").append(base).append(page + 1).append("\">下一页</a>");
            return page("全部评价", b.append("</div>").toString());
        }

        String registerStore() {
            if (me == null) return login();
            if ("1".equals(me.get("merchant")))
                return page("商家入驻", "<div class=c><p>您已入驻成为商家。</p><table><tr><td>店铺</td><td>" + esc(me.get("shop_name"))
                        + "</td></tr><tr><td>地址</td><td>" + esc(me.get("shop_address")) + "</td></tr><tr><td>电话</td><td>" + esc(me.get("shop_phone"))
                        + "</td></tr></table></div>");
            return page("商家入驻", "<div class=c><h3>商家入驻须知</h3><p>1. 需提供营业执照、店铺地址与联系电话。</p>"
                    + "<p>2. 入驻后可生成店铺收款码，会员扫码用积分消费。</p><p>3. 团购订单由商家扫码或输入验证码核销。</p>"
                    + "<p>申请入驻请致电客服：" + OrderApi.SERVICE_PHONE + "，并提供您的会员编号 " + esc(me.get("member_id")) + "。</p></div>");
        }

        String safe() {
            if (me == null) return login();
            return page("安全中心", "<div class=c><table><tr><td>绑定手机</td><td>" + esc(masked(Data.s(me, "mobile"))) + "</td></tr>"
                    + "<tr><td>登录密码</td><td>" + (Data.s(me, "password").isEmpty() ? "未设置" : "已设置") + "</td></tr>"
                    + "<tr><td>二级密码</td><td>" + (Data.s(me, "password2").isEmpty() ? "未设置" : "已设置") + "</td></tr>"
                    + "<tr><td>大额转赠</td><td>超过" + OrderApi.n(OrderApi.CODE_LIMIT) + "积分需短信验证</td></tr></table>"
                    + "<p class=g>登录密码可在“设置 → 修改密码”中修改；忘记密码请在登录页找回。</p></div>");
        }

        Map<String, Object> goods() {
            return data.find("goods", "goods_id", p("goods_id"));
        }

        String goodsDetail() {
            Map<String, Object> g = goods();
            if (g == null) return page("商品详情", "<div class=c>商品不存在</div>");
            List<String> pics = new ArrayList<>();
            for (int k = 1; k <= Data.i(Data.s(g, "pics")); k++) pics.add(GoodsApi.pic(data, g, k));
            StringBuilder b = new StringBuilder("<div class=c><h3>" + esc(g.get("name")) + "</h3><p>" + esc(g.get("brief"))
                    + "</p><p><span class=p>￥" + esc(g.get("price")) + "</span> <s class=g>￥" + esc(g.get("mktprice")) + "</s> 已售" + esc(g.get("sales")) + "</p>");
            Object spec = g.get("spec");
            if (spec instanceof List) for (Object o : (List<?>) spec) {
                Map<?, ?> sp = (Map<?, ?>) o;
                b.append("<p>").append(esc(sp.get("title"))).append("：").append(esc(String.join(" / ", ((Map<?, ?>) sp.get("values")).values().stream()
                        .map(String::valueOf).toArray(String[]::new)))).append("</p>");
            }
            Map<String, Object> shop = data.find("members", "member_id", Data.s(g, "store_id"));
            if (shop != null) b.append("<p>商家：").append(esc(shop.get("shop_name"))).append(" ").append(esc(shop.get("shop_address"))).append("</p>");
            b.append("</div><div class=\"c big\">");
            String link = "storecodeweb://showimages?json=" + URLEncoder.encode(Json.write(pics), StandardCharsets.UTF_8);
            for (String p : pics) b.append("<a href=\"").append(esc(link)).append("\"><img src=\"/").append(esc(p)).append("\"></a>");
            return page("商品详情", b.append("</div>").toString());
        }

        String goodsReviews() {
            List<Map<String, Object>> all = newest(data.select("evaluations", "goods_id", p("goods_id")));
            int[] n = new int[3];
            for (Map<String, Object> e : all) n[Math.max(0, Math.min(2, Data.i(Data.s(e, "eval_type"))))]++;
            StringBuilder b = new StringBuilder("<div class=c>共" + all.size() + "条评价：好评" + n[0] + " 中评" + n[1] + " 差评" + n[2] + "</div>");
            for (Map<String, Object> e : all) b.append(review(e, false));
            return page("商品评价", b.toString());
        }

        String goodsConsult() {
            StringBuilder b = new StringBuilder("<div class=c><a href=\"storecodeweb://advisory\">我要咨询</a></div>");
            List<Map<String, Object>> all = newest(data.select("consults", "goods_id", p("goods_id")));
            if (all.isEmpty()) b.append("<div class=c>暂无咨询</div>");
            for (Map<String, Object> c : all)
                b.append("<div class=c><b>").append(esc(member(Data.s(c, "member_id")))).append("</b> <span class=g>").append(esc(c.get("dateline")))
                        .append("</span><p>").append(esc(c.get("comment"))).append("</p></div>");
            return page("商品咨询", b.toString());
        }

        String goodsSales() {
            StringBuilder b = new StringBuilder("<div class=c><table><tr><td>买家</td><td>规格</td><td>数量</td><td>时间</td></tr>");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> it : data.select("order_items", "goods_id", p("goods_id"))) {
                Map<String, Object> o = data.find("orders", "order_id", Data.s(it, "order_id"));
                if (o != null && "1".equals(o.get("pay_status"))) rows.add(Data.map("who", Data.s(data.find("members", "member_id", Data.s(o, "member_id")), "mobile"),
                        "sku", it.get("sku"), "nums", it.get("nums"), "dateline", o.get("paytime")));
            }
            for (Map<String, Object> r : newest(rows))
                b.append("<tr><td>").append(esc(masked(Data.s(r, "who")))).append("</td><td>").append(esc(r.get("sku"))).append("</td><td>")
                        .append(esc(r.get("nums"))).append("</td><td>").append(esc(r.get("dateline"))).append("</td></tr>");
            return page("成交记录", b.append("</table>").append(rows.isEmpty() ? "<p>暂无成交记录</p>" : "").append("</div>").toString());
        }

        String message() {
            if (me == null) return login();
            Map<String, Object> m = data.find("messages", "msg_id", p("msg_id"));
            if (m == null || !me.get("member_id").equals(m.get("member_id"))) return page("消息详情", "<div class=c>消息不存在</div>");
            m.put("readed", "1");
            return page("消息详情", "<div class=c><h3>" + esc(m.get("subject")) + "</h3><div class=g>" + esc(m.get("from_username")) + " "
                    + esc(m.get("dateline")) + "</div><p>" + esc(m.get("content")) + "</p></div>");
        }

        /** The distribution flags: does the member have invited members (account) / orders by invited members (order)? */
        boolean distribution(boolean orders) {
            for (Map<String, Object> m : data.select("members", "inviter", p("member_id")))
                if (!orders || !data.select("orders", "member_id", Data.s(m, "member_id")).isEmpty()) return true;
            return false;
        }

        String apprentices() {
            if (me == null) return login();
            List<Map<String, Object>> list = data.select("members", "inviter", Data.s(me, "member_id"));
            StringBuilder b = new StringBuilder("<div class=c>我的徒弟共" + list.size() + "人</div><div class=c><table><tr><td>昵称</td><td>手机</td><td>等级</td><td>订单</td></tr>");
            for (Map<String, Object> m : list)
                b.append("<tr><td>").append(esc(m.get("showname"))).append("</td><td>").append(esc(masked(Data.s(m, "mobile")))).append("</td><td>")
                        .append(esc(m.get("group_name"))).append("</td><td>").append(data.select("orders", "member_id", Data.s(m, "member_id")).size()).append("</td></tr>");
            return page("我的徒弟", b.append("</table></div>").toString());
        }

        /** The daily sign-in prize: once a day a random 1–10 points, written to the point log. */
        String prize() {
            if (me == null) return login();
            String today = Data.now().substring(0, 10);
            boolean signed = false;
            for (Map<String, Object> l : data.select("point_log", "member_id", Data.s(me, "member_id")))
                signed |= "每日签到".equals(l.get("reason")) && Data.s(l, "addtime").startsWith(today);
            String note = "";
            if ("sign".equals(p("do")) && !signed) {
                int v = 1 + RANDOM.nextInt(10);
                OrderApi.point(data, me, "point", v, "每日签到", "签到抽奖", "系统");
                signed = true;
                note = "<p class=p>恭喜获得" + v + "积分！</p>";
            }
            return page("签到抽奖", "<div class=c><h3>每日签到抽奖</h3><p>当前积分：" + esc(me.get("point")) + "</p>" + note
                    + (signed ? "<p>今天已签到，明天再来。</p>" : "<p><a href=\"/sign/Prize.htm?do=sign&sid=" + esc(sid) + "\">签到抽奖</a>（1至10积分）</p>")
                    + "</div>");
        }
    }
}
