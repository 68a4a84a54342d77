// Part of the shop backend stand-in (see Server.java): checkout, orders, evaluations, favourites, footprints, messages,
// points and money, refunds, QR codes and the shop-management lists (API.md §7–§13).
package shopserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class OrderApi {
    /** Transfers above this many points need an SMS code (verify_is_code). */
    static final double CODE_LIMIT = 1000;
    static final String SERVICE_PHONE = "4008001234";
    /** Indexed by the app's refund type tags 1–5 (ServiceView); 0 = no type chosen for the item. */
    static final String[] REFUND_TYPES = {"", "仅退款", "其他问题", "退货退款", "换货", "维修"};
    private static final Random RANDOM = new Random();

    static void register(Map<String, Api> apis) {
        // §7 checkout
        apis.put("m_checkout_order_data", OrderApi::orderData);
        apis.put("m_checkout_order_pricesum", r -> {
            Sum s = sum(r, true);
            Map<String, Object> m = r.member();
            return Data.map("final_amount", Data.money(s.fin), "cost_freight", Data.money(s.freight), "pmt_order", Data.money(s.pmt),
                    "able_point", n(s.able), "unpoint", n(s.point), "member_point", n(d(m, "point")), "a_point", n(d(m, "a_point")));
        });
        apis.put("m_checkout_order_create", OrderApi::create);
        apis.put("m_checkout_order_pay", OrderApi::pay);
        // §7 orders
        apis.put("m_user_get_order", r -> {
            String st = r.get("search[status]");
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> o : newest(r.data.select("orders", "member_id", r.memberId()), "createtime"))
                if (!"1".equals(o.get("hidden")) && matches(o, st)) l.add(orderJson(r.data, o));
            return Data.pageA(l, r.get("page"));
        });
        apis.put("m_user_get_order_details", OrderApi::details);
        apis.put("m_user_get_order_shipdata", r -> {
            Map<String, Object> o = order(r);
            return Data.map("name", courier(Data.s(o, "ship_type")), "nu", o.get("postid"), "data", o.get("track"));
        });
        apis.put("m_user_close_order", r -> {
            Map<String, Object> o = order(r);
            if (!"nopayment".equals(o.get("statustext"))) throw new Fail("该订单不能取消");
            for (Map<String, Object> it : r.data.select("order_items", "order_id", (String) o.get("order_id"))) {
                Map<String, Object> p = r.data.find("products", "product_id", Data.s(it, "product_id"));
                if (p != null) p.put("store", String.valueOf(Data.i(Data.s(p, "store")) + Data.i(Data.s(it, "nums"))));
            }
            if (d(o, "score_u") > 0) point(r.data, r.member(), "point", d(o, "score_u"), "取消订单退还积分", "订单" + o.get("order_id"), "系统");
            o.put("statustext", "died");
            o.put("last_modified", Data.now());
            return "success";
        });
        apis.put("m_user_complate_order", r -> {
            Map<String, Object> o = order(r);
            if (!"shiped".equals(o.get("statustext")) && !"partshiped".equals(o.get("statustext"))) throw new Fail("该订单还未发货");
            o.put("statustext", "complete");
            o.put("is_evaluat", "0");
            o.put("last_modified", Data.now());
            Map<String, Object> shop = r.data.find("members", "member_id", Data.s(o, "store_id"));
            if (shop != null) money(r.data, shop, d(o, "final_amount") + d(o, "score_u"), "订单" + o.get("order_id") + "完成结算");
            return "success";
        });
        apis.put("m_user_display_order", r -> {
            Map<String, Object> o = order(r);
            if (!"complete".equals(o.get("statustext")) && !"died".equals(o.get("statustext"))) throw new Fail("该订单不能隐藏");
            o.put("hidden", "1");
            return "success";
        });
        apis.put("get_tell_number", r -> {
            String phone = Data.s(r.data.find("members", "member_id", Data.s(order(r), "store_id")), "shop_phone");
            return phone.isEmpty() ? SERVICE_PHONE : phone;
        });
        // §8 evaluation
        apis.put("m_user_order_evaluat_insert_base64", OrderApi::evaluate);
        // §9 favourites and footprints
        apis.put("m_user_add_favorite", r -> {
            String mid = r.memberId(), gid = r.get("goods_id");
            if (r.data.find("goods", "goods_id", gid) == null) throw new Fail("商品不存在");
            if (mine(r.data, "favorites", mid, "goods_id", gid) == null)
                r.data.table("favorites").add(Data.map("id", r.data.nextId("favorites"), "member_id", mid, "goods_id", gid, "dateline", Data.now()));
            return "success";
        });
        apis.put("m_user_cancel_favorite", r -> {
            r.data.table("favorites").remove(mine(r.data, "favorites", r.memberId(), "goods_id", r.get("goods_id")));
            return "success";
        });
        apis.put("m_user_get_favorite", r -> goodsList(r, "favorites"));
        apis.put("m_user_delete_favorite", r -> remove(r, "favorites", "收藏不存在"));
        apis.put("m_user_get_footprint", r -> goodsList(r, "footprints"));
        apis.put("m_user_del_footprint", r -> remove(r, "footprints", "足迹不存在"));
        // §10 messages
        apis.put("m_user_get_sysmsg", r -> messages(r, "sys", "from_username", "createtime"));
        apis.put("m_user_get_message", r -> messages(r, "user", "username", "dateline"));
        apis.put("m_user_sysmsg_readall", r -> readAll(r, "sys"));
        apis.put("m_user_message_readall", r -> readAll(r, "user"));
        apis.put("m_user_message_unread", r -> {
            int msg = 0, sys = 0;
            for (Map<String, Object> m : r.data.select("messages", "member_id", r.memberId()))
                if (!"1".equals(m.get("readed"))) { if ("sys".equals(m.get("kind"))) sys++; else msg++; }
            return Data.map("new_msg", String.valueOf(msg), "new_sysmsg", String.valueOf(sys));
        });
        // §11 points and money
        apis.put("m_user_get_point", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> g : newest(r.data.select("point_log", "member_id", r.memberId()), "addtime"))
                l.add(Data.map("logid", g.get("logid"), "reason", g.get("reason"), "operator", g.get("operator"), "addtime_hum", g.get("addtime"),
                        "remark", g.get("remark"), "change_point", g.get("change_point")));
            List<Object> p = Data.pageA(l, r.get("page"));
            @SuppressWarnings("unchecked") Map<String, Object> last = (Map<String, Object>) p.get(p.size() - 1);
            last.put("point", n(d(r.member(), "point")));
            last.put("a_point", n(d(r.member(), "a_point")));
            return p;
        });
        apis.put("m_user_get_money", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> g : newest(r.data.select("money_log", "member_id", r.memberId()), "addtime"))
                l.add(Data.map("logid", g.get("logid"), "reason", g.get("reason"), "addtime_hum", g.get("addtime"), "change_money", g.get("change_money")));
            return Data.pageA(l, r.get("page"));
        });
        apis.put("verify_is_code", r -> {
            r.member();
            if (Data.d(r.get("point")) <= 0) throw new Fail("请输入正确的积分数");
            return Data.d(r.get("point")) > CODE_LIMIT ? "success" : "nocode";
        });
        apis.put("send_turn_point_message", r -> UserApi.sendCode(r.data, Data.s(r.member(), "mobile"), "turn"));
        apis.put("turn_point", r -> {
            Map<String, Object> to = r.data.find("members", "mobile", r.get("mobile"));
            if (to == null) throw new Fail("收款会员不存在");
            if (!r.get("turnpoint").equals(r.get("re_turnpoint"))) throw new Fail("两次输入的积分不一致");
            transfer(r, r.member(), to, r.get("turnpoint"), r.get("password"), r.get("point_type"), r.get("remark"));
            return "转出成功";
        });
        // §11 refunds
        apis.put("m_get_refounds", OrderApi::refunds);
        apis.put("m_member_refounds", OrderApi::refundApply);
        apis.put("m_do_refunds_close", r -> {
            Map<String, Object> f = r.data.find("refunds", "refund_id", r.get("refund_id"));
            Map<String, Object> o = f == null ? null : r.data.find("orders", "order_id", Data.s(f, "order_id"));
            if (o == null || !r.memberId().equals(o.get("member_id")) || !"1".equals(f.get("status"))) throw new Fail("售后申请不存在");
            f.put("status", "0");
            r.data.find("order_items", "item_id", Data.s(f, "item_id")).put("refund_status", "0");
            refundFlag(r.data, o);
            return "success";
        });
        // §12 QR codes and verification
        apis.put("get_qrcode_message", r -> {
            Map<String, Object> m = r.member();
            if (!"1".equals(m.get("merchant"))) return "您还不是商家，无法生成收款码";
            Map<String, Object> q = token(r.data, m, "2", false);
            return Data.map("turn_id", q.get("turn_id"), "qrType", "2", "store_name", m.get("shop_name"), "shop_address", m.get("shop_address"),
                    "shop_phone", m.get("shop_phone"));
        });
        apis.put("get_qrcode_member", r -> qr(token(r.data, r.member(), "1", false), r.member()));
        apis.put("get_qrcode_payed", r -> qr(token(r.data, r.member(), "4", true), r.member()));
        apis.put("verify_qrcode_passwd", r -> r.get("passwd").equals(r.member().get("password2")) ? "success" : "二级密码错误");
        apis.put("get_scan_qrcode", OrderApi::scan);
        apis.put("turn_point_member", safe(r -> {
            Map<String, Object> q = scanned(r, "1");
            transfer(r, r.member(), owner(r.data, q), r.get("point"), r.get("send_passwd"), r.get("point_type"), "扫码转账");
            return "success";
        }));
        apis.put("turn_point_shop", safe(r -> {
            Map<String, Object> q = scanned(r, "2");
            transfer(r, r.member(), owner(r.data, q), r.get("point"), r.get("send_passwd"), "0", "扫码付款");
            return "success";
        }));
        apis.put("turn_point_shop_direct", safe(r -> {
            Map<String, Object> q = scanned(r, "4");
            Map<String, Object> shop = r.member(), from = owner(r.data, q);
            double v = amount(r.get("point"));
            if (d(from, "point") < v) throw new Fail("对方积分不足");
            point(r.data, from, "point", -v, "付款码支付", "付给" + shop.get("shop_name"), Data.s(shop, "shop_name"));
            point(r.data, shop, "point", v, "付款码收款", "来自" + from.get("mobile"), Data.s(shop, "shop_name"));
            q.put("used", "1");
            notify(r.data, from, "sys", "系统消息", "付款成功", "您向" + shop.get("shop_name") + "支付了" + n(v) + "积分。");
            return "success";
        }));
        apis.put("verify_iden_order", r -> {
            Map<String, Object> m = r.member();
            if (!"1".equals(m.get("merchant"))) return "您还不是商家";
            Map<String, Object> o = r.get("iden_code").isEmpty() ? null : r.data.find("orders", "iden_code", r.get("iden_code"));
            if (o == null || !m.get("member_id").equals(o.get("store_id"))) return "验证码无效";
            if ("1".equals(o.get("iden_used"))) return "该验证码已使用";
            if (!"readyship".equals(o.get("statustext"))) return "该订单不能验证";
            o.put("iden_used", "1");
            ship(o, "verify", "", "商家已验证消费，验证码" + o.get("iden_code"));
            return Data.map("order_id", o.get("order_id"), "iden_code", o.get("iden_code"));
        });
        // shop management lists (ManagementActivity: MyGoodView / MyOrderView / MyOrderItemView rows)
        apis.put("m_store_get_goods", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> g : r.data.select("goods", "store_id", shop(r))) {
                int store = 0;
                for (Map<String, Object> p : r.data.select("products", "goods_id", (String) g.get("goods_id"))) store += Data.i(Data.s(p, "store"));
                l.add(Data.map("goods_id", g.get("goods_id"), "name", g.get("name"), "price", Data.money(d(g, "price")), "pic", GoodsApi.pic(r.data, g),
                        "marketable_ex", g.get("marketable"), "store", String.valueOf(store), "extend4", g.get("extend4"), "extend5", g.get("extend5"),
                        "sales", g.get("sales")));
            }
            return Data.pageA(l, r.get("page"));
        });
        apis.put("m_store_get_order", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> o : newest(r.data.select("orders", "store_id", shop(r)), "createtime")) {
                if (!matches(o, r.get("search[status]"))) continue;
                List<Object> goods = new ArrayList<>();
                for (Map<String, Object> it : r.data.select("order_items", "order_id", (String) o.get("order_id"))) {
                    Map<String, Object> g = r.data.find("goods", "goods_id", Data.s(it, "goods_id"));
                    goods.add(Data.map("goods_id", it.get("goods_id"), "name", it.get("name"), "price", Data.money(d(it, "price")),
                            "pic", GoodsApi.pic(r.data, g), "nums", it.get("nums"), "extend4", Data.s(g, "extend4"), "extend5", Data.s(g, "extend5")));
                }
                l.add(Data.map("order_id", o.get("order_id"), "createtime", o.get("createtime"), "payment", o.get("payment"), "memo", o.get("memo"),
                        "statustext", label(Data.s(o, "statustext")), "goods", goods));
            }
            return Data.pageA(l, r.get("page"));
        });
    }

    // ---------------------------------------------------------------- checkout

    /** One checkout: the lines (from the buy-now slot or the selected cart rows) and the amounts. */
    static class Sum {
        final List<Map<String, Object>> rows = new ArrayList<>();
        final List<Object> pmtList = new ArrayList<>();
        double total, freight, pmt, able, point, fin;
        Map<String, Object> shipping, address;
    }

    @SuppressWarnings("unchecked")
    private static Sum sum(Req r, boolean withShipping) throws Fail {
        Sum s = new Sum();
        String mid = r.memberId();
        for (Map<String, Object> c : r.data.select("cart", "member_id", mid))
            if ("1".equals(r.get("buynow")) ? "1".equals(c.get("buynow")) : "0".equals(c.get("buynow")) && "1".equals(c.get("selected"))) s.rows.add(c);
        if (s.rows.isEmpty()) throw new Fail("没有要结算的商品");
        Map<String, Double> rules = new LinkedHashMap<>();
        Pattern full = Pattern.compile("满(\\d+)减(\\d+)");
        for (Map<String, Object> c : s.rows) {
            double sub = d(product(r.data, c), "price") * Data.i(Data.s(c, "qty"));
            s.total += sub;
            Object pmt = r.data.find("goods", "goods_id", Data.s(c, "goods_id")).get("pmt");
            if (pmt instanceof Map) for (Object tag : ((Map<?, ?>) pmt).values()) {
                if (!(tag instanceof Map) || ((Map<?, ?>) tag).isEmpty()) continue;
                Map.Entry<?, ?> e = ((Map<?, ?>) tag).entrySet().iterator().next();
                Matcher m = full.matcher(e.getValue().toString());
                if (m.find()) rules.merge(m.group(), sub, Double::sum);
                else if (!s.pmtList.contains(tag)) s.pmtList.add(tag);
            }
        }
        for (Map.Entry<String, Double> e : rules.entrySet()) {
            Matcher m = full.matcher(e.getKey());
            m.find();
            if (e.getValue() >= Double.parseDouble(m.group(1))) {
                s.pmt += Double.parseDouble(m.group(2));
                s.pmtList.add(Data.map("满减", e.getKey()));
            }
        }
        if (withShipping) {
            s.address = r.data.find("addresses", "addr_id", r.get("address"));
            if (s.address == null || !mid.equals(s.address.get("member_id"))) throw new Fail("请选择收货地址");
            Object sh = r.get("shipping").startsWith("{") ? Json.parse(r.get("shipping")) : null;
            s.shipping = sh instanceof Map ? r.data.find("shipping", "ex_id", Data.s((Map<String, Object>) sh, "id")) : null;
            if (s.shipping == null) throw new Fail("请选择配送方式");
            s.freight = d(s.shipping, "price");
            s.able = Math.max(0, Math.min(d(r.member(), "point"), s.total + s.freight - s.pmt));
            s.point = Math.max(0, Math.min(Data.d(r.get("point")), s.able));
        }
        s.fin = Math.max(0, s.total + s.freight - s.pmt - s.point);
        return s;
    }

    private static Object orderData(Req r) throws Fail {
        Sum s = sum(r, false);
        Map<String, Object> m = r.member();
        List<Object> items = new ArrayList<>(), freight = new ArrayList<>();
        for (Map<String, Object> c : s.rows) {
            Map<String, Object> p = product(r.data, c);
            items.add(Data.map("name", r.data.find("goods", "goods_id", Data.s(c, "goods_id")).get("name"), "qty", c.get("qty"),
                    "pic", GoodsApi.pic(r.data, r.data.find("goods", "goods_id", Data.s(c, "goods_id"))),
                    "options", Data.map("goods_id", c.get("goods_id"), "sku", p.get("sku"), "price", Data.money(d(p, "price")))));
        }
        for (Map<String, Object> e : r.data.table("shipping"))
            freight.add(Data.map("ex_id", e.get("ex_id"), "name", e.get("name"), "remark", e.get("remark") + " 运费￥" + Data.money(d(e, "price"))));
        Map<String, Object> a = mine(r.data, "addresses", m.get("member_id").toString(), "isdeliver", "1");
        Map<String, Object> res = Data.map("pricesum", Data.map("final_amount", Data.money(s.fin), "total_amount", Data.money(s.total),
                "cost_freight", "0.00", "pmt", s.pmtList, "member_point", n(d(m, "point")), "a_point", n(d(m, "a_point"))), "invoice", "1");
        if (!r.data.table("orderform").isEmpty()) {
            List<Object> form = new ArrayList<>();
            for (Map<String, Object> f : r.data.table("orderform"))
                form.add(Data.map("name", f.get("name"), "dataformat", f.get("dataformat"), "fieldid", f.get("fieldid")));
            res.put("orderform", form);
        }
        if (a != null) res.put("address", Data.map("province", a.get("province"), "city", a.get("city"), "dist", a.get("dist"), "community", "",
                "address", a.get("address"), "contname", a.get("contname"), "mobile", a.get("mobile"), "addr_id", a.get("addr_id")));
        res.put("freight", freight);
        res.put("items", items);
        res.put("bei", s.pmt > 0 ? "本单已优惠" + Data.money(s.pmt) + "元" : "");
        return res;
    }

    @SuppressWarnings("unchecked")
    private static Object create(Req r) throws Fail {
        Sum s = sum(r, true);
        Map<String, Object> m = r.member();
        for (Map<String, Object> c : s.rows)
            if (Data.i(Data.s(c, "qty")) > Data.i(Data.s(product(r.data, c), "store"))) throw new Fail(product(r.data, c).get("sku") + " 库存不足");
        String id = r.data.nextId("orders"), now = Data.now();
        Object pay = r.get("payment").startsWith("{") ? Json.parse(r.get("payment")) : null;
        String payName = pay instanceof Map ? Data.s((Map<String, Object>) pay, "payment_name") : "";
        boolean tax = "true".equals(r.get("invoice[is_tax]")) && !"false".equals(r.get("invoice[tax_type]"));
        Map<String, Object> forms = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : r.params.entrySet()) if (e.getKey().startsWith("form_")) forms.put(e.getKey().substring(5), e.getValue());
        Map<String, Object> a = s.address;
        int num = 0;
        for (Map<String, Object> c : s.rows) {
            Map<String, Object> p = product(r.data, c);
            int qty = Data.i(Data.s(c, "qty"));
            num += qty;
            p.put("store", String.valueOf(Data.i(Data.s(p, "store")) - qty));
            r.data.table("order_items").add(Data.map("item_id", r.data.nextId("order_items"), "order_id", id, "goods_id", c.get("goods_id"),
                    "product_id", p.get("product_id"), "name", r.data.find("goods", "goods_id", Data.s(c, "goods_id")).get("name"), "sku", p.get("sku"),
                    "price", Data.money(d(p, "price")), "nums", String.valueOf(qty), "refund_status", "0"));
        }
        r.data.table("orders").add(Data.map("order_id", id, "member_id", m.get("member_id"),
                "store_id", Data.s(r.data.find("goods", "goods_id", Data.s(s.rows.get(0), "goods_id")), "store_id"),
                "statustext", "nopayment", "pay_status", "0", "ship_status", "0", "is_evaluat", "0", "refund_status", "0", "hidden", "0",
                "payment", payName.isEmpty() ? "积分原生支付" : payName, "shipping", s.shipping.get("name"), "ship_name", a.get("contname"),
                "ship_mobile", a.get("mobile"), "ship_area", "" + a.get("province") + a.get("city") + a.get("dist") + a.get("address"),
                "memo", r.get("memo"), "itemnum", String.valueOf(num), "total_amount", Data.money(s.total), "cost_freight", Data.money(s.freight),
                "pmt_money", Data.money(s.pmt), "score_u", n(s.point), "final_amount", Data.money(s.fin),
                "tax_type", tax ? r.get("invoice[tax_type]") : "0", "tax_company", tax ? r.get("invoice[tax_company]") : "",
                "tax_content", tax ? r.get("invoice[tax_content]") : "", "iden_code", "", "iden_used", "0", "ship_type", "", "postid", "",
                "track", new ArrayList<>(), "forms", forms, "createtime", now, "paytime", "", "shiptime", "", "evaluattime", "", "last_modified", now));
        if (s.point > 0) point(r.data, m, "point", -s.point, "订单积分抵扣", "订单" + id, "系统");
        r.data.table("cart").removeAll(s.rows);
        return Data.map("order_id", id);
    }

    private static Object pay(Req r) throws Fail {
        Map<String, Object> o = order(r), m = r.member();
        if (!"nopayment".equals(o.get("statustext"))) return "";
        double v = d(o, "final_amount");
        if (d(m, "point") < v) throw new Fail("积分不足，当前积分" + n(d(m, "point")));
        if (v > 0) point(r.data, m, "point", -v, "积分原生支付", "订单" + o.get("order_id"), "系统");
        boolean iden = false;
        for (Map<String, Object> it : r.data.select("order_items", "order_id", (String) o.get("order_id"))) {
            Map<String, Object> g = r.data.find("goods", "goods_id", Data.s(it, "goods_id"));
            if (g == null) continue;
            g.put("sales", String.valueOf(Data.i(Data.s(g, "sales")) + Data.i(Data.s(it, "nums"))));
            iden |= "3".equals(g.get("extend5")) || "1".equals(g.get("extend4"));
        }
        if (iden) {
            String code;
            do code = String.valueOf(10000000 + RANDOM.nextInt(90000000)); while (r.data.find("orders", "iden_code", code) != null);
            o.put("iden_code", code);
        }
        o.put("pay_status", "1");
        o.put("statustext", "readyship");
        o.put("paytime", Data.now());
        o.put("last_modified", Data.now());
        notify(r.data, m, "sys", "系统消息", "订单支付成功", "订单" + o.get("order_id") + "已支付" + Data.money(v) + "积分" + (iden ? "，消费验证码：" + o.get("iden_code") : "") + "。");
        return "success";
    }

    // ---------------------------------------------------------------- orders

    private static Map<String, Object> order(Req r) throws Fail {
        Map<String, Object> o = r.data.find("orders", "order_id", r.get("order_id"));
        if (o == null || !r.memberId().equals(o.get("member_id"))) throw new Fail("订单不存在");
        return o;
    }

    /** The search[status] filter of the order tabs (deid = in after-sale, as m_user_order_count counts it). */
    private static boolean matches(Map<String, Object> o, String st) {
        String t = Data.s(o, "statustext");
        switch (st) {
            case "": return true;
            case "evaluat": return t.equals("complete") && !"1".equals(o.get("is_evaluat"));
            case "deid": return "1".equals(o.get("refund_status"));
            default: return t.equals(st);
        }
    }

    private static List<Object> items(Data d, Map<String, Object> o) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> it : d.select("order_items", "order_id", (String) o.get("order_id"))) {
            Map<String, Object> g = d.find("goods", "goods_id", Data.s(it, "goods_id"));
            l.add(Data.map("item_id", it.get("item_id"), "goods_id", it.get("goods_id"), "name", it.get("name"), "extend4", Data.s(g, "extend4"),
                    "extend5", Data.s(g, "extend5"), "sku", it.get("sku"), "price_S", "￥" + it.get("price"), "nums", it.get("nums"),
                    "goods", List.of(Data.map("pic1_thumb", GoodsApi.pic(d, g)))));
        }
        return l;
    }

    private static Map<String, Object> orderJson(Data d, Map<String, Object> o) {
        String st = Data.s(o, "statustext");
        return Data.map("order_id", o.get("order_id"), "statustext", st, "status", o.get("is_evaluat"), "is_evaluat", o.get("is_evaluat"),
                "refund_status", o.get("refund_status"), "open_refund", "1".equals(o.get("pay_status")) && !st.equals("died") && !st.equals("complete") ? "1" : "0",
                "pay_status", o.get("pay_status"), "final_amount_S", "￥" + o.get("final_amount"), "itemnum", o.get("itemnum"),
                "cost_freight_S", "￥" + o.get("cost_freight"), "createtime", o.get("createtime"), "order_items", items(d, o));
    }

    private static Object details(Req r) throws Fail {
        Map<String, Object> o = order(r);
        Map<String, Object> res = Data.map("order_id", o.get("order_id"), "statustext", o.get("statustext"), "ship_name", o.get("ship_name"),
                "ship_mobile", o.get("ship_mobile"), "ship_area", o.get("ship_area"), "itemnum", o.get("itemnum"), "memo", o.get("memo"),
                "order_items", items(r.data, o), "total_amount_S", "￥" + o.get("total_amount"), "cost_freight_S", "￥" + o.get("cost_freight"),
                "final_amount_S", "￥" + o.get("final_amount"), "score_u", o.get("score_u"), "pmt_money_S", "￥" + o.get("pmt_money"),
                "payment", o.get("payment"), "shipping", o.get("shipping"), "iden_code", o.get("iden_code"),
                "createtime_hum", o.get("createtime"), "paytime_hum", time(o, "paytime"), "shiptime_hum", time(o, "shiptime"),
                "tax_type", o.get("tax_type"), "tax_company", o.get("tax_company"), "tax_content", o.get("tax_content"));
        List<?> track = (List<?>) o.get("track");
        if (track != null && !track.isEmpty()) res.put("send", track.get(0));
        if (!Data.s(o, "ship_type").isEmpty() && !Data.s(o, "postid").isEmpty()) {
            res.put("type", o.get("ship_type"));
            res.put("postid", o.get("postid"));
        }
        return res;
    }

    /** An unset time is shown by the app's convention as the epoch in UTC+8. */
    private static String time(Map<String, Object> o, String k) {
        return Data.s(o, k).isEmpty() ? "1970-01-01 08:00:00" : Data.s(o, k);
    }

    /** Marks an order shipped and adds the first tracking entry. */
    static void ship(Map<String, Object> o, String courier, String postid, String context) {
        o.put("statustext", "shiped");
        o.put("ship_status", "1");
        o.put("ship_type", courier);
        o.put("postid", postid);
        o.put("shiptime", Data.now());
        o.put("last_modified", Data.now());
        @SuppressWarnings("unchecked") List<Object> t = (List<Object>) o.computeIfAbsent("track", k -> new ArrayList<>());
        t.add(0, Data.map("context", context, "time", Data.now()));
    }

    /** MyOrderView shows the order state as it comes, so the shop list sends it as text. */
    private static String label(String statustext) {
        switch (statustext) {
            case "nopayment": return "待付款";
            case "readyship": return "待发货";
            case "shiped": case "partshiped": return "已发货";
            case "complete": return "已完成";
            default: return "已关闭";
        }
    }

    private static String courier(String code) {
        switch (code) {
            case "shunfeng": return "顺丰速运";
            case "yuantong": return "圆通速递";
            case "zhongtong": return "中通快递";
            case "verify": return "到店消费";
            default: return code;
        }
    }

    // ---------------------------------------------------------------- evaluation

    private static Object evaluate(Req r) throws Fail {
        Map<String, Object> o = order(r);
        if (!"complete".equals(o.get("statustext")) || "1".equals(o.get("is_evaluat"))) throw new Fail("该订单不能评价");
        List<String> done = new ArrayList<>();
        for (Map<String, Object> it : r.data.select("order_items", "order_id", (String) o.get("order_id"))) {
            String g = Data.s(it, "goods_id");
            if (done.contains(g)) continue;
            done.add(g);
            String id = r.data.nextId("evaluations");
            int star = Data.i(r.get("point_type[" + g + "]"));
            Map<String, Object> e = Data.map("id", id, "member_id", o.get("member_id"), "order_id", o.get("order_id"), "goods_id", g,
                    "store_id", Data.s(r.data.find("goods", "goods_id", g), "store_id"), "point", String.valueOf(star < 1 || star > 5 ? 5 : star),
                    "eval_type", r.get("eval_type[" + g + "]").isEmpty() ? "0" : r.get("eval_type[" + g + "]"), "content", r.get("comment[" + g + "]"),
                    "hidden", "yes".equals(r.get("hidden_name[" + g + "]")) ? "1" : "0");
            for (int i = 0, k = 1; i < 5; i++) {
                String pic = r.get("pic" + g + "_base64[" + i + "]");
                if (pic.contains(",")) e.put("photo_" + k++, r.data.upload("e" + id + "_" + i, pic));
            }
            for (int k = 1; k <= 5; k++) e.putIfAbsent("photo_" + k, "");
            e.put("point_service", r.get("point_service"));
            e.put("point_express", r.get("point_express"));
            e.put("dateline", Data.now());
            r.data.table("evaluations").add(e);
        }
        o.put("is_evaluat", "1");
        o.put("evaluattime", Data.now());
        o.put("last_modified", Data.now());
        return "success";
    }

    // ---------------------------------------------------------------- favourites, footprints, messages

    private static Map<String, Object> mine(Data d, String table, String mid, String key, String value) {
        for (Map<String, Object> row : d.select(table, "member_id", mid)) if (value.equals(row.get(key))) return row;
        return null;
    }

    private static Object goodsList(Req r, String table) throws Fail {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> f : newest(r.data.select(table, "member_id", r.memberId()), "dateline")) {
            Map<String, Object> g = r.data.find("goods", "goods_id", Data.s(f, "goods_id"));
            if (g != null) l.add(Data.map("id", f.get("id"), "goods_id", g.get("goods_id"), "goods_name", g.get("name"),
                    "goods_price", Data.money(d(g, "price")), "extend5", g.get("extend5"), "pic1", GoodsApi.pic(r.data, g)));
        }
        return Data.pageA(l, r.get("page"));
    }

    private static Object remove(Req r, String table, String missing) throws Fail {
        if (!r.data.table(table).remove(mine(r.data, table, r.memberId(), "id", r.get("id")))) throw new Fail(missing);
        return "success";
    }

    private static Object messages(Req r, String kind, String fromKey, String timeKey) throws Fail {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> m : newest(r.data.select("messages", "member_id", r.memberId()), "dateline"))
            if (kind.equals(m.get("kind")))
                l.add(Data.map("msg_id", m.get("msg_id"), fromKey, m.get("from_username"), "subject", m.get("subject"), timeKey, m.get("dateline")));
        return Data.pageA(l, r.get("page"));
    }

    private static Object readAll(Req r, String kind) throws Fail {
        for (Map<String, Object> m : r.data.select("messages", "member_id", r.memberId())) if (kind.equals(m.get("kind"))) m.put("readed", "1");
        return "success";
    }

    /** Leaves a system notice ("sys") or a member message ("user") for a member. */
    static void notify(Data d, Map<String, Object> to, String kind, String from, String subject, String content) {
        d.table("messages").add(Data.map("msg_id", d.nextId("messages"), "member_id", to.get("member_id"), "kind", kind, "from_username", from,
                "subject", subject, "content", content, "dateline", Data.now(), "readed", "0"));
    }

    // ---------------------------------------------------------------- points and money

    /** Changes a balance ("point" or "a_point") and writes the point log. */
    static void point(Data d, Map<String, Object> m, String field, double v, String reason, String remark, String operator) {
        m.put(field, n(d(m, field) + v));
        d.table("point_log").add(Data.map("logid", d.nextId("point_log"), "member_id", m.get("member_id"), "reason", reason,
                "operator", operator, "remark", remark, "change_point", (v >= 0 ? "+" : "") + n(v), "point_type", field, "addtime", Data.now()));
    }

    static void money(Data d, Map<String, Object> m, double v, String reason) {
        m.put("money", Data.money(d(m, "money") + v));
        d.table("money_log").add(Data.map("logid", d.nextId("money_log"), "member_id", m.get("member_id"), "reason", reason,
                "change_money", (v >= 0 ? "+" : "") + Data.money(v), "addtime", Data.now()));
    }

    private static double amount(String v) throws Fail {
        double a = Data.d(v);
        if (a <= 0 || a != Math.floor(a * 100) / 100) throw new Fail("请输入正确的积分数");
        return a;
    }

    /** A transfer: secondary password, SMS code above the limit (not for a shop payment, whose form has no code field), balance of the chosen type, logs, a message. */
    private static void transfer(Req r, Map<String, Object> from, Map<String, Object> to, String pt, String passwd, String type, String remark) throws Fail {
        double v = amount(pt);
        String field = "1".equals(type) ? "a_point" : "point";
        if (from == to) throw new Fail("不能转给自己");
        if (!passwd.equals(from.get("password2"))) throw new Fail("二级密码错误");
        if (v > CODE_LIMIT && !r.method.equals("turn_point_shop")) UserApi.checkCode(r.data, Data.s(from, "mobile"), "turn", r.get("code"));
        if (d(from, field) < v) throw new Fail("积分不足，当前可用" + n(d(from, field)));
        String fromName = Data.s(from, "showname"), toName = Data.s(to, "shop_name").isEmpty() ? Data.s(to, "showname") : Data.s(to, "shop_name");
        point(r.data, from, field, -v, "转出给" + toName, remark, fromName);
        point(r.data, to, field, v, "收到" + fromName + "转入", remark, fromName);
        notify(r.data, to, "user", fromName, "积分到账", fromName + "向您转入" + n(v) + "积分。" + (remark.isEmpty() ? "" : "备注：" + remark));
    }

    // ---------------------------------------------------------------- refunds

    private static Object refunds(Req r) throws Fail {
        Map<String, Object> o = order(r);
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> it : r.data.select("order_items", "order_id", (String) o.get("order_id"))) {
            Map<String, Object> row = Data.map("item_id", it.get("item_id"), "name", it.get("name"),
                    "goods", List.of(Data.map("pic1_thumb", GoodsApi.pic(r.data, r.data.find("goods", "goods_id", Data.s(it, "goods_id"))))),
                    "refund_status", it.get("refund_status"), "ship_status", o.get("ship_status"));
            Map<String, Object> f = null;
            for (Map<String, Object> x : r.data.select("refunds", "item_id", (String) it.get("item_id"))) if (!"0".equals(x.get("status"))) f = x;
            if (f != null) {
                row.put("refund_name", REFUND_TYPES[Math.min(REFUND_TYPES.length - 1, Data.i(Data.s(f, "type")))]);
                row.put("refund", Data.map("refund_id", f.get("refund_id"), "replies", f.get("replies")));
            }
            l.add(row);
        }
        return Data.map("order_items", l);
    }

    private static Object refundApply(Req r) throws Fail {
        Map<String, Object> o = order(r);
        if (!"1".equals(o.get("pay_status")) || "died".equals(o.get("statustext"))) throw new Fail("该订单不能申请售后");
        int count = 0;
        for (Map<String, Object> it : r.data.select("order_items", "order_id", (String) o.get("order_id"))) {
            String id = (String) it.get("item_id");
            int type = Data.i(r.get("refunds_type[" + id + "]"));
            if (type < 1 || type >= REFUND_TYPES.length || "1".equals(it.get("refund_status")) || "3".equals(it.get("refund_status"))) continue;
            r.data.table("refunds").add(Data.map("refund_id", r.data.nextId("refunds"), "order_id", o.get("order_id"), "item_id", id,
                    "type", String.valueOf(type), "comment", r.get("comment[" + id + "]"),
                    "status", "1", "replies", new ArrayList<>(), "dateline", Data.now()));
            it.put("refund_status", "1");
            count++;
        }
        if (count == 0) throw new Fail("请选择售后类型");
        refundFlag(r.data, o);
        notify(r.data, r.member(), "sys", "系统消息", "售后申请已提交", "订单" + o.get("order_id") + "的售后申请已提交，请等待商家处理。");
        return "success";
    }

    /** The order is "in after-sale" while one of its items has a pending request. */
    private static void refundFlag(Data d, Map<String, Object> o) {
        boolean pending = false;
        for (Map<String, Object> it : d.select("order_items", "order_id", (String) o.get("order_id"))) pending |= "1".equals(it.get("refund_status"));
        o.put("refund_status", pending ? "1" : "0");
        o.put("last_modified", Data.now());
    }

    // ---------------------------------------------------------------- QR codes

    /** The member's token of a type: receive codes (1, 2) are reused; a pay code (4) is new, single-use and valid 5 minutes. */
    private static Map<String, Object> token(Data d, Map<String, Object> m, String type, boolean fresh) {
        for (Map<String, Object> q : d.select("qrcodes", "member_id", (String) m.get("member_id")))
            if (type.equals(q.get("qrType"))) {
                if (!fresh) return q;
                q.put("used", "1");
            }
        String id;
        do id = String.valueOf(1000000000L + (long) (RANDOM.nextDouble() * 9000000000L)); while (d.find("qrcodes", "turn_id", id) != null);
        Map<String, Object> q = Data.map("turn_id", id, "member_id", m.get("member_id"), "qrType", type, "used", "0",
                "expire", fresh ? String.valueOf(System.currentTimeMillis() + 300000) : "");
        d.table("qrcodes").add(q);
        return q;
    }

    private static Object qr(Map<String, Object> q, Map<String, Object> m) {
        return Data.map("turn_id", q.get("turn_id"), "qrType", q.get("qrType"), "pam_mobile", m.get("mobile"));
    }

    /** The live token named by turn_id/qrtype, checked for the scanning member. */
    private static Map<String, Object> scanned(Req r, String type) throws Fail {
        Map<String, Object> q = r.data.find("qrcodes", "turn_id", r.get("turn_id")), me = r.member();
        if (q == null || !type.equals(q.get("qrType")) || !type.equals(r.get("qrtype")) || "1".equals(q.get("used"))
                || !Data.s(q, "expire").isEmpty() && Long.parseLong(Data.s(q, "expire")) < System.currentTimeMillis()) throw new Fail("二维码无效或已过期");
        if (me.get("member_id").equals(q.get("member_id"))) throw new Fail("不能扫描自己的二维码");
        if (type.equals("4") && !"1".equals(me.get("merchant"))) throw new Fail("只有商家可以扫描付款码");
        return q;
    }

    private static Map<String, Object> owner(Data d, Map<String, Object> q) {
        return d.find("members", "member_id", Data.s(q, "member_id"));
    }

    private static Object scan(Req r) throws Fail {
        Map<String, Object> q;
        try {
            q = scanned(r, r.get("qrtype"));
        } catch (Fail f) {
            if (f.getMessage().equals("请先登录")) throw f;
            return f.getMessage();
        }
        Map<String, Object> o = owner(r.data, q), me = r.member();
        Map<String, Object> res = Data.map("turn_id", q.get("turn_id"), "qrType", q.get("qrType"));
        switch (Data.s(q, "qrType")) {
            case "1": res.put("able_point", n(d(me, "point"))); res.put("user_name", o.get("showname")); break;
            case "2": res.put("shop_name", o.get("shop_name")); res.put("able_point", n(d(me, "point"))); break;
            default: res.put("user_name", o.get("mobile"));
        }
        return res;
    }

    /** turn_point_member/shop/shop_direct: a failure envelope would crash the app, so errors are sent as the result text. */
    private static Api safe(Api a) {
        return r -> {
            try {
                return a.call(r);
            } catch (Fail f) {
                return f.getMessage();
            }
        };
    }

    private static String shop(Req r) throws Fail {
        String mid = r.memberId();
        if (!r.get("id").isEmpty() && !r.get("id").equals(mid)) throw new Fail("只能管理自己的店铺");
        return mid;
    }

    // ---------------------------------------------------------------- small helpers

    private static Map<String, Object> product(Data d, Map<String, Object> cartRow) {
        return d.find("products", "product_id", Data.s(cartRow, "product_id"));
    }

    private static double d(Map<String, Object> row, String key) {
        return Data.d(Data.s(row, key));
    }

    /** A number as text: whole numbers without decimals, others with two. */
    static String n(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : Data.money(v);
    }

    /** Rows sorted newest first by a time column (ties: larger id first). */
    private static List<Map<String, Object>> newest(List<Map<String, Object>> rows, String key) {
        rows.sort(Comparator.comparing((Map<String, Object> m) -> Data.s(m, key))
                .thenComparing(m -> Data.i(String.valueOf(m.values().iterator().next()))).reversed());
        return rows;
    }
}
