/*
 * Stands in for the app's server (the host of Common.getHost / getImageServer and the event-log
 * server of engine/EventLog), which can't be had. It answers every request code of RequestUrl,
 * the avatar upload, the event log, the magazine zips and book pages, the app package, the
 * pictures and the activity page, from the data set in stubs/server/data loaded at start
 * (stubs/server/README.md). Users, comments, likes, reports, votes, feedback, points, uploads
 * and events are kept in memory. Dates are "yyyy-MM-dd HH:mm:ss" in GMT, as the client reads them; every URL in
 * an answer is absolute, built from the Host the request came to.
 *
 * Run: StubServer [port, default 18080] [data folder, default stubs/server/data]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the app's HTTP API on the loopback interface. start loads the JSON data set and pictures
 * and builds each magazine issue's MIX.xml and zip once; every exchange then enters handle, which
 * asks route for a Reply and writes it. route answers files, book files and uploads itself and
 * passes every other path to api, which picks a handler by the first two path segments; route
 * wraps the result in an isSuc/message/result envelope. Handlers fail by throwing Fail, set the
 * success text in the shared message field and change the in-memory maps, so they run only while
 * holding this object's monitor.
 */
public class StubServer implements HttpHandler {

    /**
     * Used by main when no port argument is given.
     */
    public static final int DEFAULT_PORT = 18080;
    /** The one date format of every date field, in GMT. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared by now and millis, so every written and parsed date uses the same pattern, read as
     * UTC.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern(DATE_FORMAT);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String JSON = "application/json; charset=utf-8";
    /** Fixed entry time, so that an issue's zip (and its MD5) is the same at every start. */
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2024, 1, 1, 0, 0);
    /**
     * Captures the value of each img tag's first src attribute; article uses it to fill
     * ContentPics after relative sources have been made absolute.
     */
    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?src=\"([^\"]+)\"");
    /**
     * Only letters, digits, '_', '.' and '-' match, so a name with a slash never reaches
     * dataFile's read and gets a 404.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.-]+");

    private final File dataDir;
    private HttpServer http;
    private ExecutorService pool;

    /**
     * Root of site.json; its AppVersion, Configs, Splash, MagazineCover, MagazineName and
     * IsSubMagazine are read on each request.
     */
    private JsonObject site;
    /**
     * Stamped on every issue, article and ad, and the prefix of each issue's folder name.
     */
    private int magazineId;
    /**
     * Keyed by ArticleId; the linked map keeps file order, which the stable sorts keep for
     * articles with the same PublishDate.
     */
    private final Map<Integer, JsonObject> articles = new LinkedHashMap<>();
    /**
     * Keyed by vote Id; vote raises the counts inside these objects in place.
     */
    private final Map<Integer, JsonObject> votes = new HashMap<>();
    private JsonArray ads;
    /**
     * Keyed by folder name "{MagazineId}_{ItemId}", the second segment of every /magazine/ book
     * URL.
     */
    private final Map<String, Issue> issues = new LinkedHashMap<>();
    /**
     * File name in the pic folder to its bytes; also the source of every book page's picture.
     */
    private final Map<String, byte[]> pictures = new HashMap<>();
    /**
     * Keyed by UserId; newUser gives the next id as the largest id plus one.
     */
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    /**
     * Token to user id; a login adds a token and none is ever removed, so a user may hold several
     * valid tokens.
     */
    private final Map<String, Long> tokens = new HashMap<>();
    /**
     * Loaded comments followed by new ones in the order they were added; replies point to their
     * parent through ParentId.
     */
    private final List<JsonObject> comments = new ArrayList<>();
    /**
     * Uploaded pictures by the name upload gives them, served under /upload/{name}.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * Lists of recorded requests by kind, created on first use by record and read through
     * recorded.
     */
    private final Map<String, List<JsonObject>> records = new HashMap<>();

    /** One magazine issue: its data, book folder, MIX.xml, zip and the book's other resources. */
    private static final class Issue {
        /**
         * The issue's entry from magazines.json, Chapters included; magazine strips Chapters from
         * the copy it answers with.
         */
        JsonObject data;
        String folder;
        byte[] mixXml;
        byte[] zip;
        String md5;
        /**
         * Size of the zip plus the bytes of every page left out of it, given to the client as
         * MixLength.
         */
        long bookLength;
        /**
         * Filled chapter by chapter, page by page, so iteration follows the book's reading order.
         */
        final Map<String, String> pages = new LinkedHashMap<>(); // src -> placeholder picture
    }

    /** One answer: status, type, body and extra headers. */
    private static final class Reply {
        /**
         * Each Reply is built through the constructor, which always overwrites this default.
         */
        int code = 200;
        String type = JSON;
        byte[] body;
        /**
         * Set on the exchange after Content-Type, so a header here with the same name would
         * replace it.
         */
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** What a handler needs from the request. */
    private static final class Req {
        String host;
        /**
         * The path split at '/' without its leading slash: "/article/article/7" gives
         * ["article","article","7"], and "/" gives [""].
         */
        String[] seg;
        JsonObject body;
        String token;
        String ip;
    }

    /** Thrown for an answer of isSuc false with this message. */
    private static final class Fail extends RuntimeException {
        /**
         * route turns this into an envelope with isSuc false and this message; as a
         * RuntimeException it is caught before the generic parameter-error case.
         */
        Fail(String message) {
            super(message);
        }
    }

    private StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Loads the data set and starts listening on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(dataDir);
        s.load();
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s);
        // A cached pool runs each exchange on its own thread, but the handlers still take turns on
        // this object's monitor; daemon threads let an embedding JVM exit without calling stop.
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public int getPort() {
        // The port actually bound, which is how a caller learns the port when start was given 0.
        return http.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes the listener without waiting for open exchanges; shutdownNow then
        // interrupts the worker threads.
        http.stop(0);
        pool.shutdownNow();
    }

    /** What was recorded so far: "feedback", "likes", "reports", "votes", "points", "events" or "uploads". */
    public synchronized List<JsonObject> recorded(String kind) {
        // Copied under the same monitor record writes under; the list is new, but its objects are
        // the stored records.
        return new ArrayList<>(records.getOrDefault(kind, List.of()));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = start(port, data);
        System.out.println("Stub server on http://127.0.0.1:" + s.getPort() + " serving " + data.getAbsolutePath());
        // Joining the main thread on itself blocks forever, which keeps the JVM alive while the
        // daemon workers serve.
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ data

    private JsonElement read(String name) throws IOException {
        // Gson parses leniently here, so the files may start with // comments.
        return JsonParser.parseString(Files.readString(new File(dataDir, name).toPath(), StandardCharsets.UTF_8));
    }

    private void load() throws IOException {
        // site.json comes first, because buildIssue needs magazineId for the folder names.
        site = read("site.json").getAsJsonObject();
        magazineId = site.get("MagazineId").getAsInt();
        File[] pics = new File(dataDir, "pic").listFiles();
        // listFiles gives null when the pic folder is missing or is not a directory.
        if (pics == null) throw new IOException("no pictures in " + dataDir);
        // Pictures are loaded before any issue is built, since every book page takes its bytes
        // from this map.
        for (File f : pics) pictures.put(f.getName(), Files.readAllBytes(f.toPath()));
        for (JsonElement e : read("articles.json").getAsJsonArray()) {
            articles.put(e.getAsJsonObject().get("ArticleId").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : read("votes.json").getAsJsonArray()) {
            votes.put(e.getAsJsonObject().get("Id").getAsInt(), e.getAsJsonObject());
        }
        ads = read("ads.json").getAsJsonArray();
        for (JsonElement e : read("users.json").getAsJsonArray()) {
            users.put(e.getAsJsonObject().get("UserId").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : read("comments.json").getAsJsonArray()) comments.add(e.getAsJsonObject());
        // Sorted by name so pages get the same pictures at every start; at least one .jpg is
        // needed whenever an issue has pages, because buildIssue takes its index modulo this
        // list's size.
        List<String> pagePics = pictures.keySet().stream().filter(n -> n.endsWith(".jpg")).sorted()
                .collect(Collectors.toList());
        for (JsonElement e : read("magazines.json").getAsJsonArray()) {
            Issue is = buildIssue(e.getAsJsonObject(), pagePics);
            issues.put(is.folder, is);
        }
    }

    /** Writes the issue's MIX.xml and zip (MIX.xml plus the pages of chapter 1) as agreed for the reader. */
    private Issue buildIssue(JsonObject m, List<String> pagePics) throws IOException {
        Issue is = new Issue();
        is.data = m;
        // For example MagazineId 3 and ItemId 12 give folder "3_12", and the zip is then served as
        // /magazine/3_12/3_12.zip.
        is.folder = magazineId + "_" + m.get("ItemId").getAsInt();
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        x.append("<mix id=\"").append(xml(is.folder)).append("\" title=\"").append(xml(str(m, "Title"))).append("\">\n");
        JsonArray chapters = m.getAsJsonArray("Chapters");
        int n = 0;
        // Chapters and pages are numbered from 1 in data order; a chapter's "Pages" is only a
        // count, and every page src follows "pages/{chapter}_{page}.jpg".
        for (int c = 1; c <= chapters.size(); c++) {
            JsonObject ch = chapters.get(c - 1).getAsJsonObject();
            x.append("  <chapter id=\"").append(c).append("\" title=\"").append(xml(str(ch, "Title"))).append("\">\n");
            for (int p = 1; p <= ch.get("Pages").getAsInt(); p++) {
                String src = "pages/" + c + "_" + p + ".jpg";
                // n runs across all chapters of this issue, so the pictures repeat in turn: with
                // pictures a, b and c and two chapters of two pages, 1_1=a, 1_2=b, 2_1=c, 2_2=a.
                is.pages.put(src, pagePics.get(n++ % pagePics.size()));
                x.append("    <page id=\"").append(p).append("\" src=\"").append(src).append("\"/>\n");
            }
            x.append("  </chapter>\n");
        }
        x.append("</mix>\n");
        is.mixXml = x.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        long rest = 0;
        // The zip holds MIX.xml followed by the pages of chapter 1 only; the other pages are
        // fetched one by one through book.
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            zipEntry(z, "MIX.xml", is.mixXml);
            for (Map.Entry<String, String> page : is.pages.entrySet()) {
                byte[] b = pictures.get(page.getValue());
                // The underscore keeps chapter 10 and above ("pages/10_…") out; each page left out
                // adds its size to rest.
                if (page.getKey().startsWith("pages/1_")) zipEntry(z, page.getKey(), b);
                else rest += b.length;
            }
        }
        is.zip = bo.toByteArray();
        is.md5 = md5(is.zip);
        // For example a 50,000-byte zip and 120,000 bytes of other pages give a bookLength of
        // 170,000.
        is.bookLength = is.zip.length + rest;
        return is;
    }

    private static void zipEntry(ZipOutputStream z, String name, byte[] b) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // With a fixed time and fixed content order, the zip bytes and so the MD5 stay the same
        // for the same data.
        e.setTimeLocal(ZIP_TIME);
        z.putNextEntry(e);
        z.write(b);
        z.closeEntry();
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        // Any exception from route, including I/O errors, becomes a 500 whose plain-text body is
        // the exception's toString.
        try {
            r = route(ex);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        // A length of -1 tells HttpServer that no body follows, used both for HEAD and for empty
        // bodies such as the 416 answer.
        ex.sendResponseHeaders(r.code, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head && r.body.length > 0) {
            try (OutputStream o = ex.getResponseBody()) {
                o.write(r.body);
            }
        }
        // Closing the exchange ends it even when no body stream was opened.
        ex.close();
    }

    private Reply route(HttpExchange ex) throws IOException {
        // Runs of slashes collapse, so "//pic//a.jpg" is routed as "/pic/a.jpg".
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] in;
        // The body is read in full before routing, whatever the method, so every handler gets the
        // same bytes.
        try (InputStream is = ex.getRequestBody()) {
            in = is.readAllBytes();
        }
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        Req q = new Req();
        // Without a Host header, URLs in the answer point to the loopback address and the bound
        // port.
        q.host = "http://" + (hostHeader == null || hostHeader.isEmpty() ? "127.0.0.1:" + getPort() : hostHeader);
        q.seg = path.length() > 1 ? path.substring(1).split("/") : new String[] {""};
        q.token = ex.getRequestHeaders().getFirst("token");
        q.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        String first = q.seg[0];
        // Pictures, data files and uploads are answered before the JSON API, so these paths never
        // reach api.
        if (first.equals("pic") && q.seg.length == 2) return file(pictures.get(q.seg[1]), q.seg[1]);
        if (first.equals("activity") && q.seg.length == 2) return dataFile("activity", q.seg[1]);
        if (path.equals("/app/download/worldscreen.apk")) return dataFile("app", "worldscreen.apk");
        if (first.equals("upload") && q.seg.length == 2) {
            // Locked because upload adds to this map under the same monitor.
            synchronized (this) {
                return file(uploads.get(q.seg[1]), q.seg[1]);
            }
        }
        // Only a known folder is taken as a book, so RPC paths such as /magazine/item/… fall
        // through to api; rest is the path after the folder, such as "pages/1_2.jpg".
        if (first.equals("magazine") && q.seg.length >= 3 && issues.containsKey(q.seg[1])) {
            return book(issues.get(q.seg[1]), path.substring(("/magazine/" + q.seg[1] + "/").length()),
                    ex.getRequestHeaders().getFirst("Range"));
        }
        if (path.equals("/uploadimage.ashx")) {
            synchronized (this) {
                return json(upload(in, ex.getRequestHeaders().getFirst("Content-Type"), q));
            }
        }
        JsonObject out;
        // One lock covers body parsing, the handler and the message field, so requests that change
        // state run one at a time and the success text read below is the one this request set.
        synchronized (this) {
            try {
                if (in.length > 0) {
                    JsonElement b = JsonParser.parseString(new String(in, StandardCharsets.UTF_8));
                    // A body that is JSON but not an object, such as an array, counts as an empty
                    // object.
                    q.body = b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
                } else {
                    q.body = new JsonObject();
                }
                // The event log builds its own envelope with resultArray, so it is sent without
                // the usual wrapping.
                if (path.equals("/log/event")) return json(events(q));
                JsonElement result = api(q);
                // An unknown path gives HTTP 404 with "{}" rather than an isSuc false envelope.
                if (result == null) return new Reply(404, JSON, "{}".getBytes(StandardCharsets.UTF_8));
                out = envelope(true, message, result);
            } catch (Fail f) {
                out = envelope(false, f.getMessage(), null);
            } catch (RuntimeException e) { // bad numbers or JSON in the request
                out = envelope(false, "参数错误", null);
            }
        }
        return json(out);
    }

    /**
     * Reset by api before each handler runs and read by route right after, both under the server's
     * monitor.
     */
    private String message; // success message of the answer being built

    private static JsonObject envelope(boolean ok, String message, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("isSuc", ok);
        o.addProperty("message", message == null ? "" : message);
        // The result key is left out entirely on failure rather than set to null.
        if (result != null) o.add("result", result);
        return o;
    }

    private static Reply json(JsonObject o) {
        return new Reply(200, JSON, GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private Reply dataFile(String folder, String name) throws IOException {
        File f = new File(new File(dataDir, folder), name);
        // A name outside SAFE_NAME, or one that is not a regular file, gives the same 404 as a
        // missing file.
        if (!SAFE_NAME.matcher(name).matches() || !f.isFile()) return file(null, name);
        return file(Files.readAllBytes(f.toPath()), name);
    }

    private static Reply file(byte[] b, String name) {
        if (b == null) return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        String n = name.toLowerCase(Locale.ROOT);
        // The type follows the lower-cased extension; an unknown extension gives
        // application/octet-stream.
        String type = n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".xml") ? "text/xml; charset=utf-8" : n.endsWith(".zip") ? "application/zip"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        return new Reply(200, type, b);
    }

    /** The issue's zip (with Range), its MIX.xml, and the pages the book lists, under its folder. */
    private Reply book(Issue is, String rest, String range) {
        // Checked in this order: MIX.xml, then a page the book lists, then only the file named
        // "{folder}.zip"; anything else is a 404.
        if (rest.equals("MIX.xml")) return file(is.mixXml, rest);
        if (is.pages.containsKey(rest)) return file(pictures.get(is.pages.get(rest)), rest);
        if (!rest.equals(is.folder + ".zip")) return file(null, rest);
        long len = is.zip.length;
        long start = 0;
        long end = len - 1;
        int code = 200;
        if (range != null && range.trim().startsWith("bytes=")) {
            String[] p = range.trim().substring(6).split("-", -1);
            // A suffix range "bytes=-500" on a 1,000-byte zip starts at 500 and ends at 999; a
            // suffix longer than the zip starts at 0.
            if (p[0].trim().isEmpty()) {
                start = Math.max(0, len - Long.parseLong(p[1].trim()));
            } else {
                start = Long.parseLong(p[0].trim());
                // An end past the zip is cut to the last byte: "bytes=900-1999" on 1,000 bytes
                // gives 206 with Content-Range "bytes 900-999/1000"; "bytes=900-" gives the same.
                if (p.length > 1 && !p[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(p[1].trim()));
            }
            if (start >= len || start > end) {
                Reply r = new Reply(416, "text/plain", new byte[0]);
                r.headers.put("Content-Range", "bytes */" + len);
                return r;
            }
            // A Range header not starting with "bytes=" is ignored and the whole zip is sent with
            // 200.
            code = 206;
        }
        // end is inclusive, so copyOfRange gets end + 1; the int casts assume the zip fits in a
        // byte array.
        Reply r = new Reply(code, "application/zip", Arrays.copyOfRange(is.zip, (int) start, (int) end + 1));
        r.headers.put("Accept-Ranges", "bytes");
        if (code == 206) r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        return r;
    }

    // ------------------------------------------------------------------ RPC

    /** The result of one RPC path, or null when the path is unknown; Fail gives isSuc false. */
    private JsonElement api(Req q) {
        // Cleared first so a handler that sets no text answers with an empty message.
        message = "";
        String[] s = q.seg;
        // The handler is chosen by the first two segments; later segments are arguments read by
        // index, e.g. "/magazine/item/x/5/0" is key "magazine/item" with count 5 from segment 3.
        String key = s[0] + "/" + (s.length > 1 ? s[1] : "");
        switch (key) {
            case "appversion/version": {
                // A copy is made so the stored site keeps its relative Url and each request makes
                // it absolute for its own Host.
                JsonObject v = site.getAsJsonObject("AppVersion").deepCopy();
                v.addProperty("Url", abs(q.host, str(v, "Url")));
                return v;
            }
            case "dynamicconfig/config":
                return site.get("Configs");
            case "splash/splash": {
                JsonObject v = site.getAsJsonObject("Splash").deepCopy();
                v.addProperty("Path", abs(q.host, str(v, "Path")));
                return v;
            }
            case "magazine/item":
                // Segment 3 is the count and segment 4 the date bound in epoch milliseconds.
                return magazineItems(q, (int) arg(s, 3), arg(s, 4));
            case "magazine/recommend": {
                JsonArray a = new JsonArray();
                for (JsonElement e : ads) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("MagazineId", magazineId);
                    o.addProperty("Img", abs(q.host, str(o, "Img")));
                    o.addProperty("URL", abs(q.host, str(o, "URL")));
                    // Ads without their own dates take RecommendDate for both; the comment count
                    // is worked out live on each request.
                    if (!o.has("CreateDate")) o.add("CreateDate", o.get("RecommendDate"));
                    if (!o.has("ModifyDate")) o.add("ModifyDate", o.get("RecommendDate"));
                    o.addProperty("ArticleCommentCount", commentCount(o.get("ArticleId").getAsInt()));
                    a.add(o);
                }
                return a;
            }
            case "article/list":
            case "article/offlinelist": {
                // Articles with a non-zero Inspecial are left out of both lists; the offline list
                // also carries each article's Content.
                List<JsonObject> listed = articles.values().stream().filter(a -> num(a, "Inspecial") == 0)
                        .collect(Collectors.toList());
                return articlePage(listed, (int) arg(s, 4), arg(s, 5), q.host, key.equals("article/offlinelist"));
            }
            case "article/article": {
                JsonObject a = articles.get((int) arg(s, 2));
                if (a == null) throw new Fail("文章不存在");
                // The stored article's ViewCount goes up by one on every fetch, and the answer
                // carries the new count.
                a.addProperty("ViewCount", num(a, "ViewCount") + 1);
                return article(a, q.host, true, false);
            }
            case "article/search":
                return search(q);
            case "articlecomment/list":
            case "articlecomment/hotlist":
                return commentList(q, key.equals("articlecomment/hotlist"));
            case "articlecomment/mylist":
                return myComments(q);
            case "articlecomment/add":
                return addComment(q);
            case "commentactions/add":
                return commentAction(q);
            case "vote/vote":
                return vote(q);
            case "feedback/add":
                return feedback(q);
            case "user/reg":
                return register(q);
            case "user/login":
                return login(q);
            case "user/social":
                // Only /user/social/login is answered; any other third segment gives a 404.
                return "login".equals(s.length > 2 ? s[2] : "") ? socialLogin(q) : null;
            case "user/update":
                return updateUser(q);
            case "points/add":
                return points(q);
            default:
                return null;
        }
    }

    private static long arg(String[] s, int i) {
        // A missing segment and a non-numeric one (NumberFormatException) both end in route's
        // parameter-error envelope.
        if (i >= s.length) throw new IllegalArgumentException("missing path argument " + i);
        return Long.parseLong(s[i]);
    }

    private JsonObject magazineItems(Req q, int count, long maxDate) {
        // A count of zero or less is a parameter error.
        if (count <= 0) throw new IllegalArgumentException("count");
        JsonArray items = new JsonArray();
        // maxDate is an exclusive bound in UTC milliseconds and 0 or less means none: with issues
        // from March, February and January and maxDate at February's PublishDate, only January is
        // left.
        issues.values().stream().filter(is -> maxDate <= 0 || millis(str(is.data, "PublishDate")) < maxDate)
                .sorted(Comparator.comparingLong((Issue is) -> millis(str(is.data, "PublishDate"))).reversed())
                .limit(count).forEach(is -> items.add(magazine(is, q.host)));
        JsonObject o = new JsonObject();
        o.addProperty("IsSubMagazine", site.get("IsSubMagazine").getAsBoolean());
        o.addProperty("MagazineCover", abs(q.host, str(site, "MagazineCover")));
        o.add("MagazineItems", items);
        return o;
    }

    private JsonObject magazine(Issue is, String host) {
        JsonObject o = is.data.deepCopy();
        // Chapters is the data set's layout input, so it is taken out of the answered copy.
        o.remove("Chapters");
        String url = host + "/magazine/" + is.folder + "/" + is.folder + ".zip";
        o.addProperty("MagazineId", magazineId);
        o.addProperty("MagazineName", str(site, "MagazineName"));
        o.addProperty("ItemCover", abs(host, str(o, "ItemCover")));
        if (!o.has("CreateDate")) o.add("CreateDate", o.get("PublishDate"));
        // Both the online and the full book path point to the same zip; MixLength and PageCount
        // cover the whole book, OnlineMixLength only the zip.
        o.addProperty("OnlineMixPath", url);
        o.addProperty("Mix", url);
        o.addProperty("MixId", o.get("ItemId").getAsInt());
        o.addProperty("OnlineMixLength", is.zip.length);
        o.addProperty("MixLength", is.bookLength);
        // The zip's MD5, which changes only when the zip bytes change.
        o.addProperty("MixOnlineVersion", is.md5);
        o.addProperty("PageCount", is.pages.size());
        if (!o.has("Version")) o.addProperty("Version", "1");
        return o;
    }

    /** One page of articles, newest first, published before maxDate (0 = newest page). */
    private JsonObject articlePage(List<JsonObject> all, int count, long maxDate, String host, boolean content) {
        if (count <= 0) throw new IllegalArgumentException("count");
        // Same filter and order as magazineItems: newest PublishDate first, only those strictly
        // before maxDate.
        List<JsonObject> older = all.stream()
                .filter(a -> maxDate <= 0 || millis(str(a, "PublishDate")) < maxDate)
                .sorted(Comparator.comparingLong((JsonObject a) -> millis(str(a, "PublishDate"))).reversed())
                .collect(Collectors.toList());
        JsonArray items = new JsonArray();
        older.stream().limit(count).forEach(a -> items.add(article(a, host, content, false)));
        JsonObject o = new JsonObject();
        // The page number comes from how many articles the date bound skipped: 25 articles, count
        // 10 and 15 left after the bound give (25-15)/10+1 = 2, with TotalPages (25+9)/10 = 3.
        o.addProperty("CurrentPage", (all.size() - older.size()) / count + 1);
        o.addProperty("Context", "");
        o.add("Items", items);
        o.addProperty("ItemsPerPage", count);
        o.addProperty("TotalItems", all.size());
        o.addProperty("TotalPages", (all.size() + count - 1) / count);
        return o;
    }

    /**
     * An article as the client reads it. Lists leave Content out (the client then asks for the
     * article itself); the offline list and the article itself carry it. A nested article (one of
     * a special topic's groups) carries no groups of its own.
     */
    private JsonObject article(JsonObject a, String host, boolean content, boolean nested) {
        // Works on a copy so URL rewriting and added fields never change the stored article.
        JsonObject o = a.deepCopy();
        int id = o.get("ArticleId").getAsInt();
        o.remove("Groups");
        o.addProperty("MagazineId", magazineId);
        if (!o.has("CreateDate")) o.add("CreateDate", o.get("PublishDate"));
        o.addProperty("Ico", abs(host, str(o, "Ico")));
        // Ids are made from the article id: article 7's pictures get 701, 702, … and its previews
        // 751, 752, ….
        o.add("ArticlePictures", pictures(o.getAsJsonArray("ArticlePictures"), id, 0, host));
        o.add("ArticlePreviewPictures", pictures(o.getAsJsonArray("ArticlePreviewPictures"), id, 50, host));
        // Root-relative sources become absolute before the img sources are collected, so
        // ContentPics holds full URLs even when Content is left out.
        String html = str(o, "Content") == null ? "" : str(o, "Content").replace("src=\"/", "src=\"" + host + "/");
        JsonArray pics = new JsonArray();
        Matcher m = IMG_SRC.matcher(html);
        while (m.find()) pics.add(m.group(1));
        o.add("ContentPics", pics);
        if (content) o.addProperty("Content", html);
        else o.remove("Content");
        o.addProperty("CommentCount", commentCount(id));
        int voteId = num(o, "VoteId");
        // A missing VoteId reads as 0, so a vote is attached only when one with that id was
        // loaded.
        if (votes.containsKey(voteId)) o.add("vote", voteJson(votes.get(voteId)));
        JsonArray groups = new JsonArray();
        JsonArray special = new JsonArray();
        // Groups are built only at the top level; children are made with nested set, so a child's
        // own groups are never expanded.
        if (!nested && a.has("Groups")) {
            int g = 0;
            for (JsonElement ge : a.getAsJsonArray("Groups")) {
                JsonObject src = ge.getAsJsonObject();
                JsonObject grp = new JsonObject();
                g++;
                // Group ids come from the article id and the group's position: article 12's second
                // group is 122.
                grp.addProperty("Id", id * 10 + g);
                grp.addProperty("ArticleId", id);
                grp.addProperty("GroupId", g);
                grp.addProperty("GroupName", str(src, "GroupName"));
                JsonArray list = new JsonArray();
                for (JsonElement aid : src.getAsJsonArray("ArticleIds")) {
                    JsonObject child = article(articles.get(aid.getAsInt()), host, false, true);
                    list.add(child);
                    // Each child goes both into its group's ArticleList and into the flat
                    // SpecialList.
                    special.add(child);
                }
                grp.add("ArticleList", list);
                groups.add(grp);
            }
        }
        o.add("GroupArticles", groups);
        o.add("SpecialList", special);
        return o;
    }

    private static JsonArray pictures(JsonArray src, int articleId, int base, String host) {
        JsonArray out = new JsonArray();
        // An article without this array gets an empty one rather than none.
        if (src == null) return out;
        int i = 0;
        for (JsonElement e : src) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.addProperty("Id", articleId * 100 + base + ++i);
            p.addProperty("ArticleId", articleId);
            p.addProperty("PicPath", abs(host, str(p, "PicPath")));
            out.add(p);
        }
        return out;
    }

    /** POST {"query":{"count","keywords","maxDate"}}: every word in the title or the summary. */
    private JsonObject search(Req q) {
        JsonObject query = q.body.getAsJsonObject("query");
        if (query == null) throw new IllegalArgumentException("query");
        // Matching ignores case; empty or missing keywords give no words, and then every article
        // matches.
        String kw = str(query, "keywords") == null ? "" : str(query, "keywords").toLowerCase(Locale.ROOT).trim();
        String[] words = kw.isEmpty() ? new String[0] : kw.split("\\s+");
        List<JsonObject> found = articles.values().stream().filter(a -> {
            // HTML tags are stripped from the summary before matching, so a word inside markup
            // never counts as a match.
            String text = (str(a, "Title") + " " + String.valueOf(str(a, "Summary")).replaceAll("<[^>]*>", ""))
                    .toLowerCase(Locale.ROOT);
            return Arrays.stream(words).allMatch(text::contains);
        }).collect(Collectors.toList());
        // Results are paged like the lists but without Content; unlike them, search does not skip
        // Inspecial articles, and a missing count is a parameter error.
        return articlePage(found, query.get("count").getAsInt(),
                query.has("maxDate") ? query.get("maxDate").getAsLong() : 0, q.host, false);
    }

    // ------------------------------------------------------------------ comments

    private int commentCount(int articleId) {
        // Counts replies as well as top-level comments of the article.
        return (int) comments.stream().filter(c -> num(c, "ArticleId") == articleId).count();
    }

    private List<JsonObject> replies(long parentId) {
        // Newest first, judged by CommentId rather than by date.
        return comments.stream().filter(c -> c.get("ParentId").getAsLong() == parentId)
                .sorted(Comparator.comparingLong((JsonObject c) -> c.get("CommentId").getAsLong()).reversed())
                .collect(Collectors.toList());
    }

    /** A comment with its writer, its article's title and model type, and (top level) its newest 3 replies. */
    private JsonObject comment(JsonObject c, String host) {
        JsonObject o = c.deepCopy();
        // A writer who is not in users gets an empty NickName and Avatar rather than a failure.
        JsonObject u = users.get(c.get("UserId").getAsLong());
        o.addProperty("NickName", u == null ? "" : str(u, "NickName"));
        o.addProperty("Avatar", u == null ? "" : abs(host, str(u, "Avatar")));
        JsonObject a = articles.get(num(c, "ArticleId"));
        o.addProperty("Title", a == null ? "" : str(a, "Title"));
        o.addProperty("ModelType", a == null ? 0 : num(a, "ModelType"));
        if (!o.has("IP")) o.addProperty("IP", "");
        if (!o.has("State")) o.addProperty("State", 0);
        // Only top-level comments carry replies: ChildCount counts all of them, ChildList holds
        // the newest three, each built with ChildCount 0.
        if (c.get("ParentId").getAsLong() == 0) {
            List<JsonObject> children = replies(c.get("CommentId").getAsLong());
            o.addProperty("ChildCount", children.size());
            JsonArray list = new JsonArray();
            children.stream().limit(3).forEach(r -> list.add(comment(r, host)));
            o.add("ChildList", list);
        } else {
            o.addProperty("ChildCount", 0);
        }
        return o;
    }

    /**
     * /articlecomment/list|hotlist/{articleId}/{parentId}/{maxId}/{count}: parentId 0 gives the
     * top-level comments with CommentId below maxId (0 = first page), newest first; otherwise the
     * replies of that comment. The hot list orders the liked ones by likes.
     */
    private JsonArray commentList(Req q, boolean hot) {
        long articleId = arg(q.seg, 2);
        long parentId = arg(q.seg, 3);
        long maxId = arg(q.seg, 4);
        int count = (int) arg(q.seg, 5);
        Comparator<JsonObject> order = Comparator.comparingLong((JsonObject c) -> c.get("CommentId").getAsLong());
        // The hot order ranks by likes and then by id; reversed, the most liked come first and
        // ties go to the newest.
        if (hot) order = Comparator.comparingLong((JsonObject c) -> c.get("CommentActionCount").getAsLong())
                .thenComparing(order);
        JsonArray out = new JsonArray();
        // The maxId bound also applies to the hot list, and only comments with at least one like
        // are shown there.
        comments.stream().filter(c -> num(c, "ArticleId") == articleId && c.get("ParentId").getAsLong() == parentId)
                .filter(c -> maxId <= 0 || c.get("CommentId").getAsLong() < maxId)
                .filter(c -> !hot || c.get("CommentActionCount").getAsLong() > 0)
                .sorted(order.reversed()).limit(count).forEach(c -> out.add(comment(c, q.host)));
        return out;
    }

    /** /articlecomment/mylist/{parentId}/{maxId}/{count}: the token's user's comments, newest first. */
    private JsonArray myComments(Req q) {
        long user = user(q);
        long parentId = arg(q.seg, 2);
        long maxId = arg(q.seg, 3);
        int count = (int) arg(q.seg, 4);
        JsonArray out = new JsonArray();
        // A parentId of 0 or less gives all of the user's comments, top-level comments and replies
        // together.
        comments.stream().filter(c -> c.get("UserId").getAsLong() == user)
                .filter(c -> parentId <= 0 || c.get("ParentId").getAsLong() == parentId)
                .filter(c -> maxId <= 0 || c.get("CommentId").getAsLong() < maxId)
                .sorted(Comparator.comparingLong((JsonObject c) -> c.get("CommentId").getAsLong()).reversed())
                .limit(count).forEach(c -> out.add(comment(c, q.host)));
        return out;
    }

    private JsonObject addComment(Req q) {
        long user = user(q);
        int articleId = q.body.get("articleId").getAsInt();
        long parentId = q.body.has("parentId") ? q.body.get("parentId").getAsLong() : 0;
        String content = str(q.body, "content");
        // Checked in order: a known article, non-blank content, and for a reply a parent that
        // belongs to the same article.
        if (!articles.containsKey(articleId)) throw new Fail("文章不存在");
        if (content == null || content.trim().isEmpty()) throw new Fail("评论内容不能为空");
        if (parentId != 0 && comments.stream().noneMatch(c -> c.get("CommentId").getAsLong() == parentId
                && num(c, "ArticleId") == articleId)) {
            throw new Fail("回复的评论不存在");
        }
        JsonObject c = new JsonObject();
        // The new id is one more than the largest existing id, or 1 when there are no comments.
        c.addProperty("CommentId", comments.stream().mapToLong(x -> x.get("CommentId").getAsLong()).max().orElse(0) + 1);
        c.addProperty("ArticleId", articleId);
        c.addProperty("ParentId", parentId);
        c.addProperty("UserId", user);
        c.addProperty("Content", content);
        // Each new comment gets a UTC timestamp and the sender's IP address.
        c.addProperty("CreateDate", now());
        c.addProperty("IP", q.ip);
        c.addProperty("State", 0);
        c.addProperty("CommentActionCount", 0);
        comments.add(c);
        message = "评论成功";
        return comment(c, q.host);
    }

    /** {"action":{"ActType":1 like | 2 report,"CommentId","ActUserId","CommentType"}}. */
    private JsonObject commentAction(Req q) {
        JsonObject act = q.body.getAsJsonObject("action");
        // A body without "action" ends in a parameter error; an unknown CommentId gives isSuc
        // false.
        long id = act.get("CommentId").getAsLong();
        JsonObject c = comments.stream().filter(x -> x.get("CommentId").getAsLong() == id).findFirst()
                .orElseThrow(() -> new Fail("评论不存在"));
        JsonObject rec = act.deepCopy();
        // Recorded with the token's user, or 0 when the request has no known token; no login is
        // required.
        rec.addProperty("UserId", tokens.getOrDefault(q.token == null ? "" : q.token, 0L));
        rec.addProperty("CreateDate", now());
        // ActType 2 is only recorded; any other value counts as a like and raises the count, with
        // no check for repeats by the same user.
        if (num(act, "ActType") == 2) {
            record("reports", rec);
            message = "举报成功";
        } else {
            c.addProperty("CommentActionCount", c.get("CommentActionCount").getAsLong() + 1);
            record("likes", rec);
            message = "操作成功";
        }
        JsonObject o = new JsonObject();
        o.addProperty("CommentId", id);
        o.addProperty("CommentActionCount", c.get("CommentActionCount").getAsLong());
        return o;
    }

    // ------------------------------------------------------------------ votes, feedback, points, events

    private static JsonObject voteJson(JsonObject v) {
        // Works on a copy; each option is tagged with its vote's Id, and VoteCount is their sum,
        // e.g. options with 3 and 5 votes give 8.
        JsonObject o = v.deepCopy();
        int total = 0;
        for (JsonElement e : o.getAsJsonArray("VoteDetails")) {
            e.getAsJsonObject().addProperty("VoteId", o.get("Id").getAsInt());
            total += num(e.getAsJsonObject(), "VoteCount");
        }
        o.addProperty("VoteCount", total);
        return o;
    }

    /** {"voteId","voteDetailId"}: counts the vote and answers the vote with its new counts. */
    private JsonObject vote(Req q) {
        JsonObject v = votes.get(q.body.get("voteId").getAsInt());
        if (v == null) throw new Fail("投票不存在");
        int detail = q.body.get("voteDetailId").getAsInt();
        JsonObject d = null;
        for (JsonElement e : v.getAsJsonArray("VoteDetails")) {
            // If two options share an Id, the last one wins.
            if (num(e.getAsJsonObject(), "Id") == detail) d = e.getAsJsonObject();
        }
        if (d == null) throw new Fail("投票选项不存在");
        // The stored option is changed, so later reads of the vote show the new count; repeated
        // votes all count.
        d.addProperty("VoteCount", num(d, "VoteCount") + 1);
        record("votes", q.body.deepCopy());
        message = "投票成功";
        return voteJson(v);
    }

    /** {"feedback":{"UserId","Email","Content"}}; the client takes exactly "提交成功" as success. */
    private JsonObject feedback(Req q) {
        JsonObject f = q.body.getAsJsonObject("feedback");
        if (f == null || str(f, "Content") == null || str(f, "Content").trim().isEmpty()) throw new Fail("反馈内容不能为空");
        JsonObject rec = f.deepCopy();
        // Ids run 1, 2, 3… in the order feedback arrives during this run.
        rec.addProperty("Id", records.getOrDefault("feedback", List.of()).size() + 1);
        rec.addProperty("CreateDate", now());
        record("feedback", rec);
        message = "提交成功";
        JsonObject o = new JsonObject();
        o.add("Id", rec.get("Id"));
        return o;
    }

    /** {"type":2 login | 4 share | 10 ad click}: the type is also the number of points. */
    private JsonObject points(Req q) {
        long user = user(q);
        int type = q.body.get("type").getAsInt();
        JsonObject rec = new JsonObject();
        rec.addProperty("UserId", user);
        rec.addProperty("type", type);
        rec.addProperty("CreateDate", now());
        record("points", rec);
        JsonObject o = new JsonObject();
        o.addProperty("UserId", user);
        // The user's total is the sum of the types of all their point records: two logins (2 each)
        // and one share (4) give 8.
        o.addProperty("Points", records.get("points").stream().filter(p -> p.get("UserId").getAsLong() == user)
                .mapToInt(p -> num(p, "type")).sum());
        message = "积分已添加";
        return o;
    }

    /** POST /log/event {"logs":[{"guid","eventName","param"}]}: answers the guids it stored. */
    private JsonObject events(Req q) {
        JsonArray logs = q.body.getAsJsonArray("logs");
        // The answer is a whole envelope; a body without "logs" gives isSuc false.
        if (logs == null) return envelope(false, "没有日志", null);
        JsonArray ids = new JsonArray();
        for (JsonElement e : logs) {
            JsonObject rec = e.getAsJsonObject().deepCopy();
            rec.addProperty("UserId", tokens.getOrDefault(q.token == null ? "" : q.token, 0L));
            record("events", rec);
            // The guids come back in request order, one per stored log.
            ids.add(rec.get("guid"));
        }
        JsonObject o = envelope(true, "", null);
        o.add("resultArray", ids);
        return o;
    }

    /** Multipart upload of one picture (part imgFile, or else the first file part): {"url": its address}. */
    private JsonObject upload(byte[] body, String contentType, Req q) {
        byte[] file = contentType == null ? null : filePart(body, contentType);
        JsonObject o = new JsonObject();
        // A failed upload still answers HTTP 200, with its own flat isSuc, message and url rather
        // than the usual envelope.
        if (file == null || file.length == 0) {
            o.addProperty("isSuc", false);
            o.addProperty("message", "没有上传文件");
            o.addProperty("url", "");
            return o;
        }
        // The extension comes from the first bytes: 0x89 'P' gives png, 0xFF 0xD8 jpg, 'G' 'I'
        // gif, anything else bin.
        String ext = file.length > 3 && (file[0] & 255) == 0x89 && file[1] == 'P' ? "png"
                : file.length > 2 && (file[0] & 255) == 0xFF && (file[1] & 255) == 0xD8 ? "jpg"
                : file.length > 3 && file[0] == 'G' && file[1] == 'I' ? "gif" : "bin";
        // Names count up from 1, so the third upload of a PNG is "3.png".
        String name = (uploads.size() + 1) + "." + ext;
        uploads.put(name, file);
        JsonObject rec = new JsonObject();
        rec.addProperty("name", name);
        rec.addProperty("size", file.length);
        rec.addProperty("UserId", tokens.getOrDefault(q.token == null ? "" : q.token, 0L));
        record("uploads", rec);
        o.addProperty("isSuc", true);
        o.addProperty("message", "上传成功");
        o.addProperty("url", q.host + "/upload/" + name);
        return o;
    }

    /** The bytes of the part named imgFile, or of the first part with a file name. */
    static byte[] filePart(byte[] b, String contentType) {
        // The boundary may be quoted or bare; without one there is nothing to split and the result
        // is null.
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return null;
        byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = null;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int hs = pos + delim.length;
            // A delimiter followed by "--" is the closing one and ends the walk.
            if (hs + 1 < b.length && b[hs] == '-' && b[hs + 1] == '-') break;
            int he = indexOf(b, crlf2, hs);
            int next = he < 0 ? -1 : indexOf(b, delim, he + 4);
            if (next < 0) break;
            String headers = new String(b, hs, he - hs, StandardCharsets.UTF_8);
            // The part's data runs from after the blank line to before the CRLF that comes ahead
            // of the next delimiter; the max below gives an empty array if that end falls before
            // the start.
            int end = next >= 2 && b[next - 2] == '\r' && b[next - 1] == '\n' ? next - 2 : next;
            byte[] data = Arrays.copyOfRange(b, he + 4, Math.max(he + 4, end));
            // Needs ';' or whitespace before name=, so the filename= parameter is never taken as
            // the part's name.
            Matcher nm = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(headers);
            boolean isFile = Pattern.compile("filename=", Pattern.CASE_INSENSITIVE).matcher(headers).find();
            // A part named imgFile wins at once; otherwise the first part with filename= is kept,
            // even if its name differs.
            if (nm.find() && nm.group(1).equals("imgFile")) return data;
            if (isFile && first == null) first = data;
            pos = next;
        }
        return first;
    }

    /**
     * A plain byte-by-byte search from the clamped start; -1 when the pattern is not found or is
     * longer than the rest of the array.
     */
    private static int indexOf(byte[] b, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (b[i + j] != p[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ users

    /** The user id of the request's token; without a valid one the answer is isSuc false. */
    private long user(Req q) {
        Long id = q.token == null ? null : tokens.get(q.token);
        // A token that maps to a user no longer in users also fails, with the same login-required
        // message.
        if (id == null || !users.containsKey(id)) throw new Fail("请先登录");
        return id;
    }

    /** The user as the client stores it (no password), with the given token. */
    private JsonObject userJson(JsonObject u, String token, String host) {
        JsonObject o = u.deepCopy();
        // Works on a copy, so the stored user keeps the password that login compares against.
        o.remove("Password");
        o.addProperty("Avatar", abs(host, str(u, "Avatar")));
        o.addProperty("Token", token);
        for (String k : new String[] {"NickName", "Email", "InfoExtent", "VipEndDate", "UDID", "LoginDate"}) {
            // Missing or null text fields become empty strings, and IsVip becomes 0 when it is
            // missing.
            if (!o.has(k) || o.get(k).isJsonNull()) o.addProperty(k, "");
        }
        if (!o.has("IsVip")) o.addProperty("IsVip", 0);
        return o;
    }

    private JsonObject signIn(JsonObject u, String host) {
        // Each sign-in makes a new 32-character hex token; earlier tokens stay valid.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.get("UserId").getAsLong());
        // LoginDate is set on the stored user before it is copied, so the answer carries the new
        // time.
        u.addProperty("LoginDate", now());
        return userJson(u, token, host);
    }

    private JsonObject findUser(String userName) {
        // User names compare without regard to case; the first match in user order wins.
        return users.values().stream().filter(u -> str(u, "UserName").equalsIgnoreCase(userName)).findFirst()
                .orElse(null);
    }

    private JsonObject newUser(String userName, String password, String nick) {
        JsonObject u = new JsonObject();
        // The new id is the largest id plus one, or 1 when there are no users.
        u.addProperty("UserId", users.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1);
        u.addProperty("UserName", userName);
        u.addProperty("Password", password);
        u.addProperty("NickName", nick);
        u.addProperty("Avatar", "");
        u.addProperty("Sex", 0);
        u.addProperty("CreateDate", now());
        users.put(u.get("UserId").getAsLong(), u);
        return u;
    }

    /** {"regUser":{"UserName","Password","NickName"}}. */
    private JsonObject register(Req q) {
        JsonObject r = q.body.getAsJsonObject("regUser");
        String name = r == null ? null : str(r, "UserName");
        String pwd = r == null ? null : str(r, "Password");
        if (name == null || name.trim().isEmpty() || pwd == null || pwd.isEmpty()) throw new Fail("用户名和密码不能为空");
        // The trimmed name must be new, ignoring case; the password is stored as given.
        if (findUser(name.trim()) != null) throw new Fail("该用户已注册");
        String nick = str(r, "NickName");
        // Without a nickname, the part of the user name before the first '@' is used.
        JsonObject u = newUser(name.trim(), pwd, nick == null || nick.isEmpty() ? name.trim().split("@")[0] : nick);
        if (name.contains("@")) u.addProperty("Email", name.trim());
        message = "注册成功";
        return signIn(u, q.host);
    }

    /** {"userName","password"}. */
    private JsonObject login(Req q) {
        String name = str(q.body, "userName");
        JsonObject u = name == null ? null : findUser(name.trim());
        if (u == null) throw new Fail("用户不存在");
        // An unknown name and a wrong password give different messages; a password missing from
        // the body counts as wrong.
        if (!str(u, "Password").equals(str(q.body, "password"))) throw new Fail("密码错误");
        message = "登录成功";
        return signIn(u, q.host);
    }

    /** {"socialuser":{"Platform","OpenId","Token","Avatar","AppId","NickName"}}: the platform's user, made at first login. */
    private JsonObject socialLogin(Req q) {
        JsonObject s = q.body.getAsJsonObject("socialuser");
        String openId = s == null ? null : str(s, "OpenId");
        if (openId == null || openId.isEmpty()) throw new Fail("第三方登录失败");
        // The user name is made from Platform and OpenId, so later logins with the same pair find
        // this user, and their nickname and avatar are then ignored.
        String name = "social_" + str(s, "Platform") + "_" + openId;
        JsonObject u = findUser(name);
        if (u == null) {
            String nick = str(s, "NickName");
            // The account gets a random UUID as its password.
            u = newUser(name, UUID.randomUUID().toString(), nick == null || nick.isEmpty() ? openId : nick);
            if (str(s, "Avatar") != null) u.addProperty("Avatar", str(s, "Avatar"));
        }
        message = "登录成功";
        return signIn(u, q.host);
    }

    /** {"userInfo":{...}}: the token's user; fields left out keep their values, UserName stays. */
    private JsonObject updateUser(Req q) {
        JsonObject u = users.get(user(q));
        JsonObject info = q.body.getAsJsonObject("userInfo");
        if (info == null) throw new IllegalArgumentException("userInfo");
        for (String k : new String[] {"Avatar", "NickName", "Email", "InfoExtent"}) {
            // A field that is present with a string value replaces the old one, an empty string
            // included; null or missing fields stay as they are.
            if (str(info, k) != null) u.addProperty(k, str(info, k));
        }
        // The password changes only when a non-empty one is sent.
        if (str(info, "Password") != null && !str(info, "Password").isEmpty()) u.addProperty("Password", str(info, "Password"));
        if (info.has("Sex")) u.addProperty("Sex", info.get("Sex").getAsInt());
        message = "修改成功";
        // The answer carries the caller's current token; no new token is made.
        return userJson(u, q.token, q.host);
    }

    // ------------------------------------------------------------------ helpers

    private void record(String kind, JsonObject o) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Missing and JSON null both read as null; a number reads as its text.
        return e == null || e instanceof JsonNull ? null : e.getAsString();
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Missing and JSON null read as 0; a string that is not an integer throws
        // NumberFormatException.
        return e == null || e instanceof JsonNull ? 0 : e.getAsInt();
    }

    /** "/x" becomes host + "/x"; absolute URLs and empty values stay. */
    private static String abs(String host, String s) {
        // null becomes "", so every URL field in an answer is a string.
        return s != null && s.startsWith("/") ? host + s : s == null ? "" : s;
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(FMT);
    }

    private static long millis(String date) {
        // Parsed as UTC, to match now; a date in another format throws, which in the API ends in
        // the parameter-error envelope.
        return LocalDateTime.parse(date, FMT).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    private static String xml(String s) {
        // Escapes what would break a double-quoted attribute, which is where buildIssue puts these
        // values.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            // Gives 32 lowercase hex digits; every Java platform must provide MD5, so the catch
            // only wraps the checked exception.
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
