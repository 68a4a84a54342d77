// Part of the shop backend stand-in (see Server.java): blocks, catalogue, goods, shops and cart calls (API.md §5–§6).
package shopserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GoodsApi {
    static void register(Map<String, Api> apis) {
        apis.put("block_get_data_array", r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String id : r.get("md5value").split(",")) m.put(id, block(r.data, id));
            return m;
        });
        apis.put("block_get_data", r -> block(r.data, r.get("md5value")));
        apis.put("goods_class_list", r -> classes(r.data, r.get("parentid").isEmpty() ? "0" : r.get("parentid"), 0));
        apis.put("goods_get_data", GoodsApi::goodsList);
        apis.put("goods_get_data_info", GoodsApi::goodsInfo);
        apis.put("goods_get_sku_info", r -> {
            Map<String, Object> p = r.data.find("products", "product_id", r.get("product_id"));
            if (p == null || !r.get("goods_id").equals(p.get("goods_id"))) throw new Fail("商品规格不存在");
            return Data.map("price_S", p.get("price"), "mktprice_S", p.get("mktprice"), "store", p.get("store"));
        });
        apis.put("m_user_consult_insert", r -> {
            String mid = r.memberId();
            if (r.data.find("goods", "goods_id", r.get("goods_id")) == null) throw new Fail("商品不存在");
            if (r.get("comment").trim().isEmpty()) throw new Fail("请填写咨询内容");
            r.data.table("consults").add(Data.map("id", r.data.nextId("consults"), "goods_id", r.get("goods_id"), "member_id", mid,
                    "gask_type", r.get("gask_type"), "comment", r.get("comment"), "contact", r.get("contact"), "dateline", Data.now()));
            return "success";
        });
        apis.put("get_store", GoodsApi::stores);
        apis.put("get_store_details", GoodsApi::storeDetails);
        apis.put("get_store_evaluat", r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> e : evaluations(r.data, r.get("id"))) l.add(review(r.data, e));
            return Data.pageC(l, r.get("page"));
        });
        apis.put("get_store_report", r -> {
            List<Map<String, Object>> orders = r.data.select("orders", "store_id", r.get("id"));
            orders.sort(Comparator.comparing((Map<String, Object> o) -> Data.s(o, "createtime")).reversed());
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> o : orders) {
                String st = Data.s(o, "statustext");
                l.add(Data.map("status", st.equals("died") ? "2" : st.equals("complete") ? "1" : "0",
                        "pam_mobile", Data.s(r.data.find("members", "member_id", Data.s(o, "member_id")), "mobile"),
                        "order_id", o.get("order_id"), "createtime", o.get("createtime"), "evaluattime", o.get("evaluattime"),
                        "last_modified", o.get("last_modified")));
            }
            return Data.pageB(l, r.get("page"), "total_page");
        });
        apis.put("cart_get_data", r -> {
            List<Object> rows = new ArrayList<>();
            List<Object> pmt = new ArrayList<>();
            for (Map<String, Object> c : cart(r)) {
                Map<String, Object> g = r.data.find("goods", "goods_id", Data.s(c, "goods_id"));
                Map<String, Object> p = r.data.find("products", "product_id", Data.s(c, "product_id"));
                rows.add(Data.map("rowid", c.get("rowid"), "selected", c.get("selected"), "qty", c.get("qty"), "name", g.get("name"),
                        "options", Data.map("store", p.get("store"), "goods_id", g.get("goods_id"), "sku", p.get("sku"), "price", p.get("price")),
                        "pic", pic(r.data, g), "favorite", favorite(r.data, r.memberId(), Data.s(g, "goods_id"))));
                if ("1".equals(c.get("selected")))
                    for (Object o : ((Map<?, ?>) g.get("pmt")).values()) if (!pmt.contains(o)) pmt.add(o);
            }
            Map<String, Object> sum = priceSum(r);
            return Data.map("data", rows, "pricesum", sum.get("total"), "itemstotal", sum.get("total_items"), "pmt", pmt);
        });
        apis.put("cart_add_item", GoodsApi::cartAdd);
        apis.put("cart_update_qty", r -> {
            Map<String, Object> c = cartRow(r, r.get("rowid"));
            int qty = Data.i(r.get("qty"));
            if (qty > Data.i(Data.s(r.data.find("products", "product_id", Data.s(c, "product_id")), "store"))) throw new Fail("库存不足");
            if (qty < 1) throw new Fail("数量错误");
            c.put("qty", String.valueOf(qty));
            return "success";
        });
        apis.put("cart_select_item", r -> {
            for (String id : r.get("rowid").split(",")) cartRow(r, id).put("selected", "1".equals(r.get("selected")) ? "1" : "0");
            return "success";
        });
        apis.put("cart_delete_item", r -> {
            r.data.table("cart").remove(cartRow(r, r.get("rowid")));
            return "success";
        });
        apis.put("cart_get_pricesum", GoodsApi::priceSum);
    }

    /** Registers the seeded pictures of goods, products, shops and blocks, so they can be fetched before any reply names them. */
    static void images(Data data) {
        for (Map<String, Object> g : data.table("goods")) for (int k = 1; k <= 5; k++) pic(data, g, k);
        for (Map<String, Object> p : data.table("products")) if (!Data.s(p, "spec").isEmpty()) productPic(data, p);
        for (Map<String, Object> m : data.table("members")) for (int k = 1; k <= 5; k++) storeImg(data, m, k);
        for (Map<String, Object> b : data.table("blocks")) block(data, Data.s(b, "block"));
    }

    /** A spec's picture: the product's own "pic" when it has one (e.g. one of the goods' pictures), else a placeholder. */
    private static String productPic(Data data, Map<String, Object> p) {
        if (p.containsKey("pic")) return Data.s(p, "pic");
        return data.image("g" + p.get("goods_id") + "_p" + p.get("product_id"), Data.colour(Data.i(Data.s(p, "product_id")) * 7));
    }

    /** The relative path of a goods picture n (1…pics), a generated placeholder. */
    static String pic(Data data, Map<String, Object> g, int n) {
        int id = Data.i(Data.s(g, "goods_id"));
        return n > Data.i(Data.s(g, "pics")) ? "" : data.image("g" + id + "_" + n, Data.colour(id * 5 + n));
    }

    static String pic(Data data, Map<String, Object> g) {
        return pic(data, g, 1);
    }

    static String favorite(Data data, String memberId, String goodsId) {
        for (Map<String, Object> f : data.select("favorites", "member_id", memberId)) if (goodsId.equals(f.get("goods_id"))) return "1";
        return "0";
    }

    private static List<Object> block(Data data, String id) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> b : data.select("blocks", "block", id)) {
            Map<String, Object> g = data.find("goods", "goods_id", Data.s(b, "goods_id"));
            if (g != null)
                l.add(Data.map("goods_id", g.get("goods_id"), "name", g.get("name"), "price", g.get("price"), "mktprice", g.get("mktprice"),
                        "image", pic(data, g)));
            else
                l.add(Data.map("name", b.get("name"), "url", b.get("url"), "image", data.image("b" + b.get("id"), Data.colour(Data.i(Data.s(b, "id")) * 3))));
        }
        return l;
    }

    private static List<Object> classes(Data data, String parent, int level) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> c : data.select("categories", "parentid", parent)) {
            if (!"1".equals(c.get("display"))) continue;
            Map<String, Object> m = Data.map("classid", c.get("classid"), "classname", c.get("classname"));
            if (level < 2) m.put(level == 0 ? "one" : "two", classes(data, Data.s(c, "classid"), level + 1));
            l.add(m);
        }
        return l;
    }

    private static void descendants(Data data, String id, Set<String> out) {
        out.add(id);
        for (Map<String, Object> c : data.select("categories", "parentid", id)) descendants(data, Data.s(c, "classid"), out);
    }

    static Object goodsList(Req r) {
        Set<String> classes = new HashSet<>();
        if (!r.get("search[classid]").isEmpty()) descendants(r.data, r.get("search[classid]"), classes);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> g : r.data.table("goods")) {
            if (!"1".equals(g.get("marketable"))) continue;
            if (!classes.isEmpty() && !classes.contains(Data.s(g, "classid"))) continue;
            if (!Data.s(g, "name").contains(r.get("search[name]").trim())) continue;
            if (r.get("search[gift_erea]").equals("2") && !"2".equals(g.get("gift_erea"))) continue;
            if (r.get("search[market]").equals("1") && !"1".equals(g.get("market"))) continue;
            found.add(g);
        }
        String st = r.get("search[status]");
        Comparator<Map<String, Object>> by = null;
        if (st.equals("0") || st.equals("1")) by = Comparator.comparingInt(g -> Data.i(Data.s(g, "sales")));
        if (st.equals("2") || st.equals("3")) by = Comparator.comparingDouble(g -> Data.d(Data.s(g, "price")));
        if (st.equals("4") || st.equals("5")) by = Comparator.comparing(g -> Data.s(g, "uptime"));
        if (by != null) found.sort(st.equals("0") || st.equals("2") || st.equals("4") ? by.reversed() : by);
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> g : found)
            l.add(Data.map("goods_id", g.get("goods_id"), "name", g.get("name"), "price_S", g.get("price"), "mktprice_S", g.get("mktprice"),
                    "pic1_thumb", pic(r.data, g), "extend4", g.get("extend4"), "extend5", g.get("extend5")));
        return Data.pageA(l, r.get("page"));
    }

    @SuppressWarnings("unchecked")
    static Object goodsInfo(Req r) throws Fail {
        Map<String, Object> g = r.data.find("goods", "goods_id", r.get("goods_id"));
        if (g == null) throw new Fail("商品不存在");
        String gid = Data.s(g, "goods_id");
        String mid = r.session.memberId;
        if (mid != null) {
            Map<String, Object> fp = null;
            for (Map<String, Object> f : r.data.select("footprints", "member_id", mid)) if (gid.equals(f.get("goods_id"))) fp = f;
            if (fp == null) r.data.table("footprints").add(fp = Data.map("id", r.data.nextId("footprints"), "member_id", mid, "goods_id", gid));
            fp.put("dateline", Data.now());
        }
        int store = 0;
        Map<String, Object> modelPic = new LinkedHashMap<>(), list = new LinkedHashMap<>(), stores = new LinkedHashMap<>(),
                market = new LinkedHashMap<>(), items = new LinkedHashMap<>();
        for (Map<String, Object> p : r.data.select("products", "goods_id", gid)) {
            String pid = Data.s(p, "product_id"), spec = Data.s(p, "spec");
            store += Data.i(Data.s(p, "store"));
            list.put(pid, spec);
            stores.put(spec, p.get("store"));
            market.put(spec, p.get("marketable"));
            items.put(pid, Data.map("spec_desc", spec, "marketable", p.get("marketable"), "store", p.get("store")));
            if (!spec.isEmpty()) modelPic.put(spec, Data.map("original", productPic(r.data, p)));
        }
        List<Object> modelSku = new ArrayList<>();
        int n = 0;
        for (Object s : (List<Object>) g.get("spec")) {
            Map<String, Object> group = (Map<String, Object>) s;
            modelSku.add(Data.map(String.valueOf(++n), Data.map("title", group.get("title"), "skulist", group.get("values"))));
        }
        boolean inCart = false;
        if (mid != null)
            for (Map<String, Object> c : r.data.select("cart", "member_id", mid)) inCart |= gid.equals(c.get("goods_id")) && "0".equals(c.get("buynow"));
        Map<String, Object> m = Data.map("name", g.get("name"), "price_S", g.get("price"), "mktprice_S", g.get("mktprice"),
                "sales", g.get("sales"), "brief", g.get("brief"));
        for (int k = 1; k <= 5; k++) m.put("pic" + k + "_thumb", pic(r.data, g, k));
        m.putAll(Data.map("store", String.valueOf(store), "favorite", mid == null ? "0" : favorite(r.data, mid, gid), "cart", inCart ? "1" : "0",
                "marketable_ex", g.get("marketable"), "distribution_status", g.get("distribution_status"),
                "distribution_title", g.get("distribution_title"), "distribution_url", g.get("distribution_url"),
                "evaluat", String.valueOf(r.data.select("evaluations", "goods_id", gid).size()),
                "comment", String.valueOf(r.data.select("consults", "goods_id", gid).size()), "pmt", g.get("pmt"),
                "sku", Data.map("model_pic", modelPic, "model_sku", modelSku),
                "goods_sku", Data.map("productlist", list, "productstore", stores, "productmarket", market), "product_items", items));
        Map<String, Object> shop = r.data.find("members", "member_id", Data.s(g, "store_id"));
        if (shop != null)
            m.put("shop", Data.map("shop_name", shop.get("shop_name"), "area", shop.get("shop_address"),
                    "distance", distance(shop, r.get("position_x"), r.get("position_y")), "shop_phone", shop.get("shop_phone"),
                    "member_id", shop.get("member_id")));
        return m;
    }

    /** Distance from a position (lat, lng) to a shop, "850m" or "1.2km"; "" when either position is unknown. */
    static String distance(Map<String, Object> shop, String x, String y) {
        if (x.isEmpty() || y.isEmpty() || Data.s(shop, "shop_x").isEmpty()) return "";
        double km = km(shop, x, y);
        return km < 1 ? Math.round(km * 1000) + "m" : String.format("%.1fkm", km);
    }

    private static double km(Map<String, Object> shop, String x, String y) {
        double la1 = Math.toRadians(Data.d(x)), la2 = Math.toRadians(Data.d(Data.s(shop, "shop_x")));
        double dl = Math.toRadians(Data.d(Data.s(shop, "shop_y")) - Data.d(y));
        double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    private static String storeImg(Data data, Map<String, Object> shop, int n) {
        int id = Data.i(Data.s(shop, "member_id"));
        return n > Data.i(Data.s(shop, "shop_pics")) ? "" : data.image("s" + id + "_" + n, Data.colour(id * 5 + n + 2));
    }

    /** The shop's reviews, newest first. */
    private static List<Map<String, Object>> evaluations(Data data, String shopId) {
        List<Map<String, Object>> l = data.select("evaluations", "store_id", shopId);
        l.sort(Comparator.comparing((Map<String, Object> e) -> Data.s(e, "dateline")).reversed());
        return l;
    }

    /** Average stars 1–5 of the shop's reviews, "0" when none. */
    private static String point(Data data, String shopId) {
        List<Map<String, Object>> l = data.select("evaluations", "store_id", shopId);
        double sum = 0;
        for (Map<String, Object> e : l) sum += Data.i(Data.s(e, "point"));
        return String.valueOf(l.isEmpty() ? 0 : Math.round(sum / l.size()));
    }

    private static Map<String, Object> review(Data data, Map<String, Object> e) {
        Map<String, Object> who = data.find("members", "member_id", Data.s(e, "member_id"));
        Map<String, Object> m = Data.map("member_id", e.get("member_id"),
                "member_name", "1".equals(e.get("hidden")) ? "匿名用户" : Data.s(who, "showname"), "point", e.get("point"),
                "group_name", Data.s(who, "group_name"), "dateline", e.get("dateline"), "content", e.get("content"));
        for (int k = 1; k <= 5; k++) m.put("photo_" + k, Data.s(e, "photo_" + k));
        return m;
    }

    static Object stores(Req r) {
        String x = r.get("position_x"), y = r.get("position_y");
        List<Map<String, Object>> shops = new ArrayList<>();
        for (Map<String, Object> m : r.data.select("members", "merchant", "1"))
            if (!Data.s(m, "shop_x").isEmpty() && Data.s(m, "shop_name").contains(r.get("name").trim())) shops.add(m);
        if (!x.isEmpty() && !y.isEmpty()) shops.sort(Comparator.comparingDouble(m -> km(m, x, y)));
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> m : shops) {
            Map<String, Object> o = Data.map("member_id", m.get("member_id"), "shop_name", m.get("shop_name"),
                    "shop_position_x", m.get("shop_x"), "shop_position_y", m.get("shop_y"));
            if (!x.isEmpty() && !y.isEmpty()) o.put("distance", distance(m, x, y));
            o.putAll(Data.map("store_img", storeImg(r.data, m, 1), "consum", m.get("consum"), "point", point(r.data, Data.s(m, "member_id"))));
            l.add(o);
        }
        return Data.pageB(l, r.get("page"), "maxpage");
    }

    static Object storeDetails(Req r) throws Fail {
        Map<String, Object> shop = r.data.find("members", "member_id", r.get("id"));
        if (shop == null || !"1".equals(shop.get("merchant"))) throw new Fail("店铺不存在");
        String id = Data.s(shop, "member_id");
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 1; k <= 5; k++) m.put("store_img" + k, storeImg(r.data, shop, k));
        String x = Data.s(shop, "shop_x"), y = Data.s(shop, "shop_y");
        List<Map<String, Object>> evals = evaluations(r.data, id);
        m.putAll(Data.map("posiotion_x", x.isEmpty() ? "0" : x, "posiotion_y", y.isEmpty() ? "0" : y));
        if (!evals.isEmpty()) m.put("evaluat_point", point(r.data, id));
        m.putAll(Data.map("name", shop.get("shop_name"), "consum", shop.get("consum"), "address", shop.get("shop_address"),
                "phone", shop.get("shop_phone"), "shop_content", shop.get("shop_content"), "evaluat_count", String.valueOf(evals.size())));
        List<Object> goods = new ArrayList<>();
        for (Map<String, Object> g : r.data.select("goods", "store_id", id))
            if ("1".equals(g.get("marketable")))
                goods.add(Data.map("goods_id", g.get("goods_id"), "name", g.get("name"), "type", g.get("extend4"), "price", g.get("price"),
                        "count", g.get("sales"), "extend5", g.get("extend5")));
        m.put("goods", goods);
        if (!evals.isEmpty()) m.put("evaluat_details", review(r.data, evals.get(0)));
        return m;
    }

    /** The member's normal cart rows (not the buy-now slot). */
    private static List<Map<String, Object>> cart(Req r) throws Fail {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> c : r.data.select("cart", "member_id", r.memberId())) if ("0".equals(c.get("buynow"))) l.add(c);
        return l;
    }

    private static Map<String, Object> cartRow(Req r, String rowid) throws Fail {
        for (Map<String, Object> c : cart(r)) if (rowid.equals(c.get("rowid"))) return c;
        throw new Fail("购物车中没有该商品");
    }

    static Map<String, Object> priceSum(Req r) throws Fail {
        double total = 0;
        int items = 0;
        for (Map<String, Object> c : cart(r)) {
            if (!"1".equals(c.get("selected"))) continue;
            int qty = Data.i(Data.s(c, "qty"));
            total += qty * Data.d(Data.s(r.data.find("products", "product_id", Data.s(c, "product_id")), "price"));
            items += qty;
        }
        return Data.map("total", Data.money(total), "total_items", String.valueOf(items));
    }

    static Object cartAdd(Req r) throws Fail {
        String mid = r.memberId();
        Map<String, Object> g = r.data.find("goods", "goods_id", r.get("goods_id"));
        Map<String, Object> p = r.data.find("products", "product_id", r.get("product_id"));
        if (g == null || p == null || !r.get("goods_id").equals(p.get("goods_id"))) throw new Fail("商品不存在");
        if (!"1".equals(g.get("marketable")) || !"1".equals(p.get("marketable"))) throw new Fail("商品已下架");
        int qty = Data.i(r.get("qty"));
        if (qty < 1) throw new Fail("数量错误");
        boolean now = "1".equals(r.get("buynow"));
        Map<String, Object> row = null;
        for (Map<String, Object> c : r.data.select("cart", "member_id", mid)) {
            if (now && "1".equals(c.get("buynow"))) row = c;
            if (!now && "0".equals(c.get("buynow")) && r.get("product_id").equals(c.get("product_id"))) row = c;
        }
        if (!now && row != null) qty += Data.i(Data.s(row, "qty"));
        if (qty > Data.i(Data.s(p, "store"))) throw new Fail("库存不足");
        if (row == null) {
            row = Data.map("rowid", r.data.nextId("cart"), "member_id", mid);
            r.data.table("cart").add(row);
        }
        row.putAll(Data.map("goods_id", p.get("goods_id"), "product_id", p.get("product_id"), "qty", String.valueOf(qty),
                "selected", "1", "buynow", now ? "1" : "0"));
        return "success";
    }
}
