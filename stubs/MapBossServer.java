/*
 * Stand-in for the MapBoss backend, written from what the app sends and parses: users, rooms, maps,
 * products, orders and the three pages the app opens in a WebView. It also stands in for the two
 * WeChat sign-in API calls (sns/oauth2/access_token, sns/userinfo), answering with a unionid and a
 * nickname derived from the auth code. Plain HTTP on loopback, data in memory.
 *
 * Run: java stubs/MapBossServer.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class MapBossServer {
    static final Set<String> API_PASSES = Set.of("API_PASS_PLACEHOLDER", "YOUR_API_PASS", "YOUR_PASS");
    static final String LOG_PASS = "LOG_VIEW_PASS_PLACEHOLDER";
    static final int[] MONTHS = {1, 3, 12};
    static final String[] TYPE_NAMES = {"", "付费用户", "VIP用户", "", "超级用户"};

    static class User { int id, type; String name, nname, end = ""; }
    static class Room {
        int id, owner; String name, key;
        final Set<Integer> members = new LinkedHashSet<>(), applicants = new LinkedHashSet<>(), invitees = new LinkedHashSet<>();
    }
    static class MapRec { int id, creator, inter, version = 1; Integer room; String name, boss, rftime = ""; }
    static class Order { String id, total, channel, prepay = ""; int user, product, status; boolean applied; }
    static class Fail extends RuntimeException { Fail(String message) { super(message); } }
    record Route(Map<String, Object> empty, boolean flat, Function<Map<String, String>, Map<String, Object>> handler) {}

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Room> rooms = new LinkedHashMap<>();
    final Map<Integer, MapRec> maps = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<Integer, Integer> lastJoined = new HashMap<>();
    final Map<String, Integer> delivered = new HashMap<>();
    final Set<String> hidden = new HashSet<>(), blocked = new HashSet<>();
    final List<String> advice = new ArrayList<>();
    final Map<Integer, List<String>> logs = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    int nextUser = 1, nextRoom = 1, nextMap = 1, nextOrder = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        MapBossServer state = new MapBossServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", state::handle);
        server.start();
        System.out.println("MapBoss backend stand-in on http://127.0.0.1:" + port);
    }

    // ---------------------------------------------------------------- plumbing

    MapBossServer() {
        Map<String, Object> none = null;
        Map<String, Object> user = obj("user_id", -255, "user_type", -255, "user_etime", "");
        Map<String, Object> group = groupJson(null);
        Map<String, Object> wlist = obj("mem", List.of());
        Map<String, Object> aglist = obj("aglist", List.of());
        Map<String, Object> mapIds = obj("map_id", 0, "map", List.of(), "mapID_list", List.of());
        route("/api/user/queryUser", user, this::queryUser);
        route("/api/user/addUser", user, this::addUser);
        route("/api/user/updateAuthor", none, this::updateAuthor);
        route("/api/user/submitAdv", none, this::submitAdv);
        route("/api/user/deleteUser", none, this::deleteUser);
        route("/api/user/queryGroup", group, this::queryGroup);
        route("/api/user/addGroup", group, this::addGroup);
        route("/api/user/changePass", none, this::changePass);
        route("/api/user/queryUWList", wlist, p -> memList(ownedRoom(id(p, "user_id")), r -> r.applicants));
        route("/api/user/queryOWList", wlist, p -> memList(ownedRoom(id(p, "user_id")), r -> r.invitees));
        route("/api/user/approveUW", wlist, p -> decideApplication(p, true));
        route("/api/user/disapproveUW", wlist, p -> decideApplication(p, false));
        route("/api/user/searchUser", wlist, this::searchUser);
        route("/api/user/inviteUser", wlist, this::inviteUser);
        route("/api/user/agreeInv", wlist, this::agreeInv);
        route("/api/user/applyFGroup", wlist, this::applyGroup);
        route("/api/user/queryAGroup", aglist, p -> roomList(id(p, "user_id"), r -> r.members));
        route("/api/user/queryInvGroup", aglist, p -> roomList(id(p, "user_id"), r -> r.invitees));
        route("/api/user/queryAppGroup", aglist, p -> roomList(id(p, "user_id"), r -> r.applicants));
        route("/api/user/leaveRoom", mapIds, this::leaveRoom);
        route("/api/map/addMap", mapIds, this::addMap);
        route("/api/map/removeMap", mapIds, this::removeMap);
        route("/api/map/blockMap", mapIds, p -> markMap(p, true));
        route("/api/map/actUserMap", mapIds, p -> markMap(p, false));
        route("/api/map/updateMap", mapIds, this::updateMap);
        route("/api/map/downloadMaps", mapIds, p -> download(p, false));
        route("/api/map/downloadMM", mapIds, p -> download(p, true));
        route("/api/product/getProduct", obj("ProductList", List.of(), "productList", List.of()), p -> products());
        route("/api/payscope/getAliOrder", obj("order_id", "", "orderinfor", ""), true, p -> newOrder(p, "alipay"));
        route("/api/payscope/getPrepayId", obj("appid", "", "partnerid", "", "prepayid", "", "package", "",
                "noncestr", "", "timestamp", "", "sign", ""), false, p -> newOrder(p, "wechat"));
        route("/api/payscope/updateOrderAli", none, p -> closeOrder(order(p.get("order_id"), "alipay"), p));
        route("/api/product/updateOrder", none, p -> closeOrder(orderByPrepay(p.get("prepay_id")), p));
    }

    void route(String path, Map<String, Object> empty, Function<Map<String, String>, Map<String, Object>> handler) {
        route(path, empty, false, handler);
    }

    void route(String path, Map<String, Object> empty, boolean flat, Function<Map<String, String>, Map<String, Object>> handler) {
        routes.put(path, new Route(empty, flat, handler));
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = query(exchange.getRequestURI().getRawQuery());
        Map<String, String> shown = new java.util.TreeMap<>(p);
        shown.remove("pass");
        System.out.println(path + " " + shown);
        String type = "application/json; charset=utf-8";
        String body;
        int status = 200;
        Route route = routes.get(path);
        if (route != null) {
            body = answer(route, p);
        } else if (path.equals("/sns/oauth2/access_token")) {
            body = accessToken(p);
        } else if (path.equals("/sns/userinfo")) {
            body = userInfo(p);
        } else if (path.equals("/fun/qa") || path.equals("/fun/helpcenter") || path.equals("/logView")) {
            type = "text/html; charset=utf-8";
            body = page(path, p);
        } else {
            status = 404;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(Route route, Map<String, String> p) {
        Map<String, Object> result;
        String error = null;
        try {
            if (!API_PASSES.contains(p.get("pass"))) throw new Fail("bad pass");
            result = route.handler.apply(p);
        } catch (Fail | NumberFormatException e) {
            error = e instanceof Fail ? e.getMessage() : "bad number";
            result = route.empty;
        }
        Map<String, Object> reply = obj("success", error == null, "message", error == null ? "ok" : error,
                "error_code", error == null ? "0" : "1");
        if (route.flat) reply.putAll(result);
        else if (result != null) reply.put("result", result);
        return json(reply);
    }

    /** Query parameters, decoded leniently: '+' is a space and a broken %-sequence stays as it is. */
    static Map<String, String> query(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null) return p;
        raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return p;
    }

    static String decode(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = s.replace('+', ' ').getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length && Character.digit(b[i + 1], 16) >= 0 && Character.digit(b[i + 2], 16) >= 0) {
                out.write(Character.digit(b[i + 1], 16) * 16 + Character.digit(b[i + 2], 16));
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection<?> c) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : c) sb.append(sb.length() > 1 ? "," : "").append(json(o));
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static int id(Map<String, String> p, String key) {
        return Integer.parseInt(String.valueOf(p.get(key)).trim());
    }

    static String text(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Fail(key + " is empty");
        return v.trim();
    }

    /** The app strips every space from times it sends: "2024-05-0113:45:00" is "2024-05-01 13:45:00". */
    static String time(String t) {
        if (t == null) return "";
        t = t.trim();
        return t.length() > 10 && t.charAt(10) != ' ' ? t.substring(0, 10) + " " + t.substring(10) : t;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(Calendar.getInstance().getTime());
    }

    User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Fail("no such user");
        return u;
    }

    Room room(int id) {
        Room r = rooms.get(id);
        if (r == null) throw new Fail("no such room");
        return r;
    }

    Room ownedRoom(int user) {
        for (Room r : rooms.values()) if (r.owner == user) return r;
        return null;
    }

    void join(Room r, int user) {
        r.members.add(user);
        r.applicants.remove(user);
        r.invitees.remove(user);
        lastJoined.put(user, r.id);
        log(r.id, "user " + user + " joined");
    }

    void log(Integer room, String line) {
        if (room != null) logs.computeIfAbsent(room, k -> new ArrayList<>()).add(now("yyyy-MM-dd HH:mm:ss") + " " + line);
    }

    // ---------------------------------------------------------------- users

    Map<String, Object> queryUser(Map<String, String> p) {
        String name = text(p, "uname");
        User found = null;
        for (User u : users.values()) if (u.name.equals(name)) found = u;
        if (found == null) {
            found = new User();
            found.id = nextUser++;
            found.name = name;
            found.nname = p.getOrDefault("u_nname", "");
            users.put(found.id, found);
        }
        return obj("user_id", found.id, "user_type", found.type, "user_etime", found.end);
    }

    /** Registers a new name; a name already taken is refused. */
    Map<String, Object> addUser(Map<String, String> p) {
        for (User u : users.values()) if (u.name.equals(text(p, "uname"))) throw new Fail("user exists");
        return queryUser(p);
    }

    /** Raises a user only with a paid order of that type not applied yet; the new end is computed here. */
    Map<String, Object> updateAuthor(Map<String, String> p) {
        User u = user(id(p, "user_id"));
        int type = id(p, "user_type");
        for (Order o : orders.values()) {
            if (o.user != u.id || o.status != 1 || o.applied || productType(o.product) != type) continue;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar end = Calendar.getInstance();
            try {
                if (u.type == type && format.parse(u.end).after(end.getTime())) end.setTime(format.parse(u.end));
            } catch (ParseException e) {
                // no current end time: the new period starts now
            }
            end.add(Calendar.MONTH, MONTHS[(o.product - 1) % 3]);
            u.type = type;
            u.end = format.format(end.getTime());
            o.applied = true;
            return null;
        }
        throw new Fail("no paid order");
    }

    Map<String, Object> submitAdv(Map<String, String> p) {
        advice.add(p.get("user_id") + ": " + text(p, "adv_con"));
        return null;
    }

    Map<String, Object> deleteUser(Map<String, String> p) {
        User u = user(id(p, "user_id"));
        if (!u.name.equals(p.get("user_name"))) throw new Fail("user name does not match");
        Room own = ownedRoom(u.id);
        if (own != null) {
            rooms.remove(own.id);
            maps.values().removeIf(m -> own.id == (m.room == null ? -1 : m.room));
        }
        for (Room r : rooms.values()) {
            r.members.remove(u.id);
            r.applicants.remove(u.id);
            r.invitees.remove(u.id);
        }
        users.remove(u.id);
        return null;
    }

    // ---------------------------------------------------------------- rooms

    Map<String, Object> groupJson(Room r) {
        if (r == null) return obj("group_id", 0, "group_name", "", "group_key", "", "mem_num", 0, "map_num", 0, "mem", List.of());
        return obj("group_id", r.id, "group_name", r.name, "group_key", r.key, "mem_num", r.members.size(),
                "map_num", roomMaps(r.id).size(), "mem", memList(r, x -> x.members).get("mem"));
    }

    Map<String, Object> memList(Room r, Function<Room, Set<Integer>> which) {
        List<Object> mem = new ArrayList<>();
        if (r != null) for (int id : which.apply(r)) mem.add(memJson(users.get(id)));
        return obj("mem", mem);
    }

    static Map<String, Object> memJson(User u) {
        return obj("user_id", u.id, "user_name", u.name, "user_nname", u.nname);
    }

    Map<String, Object> roomList(int user, Function<Room, Set<Integer>> which) {
        List<Object> list = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (!which.apply(r).contains(user)) continue;
            list.add(obj("group_id", r.id, "group_name", r.name, "owner_id", r.owner,
                    "group_owner_name", users.get(r.owner).nname, "mem_num", r.members.size(), "map_num", roomMaps(r.id).size()));
        }
        return obj("aglist", list);
    }

    Map<String, Object> queryGroup(Map<String, String> p) {
        return groupJson(ownedRoom(id(p, "user_id")));
    }

    Map<String, Object> addGroup(Map<String, String> p) {
        User u = user(id(p, "user_id"));
        if (ownedRoom(u.id) != null) throw new Fail("user owns a room already");
        Room r = new Room();
        r.id = nextRoom++;
        r.owner = u.id;
        r.name = text(p, "group_name");
        r.key = text(p, "group_key");
        rooms.put(r.id, r);
        join(r, u.id);
        return groupJson(r);
    }

    Map<String, Object> changePass(Map<String, String> p) {
        Room r = room(id(p, "group_id"));
        if (r.owner != id(p, "user_id")) throw new Fail("not the owner");
        r.key = text(p, "group_key");
        return null;
    }

    /** The right key lets the user in at once; without it the application waits for the owner. */
    Map<String, Object> applyGroup(Map<String, String> p) {
        User u = user(id(p, "user_id"));
        Room r = room(id(p, "group_id"));
        if (r.members.contains(u.id)) throw new Fail("already a member");
        if (r.key.equals(p.get("group_key"))) join(r, u.id);
        else r.applicants.add(u.id);
        return obj("mem", List.of());
    }

    Map<String, Object> decideApplication(Map<String, String> p, boolean approve) {
        Room r = room(id(p, "group_id"));
        int user = id(p, "user_id");
        if (!r.applicants.remove(user)) throw new Fail("no such application");
        if (approve) join(r, user);
        return memList(r, x -> x.applicants);
    }

    Map<String, Object> searchUser(Map<String, String> p) {
        int caller = id(p, "user_id");
        String code = text(p, "searchcode");
        Room own = ownedRoom(caller);
        List<Object> mem = new ArrayList<>();
        for (User u : users.values()) {
            if (u.id == caller || (own != null && (own.members.contains(u.id) || own.invitees.contains(u.id)))) continue;
            if (String.valueOf(u.id).equals(code) || u.name.contains(code) || u.nname.contains(code)) mem.add(memJson(u));
            if (mem.size() == 50) break;
        }
        return obj("mem", mem);
    }

    Map<String, Object> inviteUser(Map<String, String> p) {
        Room r = room(id(p, "group_id"));
        if (r.owner != id(p, "owner_id")) throw new Fail("not the owner");
        User u = user(id(p, "user_id"));
        if (r.members.contains(u.id)) throw new Fail("already a member");
        r.invitees.add(u.id);
        return obj("mem", List.of());
    }

    Map<String, Object> agreeInv(Map<String, String> p) {
        Room r = room(id(p, "group_id"));
        int user = id(p, "user_id");
        if (!r.invitees.contains(user)) throw new Fail("no such invitation");
        join(r, user);
        return obj("mem", List.of());
    }

    /** A member leaving, or the owner removing one: the answer lists the room's maps for the device to drop. */
    Map<String, Object> leaveRoom(Map<String, String> p) {
        Room r = room(id(p, "group_id"));
        int user = id(p, "user_id");
        if (r.owner == user) throw new Fail("the owner cannot leave");
        if (!r.members.remove(user)) throw new Fail("not a member");
        log(r.id, "user " + user + " left");
        List<Object> ids = new ArrayList<>();
        for (MapRec m : roomMaps(r.id)) {
            ids.add(obj("map_id", m.id));
            delivered.remove(user + ":" + m.id);
        }
        return obj("map_id", 0, "mapID_list", ids);
    }

    // ---------------------------------------------------------------- maps

    List<MapRec> roomMaps(int room) {
        List<MapRec> list = new ArrayList<>();
        for (MapRec m : maps.values()) if (m.room != null && m.room == room) list.add(m);
        return list;
    }

    boolean visible(int user, MapRec m) {
        return m.creator == user || (m.room != null && rooms.containsKey(m.room) && rooms.get(m.room).members.contains(user));
    }

    MapRec map(Map<String, String> p) {
        MapRec m = maps.get(id(p, "map_id"));
        if (m == null || !visible(id(p, "user_id"), m)) throw new Fail("no such map");
        return m;
    }

    /** A new map goes to the room the user owns, else the room joined last, else to no room. */
    Map<String, Object> addMap(Map<String, String> p) {
        User u = user(id(p, "user_id"));
        MapRec m = new MapRec();
        m.creator = u.id;
        m.name = text(p, "map_name");
        m.boss = text(p, "boss_name");
        m.inter = id(p, "inter");
        m.rftime = time(p.get("rftime"));
        Room own = ownedRoom(u.id);
        Integer joined = lastJoined.get(u.id);
        if (own != null) m.room = own.id;
        else if (joined != null && rooms.containsKey(joined) && rooms.get(joined).members.contains(u.id)) m.room = joined;
        m.id = nextMap++;
        maps.put(m.id, m);
        log(m.room, "map " + m.id + " " + m.name + "/" + m.boss + " added by user " + u.id);
        return obj("map_id", m.id);
    }

    /** The creator or the room owner deletes a map for everyone; anybody else only hides it. */
    Map<String, Object> removeMap(Map<String, String> p) {
        MapRec m = map(p);
        int user = id(p, "user_id");
        if (m.creator == user || (m.room != null && rooms.get(m.room).owner == user)) {
            maps.remove(m.id);
            log(m.room, "map " + m.id + " removed by user " + user);
        } else {
            hidden.add(user + ":" + m.id);
        }
        return obj("map_id", m.id);
    }

    Map<String, Object> markMap(Map<String, String> p, boolean block) {
        MapRec m = map(p);
        if (block) blocked.add(p.get("user_id").trim() + ":" + m.id);
        else blocked.remove(p.get("user_id").trim() + ":" + m.id);
        return obj("map_id", m.id, "mapID_list", List.of());
    }

    Map<String, Object> updateMap(Map<String, String> p) {
        MapRec m = map(p);
        m.rftime = time(p.get("rftime"));
        m.version++;
        log(m.room, "map " + m.id + " " + m.name + "/" + m.boss + " refreshes at " + m.rftime + " (user " + p.get("user_id") + ")");
        return obj("map_id", m.id);
    }

    /**
     * downloadMaps gives what changed since this user's last download and leaves out blocked maps;
     * downloadMM gives every map, and with map_id (a room id) also lists that room's map ids.
     */
    Map<String, Object> download(Map<String, String> p, boolean all) {
        int user = user(id(p, "user_id")).id;
        List<Object> list = new ArrayList<>();
        for (MapRec m : maps.values()) {
            String key = user + ":" + m.id;
            if (!visible(user, m) || hidden.contains(key)) continue;
            if (!all && (blocked.contains(key) || Integer.valueOf(m.version).equals(delivered.get(key)))) continue;
            delivered.put(key, m.version);
            list.add(obj("map_id", String.valueOf(m.id), "map_name", m.name, "boss_name", m.boss, "inter", m.inter,
                    "rftime", m.rftime, "version_no", m.version));
        }
        List<Object> ids = new ArrayList<>();
        if (all && p.containsKey("map_id")) for (MapRec m : roomMaps(id(p, "map_id"))) ids.add(obj("map_id", m.id));
        return obj("map", list, "mapID_list", ids);
    }

    // ---------------------------------------------------------------- products and orders

    /** Products 1-3 are type 1, 4-6 type 2, 10-12 type 3, each for 1, 3 and 12 months; 7-9 are not sold. */
    static int productType(int product) {
        return product >= 10 ? 3 : product >= 7 ? 0 : (product + 2) / 3;
    }

    static String[] price(int product) {
        int[] base = {0, 10, 30, 60};
        int months = MONTHS[(product - 1) % 3];
        int full = base[productType(product)] * months;
        int discount = months == 1 ? full : full * 9 / 10;
        return new String[]{full + ".00", discount + ".00"};
    }

    Map<String, Object> products() {
        List<Object> list = new ArrayList<>();
        for (int i = 1; i <= 12; i++) {
            int type = productType(i);
            String des = type == 0 ? "不出售" : TYPE_NAMES[type == 3 ? 4 : type] + MONTHS[(i - 1) % 3] + "个月";
            list.add(obj("product_id", i, "des", des, "price", price(i)[0], "discount_price", price(i)[1]));
        }
        return obj("ProductList", list, "productList", list);
    }

    Map<String, Object> newOrder(Map<String, String> p, String channel) {
        User u = user(id(p, "user_id"));
        int product = id(p, "product_id");
        if (product < 1 || product > 12 || productType(product) == 0) throw new Fail("no such product");
        double total = Double.parseDouble(text(p, "total").replace(',', '.'));
        if (total <= 0 || total > Double.parseDouble(price(product)[1])) throw new Fail("wrong total");
        Order o = new Order();
        o.id = "MB" + now("yyyyMMddHHmmss") + (nextOrder++);
        o.user = u.id;
        o.product = product;
        o.total = String.format("%.2f", total);
        o.channel = channel;
        orders.put(o.id, o);
        if (channel.equals("alipay")) {
            String biz = json(obj("out_trade_no", o.id, "total_amount", o.total, "subject", "MapBoss " + product,
                    "product_code", "QUICK_MSECURITY_PAY"));
            return obj("order_id", o.id, "orderinfor", "app_id=ALIPAY_APP_ID_PLACEHOLDER&biz_content="
                    + URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&charset=utf-8&method=alipay.trade.app.pay"
                    + "&timestamp=" + URLEncoder.encode(now("yyyy-MM-dd HH:mm:ss"), StandardCharsets.UTF_8) + "&version=1.0");
        }
        o.prepay = "wx" + o.id;
        return obj("appid", "WECHAT_APP_ID_PLACEHOLDER", "partnerid", "WECHAT_PARTNER_ID_PLACEHOLDER", "prepayid", o.prepay,
                "package", "Sign=WXPay", "noncestr", Integer.toHexString(o.id.hashCode()),
                "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", "");
    }

    Order order(String id, String channel) {
        Order o = orders.get(id);
        if (o == null || !o.channel.equals(channel)) throw new Fail("no such order");
        return o;
    }

    Order orderByPrepay(String prepay) {
        for (Order o : orders.values()) if (o.channel.equals("wechat") && o.prepay.equals(prepay)) return o;
        throw new Fail("no such order");
    }

    /** Records the result the app reports for a pending order: 1 paid, -1 cancelled or failed. */
    Map<String, Object> closeOrder(Order o, Map<String, String> p) {
        int status = id(p, "status");
        if (status != 1 && status != -1) throw new Fail("wrong status");
        if (o.status != 0) throw new Fail("order is closed");
        o.status = status;
        if (o.channel.equals("alipay")) o.prepay = p.getOrDefault("prepay_id", "");
        return null;
    }

    // ---------------------------------------------------------------- pages and WeChat

    String page(String path, Map<String, String> p) {
        String title, body;
        if (path.equals("/fun/qa")) {
            title = "常见问题";
            body = "<p>问：怎样共享计时？</p><p>答：加入房间后，点击 同 按钮或等待自动同步，即可获取房间内的计时器。</p>";
        } else if (path.equals("/fun/helpcenter")) {
            title = "帮助中心";
            body = "<p>添加地图、选中地图后点击开始计时；剩余时间可点击修改。提醒方式在菜单 计时设置 中选择。</p>";
        } else {
            title = "房间日志";
            Room r = null;
            try {
                r = rooms.get(id(p, "group_id"));
            } catch (NumberFormatException e) {
                // no room
            }
            if (!LOG_PASS.equals(p.get("pass")) || r == null || !r.key.equals(p.get("key"))) {
                body = "<p>房间号或密码不正确。</p>";
            } else {
                StringBuilder sb = new StringBuilder();
                for (String line : logs.getOrDefault(r.id, List.of())) sb.append("<li>").append(escapeHtml(line)).append("</li>");
                body = "<ul>" + sb + "</ul>";
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Any non-empty code gets a token here, and the same code can be exchanged again and again;
     * WeChat's own endpoint also checks the appid and secret and accepts each code only once.
     */
    String accessToken(Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        if (code.isEmpty()) return json(obj("errcode", 40029, "errmsg", "invalid code"));
        String token = "token" + Integer.toHexString(code.hashCode()) + tokens.size();
        tokens.put(token, code);
        return json(obj("access_token", token, "expires_in", 7200, "refresh_token", "re" + token,
                "openid", "openid" + Integer.toHexString(code.hashCode()), "scope", "snsapi_userinfo"));
    }

    /**
     * Tokens here never expire, in spite of the expires_in of 7200, and any openid parameter is
     * ignored; WeChat refuses a token once it has expired, and its userinfo answer carries more
     * fields, such as sex and headimgurl, than these three.
     */
    String userInfo(Map<String, String> p) {
        String code = tokens.get(p.getOrDefault("access_token", ""));
        if (code == null) return json(obj("errcode", 40001, "errmsg", "invalid access_token"));
        String hash = Integer.toHexString(code.hashCode());
        return json(obj("openid", "openid" + hash, "nickname", "微信用户" + hash, "unionid", "union" + hash));
    }
}
