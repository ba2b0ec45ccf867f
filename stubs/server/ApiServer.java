// Stand-in of the app's API server (https://www.<domain>/api/...), written from the app's calls
// (AsyncHttpAgent, PSPU, LoginLogic, MainLogicImpl, MyFirebaseMessagingService) for tests on this
// machine. JDK only, one file, started with Java's single-file source launcher:
//   java stubs/server/ApiServer.java --port 8443 --keystore ks.p12 [--storepass changeit] --data stubs/server
// Every answer is computed from the data files (users.csv, inventory.txt) and the request;
// requests are application/x-www-form-urlencoded POSTs. Test hooks live under /admin/ (handleAdmin).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves form-encoded requests over HTTP, or over HTTPS when a PKCS12 keystore is given, on the
 * loopback address only, answering from in-memory users, dealers, cars, sessions and four channel
 * slots per dealer, all loaded from the data files. Every request is handled under the server's
 * lock, so API calls, the call log and the /admin/ hooks see this state one request at a time.
 * Sign-in stores a random token under the device uuid, and every other call must send back that
 * uuid and token. A car's e-tag changes both when /admin/set edits it and when its finish time
 * passes.
 */
public class ApiServer {
    static final String ERR_LOGIN = "{\"error_code\":1,\"message\":\"Wrong login or password\"}";
    static final String ERR_TOKEN = "{\"error_code\":2,\"message\":\"Unknown user\"}";
    static final String ERR_REQUEST = "{\"error_code\":3,\"message\":\"Bad request\"}";
    static final String ERR_BUSY = "{\"error_code\":4,\"message\":\"Channel is busy\"}";
    /** Car columns of inventory.txt, in file order. */
    static final List<String> COLUMNS = Arrays.asList("id", "auction_id", "vin", "stock", "year",
            "make", "model", "trim", "mileage", "starting_bid", "current_bid", "reserve_price",
            "finish_in", "auction_status", "watchers");
    static final int CHANNELS = 4;

    static class Car {
        String[] v;      // the columns above
        long finishAt;   // epoch seconds: load time + finish_in
        int version = 1; // raised on every change, part of the e-tag

        String s(String column) { return v[COLUMNS.indexOf(column)]; }
        int i(String column) { return Integer.parseInt(s(column)); }
    }

    static class Dealer {
        final Map<String, String> settings = new HashMap<>();
        final Map<Integer, Car> cars = new LinkedHashMap<>();
        final Channel[] channels = new Channel[CHANNELS]; // null = free
    }

    static class Channel {
        String uuid, presenter;
        int vehicleId;
        Integer status; // last stream_status, null until setstatus
    }

    static class Session {
        String uuid, token, domain, login, firebaseToken;
        int userId;
        Integer subscriptionStatus, stamp;
    }

    final Path dataDir;
    final SecureRandom random = new SecureRandom();
    final List<String[]> users = new ArrayList<>(); // domain, login, password, user_id, sales_name
    final Map<String, Dealer> dealers = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>(); // by uuid
    final List<Map<String, Object>> log = new ArrayList<>();
    final Set<String> failing = new HashSet<>(); // calls whose next request fails (/admin/fail)

    ApiServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        load();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        int port = Integer.parseInt(opt.getOrDefault("--port", "8443"));
        ApiServer api = new ApiServer(Path.of(opt.getOrDefault("--data", "stubs/server")));
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (opt.containsKey("--keystore")) {
            char[] pass = opt.getOrDefault("--storepass", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(opt.get("--keystore"))) {
                keyStore.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", api::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("API server stand-in listening on port " + port);
    }

    // ------------------------------------------------------------------ data

    synchronized void load() throws IOException {
        users.clear();
        dealers.clear();
        for (String line : Files.readAllLines(dataDir.resolve("users.csv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            users.add(Arrays.copyOf(line.split(",", -1), 5));
        }
        long now = now();
        Dealer dealer = null;
        for (String line : Files.readAllLines(dataDir.resolve("inventory.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                dealer = new Dealer();
                dealers.put(line.substring(1, line.indexOf(']')), dealer);
            } else if (line.matches("^[a-z_]+=.*")) {
                dealer.settings.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            } else {
                Car car = new Car();
                car.v = line.split(",", -1);
                car.finishAt = now + car.i("finish_in");
                dealer.cars.put(car.i("id"), car);
            }
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** An auction of status 1 (active) or 2 (waiting) whose time is up counts as closed (3). */
    static int status(Car car, long now) {
        int status = car.i("auction_status");
        return (status == 1 || status == 2) && car.finishAt <= now ? 3 : status;
    }

    /** The e-tag: the car's version in the high half, a CRC of what the app stores in the low. */
    static long eTag(Car car, long now) {
        CRC32 crc = new CRC32();
        crc.update((String.join(",", Arrays.copyOf(car.v, 12)) + "," + car.finishAt + ","
                + status(car, now)).getBytes(StandardCharsets.UTF_8));
        return ((long) car.version << 32) | crc.getValue();
    }

    static Map<String, Object> carJson(Car car, String domain, long now) {
        Map<String, Object> m = obj("vehicle_id", car.i("id"), "vin", car.s("vin"),
                "vehicle_url", "https://www." + domain + "/vehicle/" + car.s("id"),
                "stock", car.s("stock").isEmpty() ? null : car.s("stock"), "e_tag_vehicle", eTag(car, now),
                "year", car.i("year"), "make", car.s("make"), "model", car.s("model"));
        if (!car.s("trim").isEmpty()) m.put("trim", car.s("trim"));
        m.putAll(obj("mileage", car.i("mileage"), "starting_bid", car.i("starting_bid"),
                "current_bid", car.i("current_bid"), "reserve_price", car.i("reserve_price"),
                "auction_finish_time", car.finishAt, "auction_status", status(car, now),
                "auction_id", car.i("auction_id")));
        return m;
    }

    // ------------------------------------------------------------------ HTTP

    void handle(HttpExchange exchange) throws IOException {
        String body;
        int code = 200;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), p);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
            synchronized (this) {
                if (path.startsWith("/admin/")) {
                    body = handleAdmin(path.substring(7), p);
                } else if (path.equals("/api/user/signin") || path.startsWith("/api/simcasts/")) {
                    String call = path.substring(path.lastIndexOf('/') + 1);
                    Map<String, Object> entry = obj("time", now(), "call", call);
                    entry.putAll(p);
                    entry.remove("password");
                    log.add(entry);
                    body = handleApi(call, p);
                } else {
                    body = null;
                }
            }
            if (body == null) {
                code = 404;
                body = "Not found";
            }
        } catch (RuntimeException e) { // a missing or non-numeric parameter
            body = ERR_REQUEST;
        } catch (IOException e) { // e.g. a data file that /admin/reset cannot read
            code = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static int num(Map<String, String> p, String key) {
        return Integer.parseInt(p.get(key).trim());
    }

    // ------------------------------------------------------------------ API

    String handleApi(String call, Map<String, String> p) {
        long now = now();
        if (failing.remove(call)) return ERR_REQUEST;
        if (call.equals("signin")) return signIn(p);
        Session session = sessions.get(p.get("uuid"));
        if (session == null || !session.token.equals(p.get("token"))) return ERR_TOKEN;
        Dealer dealer = dealers.computeIfAbsent(session.domain, d -> new Dealer());
        switch (call) {
            case "setfirebasetoken":
                session.firebaseToken = p.get("firebase_token");
                return json(obj("status", true));
            case "setmessagestatus":
                session.firebaseToken = p.get("firebase_token");
                session.stamp = num(p, "stamp");
                return json(obj("status", true));
            case "setsubscriptionstatus":
                session.subscriptionStatus = num(p, "subscription_status");
                return json(obj("status", true));
            case "getparams": {
                Map<String, String> s = dealer.settings;
                Map<String, Object> answer = obj("server_time", now);
                for (String key : Arrays.asList("message_title", "message_body", "big_message_title",
                        "big_summary_text", "list_message_title", "list_message_body",
                        "list_summary_text", "price_format")) {
                    answer.put(key, s.getOrDefault(key, ""));
                }
                answer.put("resolution", resolution(s.getOrDefault("resolution", "640x480"),
                        p.getOrDefault("available_settings", "")));
                return json(answer);
            }
            case "readetag": {
                List<Object> tags = new ArrayList<>();
                for (Car car : dealer.cars.values()) {
                    tags.add(obj("vehicle_id", car.i("id"), "e_tag_vehicle", eTag(car, now)));
                }
                return json(tags);
            }
            case "readbatch": {
                List<Object> cars = new ArrayList<>();
                for (String id : p.get("vehicle_ids").split(",")) {
                    Car car = dealer.cars.get(Integer.parseInt(id.trim()));
                    if (car != null) cars.add(carJson(car, session.domain, now));
                }
                return json(cars);
            }
            case "getexpiringauctionlist": {
                int window = Integer.parseInt(dealer.settings.getOrDefault("expiring_window", "600"));
                List<Object> list = new ArrayList<>();
                for (Car car : dealer.cars.values()) {
                    int status = status(car, now);
                    if ((status == 1 || status == 2) && car.finishAt - now <= window) {
                        list.add(obj("vehicle_id", car.i("id"), "e_tag_vehicle", eTag(car, now),
                                "auction_status", status, "auction_finish_time", car.finishAt,
                                "starting_bid", car.i("starting_bid"), "current_bid", car.i("current_bid")));
                    }
                }
                // An empty answer ("[]", two characters) is what the app takes for "nothing expiring".
                return list.isEmpty() ? "[]" : json(obj("result", list));
            }
            case "syncauctiondata": {
                int auctionId = num(p, "auction_id");
                for (Car car : dealer.cars.values()) {
                    if (car.i("auction_id") == auctionId) {
                        return json(obj("current_bid", car.i("current_bid"), "watchers_count", car.i("watchers"),
                                "auction_status", status(car, now), "auction_finish_time", car.finishAt));
                    }
                }
                return "{}"; // no such auction: the app shows no time left
            }
            case "getfreechannels": {
                int vehicleId = num(p, "vehicle_id");
                int streamId = num(p, "stream_id");
                // The channel this device already holds is given back, with its pause state.
                if (streamId >= 0 && streamId < CHANNELS && dealer.channels[streamId] != null
                        && dealer.channels[streamId].uuid.equals(session.uuid)) {
                    Channel held = dealer.channels[streamId];
                    held.vehicleId = vehicleId;
                    return json(obj("stream_id", streamId, "is_on_pause", Integer.valueOf(1).equals(held.status)));
                }
                for (int i = 0; i < CHANNELS; i++) {
                    if (dealer.channels[i] == null) {
                        dealer.channels[i] = new Channel();
                        dealer.channels[i].uuid = session.uuid;
                        dealer.channels[i].vehicleId = vehicleId;
                        return json(obj("stream_id", i, "is_on_pause", false));
                    }
                }
                return json(obj("stream_id", -1, "is_on_pause", false));
            }
            case "setparams": {
                int streamId = num(p, "stream_id");
                if (streamId < 0 || streamId >= CHANNELS) return ERR_REQUEST;
                Channel channel = dealer.channels[streamId];
                if (channel == null) channel = dealer.channels[streamId] = new Channel();
                else if (!session.uuid.equals(channel.uuid)) return ERR_BUSY;
                channel.uuid = session.uuid;
                channel.vehicleId = num(p, "vehicle_id");
                channel.presenter = p.getOrDefault("presenter", "");
                return json(channelJson(streamId, channel));
            }
            case "setstatus": {
                int streamId = num(p, "stream_id");
                int status = num(p, "stream_status");
                Channel channel = streamId >= 0 && streamId < CHANNELS ? dealer.channels[streamId] : null;
                // Only the holder can change a channel, and only for the car it streams.
                if (channel == null || !session.uuid.equals(channel.uuid) || channel.vehicleId != num(p, "vehicle_id")) {
                    return json(obj("status", false));
                }
                if (status == 0 || status == -1) dealer.channels[streamId] = null;
                else channel.status = status;
                return json(obj("status", status == 1));
            }
            default:
                return null;
        }
    }

    String signIn(Map<String, String> p) {
        String uuid = p.get("uuid");
        if (!"simcasts".equals(p.get("application")) || uuid == null || uuid.isEmpty()) return ERR_REQUEST;
        for (String[] user : users) {
            if (user[0].equals(p.get("domain")) && user[1].equals(p.get("login")) && user[2].equals(p.get("password"))) {
                Session session = new Session();
                session.uuid = uuid;
                session.token = String.format("%032x", new java.math.BigInteger(128, random));
                session.domain = user[0];
                session.login = user[1];
                session.userId = Integer.parseInt(user[3]);
                sessions.put(uuid, session);
                Map<String, Object> answer = obj("token", session.token, "user_id", session.userId);
                // A user without a sales name gets no salesperson field.
                if (user[4] != null && !user[4].isEmpty()) answer.put("salesperson", user[4]);
                return json(answer);
            }
        }
        return ERR_LOGIN;
    }

    /**
     * The largest size the device offers (available_settings: [{"width":W,"height":H},...]) that
     * fits within the dealer's resolution; the dealer's own when none fits.
     */
    static Map<String, Object> resolution(String dealerSize, String offered) {
        String[] max = dealerSize.split("x");
        int maxW = Integer.parseInt(max[0]), maxH = Integer.parseInt(max[1]), w = 0, h = 0;
        Matcher m = Pattern.compile("\"width\"\\s*:\\s*(\\d+)\\s*,\\s*\"height\"\\s*:\\s*(\\d+)").matcher(offered);
        while (m.find()) {
            int mw = Integer.parseInt(m.group(1)), mh = Integer.parseInt(m.group(2));
            if (mw <= maxW && mh <= maxH && mw * mh > w * h) {
                w = mw;
                h = mh;
            }
        }
        return w == 0 ? obj("width", maxW, "height", maxH) : obj("width", w, "height", h);
    }

    static Map<String, Object> channelJson(int streamId, Channel c) {
        return c == null ? obj("stream_id", streamId, "busy", false)
                : obj("stream_id", streamId, "busy", true, "uuid", c.uuid, "vehicle_id", c.vehicleId,
                        "presenter", c.presenter, "stream_status", c.status);
    }

    // ------------------------------------------------------------------ test hooks

    /**
     * reset                    reload the data files (finish times count from now), free all
     *                          channels, clear the log; sessions stay
     * set?vehicle=&field=&value=  change a car column (finish_in: seconds from now); without
     *                          vehicle, a dealer setting (e.g. list_message_title)
     * channel?id=0..3|all&busy=1|0  make channels busy (held by "admin") or free
     * fail?call=               the next request of that call answers with an error
     * channels, cars, sessions, log[?call=]   read the state and the recorded calls
     * Each takes domain=, default: the first dealer of inventory.txt.
     */
    String handleAdmin(String name, Map<String, String> p) throws IOException {
        String domain = p.getOrDefault("domain", dealers.keySet().iterator().next());
        Dealer dealer = dealers.get(domain);
        long now = now();
        switch (name) {
            case "reset":
                load();
                log.clear();
                failing.clear();
                return json(obj("cars", dealers.get(domain).cars.size()));
            case "set": {
                String field = p.get("field"), value = p.get("value");
                if (!p.containsKey("vehicle")) {
                    dealer.settings.put(field, value);
                    return json(obj(field, value));
                }
                Car car = dealer.cars.get(num(p, "vehicle"));
                int column = COLUMNS.indexOf(field);
                if (car == null || column < 1 || value == null) return ERR_REQUEST;
                if (!Arrays.asList("vin", "stock", "make", "model", "trim").contains(field)) Integer.parseInt(value);
                car.v[column] = value;
                if (field.equals("finish_in")) car.finishAt = now + Integer.parseInt(value);
                car.version++;
                Map<String, Object> answer = carJson(car, domain, now);
                answer.put("watchers_count", car.i("watchers"));
                return json(answer);
            }
            case "fail":
                failing.add(p.get("call"));
                return json(obj("fail", p.get("call")));
            case "channel":
                for (int i = 0; i < CHANNELS; i++) {
                    if (!p.get("id").equals("all") && num(p, "id") != i) continue;
                    Channel c = null;
                    if (p.get("busy").equals("1")) {
                        c = new Channel();
                        c.uuid = c.presenter = "admin";
                        c.status = 2;
                    }
                    dealer.channels[i] = c;
                }
                // fall through: answer with the channels
            case "channels": {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < CHANNELS; i++) list.add(channelJson(i, dealer.channels[i]));
                return json(list);
            }
            case "cars": {
                List<Object> list = new ArrayList<>();
                for (Car car : dealer.cars.values()) {
                    Map<String, Object> m = carJson(car, domain, now);
                    m.put("watchers_count", car.i("watchers"));
                    list.add(m);
                }
                return json(list);
            }
            case "sessions": {
                List<Object> list = new ArrayList<>();
                for (Session s : sessions.values()) {
                    list.add(obj("uuid", s.uuid, "domain", s.domain, "login", s.login, "user_id", s.userId,
                            "token", s.token, "firebase_token", s.firebaseToken,
                            "subscription_status", s.subscriptionStatus, "stamp", s.stamp));
                }
                return json(list);
            }
            case "log": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> entry : log) {
                    if (!p.containsKey("call") || p.get("call").equals(entry.get("call"))) list.add(entry);
                }
                return json(list);
            }
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------ JSON output

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    static String json(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object item : (Collection<?>) value) {
                sb.append(sep);
                write(sb, item);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }
}
