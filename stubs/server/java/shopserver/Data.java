// Part of the shop backend stand-in (see Server.java): the whole state, in memory, loaded from one data file.
package shopserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class Data {
    public static final int PAGE_SIZE = 10;

    /** Top-level keys of the data file: every one is a table (a list of rows); a row's first key is its id. */
    public final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    private final Map<String, Long> lastIds = new HashMap<>();
    private final Map<String, Integer> colours = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    @SuppressWarnings("unchecked")
    public Data(String path) throws IOException {
        Map<String, Object> root = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        for (Map.Entry<String, Object> e : root.entrySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object o : (List<Object>) e.getValue()) rows.add((Map<String, Object>) o);
            tables.put(e.getKey(), rows);
        }
    }

    /** The rows of a table (an empty table is created when absent). */
    public List<Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first row whose key equals value, or null. */
    public Map<String, Object> find(String table, String key, String value) {
        for (Map<String, Object> r : table(table)) if (value.equals(r.get(key))) return r;
        return null;
    }

    /** All rows whose key equals value. */
    public List<Map<String, Object>> select(String table, String key, String value) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> r : table(table)) if (value.equals(r.get(key))) l.add(r);
        return l;
    }

    /** A new id for a table: one more than the largest number seen in the first key of its rows. */
    public String nextId(String table) {
        long max = lastIds.getOrDefault(table, 0L);
        for (Map<String, Object> r : table(table)) {
            if (r.isEmpty()) continue;
            try { max = Math.max(max, Long.parseLong(String.valueOf(r.values().iterator().next()))); } catch (NumberFormatException e) { }
        }
        lastIds.put(table, max + 1);
        return String.valueOf(max + 1);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The value of a row as text, "" when absent. */
    public static String s(Map<String, Object> row, String key) {
        Object v = row == null ? null : row.get(key);
        return v == null ? "" : v.toString();
    }

    public static int i(String v) {
        try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return 0; }
    }

    public static double d(String v) {
        try { return Double.parseDouble(v.trim()); } catch (RuntimeException e) { return 0; }
    }

    /** Money with two decimals, e.g. "12.50". */
    public static String money(double v) {
        return String.format("%.2f", v);
    }

    /** A LinkedHashMap from key, value, key, value, … (key order is kept). */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    /** Paging variant A: the page's items, then {"index":page,"maxpage":n}. */
    public static List<Object> pageA(List<?> items, String page) {
        return page(items, page, "index", "maxpage");
    }

    /** Paging variant B: the page's items, then {"page":page,maxKey:n} (maxKey "maxpage" or "total_page"). */
    public static List<Object> pageB(List<?> items, String page, String maxKey) {
        return page(items, page, "page", maxKey);
    }

    /** Paging variant C: {"items":[the page's items…, {"page":page,"maxpage":n}]}. */
    public static Map<String, Object> pageC(List<?> items, String page) {
        return map("items", page(items, page, "page", "maxpage"));
    }

    private static List<Object> page(List<?> items, String page, String pageKey, String maxKey) {
        int p = Math.max(1, i(page));
        List<Object> l = new ArrayList<>();
        for (int k = (p - 1) * PAGE_SIZE; k < Math.min(items.size(), p * PAGE_SIZE); k++) l.add(items.get(k));
        l.add(map(pageKey, String.valueOf(p), maxKey, String.valueOf((items.size() + PAGE_SIZE - 1) / PAGE_SIZE)));
        return l;
    }

    /** Registers a plain one-colour placeholder PNG and returns its relative path "upload/{name}.png". */
    public String image(String name, int rgb) {
        String path = "upload/" + name + ".png";
        colours.putIfAbsent(path, rgb);
        return path;
    }

    /** A colour for a seed image, picked by a number so that neighbours differ. */
    public static int colour(int n) {
        return Color.HSBtoRGB((n * 0.13f) % 1f, 0.45f, 0.85f) & 0xffffff;
    }

    /** Stores an uploaded image (base64, optionally "data:…;base64," first) and returns "upload/{name}.jpg". */
    public String upload(String name, String base64) {
        String path = "upload/" + name + ".jpg";
        files.put(path, Base64.getMimeDecoder().decode(base64.substring(base64.indexOf(',') + 1)));
        return path;
    }

    /** The bytes of an image path ("upload/…"), or null when unknown. */
    public byte[] file(String path) throws IOException {
        byte[] b = files.get(path);
        if (b == null && colours.containsKey(path)) {
            BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new Color(colours.get(path)));
            g.fillRect(0, 0, 120, 120);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            b = out.toByteArray();
            files.put(path, b);
        }
        return b;
    }
}
