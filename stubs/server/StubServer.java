/*
 * Stand-in for the app's servers, which can't be had here: serves on 127.0.0.1:443, under the
 * code's own https names (stubs/hosts and the key that build.sh makes point them here), the prayer
 * files of this folder, config.php from config.json, and the upload and intention scripts. What it
 * is sent it keeps in memory from its start and answers from that.
 *
 * java StubServer <stubs folder> <PKCS12 key store>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    static class Intent {
        long id;
        String uid, lang, title, content;
        long dc, dm, counted;
        boolean deleted;
        Set<String> voters = new HashSet<>();
        Set<String> spam = new HashSet<>();
    }

    /** a prayer said for an intention, for intent_info's "forme" */
    static class Vote {
        long time;
        Intent intent;
    }

    final Path dir;
    final Map<String, String> users = new HashMap<>();
    final List<Map<String, String>> prayers = new ArrayList<>();
    final Map<Long, Intent> intents = new LinkedHashMap<>();
    final List<Vote> votes = new ArrayList<>();
    long time = 0;

    StubServer(Path dir) {
        this.dir = dir;
    }

    public static void main(String[] args) throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new StubServer(Paths.get(args[0])));
        server.start();
        System.out.println("stub server on 127.0.0.1:443");
    }

    /** now in ms, always later than the last answer's time */
    long now() {
        time = Math.max(time + 1, System.currentTimeMillis());
        return time;
    }

    static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    static Map<String, String> form(String s) throws Exception {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static String ok(long ok, long id) {
        return ok > 0 ? "{\"ok\":" + ok + ",\"id\":" + id + "}\n" : "{\"ok\":" + ok + "}\n";
    }

    @Override
    public synchronized void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(body);
            Map<String, String> p = form(body.toString("UTF-8"));
            p.putAll(form(ex.getRequestURI().getRawQuery()));
            String answer;
            if (name.matches("prayer_[a-z]+\\.txt")) answer = Files.exists(dir.resolve(name)) ? new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8) : null;
            else if (name.equals("config.php")) answer = new String(Files.readAllBytes(dir.resolve("config.json")), StandardCharsets.UTF_8);
            else if (name.equals("adduser.php")) answer = addUser(p);
            else if (name.equals("addprayer.php")) answer = addPrayer(p);
            else if (name.equals("addintent.php")) answer = addIntent(p);
            else if (name.equals("prayintent.php")) answer = prayIntent(p);
            else if (name.equals("delintent.php")) answer = delIntent(p);
            else if (name.equals("intent.php")) answer = intent(p);
            else if (name.equals("intent_info.php")) answer = intentInfo(p);
            else answer = null;
            System.out.println(path + " " + p + " -> " + (answer == null ? 404 : answer.length() > 200 ? answer.substring(0, 200) : answer));
            byte[] b = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(answer == null ? 404 : 200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.close();
        }
    }

    String addUser(Map<String, String> p) {
        String uid = p.get("uid");
        if (uid == null || uid.isEmpty()) return ok(0, 0);
        users.put(uid, p.get("email"));
        return ok(1, new ArrayList<>(users.keySet()).indexOf(uid) + 1);
    }

    String addPrayer(Map<String, String> p) {
        // a description may be empty
        if (p.get("o") == null) return ok(0, 0);
        for (String k : new String[] {"uid", "n", "t"})
            if (p.get(k) == null || p.get(k).isEmpty()) return ok(0, 0);
        if (!users.containsKey(p.get("uid"))) return ok(-2, 0);
        prayers.add(p);
        return ok(1, prayers.size());
    }

    Intent find(Map<String, String> p) {
        try {
            Intent i = intents.get(Long.parseLong(p.get("iid")));
            return i == null || i.deleted ? null : i;
        } catch (Exception e) {
            return null;
        }
    }

    String addIntent(Map<String, String> p) {
        String uid = p.get("uid");
        if (!users.containsKey(uid) || p.get("title") == null || p.get("content") == null) return ok(0, 0);
        Intent i;
        if (p.get("iid") != null) {
            i = find(p);
            if (i == null || !i.uid.equals(uid)) return ok(0, 0);
        } else {
            i = new Intent();
            i.id = intents.size() + 1;
            i.uid = uid;
            i.lang = p.get("lang");
            i.dc = now();
            intents.put(i.id, i);
        }
        i.title = p.get("title");
        i.content = p.get("content");
        i.dm = now();
        return ok(1, i.id);
    }

    String prayIntent(Map<String, String> p) {
        Intent i = find(p);
        String uid = p.get("uid");
        if (i == null || !users.containsKey(uid)) return ok(0, 0);
        int check = Integer.parseInt(p.get("check"));
        if (check == 1 && i.voters.add(uid)) {
            Vote v = new Vote();
            v.time = now();
            v.intent = i;
            votes.add(v);
        }
        if (check != 1) i.voters.remove(uid);
        if (check == -1) i.spam.add(uid);
        i.counted = now();
        return ok(1, i.voters.size());
    }

    String delIntent(Map<String, String> p) {
        Intent i = find(p);
        if (i == null || !i.uid.equals(p.get("uid"))) return ok(-1, 0);
        i.deleted = true;
        i.dm = now();
        return ok(1, i.id);
    }

    /** the changes since t for lang, in the lines that IntentDB.recive reads */
    String intent(Map<String, String> p) {
        long t = Long.parseLong(p.get("t"));
        String uid = p.get("uid");
        List<String> rec = new ArrayList<>();
        for (Intent i : intents.values()) {
            if (!i.lang.equals(p.get("lang"))) continue;
            String vote = i.spam.contains(uid) ? "-1" : i.voters.contains(uid) ? "1" : "0";
            String user = i.uid.equals(uid) ? "T" : "F";
            if (i.deleted) {
                if (i.dc < t && i.dm >= t) rec.add("DEL@" + i.id);
            } else if (i.dm >= t) {
                rec.add("INT@" + i.id + "@" + date(i.dc) + "@" + date(i.dm) + "@" + i.title + "@" + i.voters.size() + "@" + vote + "@" + user
                        + "\n" + i.content + "\nEND@");
            } else if (i.counted >= t) {
                rec.add("INS@" + i.id + "@" + date(i.dc) + "@" + date(i.dm) + "@" + i.voters.size() + "@" + vote + "@" + user);
            }
        }
        return "DATE" + now() + "\nSIZE@" + rec.size() + "\n" + String.join("\n", rec) + "\n";
    }

    String intentInfo(Map<String, String> p) {
        long d = Long.parseLong(p.get("d"));
        String uid = p.get("uid");
        int fresh = 0, forme = 0;
        for (Intent i : intents.values())
            if (!i.deleted && i.dc > d && !i.uid.equals(uid) && i.lang.equals(p.get("lang"))) fresh++;
        for (Vote v : votes)
            if (v.time > d && v.intent.uid.equals(uid)) forme++;
        return "{\"ok\":1,\"new\":" + fresh + ",\"forme\":" + forme + ",\"d\":\"" + now() + "\"}\n";
    }
}
