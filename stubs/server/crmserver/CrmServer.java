// Stand-in for the CRM's REST server, which can't be had here: the endpoints the app calls, served over HTTP on
// 127.0.0.1 with the JDK's HttpServer, data held in memory and seeded from stubs/server/seed.json. The tests
// start it in-process and point the app at it with the system property crm.server.
package crmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves the app's calls from in-memory tables. Image paths under the controllers prefix are read
 * from or written to a name-to-bytes map. REST paths first match a Basic header against the usuari
 * rows, then list a table, report its changes or apply a write. One counter stamps every write and
 * delete, and each list or sync records the counter per user and table, so the next sync returns
 * only rows stamped later. Contacte and comanda rows are filtered to the caller. Every JSON reply
 * goes out as HTTP 200 with its status inside the body, and reset reloads the seed and clears all
 * of this state.
 */
public class CrmServer {
    private static final String REST = "/cordecor/index.php/rest/";
    private static final String CONTROLLERS = "/cordecor/application/controllers/";
    /** The list endpoints and the table each one reads. */
    private static final Map<String, String> LISTS = Map.of(
            "empreses", "empresa", "contactes", "contacte", "productes", "producte", "comandes", "comanda");
    /** Tables whose rows belong to one user, who alone sees them. */
    private static final Set<String> OWNED = Set.of("contacte", "comanda");
    /** The writes the app makes, as "METHOD table". */
    private static final Set<String> WRITES = Set.of(
            "PUT empresa", "PUT contacte", "PUT comanda", "POST empresa", "POST contacte", "DELETE contacte");
    /** Text keys that the app's parsers require and that its JSON leaves out when null: stored as "". */
    private static final Map<String, String[]> TEXT_KEYS = Map.of(
            "empresa", new String[] {"nom", "direccio", "ciutat", "telefon", "email", "logo"},
            "contacte", new String[] {"nom", "cognoms", "direccio", "ciutat", "telefon", "email", "foto"},
            "comanda", new String[] {"descripcio", "data"});

    private final HttpServer server;
    private final File seed;
    private final Map<String, TreeMap<Integer, JSONObject>> rows = new HashMap<>();
    /** table -> id -> sequence number of the row's last change. */
    private final Map<String, Map<Integer, Long>> changed = new HashMap<>();
    /** table -> id -> {"id", "usuari", "seq"} of each deleted row. */
    private final Map<String, Map<Integer, JSONObject>> deleted = new HashMap<>();
    /** "user/table" -> sequence number at that user's last download of the table. */
    private final Map<String, Long> downloaded = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private long seq;

    private CrmServer(File seed) throws IOException {
        this.seed = seed;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1, seeded from the given file. */
    public static CrmServer start(File seed) throws IOException {
        return new CrmServer(seed);
    }

    /** scheme://host:port, the value for crm.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Drops every change and loads the seed again. */
    public synchronized void reset() throws IOException {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
            rows.clear();
            changed.clear();
            deleted.clear();
            downloaded.clear();
            images.clear();
            seq = 0;
            for (String table : new String[] {"usuari", "empresa", "contacte", "producte", "comanda"}) {
                rows.put(table, new TreeMap<>());
                changed.put(table, new HashMap<>());
                deleted.put(table, new HashMap<>());
                JSONArray list = json.getJSONArray(table);
                for (int i = 0; i < list.length(); i++) {
                    rows.get(table).put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
                }
            }
            JSONObject files = json.getJSONObject("images");
            for (Iterator<String> it = files.keys(); it.hasNext(); ) {
                String name = it.next();
                images.put(name, Base64.getDecoder().decode(files.getString(name)));
            }
        } catch (JSONException e) {
            throw new IOException("bad seed " + seed, e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith(CONTROLLERS + "images/")) {
            byte[] image = images.get(path.substring(CONTROLLERS.length() + 7));
            send(ex, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/*");
            return;
        }
        JSONObject reply;
        try {
            if (path.equals(CONTROLLERS + "upload.php")) {
                reply = upload(ex.getRequestHeaders().getFirst("Content-Type"), body);
            } else if (path.startsWith(REST)) {
                reply = rest(ex.getRequestMethod(), path.substring(REST.length()).split("/"),
                        user(ex.getRequestHeaders().getFirst("Authorization")),
                        new String(body, StandardCharsets.UTF_8));
            } else {
                reply = reply("404", "Not Found", "");
            }
        } catch (JSONException | RuntimeException e) {
            reply = reply("400", e.toString(), "");
        }
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    /** The user whose email and password the Basic header carries, or null. */
    private JSONObject user(String authorization) throws JSONException {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        for (JSONObject user : rows.get("usuari").values()) {
            if (colon > 0 && user.getString("email").equals(pair.substring(0, colon))
                    && user.getString("contrasenya").equals(pair.substring(colon + 1))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject rest(String method, String[] parts, JSONObject user, String body) throws JSONException {
        if (user == null) return reply("401", "Unauthorized", "");
        int uid = user.getInt("id");
        String name = parts[0];
        if (name.equals("usuari") && method.equals("GET")) return reply("200", "OK", user);
        if (name.equals("usuari") && method.equals("POST")) {
            JSONObject in = new JSONObject(body);
            for (String key : new String[] {"nom", "cognoms", "telefon"}) user.put(key, in.getString(key));
            touch("usuari", uid);
            return reply("200", "OK", user);
        }
        if (method.equals("GET") && LISTS.containsKey(name)) {
            String table = LISTS.get(name);
            JSONArray list = new JSONArray();
            for (JSONObject row : rows.get(table).values()) {
                if (visible(table, row, uid)) list.put(row);
            }
            downloaded.put(uid + "/" + table, seq);
            return list.length() == 0 ? reply("204", "No Content", "") : reply("200", "OK", list);
        }
        if (method.equals("GET") && name.endsWith("Sync") && LISTS.containsKey(name.substring(0, name.length() - 4))) {
            return sync(LISTS.get(name.substring(0, name.length() - 4)), uid);
        }
        if (!WRITES.contains(method + " " + name)) return reply("404", "Not Found", "");
        TreeMap<Integer, JSONObject> table = rows.get(name);
        if (method.equals("PUT")) {
            JSONObject row = new JSONObject(body);
            int id = table.isEmpty() ? 1 : table.lastKey() + 1;
            for (String key : TEXT_KEYS.get(name)) {
                if (!row.has(key)) row.put(key, "");
            }
            row.put("id", id);
            if (OWNED.contains(name)) row.put("usuari", uid);
            table.put(id, row);
            touch(name, id);
            return reply("200", "OK", new JSONObject().put("id", id));
        }
        int id = method.equals("DELETE") ? Integer.parseInt(parts[2]) : new JSONObject(body).getInt("id");
        JSONObject row = table.get(id);
        if (row == null || (OWNED.contains(name) && row.getInt("usuari") != uid)) {
            return reply("404", "Not Found", "");
        }
        if (method.equals("DELETE")) {
            table.remove(id);
            changed.get(name).remove(id);
            deleted.get(name).put(id, new JSONObject().put("id", id).put("usuari", uid).put("seq", ++seq));
            return reply("200", "OK", "");
        }
        JSONObject in = new JSONObject(body);
        for (Iterator<String> it = in.keys(); it.hasNext(); ) {
            String key = it.next();
            if (row.has(key) && !key.equals("id") && !key.equals("usuari")) row.put(key, in.get(key));
        }
        touch(name, id);
        return reply("200", "OK", "");
    }

    /** What changed in the table since this user's last download, then marks it downloaded. */
    private JSONObject sync(String table, int uid) throws JSONException {
        long since = downloaded.getOrDefault(uid + "/" + table, 0L);
        JSONArray modified = new JSONArray();
        for (JSONObject row : rows.get(table).values()) {
            if (changed.get(table).getOrDefault(row.getInt("id"), 0L) > since && visible(table, row, uid)) {
                modified.put(row);
            }
        }
        JSONArray gone = new JSONArray();
        for (JSONObject row : deleted.get(table).values()) {
            if (row.getLong("seq") > since && visible(table, row, uid)) gone.put(new JSONObject().put("id", row.getInt("id")));
        }
        downloaded.put(uid + "/" + table, seq);
        return reply("200", "OK", new JSONObject().put("deleted", gone).put("modified", modified));
    }

    /** Stores the file of a multipart POST under its own name. */
    private JSONObject upload(String contentType, byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        if (contentType == null || !contentType.contains("boundary=") || name < 0) return reply("400", "No file", "");
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String file = text.substring(name + 10, text.indexOf('"', name + 10));
        file = file.substring(file.lastIndexOf('/') + 1);
        int start = text.indexOf("\r\n\r\n", name) + 4;
        images.put(file, text.substring(start, text.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1));
        return reply("200", "OK", new JSONObject().put("file", file));
    }

    private void touch(String table, int id) {
        changed.get(table).put(id, ++seq);
    }

    private static boolean visible(String table, JSONObject row, int uid) throws JSONException {
        return !OWNED.contains(table) || row.getInt("usuari") == uid;
    }

    private static JSONObject reply(String status, String message, Object result) {
        try {
            return new JSONObject().put("status", status).put("message", message).put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
