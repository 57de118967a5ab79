/*
 * Stand-in for the app's HTTP API server, which cannot be had: a small working replacement on the
 * JDK's HTTP server, listening on 127.0.0.1 only, on the port given to start() (0: any free port;
 * main takes it as its argument or the api.port property, 8080 by default). Its state lives in
 * memory, seeded from seed.json beside this file (countries, trips, guides, news, the dashboard
 * grid and the mobiles that register as managers or travelers); every answer is computed from that
 * state and the request. Answers follow the app's type rules: ids, counts and dates in seconds are
 * JSON strings, seat counts are numbers, and a list the app tests against "0.0" is sent as 0 when
 * empty. The SMS with a registration code is written to the "server.ApiServer" logger. Billing is a
 * stand-in too: a payment page never takes money and only links to the failed page. All requests
 * run on the HTTP server's single dispatcher thread, so the state needs no locks.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
    private static final Logger LOG = Logger.getLogger("server.ApiServer");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-uuuu")
            .withResolverStyle(ResolverStyle.STRICT);
    private static final Pattern PART_NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)");

    private final HttpServer http;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> seed;
    private final String account;
    private int nextId = 100;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Map<String, Object>> pending = new HashMap<>();
    private final Map<String, Trip> trips = new LinkedHashMap<>();
    private final Map<String, Program> programs = new HashMap<>();
    private final Map<String, FileRec> files = new HashMap<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Req> requests = new LinkedHashMap<>();
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();

    /** A person; seeded ones are keyed like registered ones, by country code + mobile. */
    private static final class User {
        String uid, mobile, cc, nameEn, nameAr, role = "user", birthday, playerId;
        final Set<String> manages = new LinkedHashSet<>(), travels = new LinkedHashSet<>();
    }

    private static final class Trip {
        String id, photo;
        Map<String, Object> seed;
        LocalDate departure, arrival;
        int seats;
        boolean canRate;
        final List<String> photos = new ArrayList<>();
        final List<Program> program = new ArrayList<>();
        final List<Map<String, Object>> ratings = new ArrayList<>();
    }

    /** One row of a trip's program (a stay at one destination) with its days. */
    private static final class Program {
        String id, tid, country, destination;
        int nights;
        long start;
        final List<Day> days = new ArrayList<>();
    }

    private static final class Day {
        String id, description = "";
        int meals = 1;
    }

    /** A notification; to maps each recipient's uid to when they saw it (0: not yet). */
    private static final class Note {
        String id, tid, type, msg, vc, titleEn, titleAr, data, fileId;
        long created;
        final Map<String, Long> to = new LinkedHashMap<>();
    }

    /** A trip or visa request, or a package reservation (tid set) that holds seats while pending. */
    private static final class Req {
        String id, uid, tid, rsource, details, paymentId, invoice, method, status = "pending";
        long time;
        int travelers;
        double total, advance, amount;
        final Map<String, Integer> counts = new LinkedHashMap<>();
    }

    private static final class Receipt {
        String id, uid, no, tid;
        double amount;
        long date;
    }

    /** Stored bytes; an image without data is a generated solid colour. owner null: public. */
    private static final class FileRec {
        String type, owner;
        byte[] data;
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** A refusal whose message goes back as {"status":"error"}. */
    private static final class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    /** One request: path parts after /api/, query and form fields, the uploaded file, the user. */
    private final class Call {
        final HttpExchange ex;
        final String path;
        final String[] parts;
        final Map<String, Object> q = new HashMap<>(), form = new HashMap<>();
        final boolean ar;
        byte[] upload;
        String uploadType;
        final User user;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            path = ex.getRequestURI().getPath();
            parts = path.startsWith("/api/") ? path.substring(5).split("/") : new String[0];
            fields(ex.getRequestURI().getRawQuery(), q);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
            } else {
                fields(new String(body, StandardCharsets.UTF_8), form);
            }
            ar = "ar".equals(q.get("lang"));
            user = sessions.get(str(q, "session"));
        }

        String arg(int i) {
            return parts.length > i ? parts[i] : "";
        }

        String t(String en, String arabic) {
            return ar ? arabic : en;
        }

        String base() {
            return "http://" + ex.getRequestHeaders().getFirst("Host");
        }

        String fileUrl(String id, String size) {
            return base() + "/view-file.php?id=" + id + "&size=" + size;
        }

        void multipart(byte[] body, String boundary) {
            byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, sep, 0);
            while (pos >= 0 && pos + sep.length + 2 <= body.length && body[pos + sep.length] != '-') {
                int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int next = head < 0 ? -1 : indexOf(body, sep, head);
                if (next < 0) {
                    return;
                }
                String headers = new String(body, pos, head - pos, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
                Matcher name = PART_NAME.matcher(headers), type = PART_TYPE.matcher(headers);
                if (headers.contains("filename=")) {
                    if (upload == null) {
                        upload = data;
                        uploadType = type.find() ? type.group(1).trim() : "application/octet-stream";
                    }
                } else if (name.find()) {
                    form.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }
    }

    private ApiServer(HttpServer http, Map<String, Object> seed) {
        this.http = http;
        this.seed = seed;
        account = str(seed, "account");
        for (Map<String, Object> u : list(seed, "users")) {
            User user = user(str(u, "country_code"), str(u, "mobile"));
            user.nameEn = str(u, "name_en");
            user.nameAr = str(u, "name_ar");
            user.role = str(u, "role");
            user.manages.addAll(strings(u.get("manages")));
            user.travels.addAll(strings(u.get("travels")));
            for (Map<String, Object> r : list(u, "receipts")) {
                Receipt receipt = new Receipt();
                receipt.id = id();
                receipt.uid = user.uid;
                receipt.no = str(r, "receiptNo");
                receipt.tid = str(r, "trip");
                receipt.amount = dbl(r.get("amount"));
                receipt.date = now() - num(r.get("days_ago")) * 86400L;
                receipts.put(receipt.id, receipt);
            }
        }
        LocalDate today = LocalDate.now();
        for (Map<String, Object> t : list(seed, "trips")) {
            Trip trip = new Trip();
            trip.id = str(t, "tid");
            trip.seed = t;
            trip.departure = today.plusDays(num(t.get("departure")));
            trip.arrival = today.plusDays(num(t.get("arrival")));
            trip.seats = num(t.get("seats"));
            trip.canRate = "yes".equals(t.get("can_rate"));
            trip.photo = file("image/png", null, null);
            for (int i = 0; i < num(t.get("photos")); i++) {
                trip.photos.add(file("image/png", null, null));
            }
            long start = epoch(trip.departure);
            for (Map<String, Object> p : list(t, "program")) {
                Program row = program(trip, str(p, "country"), str(p, "destination"), num(p.get("days")),
                        num(p.get("nights")), start);
                start += row.days.size() * 86400L;
                List<?> plan = (List<?>) p.get("plan");
                for (int i = 0; plan != null && i < plan.size() && i < row.days.size(); i++) {
                    row.days.get(i).description = str((List<?>) plan.get(i), 0);
                    row.days.get(i).meals = num(((List<?>) plan.get(i)).get(1));
                }
            }
            for (Map<String, Object> r : list(t, "ratings")) {
                User by = users.get(str(r, "user"));
                trip.ratings.add(map("id", id(), "uid", by.uid, "name_en", by.nameEn, "name_ar", by.nameAr,
                        "comment", str(r, "comment"), "rate", str(r, "rate")));
            }
            trips.put(trip.id, trip);
        }
        for (Map<String, Object> g : list(seed, "guides")) {
            g.put("photo", file("image/png", null, null));
            for (Map<String, Object> comment : list(g, "comments")) {
                comment.put("id", id());
            }
        }
        for (Map<String, Object> n : list(seed, "news")) {
            n.put("image", file("image/png", null, null));
        }
    }

    /** Starts a server on 127.0.0.1 at port (0: any free port) with the seeded state. */
    @SuppressWarnings("unchecked")
    public static ApiServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        InputStream in = ApiServer.class.getResourceAsStream("/server/seed.json");
        if (in == null) {
            Path file = Paths.get("stubs", "server", "seed.json");
            try {
                Path beside = Paths.get(ApiServer.class.getResource("ApiServer.class").toURI()).resolveSibling("seed.json");
                file = Files.exists(beside) ? beside : file;
            } catch (Exception notAFile) {
                // the class is not a plain file: use the project's copy
            }
            in = Files.newInputStream(file);
        }
        Map<String, Object> seed;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(reader, Map.class);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http, seed);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("api.port", "8080"));
        ApiServer server = start(port);
        System.out.println("API stand-in listening on http://127.0.0.1:" + server.port() + "/api");
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(new Call(ex));
        } catch (Exception e) {
            LOG.log(Level.WARNING, "request failed: " + ex.getRequestURI(), e);
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        // One request per connection: the clients keep no pooled connection to a test's server.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Call c) throws IOException {
        if (c.path.equals("/view-file.php")) {
            FileRec f = files.get(str(c.q, "id"));
            String[] size = str(c.q, "size").split("x");
            if (f == null || f.owner != null || !f.type.startsWith("image/")) {
                return new Reply(404, "text/plain", new byte[0]);
            }
            return size.length == 2 ? new Reply(200, "image/png", image(str(c.q, "id"), f,
                    Math.min(num(size[0]), 2000), Math.min(num(size[1]), 2000))) : fileReply(str(c.q, "id"), f);
        }
        if (c.parts.length < 2) {
            return new Reply(404, "text/plain", new byte[0]);
        }
        try {
            if (!account.equals(c.q.get("account"))) {
                throw new Failure("Unknown account");
            }
            return endpoint(c, c.parts[0] + "/" + c.parts[1]);
        } catch (Failure | NumberFormatException | ClassCastException | NullPointerException
                 | com.google.gson.JsonParseException e) {
            String msg = e instanceof Failure ? e.getMessage() : c.t("Invalid request", "طلب غير صالح");
            return json(map("status", "error", "errors", Collections.singletonList(msg), "msg", msg));
        }
    }

    @SuppressWarnings("unchecked")
    private Reply endpoint(Call c, String ep) throws IOException {
        String arg = c.arg(2);
        switch (ep) {
            case "pub/register":
                return register(c);
            case "pub/verify": {
                Map<String, Object> reg = pending.remove(str(c.form, "hash").trim());
                if (reg == null || !account.equals(c.form.get("account"))) {
                    throw new Failure(c.t("Wrong verification code", "رمز التحقق غير صحيح"));
                }
                User user = users.get(str(reg, "cc") + str(reg, "mobile"));
                if (user == null) {
                    user = user(str(reg, "cc"), str(reg, "mobile"));
                    user.nameEn = user.nameAr = str(reg, "name");
                }
                if (reg.get("birthday") != null) {
                    user.birthday = str(reg, "birthday");
                }
                String session = String.format("%016x%016x", random.nextLong(), random.nextLong());
                sessions.put(session, user);
                return ok("session", session, "uid", user.uid, "account", account, "uname", user.mobile,
                        "name_en", user.nameEn, "name_ar", user.nameAr, "email", "", "role", user.role);
            }
            case "pub/logout":
                if (c.user != null && c.user.uid.equals(c.form.get("contact_id"))) {
                    sessions.remove(str(c.q, "session"));
                    return ok();
                }
                throw new Failure("Not logged in");
            case "general/getNews": {
                List<Object> news = new ArrayList<>();
                for (Map<String, Object> n : list(seed, "news")) {
                    news.add(map("image", c.fileUrl(str(n, "image"), "1000x500"), "full", str(n, c.t("full_en", "full_ar"))));
                }
                return ok("news", news);
            }
            case "app/getDashboardItems": {
                List<Object> grid = new ArrayList<>();
                for (Map<String, Object> item : list(seed, "grid")) {
                    Map<String, Object> row = new LinkedHashMap<>(item);
                    row.put("m_data", gson.toJson(item.get("m_data")));
                    grid.add(row);
                }
                return ok("grid", grid);
            }
            case "general/getSocial":
                return ok("social", Collections.singletonList(seed.get("social")));
            case "app/getMobileAppElementsSetting":
                return ok("show_trips_titles", str((Map<String, Object>) seed.get("settings"), "show_trips_titles"));
            case "travel/getTermsAndConditions":
                return ok("terms", map("terms_and_conditions", str((Map<String, Object>) seed.get("terms"), c.t("en", "ar"))));
            case "general/getCountries":
                return ok("countries", list(seed, "countries"));
            case "general/showRateGuide":
                return ok("enRate", str(seed, "rate_guides"));
            case "travel/getTourGuides": {
                List<Object> guides = new ArrayList<>();
                for (Map<String, Object> g : list(seed, "guides")) {
                    double sum = 0;
                    for (Map<String, Object> comment : list(g, "comments")) {
                        sum += dbl(comment.get("rate"));
                    }
                    int n = list(g, "comments").size();
                    guides.add(map("id", str(g, "id"), "name_en", str(g, "name_en"), "name_ar", str(g, "name_ar"),
                            "photo", c.fileUrl(str(g, "photo"), "300x300"),
                            "rate", n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n)));
                }
                return ok("guides", guides.isEmpty() ? 0 : guides);
            }
            case "travel/tourGuidesRating": {
                List<Object> comments = new ArrayList<>();
                for (Map<String, Object> comment : list(guide(arg), "comments")) {
                    comments.add(map("id", str(comment, "id"), "comment", str(comment, "comment"), "rate", str(comment, "rate")));
                }
                return ok("comments", comments);
            }
            case "travel/getVisaData": {
                Map<String, Object> visa = (Map<String, Object>) seed.get("visa");
                List<Object> categories = new ArrayList<>(), countries = new ArrayList<>();
                for (Map<String, Object> cat : list(visa, "categories")) {
                    categories.add(map("cid", str(cat, "cid"), "ctitle_en", str(cat, "ctitle_en"), "ctitle_ar", str(cat, "ctitle_ar")));
                }
                for (String cid : strings(visa.get("countries"))) {
                    Map<String, Object> country = country(cid);
                    countries.add(map("country_id", cid, "name_en", str(country, "name_en"), "name_ar", str(country, "name_ar")));
                }
                return ok("categories", categories.isEmpty() ? 0 : categories, "countries", countries.isEmpty() ? 0 : countries);
            }
            case "travel/getVisaCategorySettings":
                visaCountry(arg);
                return ok("settings", map("min_days", str(visaCategory(c.arg(3)), "min_days")));
            case "travel/getTripsCategories": {
                List<Object> categories = new ArrayList<>();
                for (Map<String, Object> cat : list(seed, "trip_categories")) {
                    List<Object> open = new ArrayList<>();
                    for (String tid : strings(cat.get("trips"))) {
                        if (isOpen(trip(tid))) {
                            open.add(tripJson(c, trip(tid)));
                        }
                    }
                    if (!open.isEmpty()) {
                        categories.add(map("id", str(cat, "id"), "title_en", str(cat, "title_en"), "title_ar", str(cat, "title_ar"), "trips", open));
                    }
                }
                return ok("categories", categories);
            }
            case "travel/getTrips": {
                List<Object> open = new ArrayList<>();
                for (Trip trip : trips.values()) {
                    if (isOpen(trip)) {
                        open.add(tripJson(c, trip));
                    }
                }
                return ok("trips", open);
            }
            case "travel/getSeats":
                return ok("seats", seatsLeft(trip(arg)));
            case "files/getFile": {
                FileRec f = files.get(arg);
                if (f == null || (f.owner != null && (c.user == null || !f.owner.equals(c.user.uid)))) {
                    return new Reply(404, "text/plain", new byte[0]);
                }
                return fileReply(arg, f);
            }
            case "payment/pay":
            case "payment/failed": {
                Req r = null;
                for (Req each : requests.values()) {
                    if (arg.equals(each.paymentId)) {
                        r = each;
                    }
                }
                if (r == null) {
                    return page(c, 404, c.t("Payment", "الدفع"), c.t("Unknown payment.", "عملية دفع غير معروفة."));
                }
                if (ep.equals("payment/failed")) {
                    if (r.status.equals("pending")) {
                        r.status = "failed";
                    }
                    return page(c, 200, c.t("Payment not completed", "لم يكتمل الدفع"), c.t("Nothing was paid. The reservation was released.",
                            "لم يتم دفع أي مبلغ، وتم إلغاء الحجز."));
                }
                String failed = c.base() + "/api/payment/failed/" + arg + "?" + c.ex.getRequestURI().getRawQuery();
                return page(c, 200, c.t("Payment", "الدفع"), table(invoiceRows(r)) + "<p>"
                        + c.t("No payment can be made here: this server has no payment service.",
                        "لا يمكن الدفع هنا: لا توجد خدمة دفع على هذا الخادم.") + "</p><p><a href=\"" + esc(failed) + "\">"
                        + c.t("Back", "رجوع") + "</a></p>");
            }
            default:
                break;
        }
        if (c.user == null) {
            throw new Failure(c.t("Please register first", "يرجى التسجيل أولاً"));
        }
        User me = c.user;
        switch (ep) {
            case "users/updatePlayerId":
                me.playerId = required(c.form, "player_id");
                return ok();
            case "notifications/getNotifications": {
                List<Object> list = new ArrayList<>();
                int unseen = 0;
                for (Note n : notes) {
                    if (n.to.containsKey(me.uid)) {
                        boolean seen = n.to.get(me.uid) > 0;
                        unseen += seen ? 0 : 1;
                        list.add(0, map("id", n.id, "msg", n.msg, "created_at", String.valueOf(n.created), "seen", seen ? "yes" : "no",
                                "m_viewController", n.vc, "m_title_en", n.titleEn, "m_title_ar", n.titleAr, "m_data", n.data,
                                "file_id", n.fileId));
                    }
                }
                return ok("notifications", list.isEmpty() ? 0 : list, "notifications_count", String.valueOf(unseen));
            }
            case "notifications/markAsSeen": {
                Note n = note(arg);
                if (!n.to.containsKey(me.uid)) {
                    throw new Failure("Unknown notification");
                }
                if (n.to.get(me.uid) == 0) {
                    n.to.put(me.uid, now());
                }
                return ok();
            }
            case "notifications/getNotificationDetails": {
                Note n = note(arg);
                managed(me, n.tid);
                List<Object> yes = new ArrayList<>(), no = new ArrayList<>();
                for (Map.Entry<String, Long> e : n.to.entrySet()) {
                    User u = byUid(e.getKey());
                    (e.getValue() > 0 ? yes : no).add(map("name_en", u.nameEn, "name_ar", u.nameAr, "country", u.cc, "mobile1", u.mobile,
                            "seen_at", e.getValue() > 0 ? String.valueOf(e.getValue()) : null));
                }
                return ok("notification_details", map("yes", yes, "no", no));
            }
            case "notifications/getTripNotifications": {
                managed(me, arg);
                List<Object> list = new ArrayList<>();
                for (Note n : notes) {
                    if (arg.equals(n.tid)) {
                        int seen = 0;
                        for (long at : n.to.values()) {
                            seen += at > 0 ? 1 : 0;
                        }
                        list.add(0, map("id", n.id, "type", n.type, "msg", n.msg, "created_at", String.valueOf(n.created),
                                "m_title_en", n.titleEn, "m_title_ar", n.titleAr, "seen_count", String.valueOf(seen),
                                "recipients_count", String.valueOf(n.to.size())));
                    }
                }
                return ok("notifications", list);
            }
            case "notifications/sendTripNotification": {
                Trip trip = managed(me, arg);
                String type = str(c.form, "type"), msg = required(c.form, "msg");
                String data = gson.toJson(map("tripId", trip.id));
                String vc = type.equals("evaluation") ? "MyTripEvaluationViewController"
                        : type.equals("photos") ? "MyTripGalleryViewController" : "UserNotificationsViewController";
                if (!Arrays.asList("evaluation", "photos", "general").contains(type)) {
                    throw new Failure("Unknown notification type");
                }
                return ok("id", tripNote(trip, type, vc, data, msg).id);
            }
            case "requests/sendRequest": {
                Map<String, Object> details = (Map<String, Object>) c.form.get("rdetails");
                String rsource = required(c.form, "rsource");
                if (rsource.equals("app_visa_request")) {
                    required(details, "visa_count");
                    visaCountry(str(details, "country"));
                    LocalDate earliest = LocalDate.now().plusDays(num(visaCategory(str(details, "request_type")).get("min_days")));
                    if (date(required(details, "leaving_on")).isBefore(earliest)) {
                        throw new Failure(c.t("Departure is too soon for this visa", "موعد السفر قريب جدًا لهذه التأشيرة"));
                    }
                } else if (rsource.equals("app_trip_request")) {
                    country(str(details, "from"));
                    country(str(details, "to1"));
                    required(details, "adults");
                } else {
                    throw new Failure("Unknown request source");
                }
                if (date(required(details, "returning_on")).isBefore(date(required(details, "leaving_on")))) {
                    throw new Failure(c.t("Return is before departure", "موعد العودة قبل موعد السفر"));
                }
                Req r = request(me, rsource, gson.toJson(details));
                note(null, "request", "RequestDetailsViewController", "My requests", "طلباتي",
                        gson.toJson(map("requestId", r.id)), null, c.t("Your request No. " + r.id + " has been received.",
                                "تم استلام طلبك رقم " + r.id + "."), Collections.singleton(me.uid));
                return ok("id", r.id);
            }
            case "requests/getRequests": {
                List<Object> list = new ArrayList<>();
                for (Req r : requests.values()) {
                    if (r.uid.equals(me.uid)) {
                        list.add(0, map("tid", r.id, "rsource", r.rsource, "rdetails", r.details, "rtime", String.valueOf(r.time),
                                "status", r.status));
                    }
                }
                return ok("requests", list.isEmpty() ? 0 : list);
            }
            case "requests/requestDetails": {
                Req r = ownRequest(me, arg);
                List<String[]> rows = new ArrayList<>();
                rows.add(new String[]{c.t("Request No.", "رقم الطلب"), r.id});
                rows.add(new String[]{c.t("Date", "التاريخ"), dmy(r.time)});
                rows.add(new String[]{c.t("Status", "الحالة"), r.status});
                if (r.tid != null) {
                    rows.addAll(invoiceRows(r));
                } else {
                    Map<String, Object> details = gson.fromJson(r.details, Map.class);
                    for (Map.Entry<String, Object> e : details.entrySet()) {
                        String v = str(details, e.getKey());
                        Map<String, Object> named = e.getKey().matches("from|to\\d|country") && !v.isEmpty() ? country(v)
                                : e.getKey().equals("request_type") ? visaCategory(v) : null;
                        rows.add(new String[]{e.getKey(), named == null ? v : str(named, c.t("name_en", "name_ar"))
                                + str(named, c.t("ctitle_en", "ctitle_ar"))});
                    }
                }
                return page(c, 200, r.tid != null ? c.t("Package reservation", "حجز رحلة") : r.rsource.equals("app_visa_request")
                        ? c.t("Visa request", "طلب تأشيرة") : c.t("Trip request", "طلب رحلة"), table(rows));
            }
            case "orders/getInvoice": {
                Req r = ownRequest(me, arg);
                if (r.tid == null) {
                    throw new Failure("No invoice for this request");
                }
                return page(c, 200, c.t("Invoice", "فاتورة"), table(invoiceRows(r)));
            }
            case "orders/getReceipts": {
                List<Object> list = new ArrayList<>();
                for (Receipt r : receipts.values()) {
                    if (r.uid.equals(me.uid)) {
                        list.add(0, map("id", r.id, "receiptNo", r.no, "paymentDate", String.valueOf(r.date)));
                    }
                }
                return ok("receipts", list.isEmpty() ? 0 : list);
            }
            case "orders/getReceipt": {
                Receipt r = receipts.get(arg);
                if (r == null || !r.uid.equals(me.uid)) {
                    throw new Failure("Unknown receipt");
                }
                return new Reply(200, "application/pdf", pdf(Arrays.asList("Receipt No. " + r.no, "Name: " + me.nameEn,
                        "Mobile: +" + me.cc + me.mobile, "Trip: " + str(trip(r.tid).seed, "title_en"),
                        "Amount paid: " + money(r.amount), "Payment date: " + dmy(r.date))));
            }
            case "requests/sendPackageRequest":
                return reserve(c, me);
            case "requests/cancelPackageRequest": {
                Req r = ownRequest(me, arg);
                if (r.tid == null || !r.status.equals("pending")) {
                    throw new Failure("This reservation cannot be cancelled");
                }
                r.status = "cancelled";
                return ok("seats", seatsLeft(trip(r.tid)));
            }
            case "trips/getTravelerTrips":
                return tripLists(c, me.travels);
            case "trips/getManagedTrips":
                return tripLists(c, me.manages);
            case "trips/tripCounters": {
                Trip trip = joined(me, arg);
                int sent = 0;
                for (Note n : notes) {
                    sent += arg.equals(n.tid) ? 1 : 0;
                }
                return ok("photos_count", String.valueOf(trip.photos.size()), "programs_count", String.valueOf(trip.program.size()),
                        "travelers_count", String.valueOf(travelers(trip).size()), "notifications_count", String.valueOf(sent));
            }
            case "trips/tripProgram": {
                Trip trip = joined(me, arg);
                List<Object> rows = new ArrayList<>();
                for (Program p : trip.program) {
                    rows.add(map("id", p.id, "country", p.country, "destination", p.destination, "days", String.valueOf(p.days.size()),
                            "no_nights", String.valueOf(p.nights), "start_day", String.valueOf(p.start)));
                }
                List<Object> countries = new ArrayList<>();
                for (Map<String, Object> country : list(seed, "countries")) {
                    countries.add(map("cid", str(country, "cid"), "name_en", str(country, "name_en"), "name_ar", str(country, "name_ar")));
                }
                boolean rated = false;
                for (Map<String, Object> rating : trip.ratings) {
                    rated |= me.uid.equals(rating.get("uid"));
                }
                return ok("trip_program", rows.isEmpty() ? null : rows, "countries", countries, "destinations", list(seed, "destinations"),
                        "trip", map("tid", trip.id, "title", str(trip.seed, c.t("title_en", "title_ar")),
                                "can_rate", trip.canRate ? "yes" : "no",
                                "traveler_can_rate", trip.canRate && me.travels.contains(trip.id) && !rated ? "yes" : "no"));
            }
            case "trips/getProgramDays": {
                Program p = program(arg);
                joined(me, p.tid);
                List<Object> days = new ArrayList<>();
                for (int i = 0; i < p.days.size(); i++) {
                    Day d = p.days.get(i);
                    days.add(map("id", d.id, "start_day", dmy(p.start + i * 86400L), "description", d.description,
                            "breakfast", (d.meals & 1) > 0 ? "yes" : "no", "lunch", (d.meals & 2) > 0 ? "yes" : "no",
                            "dinner", (d.meals & 4) > 0 ? "yes" : "no"));
                }
                return ok("program_days", days);
            }
            case "trips/updateProgram":
            case "trips/addProgram": {
                boolean add = ep.equals("trips/addProgram");
                Program p = add ? null : program(arg);
                Trip trip = managed(me, add ? arg : p.tid);
                int days = num(required(c.form, "days")), nights = num(required(c.form, "no_of_nights"));
                if (days < 1 || days > 30 || nights < 0 || nights > 30) {
                    throw new Failure("Days and nights must be between 1 and 30");
                }
                String country = str(country(str(c.form, "country")), "cid");
                String destination = str(c.form, "destination");
                if (list(seed, "destinations").stream().noneMatch(d -> destination.equals(d.get("id")))) {
                    throw new Failure("Unknown destination");
                }
                if (add) {
                    long start = epoch(trip.departure);
                    for (Program row : trip.program) {
                        start = Math.max(start, row.start + row.days.size() * 86400L);
                    }
                    p = program(trip, country, destination, days, nights, start);
                } else {
                    p.country = country;
                    p.destination = destination;
                    p.nights = nights;
                    p.start = Long.parseLong(required(c.form, "start_day"));
                    resize(p, days);
                }
                return ok("id", p.id);
            }
            case "trips/deleteProgram": {
                Program p = program(arg);
                managed(me, p.tid).program.remove(p);
                programs.remove(p.id);
                return ok();
            }
            case "trips/updateProgramDays": {
                Program p = program(arg);
                managed(me, p.tid);
                Map<String, Object> data = gson.fromJson(required(c.form, "data"), Map.class);
                for (Day d : p.days) {
                    Map<String, Object> row = (Map<String, Object>) data.get(d.id);
                    if (row != null) {
                        d.description = str(row, "description");
                        d.meals = num(row.get("meals")) & 7;
                    }
                }
                return ok();
            }
            case "trips/sendNotificationToTravelers": {
                Trip trip = managed(me, arg);
                trip.canRate = !"0".equals(required(c.form, "can_rate"));
                if (trip.canRate) {
                    tripNote(trip, "evaluation", "MyTripEvaluationViewController", gson.toJson(map("tripId", trip.id)),
                            "Please rate your trip: " + str(trip.seed, "title_en"));
                }
                return ok("can_rate", trip.canRate ? "yes" : "no");
            }
            case "trips/tripTravelers": {
                List<Object> list = new ArrayList<>();
                for (User u : travelers(managed(me, arg))) {
                    list.add(map("name_en", u.nameEn, "name_ar", u.nameAr, "mobile1", u.mobile, "country_code", u.cc));
                }
                return ok("trip_travelers", list);
            }
            case "trips/uploadPhoto": {
                Trip trip = managed(me, arg);
                if (c.upload == null || ImageIO.read(new ByteArrayInputStream(c.upload)) == null) {
                    throw new Failure("Not an image");
                }
                String id = file(c.uploadType.startsWith("image/") ? c.uploadType : "image/jpeg", null, c.upload);
                trip.photos.add(id);
                return ok("id", id);
            }
            case "trips/tripPhotos": {
                List<String> photos = joined(me, arg).photos;
                return ok("photos", photos.isEmpty() ? null : photos);
            }
            case "trips/addTripEvaluation": {
                Trip trip = trip(arg);
                for (Map<String, Object> rating : trip.ratings) {
                    if (me.uid.equals(rating.get("uid"))) {
                        throw new Failure(c.t("You have already rated this trip.", "لقد قيّمت هذه الرحلة من قبل."));
                    }
                }
                if (!trip.canRate || !me.travels.contains(arg)) {
                    throw new Failure(c.t("This trip cannot be rated now.", "لا يمكن تقييم هذه الرحلة الآن."));
                }
                trip.ratings.add(map("id", id(), "uid", me.uid, "name_en", me.nameEn, "name_ar", me.nameAr,
                        "comment", str(c.form, "comment"), "rate", rating(c)));
                return ok("msg", c.t("Thank you, your evaluation has been submitted.", "شكرًا لك، تم إرسال تقييمك."));
            }
            case "trips/getTripRatings":
                return ok("comments", managed(me, arg).ratings);
            case "travel/addTourGuideComment":
                list(guide(arg), "comments").add(map("id", id(), "comment", required(c.form, "comment"), "rate", rating(c)));
                return ok("msg", c.t("Thank you, your evaluation has been submitted.", "شكرًا لك، تم إرسال تقييمك."));
            default:
                return new Reply(404, "application/json", gson.toJson(map("status", "error", "errors",
                        Collections.singletonList("Unknown endpoint " + ep))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Reply register(Call c) {
        List<String> errors = new ArrayList<>();
        String name = str(c.form, "name").trim(), mobile = str(c.form, "mobile").trim(), cc = str(c.form, "countryCode").trim();
        if (name.isEmpty() || name.length() > 60) {
            errors.add(c.t("Please enter your name", "يرجى إدخال الاسم"));
        }
        if (!mobile.matches("\\d{6,12}")) {
            errors.add(c.t("Please enter a valid mobile number", "يرجى إدخال رقم جوال صحيح"));
        }
        if (!cc.matches("\\d{1,4}")) {
            errors.add(c.t("Please choose your country", "يرجى اختيار الدولة"));
        }
        if (!account.equals(c.form.get("account"))) {
            errors.add("Unknown account");
        }
        Object birthday = c.form.get("birthday");
        try {
            if (birthday != null && date(birthday.toString()).isAfter(LocalDate.now())) {
                errors.add(c.t("The birthday is in the future", "تاريخ الميلاد في المستقبل"));
            }
        } catch (Failure e) {
            errors.add(c.t("The birthday is not a valid date", "تاريخ الميلاد غير صحيح"));
        }
        if (!errors.isEmpty()) {
            return json(map("status", "error", "errors", errors));
        }
        pending.values().removeIf(reg -> (cc + mobile).equals(str(reg, "cc") + str(reg, "mobile")));
        String code;
        do {
            code = String.valueOf(100001 + random.nextInt(899998));
        } while (pending.containsKey(code));
        pending.put(code, map("name", name, "mobile", mobile, "cc", cc, "birthday", birthday));
        LOG.info("SMS to " + mobile + ": " + code);
        return ok();
    }

    /** sendPackageRequest: prices and seats are worked out here from the trip, not taken from the app. */
    @SuppressWarnings("unchecked")
    private Reply reserve(Call c, User me) throws IOException {
        Trip trip = trip(required(c.form, "trip_id"));
        if (!isOpen(trip)) {
            throw new Failure("This trip is closed");
        }
        Map<String, Object> details = gson.fromJson(required(c.form, "rdetails"), Map.class);
        Map<String, Object> wanted = (Map<String, Object>) details.get("trevelers");
        Req r = new Req();
        for (Map<String, Object> cat : list(trip.seed, "categories")) {
            int n = wanted.containsKey(str(cat, "cid")) ? num(wanted.get(str(cat, "cid"))) : 0;
            if (n > 0) {
                r.counts.put(str(cat, "cid"), n);
                r.travelers += n;
                r.total += n * dbl(cat.get("price"));
                r.advance += n * dbl(cat.get("advance_price"));
            }
        }
        if (r.travelers == 0) {
            throw new Failure(c.t("Select one traveler or more", "اختر مسافرًا واحدًا أو أكثر"));
        }
        if (r.travelers > seatsLeft(trip)) {
            throw new Failure(c.t("Not enough seats left", "لا توجد مقاعد كافية"));
        }
        r.method = str(details, "payment_method");
        r.amount = dbl(details.get("amount"));
        if (!"enabled".equals(trip.seed.get(r.method)) || r.amount < r.advance - 0.01 || r.amount > r.total + 0.01) {
            throw new Failure("Payment method or amount not accepted");
        }
        Req made = request(me, "app_package_request", gson.toJson(details));
        made.tid = trip.id;
        made.counts.putAll(r.counts);
        made.travelers = r.travelers;
        made.total = r.total;
        made.advance = r.advance;
        made.amount = r.amount;
        made.method = r.method;
        made.paymentId = id();
        List<String> lines = new ArrayList<>();
        for (String[] row : invoiceRows(made)) {
            lines.add(row[0] + ": " + row[1]);
        }
        made.invoice = file("application/pdf", me.uid, pdf(lines));
        note(null, "reservation", "FileViewerViewController", str(trip.seed, "title_en"), str(trip.seed, "title_ar"), "{}",
                made.invoice, c.t("Your seats on " + str(trip.seed, "title_en") + " are held: invoice No. " + made.id,
                        "تم حجز مقاعدك في " + str(trip.seed, "title_ar") + ": فاتورة رقم " + made.id), Collections.singleton(me.uid));
        return ok("request", map("payment_id", made.paymentId, "request_id", made.id));
    }

    // ---- state helpers

    private String id() {
        return String.valueOf(nextId++);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long epoch(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static String dmy(long seconds) {
        return DMY.format(Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()));
    }

    private static LocalDate date(String dmy) {
        try {
            return LocalDate.parse(dmy, DMY);
        } catch (RuntimeException e) {
            throw new Failure("Bad date " + dmy);
        }
    }

    private User user(String cc, String mobile) {
        User user = new User();
        user.uid = id();
        user.cc = cc;
        user.mobile = mobile;
        users.put(cc + mobile, user);
        return user;
    }

    private User byUid(String uid) {
        return users.values().stream().filter(u -> u.uid.equals(uid)).findFirst().orElseThrow(() -> new Failure("Unknown user"));
    }

    private String file(String type, String owner, byte[] data) {
        FileRec f = new FileRec();
        f.type = type;
        f.owner = owner;
        f.data = data;
        String id = id();
        files.put(id, f);
        return id;
    }

    private Program program(Trip trip, String country, String destination, int days, int nights, long start) {
        Program p = new Program();
        p.id = id();
        p.tid = trip.id;
        p.country = country;
        p.destination = destination;
        p.nights = nights;
        p.start = start;
        resize(p, days);
        trip.program.add(p);
        programs.put(p.id, p);
        return p;
    }

    /** Keeps the days a row already has and adds or drops days at its end. */
    private void resize(Program p, int days) {
        while (p.days.size() < days) {
            Day d = new Day();
            d.id = id();
            p.days.add(d);
        }
        p.days.subList(days, p.days.size()).clear();
    }

    private Req request(User me, String rsource, String details) {
        Req r = new Req();
        r.id = id();
        r.uid = me.uid;
        r.rsource = rsource;
        r.details = details;
        r.time = now();
        requests.put(r.id, r);
        return r;
    }

    private Note note(String tid, String type, String vc, String titleEn, String titleAr, String data, String fileId,
                      String msg, Collection<String> to) {
        Note n = new Note();
        n.id = id();
        n.tid = tid;
        n.type = type;
        n.vc = vc;
        n.titleEn = titleEn;
        n.titleAr = titleAr;
        n.data = data;
        n.fileId = fileId;
        n.msg = msg;
        n.created = now();
        for (String uid : to) {
            n.to.put(uid, 0L);
        }
        notes.add(n);
        return n;
    }

    /** A manager's notification to every traveler of the trip. */
    private Note tripNote(Trip trip, String type, String vc, String data, String msg) {
        List<String> to = new ArrayList<>();
        for (User u : travelers(trip)) {
            to.add(u.uid);
        }
        return note(trip.id, type, vc, str(trip.seed, "title_en"), str(trip.seed, "title_ar"), data, null, msg, to);
    }

    private List<User> travelers(Trip trip) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.travels.contains(trip.id)) {
                list.add(u);
            }
        }
        return list;
    }

    /** Seats left: the trip's seats less those held by pending reservations. */
    private int seatsLeft(Trip trip) {
        int left = trip.seats;
        for (Req r : requests.values()) {
            left -= trip.id.equals(r.tid) && r.status.equals("pending") ? r.travelers : 0;
        }
        return left;
    }

    private static boolean isOpen(Trip trip) {
        return !trip.departure.isBefore(LocalDate.now());
    }

    private Trip trip(String tid) {
        Trip trip = trips.get(tid);
        if (trip == null) {
            throw new Failure("Unknown trip");
        }
        return trip;
    }

    private Trip managed(User me, String tid) {
        if (!me.manages.contains(tid)) {
            throw new Failure("You do not manage this trip");
        }
        return trip(tid);
    }

    private Trip joined(User me, String tid) {
        if (!me.manages.contains(tid) && !me.travels.contains(tid)) {
            throw new Failure("You are not on this trip");
        }
        return trip(tid);
    }

    private Program program(String id) {
        Program p = programs.get(id);
        if (p == null) {
            throw new Failure("Unknown program");
        }
        return p;
    }

    private Note note(String id) {
        return notes.stream().filter(n -> n.id.equals(id)).findFirst().orElseThrow(() -> new Failure("Unknown notification"));
    }

    private Req ownRequest(User me, String id) {
        Req r = requests.get(id);
        if (r == null || !r.uid.equals(me.uid)) {
            throw new Failure("Unknown request");
        }
        return r;
    }

    private Map<String, Object> find(List<Map<String, Object>> rows, String key, String value, String what) {
        return rows.stream().filter(m -> value.equals(str(m, key))).findFirst().orElseThrow(() -> new Failure("Unknown " + what));
    }

    private Map<String, Object> country(String cid) {
        return find(list(seed, "countries"), "cid", cid, "country");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> visaCategory(String cid) {
        return find(list((Map<String, Object>) seed.get("visa"), "categories"), "cid", cid, "visa category");
    }

    @SuppressWarnings("unchecked")
    private void visaCountry(String cid) {
        if (!strings(((Map<String, Object>) seed.get("visa")).get("countries")).contains(cid)) {
            throw new Failure("No visas for this country");
        }
    }

    private Map<String, Object> guide(String id) {
        return find(list(seed, "guides"), "id", id, "guide");
    }

    /** A rating of 1 to 5 (halves allowed), kept as text. */
    private static String rating(Call c) {
        double rate = dbl(required(c.form, "rating"));
        if (rate < 0.5 || rate > 5) {
            throw new Failure("The rating must be between 1 and 5");
        }
        return rate == Math.floor(rate) ? String.valueOf((int) rate) : String.valueOf(rate);
    }

    private Map<String, Object> tripJson(Call c, Trip trip) {
        List<Map<String, Object>> categories = list(trip.seed, "categories"), open = list(trip.seed, "categories_n");
        return map("tid", trip.id, "title", str(trip.seed, c.t("title_en", "title_ar")), "photo", c.fileUrl(trip.photo, "800x450"),
                "availableSeats", seatsLeft(trip), "departure", DMY.format(trip.departure), "arrival", DMY.format(trip.arrival),
                "trans_type", str(trip.seed, c.t("trans_type_en", "trans_type_ar")), "credimax", str(trip.seed, "credimax"),
                "benefit", str(trip.seed, "benefit"), "cash", str(trip.seed, "cash"),
                "categories", categories.isEmpty() ? 0 : categories, "categories_n", open.isEmpty() ? 0 : open,
                "description", str(trip.seed, c.t("description_en", "description_ar")));
    }

    private Reply tripLists(Call c, Set<String> tids) {
        List<Object> upcoming = new ArrayList<>(), archived = new ArrayList<>();
        for (String tid : tids) {
            Trip trip = trip(tid);
            (isOpen(trip) ? upcoming : archived).add(map("tid", trip.id, "title", str(trip.seed, c.t("title_en", "title_ar")),
                    "departure", String.valueOf(epoch(trip.departure)), "photo", c.fileUrl(trip.photo, "800x450")));
        }
        return ok("upcoming_trips", upcoming, "archived_trips", archived);
    }

    /** The lines of a reservation's invoice (English: the PDF's font has no Arabic). */
    private List<String[]> invoiceRows(Req r) {
        Trip trip = trip(r.tid);
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{"Invoice No.", r.id});
        rows.add(new String[]{"Trip", str(trip.seed, "title_en")});
        rows.add(new String[]{"Departure", DMY.format(trip.departure)});
        for (Map<String, Object> cat : list(trip.seed, "categories")) {
            Integer n = r.counts.get(str(cat, "cid"));
            if (n != null) {
                rows.add(new String[]{str(cat, "ctitle_en") + " x " + n, money(n * dbl(cat.get("price")))});
            }
        }
        rows.add(new String[]{"Total", money(r.total)});
        rows.add(new String[]{"Advance", money(r.advance)});
        rows.add(new String[]{"Amount due", money(r.amount)});
        rows.add(new String[]{"Payment method", r.method});
        rows.add(new String[]{"Status", r.status});
        return rows;
    }

    // ---- answers

    private Reply json(Object answer) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Reply ok(Object... pairs) {
        Map<String, Object> answer = map("status", "success");
        answer.putAll(map(pairs));
        return json(answer);
    }

    private static Reply page(Call c, int code, String title, String body) {
        String html = "<!DOCTYPE html><html dir=\"" + (c.ar ? "rtl" : "ltr") + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>"
                + "<body style=\"font-family:sans-serif\"><h2>" + esc(title) + "</h2>" + body + "</body></html>";
        return new Reply(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String table(List<String[]> rows) {
        StringBuilder html = new StringBuilder("<table border=\"1\" cellpadding=\"6\" style=\"border-collapse:collapse\">");
        for (String[] row : rows) {
            html.append("<tr><th>").append(esc(row[0])).append("</th><td>").append(esc(row[1])).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String money(double amount) {
        return String.format(Locale.US, "BHD %.3f", amount);
    }

    private Reply fileReply(String id, FileRec f) throws IOException {
        return new Reply(200, f.type, f.data != null ? f.data : image(id, f, 800, 600));
    }

    /** A PNG of at most w x h: a generated file is a solid colour per id, an upload is scaled down. */
    private static byte[] image(String id, FileRec f, int w, int h) throws IOException {
        BufferedImage img;
        BufferedImage src = f.data == null ? null : ImageIO.read(new ByteArrayInputStream(f.data));
        if (src == null) {
            img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor(Integer.parseInt(id) * 0.137f, 0.45f, 0.85f));
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
        } else {
            double scale = Math.min(1, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
            img = new BufferedImage(Math.max(1, (int) (src.getWidth() * scale)), Math.max(1, (int) (src.getHeight() * scale)),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, img.getWidth(), img.getHeight(), null);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF (Helvetica, Latin-1) with one line per entry. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 18 TL 56 780 Td");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\")
                    .replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- plain data helpers

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<>();
    }

    private static List<String> strings(Object v) {
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? "" : v.toString();
    }

    private static String str(List<?> row, int i) {
        return String.valueOf(row.get(i));
    }

    private static String required(Map<String, Object> m, String key) {
        String v = str(m, key).trim();
        if (v.isEmpty()) {
            throw new Failure("Missing " + key);
        }
        return v;
    }

    private static int num(Object v) {
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
    }

    private static double dbl(Object v) {
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(String.valueOf(v).trim());
    }

    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Form or query fields; "key[sub]=v" (loopj's encoding of a map) becomes a map under key. */
    @SuppressWarnings("unchecked")
    private static void fields(String raw, Map<String, Object> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            int open = key.indexOf('[');
            if (open > 0 && key.endsWith("]")) {
                ((Map<String, Object>) into.computeIfAbsent(key.substring(0, open), k -> new LinkedHashMap<String, Object>()))
                        .put(key.substring(open + 1, key.length() - 1), value);
            } else {
                into.put(key, value);
            }
        }
    }
}
