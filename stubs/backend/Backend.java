// Stands in for the app's backend (the QCast API server of core/api/QCastAPI, which can't be had).
package backend;

import com.firebase.client.Firebase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The 19 calls of QCastAPI on 127.0.0.1 (all parameters in the query string, JSON object answers,
 * no cache headers), plus the generated audio (/audio/&lt;songId&gt;.wav) and art (/art/&lt;id&gt;.png)
 * its answers point at. Data (catalogue per service, accounts, RSA private key) is read at start
 * from a directory, by default stubs/backend. {@code Backend b = Backend.start(0); ... b.stop();}
 */
public final class Backend {
    static final List<String> SERVICES = List.of("google", "spotify", "soundcloud");
    static final Map<String, String> METHODS = Map.ofEntries(
            Map.entry("/startPartyAuth", "POST"), Map.entry("/joinParty", "POST"),
            Map.entry("/exchangeToken", "POST"), Map.entry("/exchangePass", "POST"),
            Map.entry("/verifyLogin", "POST"), Map.entry("/search", "POST"),
            Map.entry("/gpImportRequest", "POST"), Map.entry("/getAllUserPlayLists", "GET"),
            Map.entry("/getAlbum", "GET"), Map.entry("/getPlaylistDetails", "GET"),
            Map.entry("/getArtist", "GET"), Map.entry("/getSong", "GET"),
            Map.entry("/getSongDetails", "GET"));

    /** An answer other than 200: its status code and the text put in "status". */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String status) {
            super(status);
            this.code = code;
        }
    }

    /** A backend party: shortcode, id, services (the host's first) and the accounts joined. */
    static final class Party {
        final String shortcode, code;
        final Set<String> services = new LinkedHashSet<>(), accounts = new LinkedHashSet<>();

        Party(String shortcode, String code) {
            this.shortcode = shortcode;
            this.code = code;
        }
    }

    /** Rows of a tab-separated data file: first column (kind) -> second column (key) -> row. */
    final Map<String, Map<String, Map<String, String[]>>> catalogues = new HashMap<>();
    final Map<String, Map<String, String[]>> accounts;
    final PrivateKey privateKey;
    final PublicKey publicKey;
    final Map<String, Party> parties = new ConcurrentHashMap<>();
    final SecureRandom random = new SecureRandom();
    HttpServer server;
    ExecutorService pool;
    String base;
    boolean log;

    Backend(Path dir) throws IOException, GeneralSecurityException {
        for (String s : SERVICES) catalogues.put(s, rows(dir.resolve(s + ".tsv")));
        accounts = rows(dir.resolve("accounts.tsv"));
        String pem = Files.readString(dir.resolve("private_key.pem")).replaceAll("-----[^-]+-----", "");
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        privateKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) privateKey;
        publicKey = rsa.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent()));
    }

    static Map<String, Map<String, String[]>> rows(Path file) throws IOException {
        Map<String, Map<String, String[]>> rows = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            rows.computeIfAbsent(f[0], k -> new LinkedHashMap<>()).put(f[1], f);
        }
        return rows;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the data in stubs/backend of the working directory. */
    public static Backend start(int port) throws IOException {
        return start(port, Path.of("stubs", "backend"));
    }

    public static Backend start(int port, Path dataDir) throws IOException {
        Backend b;
        try {
            b = new Backend(dataDir);
        } catch (GeneralSecurityException e) {
            throw new IOException("bad private key in " + dataDir, e);
        }
        b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::handle);
        b.base = "http://127.0.0.1:" + b.port();
        b.server.start();
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL for the app's app_engine_url setting, e.g. http://127.0.0.1:18080/ */
    public String url() {
        return base + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** java -cp target/classes backend.Backend [port, default 18080] [data dir, default stubs/backend] */
    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080,
                Path.of(args.length > 1 ? args[1] : "stubs/backend"));
        b.log = true;
        System.out.println("backend listening on " + b.url());
    }

    // ---------------------------------------------------------------- HTTP

    void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int code = 200;
        Object body;
        try {
            if (path.startsWith("/audio/") && path.endsWith(".wav")) {
                String id = path.substring(7, path.length() - 4);
                if (catalogues.values().stream().noneMatch(c -> c.get("song").containsKey(id))) throw new Fail(404, "no such song");
                send(x, 200, "audio/wav", wav(id));
                return;
            }
            if (path.startsWith("/art/") && path.endsWith(".png")) {
                send(x, 200, "image/png", png(path.substring(5, path.length() - 4)));
                return;
            }
            String method = METHODS.get(path);
            if (method == null) throw new Fail(404, "no such call: " + path);
            if (!method.equals(x.getRequestMethod())) throw new Fail(405, path + " takes " + method);
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            // a form body carries parameters as well as the query string (as a servlet reads them)
            String type = x.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(query(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            }
            body = call(path, q);
        } catch (Fail f) {
            code = f.code;
            body = obj("status", f.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            body = obj("status", "error: " + e);
        }
        send(x, code, "application/json", json(body).getBytes(UTF_8));
    }

    void send(HttpExchange x, int code, String type, byte[] bytes) throws IOException {
        if (log) System.err.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, head ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), UTF_8), URLDecoder.decode(p.substring(eq + 1), UTF_8));
        }
        return q;
    }

    static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) throw new Fail(400, "missing parameter " + name);
        return v;
    }

    // ---------------------------------------------------------------- calls

    Object call(String path, Map<String, String> q) {
        switch (path) {
            case "/startPartyAuth": {
                String type = need(q, "type"), account = login(type, q);
                return join(newParty(), type, account);
            }
            case "/joinParty": {
                Party p = party(q);
                String type = q.getOrDefault("type", q.containsKey("username") ? "spotify" : "google");
                Object joined = join(p, type, login(type, q));
                publishServices(p);
                return joined;
            }
            case "/verifyLogin": {
                String type = need(q, "type");
                if (!type.equals("soundcloud")) {
                    login(type, q);
                    return obj("status", "ok");
                }
                String[] a = accounts.get("soundcloud").get(need(q, "code"));
                if (a == null) throw new Fail(401, "unknown SoundCloud code");
                return obj("status", "ok", "permalink", a[2], "avatar", a[3].startsWith("/") ? base + a[3] : a[3]);
            }
            case "/exchangePass":
                return obj("status", "ok", "password", encrypt(need(q, "password")));
            case "/exchangeToken": {
                String[] a = googleAccount(need(q, "email"));
                if (!a[3].equals(decrypt(need(q, "password")))) throw new Fail(403, "wrong password");
                return obj("status", "ok", "authtoken", a[2]);
            }
            case "/gpImportRequest":
                googleAccount(need(q, "email"));
                return obj("status", "ok");
            case "/search": {
                Map<String, Map<String, String[]>> c = catalogue(q);
                String source = q.get("source"), title = q.getOrDefault("title", "");
                String needle = title.trim().toLowerCase(Locale.ROOT);
                List<Object> songs = new ArrayList<>(), artists = new ArrayList<>(), albums = new ArrayList<>();
                if (!needle.isEmpty()) {
                    for (String[] s : c.get("song").values()) {
                        String[] al = c.get("album").get(s[3]), ar = c.get("artist").get(al[3]);
                        if (matches(needle, s[2], al[2], ar[2])) songs.add(song(source, s));
                    }
                    for (String[] ar : c.get("artist").values()) if (matches(needle, ar[2])) artists.add(artist(ar));
                    for (String[] al : c.get("album").values()) {
                        if (matches(needle, al[2], c.get("artist").get(al[3])[2])) albums.add(album(source, al));
                    }
                }
                return obj("status", "ok", "query", title, "songs", songs, "artists", artists, "albums", albums);
            }
            case "/getAlbum": {
                Map<String, Map<String, String[]>> c = catalogue(q);
                String id = need(q, "albumId");
                if (!c.get("album").containsKey(id)) throw new Fail(404, "no such album");
                return obj("status", "ok", "songs", songs(q.get("source"), s -> s[3].equals(id)));
            }
            case "/getArtist": {
                Map<String, Map<String, String[]>> c = catalogue(q);
                String source = q.get("source");
                String[] ar = c.get("artist").get(need(q, "artistId"));
                if (ar == null) throw new Fail(404, "no such artist");
                List<Object> albums = c.get("album").values().stream().filter(al -> al[3].equals(ar[1]))
                        .map(al -> album(source, al)).collect(Collectors.toList());
                return obj("action", "getArtist", "status", "ok", "name", ar[2], "artistArtUrl", art(ar[1]), "albums", albums,
                        "songs", songs(source, s -> c.get("album").get(s[3])[3].equals(ar[1])));
            }
            case "/getSongDetails": {
                String[] s = catalogue(q).get("song").get(need(q, "songId"));
                return s == null ? obj("status", "not found") : obj("status", "ok", "song", song(q.get("source"), s));
            }
            case "/getSong": {
                String id = need(q, "songId");
                if (!catalogue(q).get("song").containsKey(id)) throw new Fail(404, "no such song");
                return obj("status", "ok", "url", base + "/audio/" + id + ".wav");
            }
            case "/getAllUserPlayLists": {
                String type = need(q, "type"), owner = owner(type, q);
                Map<String, Map<String, String[]>> c = catalogues.get(type);
                List<Object> metas = new ArrayList<>();
                for (String[] p : c.get("playlist").values()) {
                    if (!p[3].equals(owner)) continue;
                    Set<Object> arts = new LinkedHashSet<>();
                    for (String id : p[4].split(",")) arts.add(art(c.get("song").get(id)[3]));
                    metas.add(obj("id", p[1], "name", p[2], "albumArt", arts.stream().limit(4).collect(Collectors.toList())));
                }
                return obj("status", "ok", "playlists", metas);
            }
            case "/getPlaylistDetails": {
                String type = need(q, "type"), owner = owner(type, q);
                String[] p = catalogues.get(type).get("playlist").get(need(q, "id"));
                if (p == null || !p[3].equals(owner)) throw new Fail(404, "no such playlist");
                List<Object> songs = new ArrayList<>();
                for (String id : p[4].split(",")) songs.add(song(type, catalogues.get(type).get("song").get(id)));
                return obj("status", "ok", "playlist", obj("songs", songs, "containsLocal", p.length > 5 && p[5].equals("local")));
            }
            default:
                throw new Fail(404, "no such call: " + path);
        }
    }

    // ---------------------------------------------------------------- accounts and parties

    /** Checks the credentials of one service; returns the account (e-mail, user name or Facebook id). */
    String login(String type, Map<String, String> q) {
        switch (type) {
            case "google": {
                String email = need(q, "email");
                if (!googleAccount(email)[2].equals(q.get("auth"))) throw new Fail(403, "wrong Google token");
                return email;
            }
            case "spotify": {
                if ("fb".equals(q.get("loginType"))) {
                    String id = need(q, "username");
                    String[] a = accounts.get("facebook").get(id);
                    if (a == null || !a[2].equals(q.get("password"))) throw new Fail(404, "incorrect Facebook login");
                    return id;
                }
                String user = decrypt(need(q, "username")), password = decrypt(need(q, "password"));
                String[] a = accounts.get("spotify").get(user);
                if (a == null || !a[2].equals(password)) throw new Fail(404, "incorrect username and/or password");
                return user;
            }
            case "soundcloud":
                return null; // SoundCloud needs no account to host or join
            default:
                throw new Fail(400, "unknown type " + type);
        }
    }

    /** A Google account by e-mail (the data holds e-mails in lower case). */
    String[] googleAccount(String email) {
        String[] a = accounts.get("google").get(email.toLowerCase(Locale.ROOT));
        if (a == null) throw new Fail(401, "unknown Google account");
        return a;
    }

    /** The user whose playlists are asked for: the e-mail, decrypted Spotify user name, Facebook id or permalink. */
    String owner(String type, Map<String, String> q) {
        String email = need(q, "email");
        switch (type) {
            case "google":
                return googleAccount(email)[1];
            case "spotify":
                boolean fb = "fb".equals(q.get("loginType"));
                String user = fb ? email : decrypt(email);
                if (!accounts.get(fb ? "facebook" : "spotify").containsKey(user)) throw new Fail(401, "unknown Spotify user");
                return user;
            case "soundcloud":
                if (accounts.get("soundcloud").values().stream().noneMatch(a -> a[2].equals(email))) throw new Fail(401, "unknown SoundCloud user");
                return email;
            default:
                throw new Fail(400, "unknown type " + type);
        }
    }

    synchronized Party newParty() {
        while (true) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 5; i++) s.append((char) ('A' + random.nextInt(26)));
            String shortcode = s.toString();
            if (parties.values().stream().anyMatch(p -> p.shortcode.equals(shortcode))) continue;
            Party p = new Party(shortcode, String.format("party-%012x", random.nextLong() & 0xffffffffffffL));
            parties.put(p.code, p);
            return p;
        }
    }

    Object join(Party p, String type, String account) {
        synchronized (p) {
            p.services.add(type);
            if (account != null) p.accounts.add(type + ":" + account);
            return obj("status", "ok", "shortcode", p.shortcode, "code", p.code, "services", new ArrayList<>(p.services));
        }
    }

    /**
     * Writes the party's services to its state in the party database (states/&lt;shortcode&gt;/
     * supported_services), where the app reads them: the backend shared that database with the app.
     * Started alone, outside the app's process, it has no party database to write to.
     */
    void publishServices(Party p) {
        List<String> services;
        synchronized (p) {
            services = new ArrayList<>(p.services);
        }
        try {
            new Firebase("https://qcast-local.firebaseio.com/states/" + p.shortcode + "/supported_services").setValue(services);
        } catch (LinkageError alone) {
            if (log) System.err.println("no party database in this process: " + alone);
        }
    }

    Party party(Map<String, String> q) {
        Party p = parties.get(q.getOrDefault("code", ""));
        if (p == null) throw new Fail(404, "no such party");
        return p;
    }

    /** The catalogue of the service "source", which must belong to the party "code". */
    Map<String, Map<String, String[]>> catalogue(Map<String, String> q) {
        Party p = party(q);
        String source = need(q, "source");
        synchronized (p) {
            if (!p.services.contains(source)) throw new Fail(404, "service " + source + " not in party");
        }
        return catalogues.get(source);
    }

    // ---------------------------------------------------------------- catalogue JSON

    static boolean matches(String needle, String... texts) {
        for (String t : texts) if (t.toLowerCase(Locale.ROOT).contains(needle)) return true;
        return false;
    }

    List<Object> songs(String service, java.util.function.Predicate<String[]> which) {
        return catalogues.get(service).get("song").values().stream().filter(which).map(s -> song(service, s)).collect(Collectors.toList());
    }

    Map<String, Object> song(String service, String[] s) {
        Map<String, Map<String, String[]>> c = catalogues.get(service);
        String[] al = c.get("album").get(s[3]), ar = c.get("artist").get(al[3]);
        String share = c.get("share").keySet().iterator().next();
        return obj("id", s[1], "title", s[2], "artist", ar[2], "album", al[2], "albumArtUrl", art(al[1]),
                "albumId", al[1], "artistId", ar[1], "source", service, "shareUrl", share + s[1]);
    }

    Map<String, Object> album(String service, String[] al) {
        return obj("id", al[1], "name", al[2], "artist", catalogues.get(service).get("artist").get(al[3])[2], "albumArtUrl", art(al[1]));
    }

    Map<String, Object> artist(String[] ar) {
        return obj("id", ar[1], "name", ar[2], "artistArtUrl", art(ar[1]));
    }

    String art(String id) {
        return base + "/art/" + id + ".png";
    }

    // ---------------------------------------------------------------- RSA, audio, art, JSON

    /** Decrypts what the app's RSA.encryptBytesBase64 made (OAEP SHA-1/MGF1-SHA-1, base64 with line breaks). */
    String decrypt(String b64) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            c.init(Cipher.DECRYPT_MODE, privateKey);
            // a '+' sent unescaped arrives as a space; base64 itself has no whitespace
            byte[] data = Base64.getDecoder().decode(b64.replaceAll("[\\r\\n\\t]", "").replace(' ', '+'));
            return new String(c.doFinal(data), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Fail(400, "cannot decrypt");
        }
    }

    String encrypt(String text) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            c.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new Fail(400, "cannot encrypt");
        }
    }

    /** Two seconds of a sine tone (16-bit PCM mono, 8 kHz), its pitch chosen by the song id. */
    static byte[] wav(String id) {
        int rate = 8000, n = 2 * rate;
        double hz = 220 + 55 * Math.floorMod(id.hashCode(), 12);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(UTF_8)).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    /** A 64x64 PNG of one colour chosen by the id. */
    static byte[] png(String id) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = id.hashCode() & 0x7f7f7f | 0x404040;
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof Collection) return ((Collection<?>) o).stream().map(Backend::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char ch : ((String) o).toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
