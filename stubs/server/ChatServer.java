/*
 * ChatServer: a small stand-in for the app's real chat server, which can't be had.
 *
 * It is a plain Paho MQTT client on the local broker (tcp://127.0.0.1:1883) that answers what the app
 * publishes (see the app's MQConnectionService): replies and pushes go to message/<id> as
 * {"act": ..., "msg": ...}. Profiles, presence, talks, favorites and blocks are kept in memory only,
 * and every answer is computed from them. Typed commands (stdin, or
 * the named pipe given by -Dchat.fifo, see `stubs/servers.sh cmd "..."`):
 *   ban <id> <minutes>      review <id> <minutes>   (minutes <= 0 lifts it)   unban <id>   unreview <id>
 *   version <n> | version clear     blacklist [<nick>]     unblacklist <nick>     list     reset     help
 *
 * Run: java -cp <paho mqttv3 1.2.5 jar>:<gson 2.8.9 jar> stubs/server/ChatServer.java [minimalVersion]
 * (also -Dchat.minVersion=<n>, -Dchat.broker=tcp://host:port, -Dchat.fifo=<named pipe>).
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Answers the app's MQTT requests from the in-memory maps below. MQTT messages, typed commands and
 * re-subscribing are all queued to the one worker thread, so the maps are only ever touched from
 * that thread and need no locking.
 */
public class ChatServer {

    /**
     * Subscribed with QoS 1 on every completed connection. handle() dispatches on these exact
     * strings, and a topic listed here without a case in its switch only logs "no handler".
     */
    static final String[] TOPICS = {"profile/create", "profile/update", "profile/check", "profile/connection",
            "profile/search", "profile/migrate", "profile/block", "profile/unblock",
            "talk/create", "talk/delete", "talk/favorite", "talk/migrate"};
    /** userConfig fields only the server sets (ban and picture review). */
    static final String[] OWNED = {"banned", "bannedTime", "editImageBlocked", "editImageBlockedTime"};

    /** Same shape as the app's Presence, so the default Gson reads and writes its Date the app's way. */
    static class Presence {
        /**
         * Field names must match the app's presence JSON, because Gson maps by name; last is read
         * and written in Gson's default Date format.
         */
        String id;
        Date last;
        boolean online;
    }

    /**
     * One side of a conversation as its owner sees it, kept under talks[owner][other].
     */
    static class Talk {
        boolean favorite;
        long lastUpdate = System.currentTimeMillis();
    }

    /**
     * Default Gson, used both to read Presence and to write the last-seen Date in search items, so
     * the date format round-trips unchanged.
     */
    private final Gson gson = new Gson();
    // All state is touched only on this one thread: MQTT messages and typed commands are queued to it.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * id to the profile JSON as last stored. Insertion order is the order search scans in and list
     * prints in, and replacing an existing id keeps its first position.
     */
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    /**
     * id to the latest presence report; search uses it for the online filter and for last-seen.
     */
    private final Map<String, Presence> presence = new HashMap<>();
    /**
     * owner to (other id to Talk); inner maps are LinkedHashMap, so a sync lists talks in the
     * order they were first created.
     */
    private final Map<String, Map<String, Talk>> talks = new HashMap<>();
    /**
     * blocker to the ids it blocked; read only by talkMigrate's blocked flag, block replies and
     * the list command, not by search.
     */
    private final Map<String, Set<String>> blocks = new HashMap<>();
    /**
     * Case-insensitive set, so a blacklisted "Bob" refuses the nick "bob" too.
     */
    private final Set<String> blacklist = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Null means no version is published; otherwise it is published again on each (re)subscribe.
     */
    private String minimalVersion;
    private MqttClient mqtt;
    /**
     * Only decides whether subscribe() logs a first start or a re-subscribe.
     */
    private boolean ready;

    /**
     * A first argument wins over -Dchat.minVersion. After start() returns, the worker's non-daemon
     * thread, which is started by the first queued task, keeps the process running.
     */
    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer();
        server.minimalVersion = args.length > 0 ? args[0] : System.getProperty("chat.minVersion");
        server.start(System.getProperty("chat.broker", "tcp://127.0.0.1:1883"));
    }

    /**
     * Connects, retrying until it succeeds, then starts the command readers. Subscribing is left
     * to connectComplete so that it happens again after each automatic reconnect.
     */
    void start(String broker) throws Exception {
        mqtt = new MqttClient(broker, "chat-server", new MemoryPersistence());
        mqtt.setCallback(new MqttCallbackExtended() {
            public void connectComplete(boolean reconnect, String uri) {
                // Queued on the worker so that subscribing and republishing the version stay in
                // order with message handling.
                worker.submit(() -> guard("subscribe", () -> subscribe()));
            }

            public void connectionLost(Throwable cause) {
                log("connection lost: " + cause);
            }

            public void messageArrived(String topic, MqttMessage message) {
                // The payload is decoded on Paho's thread and handled on the worker. guard logs
                // any failure, which would otherwise vanish into the discarded Future.
                String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                worker.submit(() -> guard(topic, () -> handle(topic, text)));
            }

            public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("user");
        options.setPassword("MQTT_PASSWORD_PLACEHOLDER".toCharArray());
        // With a clean session the broker keeps no subscriptions for this client between
        // connections, which is why subscribe() must run on every connect.
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        // Retries every second without end, but logs only on attempts 1, 11, 21 and so on, so a
        // missing broker yields about one line per ten seconds.
        for (int attempt = 1; ; attempt++) {
            try {
                mqtt.connect(options);
                break;
            } catch (Exception e) {
                if (attempt % 10 == 1) log("cannot connect to " + broker + " (" + e + "), retrying");
                Thread.sleep(1000);
            }
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // stdin is not reopened: at end of input its reader thread ends.
        readCommands("stdin", () -> stdin, false);
        String fifo = System.getProperty("chat.fifo");
        // The pipe is reopened after each writer closes it, so every separate `servers.sh cmd`
        // call gets its lines through.
        if (fifo != null) readCommands(fifo, () -> Files.newBufferedReader(Paths.get(fifo), StandardCharsets.UTF_8), true);
    }

    void subscribe() throws Exception {
        int[] qos = new int[TOPICS.length];
        Arrays.fill(qos, 1);
        mqtt.subscribe(TOPICS, qos);
        // minimalVersion is only set before start() or by commands on this same worker, so this
        // read is ordered with those writes.
        if (minimalVersion != null) publishVersion(minimalVersion); // again after a broker restart
        log(ready ? "chat server subscribed again" : "chat server ready");
        ready = true;
    }

    // ---- MQTT requests ----

    void handle(String topic, String text) throws Exception {
        // check and connection take the raw text: check's payload is a bare id, and connection
        // republishes the text unchanged.
        log("<- " + topic + " " + text);
        if (text.trim().isEmpty()) return; // a cleared retained message
        if (topic.equals("profile/check")) { check(text.trim()); return; }
        if (topic.equals("profile/connection")) { connection(text); return; }
        // A payload that is not a JSON object throws here, and guard logs it.
        JsonObject in = JsonParser.parseString(text).getAsJsonObject();
        switch (topic) {
            // The reply is the stored profile, so for a known id it carries the server's ban and
            // review fields rather than the ones the client sent.
            case "profile/create": {
                JsonObject user = store(in);
                if (user != null) {
                    send(str(user, "id"), "updateme", user);
                    publishDetail(user);
                }
                break;
            }
            case "profile/update": update(in); break;
            // Like create, but sends no updateme reply.
            case "profile/migrate": {
                JsonObject user = store(in);
                if (user != null) publishDetail(user);
                break;
            }
            case "profile/search": search(in); break;
            case "profile/block": block(str(in, "idFrom"), str(in, "idTo"), true); break;
            case "profile/unblock": block(str(in, "idFrom"), str(in, "idTo"), false); break;
            case "talk/create": talkCreate(str(in, "from"), str(in, "to")); break;
            case "talk/delete": {
                // Only the deleter's side is removed; the other user's Talk remains.
                Map<String, Talk> mine = talks.get(str(in, "idFrom"));
                if (mine != null) mine.remove(str(in, "idTo"));
                break;
            }
            case "talk/favorite":
                // talk() creates a missing entry, so favoriting an unknown talk creates it.
                if (str(in, "idFrom") != null && str(in, "idTo") != null) talk(str(in, "idFrom"), str(in, "idTo")).favorite = bool(in, "favorite");
                break;
            case "talk/migrate": talkMigrate(in); break;
            default: log("no handler for " + topic);
        }
    }

    /** Stores a User JSON, keeping the ban/review fields the server owns when the profile is known. */
    JsonObject store(JsonObject user) {
        // Mutates and keeps the incoming object itself, which becomes the stored profile.
        String id = str(user, "id");
        if (id == null || id.isEmpty()) { log("profile without id ignored"); return null; }
        // Ensures userConfig and userDetail are objects, so later child() calls on a stored user
        // find them; a null or non-object value is replaced by {}.
        JsonObject config = child(user, "userConfig");
        child(user, "userDetail");
        JsonObject old = users.get(id);
        // For a known profile the old values win. If the client sends banned:false while the
        // stored value is true, true is kept; a field absent from the old config is removed even
        // if the client sent it. A new profile keeps whatever the client sent.
        if (old != null) {
            JsonObject oldConfig = child(old, "userConfig");
            for (String field : OWNED) {
                if (oldConfig.has(field)) config.add(field, oldConfig.get(field));
                else config.remove(field);
            }
        }
        // The whole profile is replaced, so any field missing from the new JSON is gone, apart
        // from the carried-over owned fields.
        users.put(id, user);
        return user;
    }

    /**
     * Example: stored nick "Ann", update nick " bob ", blacklist holds "BOB". The trimmed "bob"
     * matches, the nick is set back to "Ann" and published, then a blacklist notification and
     * updateme follow. A new profile gets "" as its nick instead.
     */
    void update(JsonObject user) throws Exception {
        JsonObject detail = child(user, "userDetail");
        String nick = str(detail, "nick");
        boolean refused = nick != null && blacklist.contains(nick.trim());
        if (refused) {
            JsonObject old = users.get(str(user, "id"));
            String oldNick = old == null ? null : str(child(old, "userDetail"), "nick");
            detail.addProperty("nick", oldNick == null ? "" : oldNick);
        }
        // store() returns null for a missing or empty id, and then nothing is published.
        if (store(user) == null) return;
        publishDetail(user);
        if (refused) {
            JsonObject note = new JsonObject();
            note.addProperty("type", "blacklist");
            send(str(user, "id"), "notification", note);
            send(str(user, "id"), "updateme", user); // the profile kept, so the app drops the refused nick
        }
    }

    /**
     * A missing bannedTime reads as 0, which is before now, so a profile flagged banned without an
     * end time is unbanned on its first check. The stored end time itself is left as it is.
     */
    void check(String id) throws Exception {
        JsonObject user = users.get(id);
        if (user == null) { log("check: no profile " + id); return; }
        JsonObject config = child(user, "userConfig");
        long now = System.currentTimeMillis(); // a ban or review whose time has passed is lifted
        if (num(config, "bannedTime") < now) config.addProperty("banned", false);
        if (num(config, "editImageBlockedTime") < now) config.addProperty("editImageBlocked", false);
        send(id, "updateme", user);
    }

    /**
     * The original text is published retained on profile/presence/<id>, so a later subscriber gets
     * the latest state at once.
     */
    void connection(String text) throws Exception {
        JsonObject in = JsonParser.parseString(text).getAsJsonObject();
        String id = str(in, "id");
        if (id == null || id.isEmpty()) return;
        presence.put(id, gson.fromJson(in, Presence.class)); // last: the app's own default-Gson Date
        publish("profile/presence/" + id, text, true);
    }

    void search(JsonObject req) throws Exception {
        String asker = str(req, "idProfile");
        // Coordinates of 0,0 count as not given, and the asker's stored location is then left
        // unchanged. Distances are still measured from 0,0.
        double lat = num(req, "latitude"), lon = num(req, "longitude");
        JsonObject askerUser = asker == null ? null : users.get(asker);
        if (askerUser != null && (lat != 0 || lon != 0)) { // remember where the asker searched from
            child(askerUser, "userConfig").addProperty("latitude", lat);
            child(askerUser, "userConfig").addProperty("longitude", lon);
        }
        // A missing ageTo reads as 0, which keeps only users whose age is 0 or less.
        int ageFrom = (int) num(req, "ageFrom"), ageTo = (int) num(req, "ageTo");
        String gender = str(req, "genderSearch");
        boolean byLanguage = num(req, "type") == 1 || num(req, "global") == 1; // the language setting searches everywhere by language
        String language = str(req, "language");
        double maxDistance = num(req, "maxDistance");
        List<JsonObject> found = new ArrayList<>();
        Map<String, Double> distance = new HashMap<>();
        for (JsonObject user : users.values()) {
            String id = str(user, "id");
            JsonObject detail = child(user, "userDetail"), config = child(user, "userConfig");
            int age = (int) num(detail, "age");
            Presence p = presence.get(id);
            String img = str(detail, "imgProfile");
            // A user with no stored location is measured from 0,0.
            double km = haversine(lat, lon, num(config, "latitude"), num(config, "longitude"));
            if (id.equals(asker) || age < ageFrom || age > ageTo) continue;
            // Only "H" or "M" filters by gender; any other value, empty or missing included,
            // matches everyone.
            if (("H".equalsIgnoreCase(gender) || "M".equalsIgnoreCase(gender)) && !gender.equalsIgnoreCase(str(detail, "gender"))) continue;
            if (bool(req, "onlines") && (p == null || !p.online)) continue;
            if (bool(req, "withImage") && (img == null || img.isEmpty())) continue;
            if (byLanguage && (language == null || !language.equalsIgnoreCase(str(detail, "language")))) continue;
            // A maxDistance of 0 or less, or a missing one, means no distance limit.
            if (maxDistance > 0 && km > maxDistance) continue;
            distance.put(id, km);
            found.add(user);
        }
        // Nearest first. A language search keeps the users map's order.
        if (!byLanguage) found.sort(Comparator.comparingDouble(u -> distance.get(str(u, "id"))));
        // Example: 7 found, skip 5, limit 5 gives end = min(7, 10) = 7 and items 5 and 6. With
        // skip 9 the start is clamped to 7, giving an empty page rather than an exception. A limit
        // of 0 returns everything from skip on.
        int skip = Math.max(0, (int) num(req, "skip")), limit = (int) num(req, "limit");
        int end = limit > 0 ? Math.min(found.size(), skip + limit) : found.size();
        JsonArray result = new JsonArray();
        for (JsonObject user : found.subList(Math.min(skip, end), end)) result.add(searchItem(user));
        JsonObject list = new JsonObject();
        // The request's token is echoed so the app can match the reply to its request.
        list.add("token", req.get("token"));
        list.add("result", result);
        // Without idProfile the search is computed but sent to nobody.
        if (asker != null) send(asker, "search", list);
    }

    JsonObject searchItem(JsonObject user) {
        String id = str(user, "id");
        JsonObject detail = child(user, "userDetail");
        Presence p = presence.get(id);
        long lastUpdate = (long) num(user, "lastUpdate");
        // Last seen comes from presence first, else from the profile's lastUpdate millis when
        // positive, else it is left out of the item.
        Date last = p != null && p.last != null ? p.last : lastUpdate > 0 ? new Date(lastUpdate) : null;
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("age", (int) num(detail, "age"));
        item.addProperty("nick", str(detail, "nick"));
        item.addProperty("img", str(detail, "imgProfile"));
        item.addProperty("imgThumb", str(detail, "imgProfileThumb"));
        if (last != null) item.add("last", gson.toJsonTree(last));
        item.addProperty("online", p != null && p.online);
        item.addProperty("gender", str(detail, "gender"));
        return item;
    }

    /**
     * Great-circle distance in km on a sphere of radius 6371. min(1, …) keeps rounding from
     * pushing asin's argument above 1. Example: (0,0) to (0,1) gives about 111.2 km.
     */
    static double haversine(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Both sides' talks are created even when the sender has no profile; only then is the create
     * push to the recipient skipped.
     */
    void talkCreate(String from, String to) throws Exception {
        if (from == null || to == null) return;
        talk(from, to);
        talk(to, from);
        JsonObject user = users.get(from);
        if (user == null) { log("talk/create: no profile " + from); return; }
        JsonObject create = new JsonObject();
        create.addProperty("idProfile", from);
        create.add("detail", child(user, "userDetail"));
        send(to, "create", create);
    }

    Talk talk(String owner, String other) {
        // Get-or-create on both levels.
        return talks.computeIfAbsent(owner, k -> new LinkedHashMap<>()).computeIfAbsent(other, k -> new Talk());
    }

    /**
     * The app sends {"t": id, "f": favorite} items. Their favorites overwrite the stored ones,
     * then the owner's full talk list goes back as sync, followed by migrated.
     */
    void talkMigrate(JsonObject in) throws Exception {
        String owner = str(in, "idProfile");
        if (owner == null) return;
        JsonArray list = in.has("talks") && in.get("talks").isJsonArray() ? in.getAsJsonArray("talks") : new JsonArray();
        for (JsonElement e : list) {
            JsonObject t = e.getAsJsonObject();
            if (str(t, "t") != null) talk(owner, str(t, "t")).favorite = bool(t, "f");
        }
        JsonArray sync = new JsonArray();
        // getOrDefault with fresh collections avoids adding empty entries for an owner who has
        // none.
        Set<String> blocked = blocks.getOrDefault(owner, new LinkedHashSet<>());
        for (Map.Entry<String, Talk> e : talks.getOrDefault(owner, new LinkedHashMap<>()).entrySet()) {
            JsonObject other = users.get(e.getKey());
            // An unknown other profile yields empty strings through text() and age 0.
            JsonObject detail = other == null ? new JsonObject() : child(other, "userDetail");
            JsonObject chat = new JsonObject();
            chat.addProperty("idProfile", e.getKey());
            chat.addProperty("nick", text(detail, "nick"));
            chat.addProperty("age", (int) num(detail, "age"));
            chat.addProperty("gender", text(detail, "gender"));
            chat.addProperty("imageProfile", text(detail, "imgProfile"));
            chat.addProperty("imageProfileThumb", text(detail, "imgProfileThumb"));
            chat.addProperty("favorite", e.getValue().favorite);
            chat.addProperty("blocked", blocked.contains(e.getKey()));
            chat.addProperty("lastUpdate", e.getValue().lastUpdate);
            sync.add(chat);
        }
        send(owner, "sync", sync);
        send(owner, "migrated", new JsonObject());
    }

    void block(String from, String to, boolean add) throws Exception {
        if (from == null || to == null) return;
        // Every call replies with the whole current list. Unblocking an id never blocked still
        // creates an empty set and replies [].
        Set<String> mine = blocks.computeIfAbsent(from, k -> new LinkedHashSet<>());
        if (add) mine.add(to);
        else mine.remove(to);
        JsonArray ids = new JsonArray();
        for (String id : mine) ids.add(id);
        send(from, "blocked_list", ids);
    }

    void publishDetail(JsonObject user) throws Exception {
        // Retained, so a new subscriber to profile/detail/<id> gets the latest detail at once.
        publish("profile/detail/" + str(user, "id"), child(user, "userDetail").toString(), true);
    }

    void publishVersion(String version) throws Exception {
        JsonObject config = new JsonObject();
        config.addProperty("name", "minimal_app_version");
        config.addProperty("value", version);
        // Retained on server/config. Publishing an empty retained payload, as 'version clear'
        // does, removes it from the broker.
        publish("server/config", config.toString(), true);
    }

    /** A reply or push to one user: {"act": act, "msg": msg} on message/<id>. */
    void send(String id, String act, JsonElement msg) throws Exception {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("act", act);
        envelope.add("msg", msg);
        // Not retained, unlike the detail, presence and config topics.
        publish("message/" + id, envelope.toString(), false);
    }

    void publish(String topic, String payload, boolean retained) throws Exception {
        MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        // Every publish uses QoS 1.
        message.setQos(1);
        message.setRetained(retained);
        mqtt.publish(topic, message);
        log("-> " + topic + (retained ? " (retained) " : " ") + payload);
    }

    // ---- typed commands ----

    void command(String line) throws Exception {
        // Split into at most three words, so "ban u1 30 x" gives w[2] = "30 x", which then fails
        // restrict's digit check.
        String[] w = line.trim().split("\\s+", 3);
        // version and blacklist use rest, so a nick may contain spaces.
        String rest = line.trim().substring(w[0].length()).trim(); // all after the command word
        switch (w[0].toLowerCase()) {
            // A blank line splits to a single empty word and is ignored here.
            case "": break;
            case "ban": case "unban": restrict(w, "banned", "bannedTime"); break;
            case "review": case "unreview": restrict(w, "editImageBlocked", "editImageBlockedTime"); break;
            case "version":
                if (rest.equals("clear")) publish("server/config", "", true); // drops the retained config
                else if (!rest.isEmpty()) publishVersion(rest);
                // A bare "version" changes nothing and only logs the current value.
                if (!rest.isEmpty()) minimalVersion = rest.equals("clear") ? null : rest;
                log("minimal app version: " + minimalVersion);
                break;
            case "blacklist":
                if (!rest.isEmpty()) blacklist.add(rest);
                log("blacklist: " + blacklist);
                break;
            case "unblacklist":
                blacklist.remove(rest);
                log("blacklist: " + blacklist);
                break;
            case "list":
                log(users.size() + " profile(s)");
                for (JsonObject user : users.values()) {
                    String id = str(user, "id");
                    Presence p = presence.get(id);
                    log("  " + id + " " + child(user, "userDetail") + " " + child(user, "userConfig")
                            + " online=" + (p != null && p.online) + " talks=" + talks.getOrDefault(id, new HashMap<>()).keySet()
                            + " blocks=" + blocks.getOrDefault(id, new LinkedHashSet<>()));
                }
                break;
            // minimalVersion is kept, and retained detail, presence and config messages stay on
            // the broker.
            case "reset":
                users.clear();
                presence.clear();
                talks.clear();
                blocks.clear();
                blacklist.clear();
                log("all profiles, presence, talks, blocks and the blacklist dropped");
                break;
            default:
                log("commands: ban <id> <minutes> | review <id> <minutes> | unban <id> | unreview <id> | "
                        + "version <n>|clear | blacklist [<nick>] | unblacklist <nick> | list | reset");
        }
    }

    /** ban/review: sets the flag and its end time (now + minutes; minutes <= 0 or unban/unreview lift it), sends updateme. */
    void restrict(String[] w, String flag, String time) throws Exception {
        // A command starting with "un" lifts the restriction; any minutes given with it are
        // ignored.
        boolean lift = w[0].toLowerCase().startsWith("un");
        // Lifting needs an id; setting needs an id and whole minutes, optionally negative.
        if (w.length < (lift ? 2 : 3) || !lift && !w[2].matches("-?\\d+")) { log("usage: " + w[0] + (lift ? " <id>" : " <id> <minutes>")); return; }
        JsonObject user = users.get(w[1]);
        if (user == null) { log(w[0] + ": no profile " + w[1]); return; }
        // A number too long for a long throws, and guard logs it.
        long minutes = lift ? 0 : Long.parseLong(w[2]);
        JsonObject config = child(user, "userConfig");
        config.addProperty(flag, minutes > 0);
        // Example: "ban u1 30" at time T sets banned true and bannedTime T + 1,800,000. "ban u1 0"
        // and "unban u1" both set false and 0.
        config.addProperty(time, minutes > 0 ? System.currentTimeMillis() + minutes * 60000 : 0);
        log(w[0] + " " + w[1] + (minutes > 0 ? " until " + new Date(config.get(time).getAsLong()) : " lifted"));
        send(w[1], "updateme", user);
    }

    /** Queues each command line read; a named pipe (reopen) is opened again after each writer closes it. */
    void readCommands(String name, Callable<BufferedReader> open, boolean reopen) {
        // Lines run on the worker in the order they were read. The reader thread is a daemon, so
        // it never keeps the process alive.
        Thread t = new Thread(() -> {
            do {
                try (BufferedReader in = open.call()) {
                    for (String line; (line = in.readLine()) != null; ) {
                        String l = line;
                        worker.submit(() -> guard("command " + l, () -> command(l)));
                    }
                } catch (Exception e) {
                    log(name + ": " + e);
                    try { Thread.sleep(1000); } catch (InterruptedException stop) { return; }
                }
            } while (reopen);
        }, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- small helpers ----

    interface Job {
        /**
         * Like Runnable but allowed to throw, so handlers can call publish directly.
         */
        void run() throws Exception;
    }

    /**
     * Catches Exception only, so an Error still reaches the executor.
     */
    static void guard(String what, Job job) {
        try {
            job.run();
        } catch (Exception e) {
            log("error in " + what + ": " + e);
        }
    }

    /**
     * Mutates o: {"userDetail": null} becomes {"userDetail": {}}.
     */
    static JsonObject child(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonObject()) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    /**
     * A number gives its text, so 42 gives "42"; an object value throws, which guard logs.
     */
    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String text(JsonObject o, String key) {
        // Turns null into "", so sync items never carry null strings.
        return str(o, key) == null ? "" : str(o, key);
    }

    /**
     * A missing, null or non-numeric value gives 0. A numeric string such as "12" gives 12.0,
     * while "abc" throws inside Gson, which is caught here and also gives 0.
     */
    static double num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // True only for boolean true or the string "true" in any case; the number 1 and objects
        // give false.
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString()));
    }

    /**
     * Synchronized because the worker, Paho's thread and the reader threads all log; flushing
     * makes each line show at once when output is piped.
     */
    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
