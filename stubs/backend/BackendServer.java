// Stand-in for the app's backend server, which can't be had: POST {base}unified.php on loopback.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * The backend's one endpoint, POST {base}unified.php: a batch of named functions in one JSON
 * object ({"apiKey", "userToken"?, "i18n", "functions":"A,B,…", "0":{params of A}, "1":{…}}),
 * answered with {"success", "errorCode", "message", "auth"?, "response":{"A":[result per call],
 * …}}. A parameter "$Name.i.path" is the i-th result of function Name earlier in the batch
 * (for a list result of a single call, the i-th list element), followed along the dotted path.
 * The first failing function ends the batch with success false, its error code and message;
 * the results before it are still sent. Also GET {base}files/… (the data set's maps, themes,
 * images) and GET {base}content/buildings/<id>.<n>.png (guide imagery).
 */
public final class BackendServer {

    private static final DateTimeFormatter SQL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final DataSet data;
    private final SharingFunctions sharing;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pins = new ConcurrentHashMap<>();
    private final Map<String, List<JsonObject>> received = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** The GitLab issue API of the crash sender, under /gitlab/api/v4/. */
    public final GitLabApi gitLab = new GitLabApi("/gitlab/api/v4/");
    private HttpServer server;
    private ExecutorService executor;

    static {
        // A connection that sends no request within 2 s is closed, as a plain HTTP server does, so a
        // TLS handshake sent here (the app asks for "https:" + a file URI) fails at once.
        System.setProperty("sun.net.httpserver.maxReqTime", "2");
    }

    public BackendServer() throws IOException {
        this(DataSet.locate());
    }

    public BackendServer(final Path dataDir) throws IOException {
        this.data = new DataSet(dataDir);
        this.sharing = new SharingFunctions(data);
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
    public synchronized int start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext("/gitlab/api/v4/", gitLab::handle);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
        return port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's Configuration takes, ending with "/". */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** What the statistics functions (AddStatsFragment, AddAppStatistic) and successful Logins received, in order. */
    public List<JsonObject> received(final String function) {
        return received.getOrDefault(function, List.of());
    }

    /** java backend.BackendServer [port (default 8089)] [data folder] */
    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        final BackendServer server = args.length > 1 ? new BackendServer(Path.of(args[1])) : new BackendServer();
        server.start(port);
        System.out.println("Backend stand-in listening on " + server.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            // Backend.Imagery joins the base URL (ending in "/") and "/content/…", giving "//".
            // A target starting with "//" would parse as an authority, so the raw text is used.
            final String target = exchange.getRequestURI().toString().replaceFirst("[?#].*$", "");
            final String path = java.net.URLDecoder.decode(target, StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
            final String method = exchange.getRequestMethod();
            if (path.equals("/unified.php")) {
                if (!method.equals("POST")) {
                    send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonElement request;
                try {
                    request = JsonParser.parseString(body);
                } catch (RuntimeException e) {
                    request = null;
                }
                if (request == null || !request.isJsonObject()) {
                    sendJson(exchange, 400, envelope(false, 400, "Request body is not a JSON object", null, null));
                    return;
                }
                sendJson(exchange, 200, unified(request.getAsJsonObject()));
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                final String relative = path.substring("/files/".length());
                if (!data.hasFile(relative)) {
                    send(exchange, 404, "text/plain", ("No file " + relative).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, contentType(relative), data.file(relative));
            } else if (method.equals("GET") && path.matches("/content/buildings/\\d+\\.[012]\\.png")) {
                final String name = path.substring("/content/buildings/".length());
                final int guideID = Integer.parseInt(name.substring(0, name.indexOf('.')));
                final int type = Integer.parseInt(name.substring(name.indexOf('.') + 1, name.lastIndexOf('.')));
                final String file = imageryFile(guideID, type);
                if (file == null) {
                    send(exchange, 404, "text/plain", ("No image for guide " + guideID).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, contentType(file), data.file(file));
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void sendJson(final HttpExchange exchange, final int status, final JsonObject json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Exact MIME types, as Tables.Images.Format compares them. */
    private static String contentType(final String file) {
        final String f = DataSet.lower(file);
        if (f.endsWith(".png")) return "image/png";
        if (f.endsWith(".jpg") || f.endsWith(".jpeg")) return "image/jpeg";
        if (f.endsWith(".gif")) return "image/gif";
        if (f.endsWith(".svg")) return "image/svg+xml";
        if (f.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- batch

    /** A failed function: its error code, message and, for a password, the auth method. */
    private static final class Failure extends Exception {
        final int code;
        final String auth;

        Failure(final int code, final String message) {
            this(code, message, null);
        }

        Failure(final int code, final String message, final String auth) {
            super(message);
            this.code = code;
            this.auth = auth;
        }
    }

    /** State of one request: who is logged in, passwords given, results so far. */
    private static final class Batch {
        String user;
        final List<String> passwords = new ArrayList<>();
        final Map<String, List<JsonElement>> results = new LinkedHashMap<>();
    }

    private static JsonObject envelope(final boolean success, final int code, final String message, final String auth, final JsonObject response) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("errorCode", code);
        reply.addProperty("message", message);
        if (auth != null) {
            reply.addProperty("auth", auth);
        }
        if (response != null) {
            reply.add("response", response);
        }
        return reply;
    }

    private JsonObject unified(final JsonObject request) {
        final Batch batch = new Batch();
        try {
            final List<String> apiKeys = new ArrayList<>();
            data.accounts.getAsJsonArray("apiKeys").forEach(k -> apiKeys.add(k.getAsString()));
            if (!request.has("apiKey") || !apiKeys.contains(request.get("apiKey").getAsString())) {
                throw new Failure(403, "Invalid API key");
            }
            if (!request.has("functions") || request.get("functions").getAsString().isEmpty()) {
                throw new Failure(400, "No functions given");
            }
            if (request.has("userToken")) {
                batch.user = tokens.get(request.get("userToken").getAsString());
                if (batch.user == null) {
                    throw new Failure(401, "Unknown user token");
                }
            }
            final String[] names = request.get("functions").getAsString().split(",");
            for (int i = 0; i < names.length; i++) {
                final String name = names[i].trim();
                final JsonElement given = request.get(String.valueOf(i));
                final JsonObject parameters = resolve(given != null && given.isJsonObject() ? given.getAsJsonObject() : new JsonObject(), batch);
                if (batch.user == null && !name.equals("Login")) {
                    throw new Failure(401, "Not logged in: '" + name + "' needs a Login first in the batch or a userToken");
                }
                final JsonElement result = call(name, parameters, batch);
                batch.results.computeIfAbsent(name, k -> new ArrayList<>()).add(result);
            }
            return envelope(true, 0, "OK", null, response(batch));
        } catch (Failure f) {
            return envelope(false, f.code, f.getMessage(), f.auth, response(batch));
        } catch (RuntimeException e) {
            return envelope(false, 400, "Bad request: " + e, null, response(batch));
        }
    }

    /** Every function's results as an array, one element per call in the batch. */
    private static JsonObject response(final Batch batch) {
        final JsonObject response = new JsonObject();
        batch.results.forEach((name, results) -> {
            final JsonArray array = new JsonArray();
            results.forEach(array::add);
            // A function none of whose calls has a result (RequestSharedLocation of an ended share) is null.
            response.add(name, results.stream().allMatch(JsonElement::isJsonNull) ? JsonNull.INSTANCE : array);
        });
        return response;
    }

    /** Replaces each "$Name.i.path" parameter value by the value it points to. */
    private static JsonObject resolve(final JsonObject parameters, final Batch batch) throws Failure {
        final JsonObject resolved = new JsonObject();
        for (final Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith("$")) {
                value = dereference(value.getAsString(), batch);
            }
            resolved.add(entry.getKey(), value);
        }
        return resolved;
    }

    private static JsonElement dereference(final String reference, final Batch batch) throws Failure {
        final String[] parts = reference.substring(1).split("\\.");
        if (parts.length < 2 || !parts[1].matches("\\d+")) {
            throw new Failure(400, "Malformed reference '" + reference + "'");
        }
        final List<JsonElement> results = batch.results.get(parts[0]);
        final int index = Integer.parseInt(parts[1]);
        JsonElement value;
        if (results != null && results.size() == 1 && results.get(0).isJsonArray()) {
            // A list result (e.g. DownloadListOfBuildings) of the function's only call: the index
            // picks an element of that list.
            final JsonArray list = results.get(0).getAsJsonArray();
            if (index >= list.size()) {
                throw new Failure(400, "Unresolved reference '" + reference + "': the list has " + list.size() + " elements");
            }
            value = list.get(index);
        } else if (results != null && index < results.size()) {
            value = results.get(index);
        } else {
            throw new Failure(400, "Unresolved reference '" + reference + "': no such earlier result");
        }
        for (int i = 2; i < parts.length; i++) {
            if (value == null || !value.isJsonObject() || !value.getAsJsonObject().has(parts[i])) {
                throw new Failure(400, "Unresolved reference '" + reference + "': no field '" + parts[i] + "'");
            }
            value = value.getAsJsonObject().get(parts[i]);
        }
        return value;
    }

    private JsonElement call(final String name, final JsonObject p, final Batch batch) throws Failure {
        switch (name) {
            case "Login": return login(p, batch);
            case "Authenticate": return authenticate(p, batch);
            case "GetTag": return getTag(p);
            case "GetBuildingInfo": return buildingInfo(p);
            case "GetBuildingViaId": return buildingContent(p, batch);
            case "GetMapfilesOfBuilding": return mapFiles(p, batch);
            case "GetAvailableMapstyle": return mapStyle(p, batch);
            case "GetModulesOfBuilding": return modules(p, batch);
            case "GetBuildingByBLEBeacon": return buildingByBeacon(p);
            case "DownloadListOfBuildings": return guidesList(p);
            case "SearchListOfBuildings": return guidesSearch(p);
            case "LoadRoom": return room(p, batch);
            case "LoadBuildingImage": return buildingImage(p);
            case "LoadCategoryImage": return categoryImage(p, batch);
            case "LoadMultiDestRouteImage": return routeImage(p, batch);
            case "GetCustomerImage": return customerImage(p, batch);
            case "LoadCampaignDefinitions": return campaigns(p, batch);
            case "LoadCampaign": return campaign(p, batch);
            case "GetCurrentWeatherForBuilding": return weatherForBuilding(p);
            case "GetCurrentWeather": return weather(number(p, "latitude", name), number(p, "longitude", name));
            case "Search": return search(p, batch);
            case "AddStatsFragment": return store(name, p, "fragment", "bid", "lat", "lon", "timestamp");
            case "AddAppStatistic": return store(name, p, "data", "building_id", "api_method", "timestamp");
            case "LoadPintagWithPosition": return requestPin(p);
            case "LoadPintag": return resolvePin(p);
            default:
                if (SharingFunctions.handles(name)) return sharing.call(name, p, batch.user);
                throw new Failure(400, "Unknown function '" + name + "'");
        }
    }

    // ---------------------------------------------------------------- parameters

    private static String text(final JsonObject p, final String key, final String function) throws Failure {
        final JsonElement v = p.get(key);
        if (v == null || v.isJsonNull() || !v.isJsonPrimitive()) {
            throw new Failure(400, "Missing parameter '" + key + "' of " + function);
        }
        return v.getAsString();
    }

    private static double number(final JsonObject p, final String key, final String function) throws Failure {
        try {
            return Double.parseDouble(text(p, key, function));
        } catch (NumberFormatException e) {
            throw new Failure(400, "Parameter '" + key + "' of " + function + " is not a number");
        }
    }

    private static int integer(final JsonObject p, final String key, final String function) throws Failure {
        return (int) number(p, key, function);
    }

    private DataSet.Guide guide(final JsonObject p, final String key, final String function) throws Failure {
        final int id = integer(p, key, function);
        final DataSet.Guide guide = data.guides.get(id);
        if (guide == null) {
            throw new Failure(404, "Unknown guide " + id);
        }
        return guide;
    }

    /** A protected guide's content needs its password from an Authenticate earlier in the batch. */
    private static void requireAccess(final DataSet.Guide guide, final Batch batch) throws Failure {
        final String password = guide.password();
        if (password == null || batch.passwords.contains(password)) {
            return;
        }
        final String auth = guide.json.has("authType") ? guide.json.get("authType").getAsString() : "BUN";
        if (batch.passwords.isEmpty()) {
            throw new Failure(401, "Guide " + guide.id + " requires a password", auth);
        }
        throw new Failure(403, "Wrong password for guide " + guide.id, auth);
    }

    /** Protocol-relative URL of a data file, the form the app prefixes with "https:". */
    private String fileUri(final String relative) {
        return "//127.0.0.1:" + port() + "/files/" + relative;
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(SQL_TIME);
    }

    private static long epochSeconds(final String sqlTime) {
        return LocalDateTime.parse(sqlTime, SQL_TIME).toEpochSecond(ZoneOffset.UTC);
    }

    // ---------------------------------------------------------------- functions

    private JsonElement login(final JsonObject p, final Batch batch) throws Failure {
        final String user = text(p, "username", "Login");
        final String password = text(p, "password", "Login");
        for (final JsonElement account : data.accounts.getAsJsonArray("users")) {
            final JsonObject a = account.getAsJsonObject();
            if (a.get("username").getAsString().equals(user) && a.get("password").getAsString().equals(password)) {
                final String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                batch.user = user;
                received.computeIfAbsent("Login", k -> Collections.synchronizedList(new ArrayList<>())).add(p);
                final JsonObject result = new JsonObject();
                result.addProperty("userToken", token);
                return result;
            }
        }
        throw new Failure(401, "Wrong user name or password");
    }

    private JsonElement authenticate(final JsonObject p, final Batch batch) throws Failure {
        final String type = text(p, "type", "Authenticate");
        if (!type.equals("BUN") && !type.equals("PW")) {
            throw new Failure(400, "Unknown authentication type '" + type + "'");
        }
        final String value = text(p, "value", "Authenticate");
        batch.passwords.add(value);
        final JsonObject result = new JsonObject();
        result.addProperty("type", type);
        final JsonArray unlocked = new JsonArray();
        for (final DataSet.Guide guide : data.guides.values()) {
            if (value.equals(guide.password())) {
                unlocked.add(guide.id);
            }
        }
        result.add("unlocked", unlocked);
        return result;
    }

    private JsonElement getTag(final JsonObject p) throws Failure {
        final String tagID = text(p, "tagcode", "GetTag");
        final DataSet.Guide guide = data.guideOfTag(tagID);
        if (guide == null) {
            throw new Failure(404, "Unknown tag '" + tagID + "'");
        }
        final Map<String, JsonElement> row = guide.row("tag", "id", tagID);
        final String id = row.get("id").getAsString();
        final JsonObject tag = new JsonObject();
        tag.addProperty("id", id);
        tag.add("parent_id", row.get("parent_id"));
        tag.add("building_id", row.get("building_id"));
        tag.add("group_id", row.get("group_id"));
        tag.add("node_id", row.get("node_id"));
        final JsonObject attributes = new JsonObject();
        final double[] position = guide.position(row);
        attributes.addProperty("displayname", guide.attribute(id, "displayname"));
        attributes.addProperty("lat", position[0]);
        attributes.addProperty("lon", position[1]);
        final String floor = guide.attribute(id, "floor");
        attributes.addProperty("floor", floor == null ? 0 : Integer.parseInt(floor));
        tag.add("attributes", attributes);
        final JsonObject result = new JsonObject();
        result.add("tag", tag);
        return result;
    }

    /** A guide's abstract data: from its building rows, or from the list of listed-only guides. */
    private JsonObject listedGuide(final int id) {
        final DataSet.Guide guide = data.guides.get(id);
        if (guide != null) {
            final Map<String, JsonElement> a = guide.address();
            final JsonObject address = new JsonObject();
            address.add("id", a.get("id"));
            address.add("administrativeArea", a.get("administrativarea"));
            address.add("city", a.get("city"));
            address.add("thoroughfare", a.get("thoroughfare"));
            address.add("thoroughfareNo", a.get("thoroughfare_no"));
            address.add("postalCode", a.get("postalcode"));
            address.add("latitude", a.get("lat"));
            address.add("longitude", a.get("lon"));
            final JsonObject listed = new JsonObject();
            listed.addProperty("guideID", id);
            listed.addProperty("rootTag", guide.rootTag());
            listed.addProperty("guideName", guide.name());
            listed.addProperty("isAuthenticationRequired", guide.password() != null);
            listed.add("address", address);
            return listed;
        }
        for (final JsonElement e : data.guidesList.getAsJsonArray("guides")) {
            if (e.getAsJsonObject().get("guideID").getAsInt() == id) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        return null;
    }

    private List<Integer> listedGuideIDs() {
        final List<Integer> ids = new ArrayList<>(data.guides.keySet());
        data.guidesList.getAsJsonArray("guides").forEach(e -> ids.add(e.getAsJsonObject().get("guideID").getAsInt()));
        return ids;
    }

    private JsonElement buildingInfo(final JsonObject p) throws Failure {
        final int id = integer(p, "building_id", "GetBuildingInfo");
        final JsonObject listed = listedGuide(id);
        if (listed == null) {
            throw new Failure(404, "Unknown guide " + id);
        }
        final JsonObject address = listed.getAsJsonObject("address");
        final JsonObject result = new JsonObject();
        result.addProperty("id", id);
        result.add("name", listed.get("guideName"));
        result.add("roottag", listed.get("rootTag"));
        final JsonObject position = new JsonObject();
        position.add("lat", address.get("latitude"));
        position.add("lon", address.get("longitude"));
        result.add("position", position);
        result.add("address", address);
        return result;
    }

    private JsonElement buildingContent(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "GetBuildingViaId");
        requireAccess(guide, batch);
        final boolean structure = !p.has("structure") || p.get("structure").getAsBoolean();
        final boolean gzip = !p.has("gzip") || p.get("gzip").getAsBoolean();
        String sql = guide.sql();
        if (!structure) {
            // Rows only: drop the CREATE TABLE statements.
            final StringBuilder rows = new StringBuilder();
            for (final String statement : sql.split(java.util.regex.Pattern.quote(DataSet.STATEMENT_DELIMITER))) {
                if (!statement.startsWith("CREATE TABLE")) {
                    rows.append(statement).append(DataSet.STATEMENT_DELIMITER);
                }
            }
            sql = rows.toString();
        }
        final JsonObject result = new JsonObject();
        result.add("v", guide.json.get("exporterVersion"));
        result.addProperty("success", true);
        try {
            result.addProperty("building", gzip ? pack(sql) : sql);
        } catch (IOException e) {
            throw new Failure(500, "Could not pack guide " + guide.id + ": " + e.getMessage());
        }
        return result;
    }

    private static String pack(final String text) throws IOException {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** The floors' map files, unless none changed since "expires" (epoch seconds). */
    private JsonElement mapFiles(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "GetMapfilesOfBuilding");
        requireAccess(guide, batch);
        final long expires = p.has("expires") ? (long) number(p, "expires", "GetMapfilesOfBuilding") : 0;
        final JsonArray maps = new JsonArray();
        if (epochSeconds(guide.json.get("updated").getAsString()) > expires) {
            for (final JsonElement f : guide.json.getAsJsonArray("floors")) {
                final JsonObject floor = f.getAsJsonObject();
                final JsonObject map = new JsonObject();
                map.add("floor", floor.get("floor"));
                map.addProperty("building_id", guide.id);
                map.add("floor_name", floor.get("name"));
                try {
                    map.addProperty("map", Base64.getEncoder().encodeToString(data.file(floor.get("map").getAsString())));
                } catch (IOException e) {
                    throw new Failure(500, e.getMessage());
                }
                maps.add(map);
            }
        }
        return maps;
    }

    /** The theme file of the floor the guide's root tag is on. */
    private JsonElement mapStyle(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "GetAvailableMapstyle");
        requireAccess(guide, batch);
        final String rootFloor = guide.attribute(guide.rootTag(), "floor");
        String theme = null;
        for (final JsonElement f : guide.json.getAsJsonArray("floors")) {
            final JsonObject floor = f.getAsJsonObject();
            if (theme == null || floor.get("floor").getAsString().equals(rootFloor)) {
                theme = floor.get("theme").getAsString();
            }
        }
        if (theme == null) {
            throw new Failure(404, "Guide " + guide.id + " has no map style");
        }
        final JsonObject style = new JsonObject();
        try {
            style.addProperty("style", new String(data.file(theme), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new Failure(500, e.getMessage());
        }
        final JsonObject result = new JsonObject();
        result.addProperty("building_id", guide.id);
        result.add("mapCSS", style);
        return result;
    }

    private JsonElement modules(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "GetModulesOfBuilding");
        requireAccess(guide, batch);
        final List<JsonObject> modules = new ArrayList<>();
        guide.json.getAsJsonArray("modules").forEach(m -> modules.add(m.getAsJsonObject().deepCopy()));
        modules.sort(Comparator.comparingInt(m -> m.get("sortkey").getAsInt()));
        final JsonArray result = new JsonArray();
        modules.forEach(result::add);
        return result;
    }

    private JsonElement buildingByBeacon(final JsonObject p) throws Failure {
        final String uuid = text(p, "uuid", "GetBuildingByBLEBeacon");
        final long major = (long) number(p, "major", "GetBuildingByBLEBeacon");
        final long minor = (long) number(p, "minor", "GetBuildingByBLEBeacon");
        final double lat = p.has("lat") ? number(p, "lat", "GetBuildingByBLEBeacon") : 0;
        final double lon = p.has("lon") ? number(p, "lon", "GetBuildingByBLEBeacon") : 0;
        for (final DataSet.Guide guide : data.guides.values()) {
            for (final Map<String, JsonElement> ap : guide.rows("building_has_ap")) {
                if (ap.get("type").getAsString().equals("BLE") && ap.get("bssid").getAsString().equalsIgnoreCase(uuid)
                        && !ap.get("major").isJsonNull() && ap.get("major").getAsLong() == major
                        && !ap.get("minor").isJsonNull() && ap.get("minor").getAsLong() == minor) {
                    final JsonObject result = new JsonObject();
                    result.addProperty("building_id", guide.id);
                    result.addProperty("roottag", guide.rootTag());
                    // 0 when the position is unknown (sent as 0,0).
                    result.addProperty("distance", lat == 0 && lon == 0 ? 0.0
                            : DataSet.distance(lat, lon, ap.get("lat").getAsDouble(), ap.get("lon").getAsDouble()));
                    return result;
                }
            }
        }
        throw new Failure(404, "No guide for beacon " + uuid + " " + major + "/" + minor);
    }

    /** GuideAbstract: distance 0 means unknown; booleans as JSON true/false; no updateInstant. */
    private JsonObject guideAbstract(final int id, final Double lat, final Double lon) {
        final JsonObject g = listedGuide(id);
        final JsonObject address = g.getAsJsonObject("address");
        final JsonObject position = new JsonObject();
        position.add("lat", address.get("latitude"));
        position.add("lon", address.get("longitude"));
        g.add("position", position);
        g.addProperty("distance", lat == null || lon == null ? 0.0
                : DataSet.distance(lat, lon, address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble()));
        final JsonObject imagery = new JsonObject();
        final String base = baseUrl() + "content/buildings/" + id;
        imagery.addProperty("portrait", base + ".2.png");
        imagery.addProperty("landscape", base + ".1.png");
        imagery.addProperty("square", base + ".0.png");
        imagery.add("panorama", JsonNull.INSTANCE);
        g.add("imagery", imagery);
        return g;
    }

    /** The image file behind content/buildings/<id>.<type>.png: 0 square, 1 landscape, 2 portrait. */
    private String imageryFile(final int id, final int type) {
        final String key = type == 0 ? "square" : type == 1 ? "landscape" : "portrait";
        final DataSet.Guide guide = data.guides.get(id);
        if (guide != null) {
            final JsonElement file = guide.json.getAsJsonObject("imagery").get(key);
            return file == null || file.isJsonNull() ? null : file.getAsString();
        }
        return listedGuide(id) != null && data.hasFile("images/pixel.png") ? "images/pixel.png" : null;
    }

    /** Paged list: rangeStart is the offset, rangeEnd the count (as GuidesListProvider sends it). */
    private JsonElement guidesList(final JsonObject p) throws Failure {
        final int offset = p.has("rangeStart") ? integer(p, "rangeStart", "DownloadListOfBuildings") : 0;
        final int count = p.has("rangeEnd") ? integer(p, "rangeEnd", "DownloadListOfBuildings") : Integer.MAX_VALUE;
        final Double lat = p.has("lat") ? number(p, "lat", "DownloadListOfBuildings") : null;
        final Double lon = p.has("lon") ? number(p, "lon", "DownloadListOfBuildings") : null;
        final double radius = p.has("radius") ? number(p, "radius", "DownloadListOfBuildings") : Double.MAX_VALUE;
        final List<JsonObject> guides = new ArrayList<>();
        for (final int id : listedGuideIDs()) {
            final JsonObject g = guideAbstract(id, lat, lon);
            if (lat == null || g.get("distance").getAsDouble() <= radius) {
                guides.add(g);
            }
        }
        guides.sort(lat != null
                ? Comparator.comparingDouble((JsonObject g) -> g.get("distance").getAsDouble())
                : Comparator.comparing((JsonObject g) -> g.get("guideName").getAsString()));
        final JsonArray page = new JsonArray();
        guides.stream().skip(Math.max(0, offset)).limit(Math.max(0, count)).forEach(page::add);
        return page;
    }

    private JsonElement guidesSearch(final JsonObject p) throws Failure {
        final String term = DataSet.lower(text(p, "value", "SearchListOfBuildings"));
        final List<JsonObject> found = new ArrayList<>();
        for (final int id : listedGuideIDs()) {
            final JsonObject g = guideAbstract(id, null, null);
            final JsonObject a = g.getAsJsonObject("address");
            for (final String text : new String[]{g.get("guideName").getAsString(), a.get("city").getAsString(),
                    a.get("thoroughfare").getAsString(), a.get("administrativeArea").isJsonNull() ? "" : a.get("administrativeArea").getAsString()}) {
                if (DataSet.lower(text).contains(term)) {
                    found.add(g);
                    break;
                }
            }
        }
        found.sort(Comparator.comparing((JsonObject g) -> g.get("guideName").getAsString()));
        final JsonArray result = new JsonArray();
        found.forEach(result::add);
        return result;
    }

    private JsonElement room(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "LoadRoom");
        requireAccess(guide, batch);
        final String roomID = text(p, "room_id", "LoadRoom");
        final Map<String, JsonElement> row = guide.row("room", "id", String.valueOf((long) Double.parseDouble(roomID)));
        if (row == null) {
            throw new Failure(404, "Unknown room " + roomID + " in guide " + guide.id);
        }
        final JsonObject room = new JsonObject();
        room.add("roomId", row.get("id"));
        room.addProperty("buildingId", guide.id);
        room.add("roomName", row.get("room_name"));
        final JsonElement images = guide.json.getAsJsonObject("roomImages").get(row.get("id").getAsString());
        for (final String[] key : new String[][]{{"imageUri", "image"}, {"panoramaUri", "panorama"}, {"panoramaThumbUri", "panoramaThumb"}}) {
            final JsonElement file = images == null ? null : images.getAsJsonObject().get(key[1]);
            room.add(key[0], file == null || file.isJsonNull() ? JsonNull.INSTANCE : new JsonPrimitive(fileUri(file.getAsString())));
        }
        final JsonObject result = new JsonObject();
        result.add("room", room);
        return result;
    }

    private JsonElement buildingImage(final JsonObject p) throws Failure {
        final int id = integer(p, "building_id", "LoadBuildingImage");
        final int type = p.has("type") ? integer(p, "type", "LoadBuildingImage") : 0;
        if (listedGuide(id) == null) {
            throw new Failure(404, "Unknown guide " + id);
        }
        if (type < 0 || type > 2 || imageryFile(id, type) == null) {
            throw new Failure(404, "No image of type " + type + " for guide " + id);
        }
        final JsonObject result = new JsonObject();
        result.addProperty("building_id", id);
        result.addProperty("type", type);
        result.addProperty("uri", baseUrl() + "content/buildings/" + id + "." + type + ".png");
        return result;
    }

    private JsonElement categoryImage(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "LoadCategoryImage");
        requireAccess(guide, batch);
        final String category = text(p, "category", "LoadCategoryImage");
        final JsonElement file = guide.json.getAsJsonObject("categoryImages").get(category);
        if (guide.row("categories", "category_handle", category) == null || file == null) {
            throw new Failure(404, "No image for category '" + category + "' in guide " + guide.id);
        }
        return new JsonPrimitive(fileUri(file.getAsString()));
    }

    private JsonElement routeImage(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "LoadMultiDestRouteImage");
        requireAccess(guide, batch);
        final String routeID = String.valueOf(integer(p, "route_id", "LoadMultiDestRouteImage"));
        final JsonElement file = guide.json.getAsJsonObject("routeImages").get(routeID);
        if (guide.row("multi_destination_route", "id", routeID) == null || file == null) {
            throw new Failure(404, "No image for route " + routeID + " in guide " + guide.id);
        }
        return new JsonPrimitive(fileUri(file.getAsString()));
    }

    /** The tag's own image, else (if asked for) its category's image, as base64 bytes. */
    private JsonElement customerImage(final JsonObject p, final Batch batch) throws Failure {
        final String tagID = text(p, "tag", "GetCustomerImage");
        final DataSet.Guide guide = data.guideOfTag(tagID);
        if (guide == null) {
            throw new Failure(404, "Unknown tag '" + tagID + "'");
        }
        requireAccess(guide, batch);
        final String id = guide.row("tag", "id", tagID).get("id").getAsString();
        JsonElement file = guide.json.getAsJsonObject("tagImages").get(id);
        if (file == null && p.has("includeCategoryFallback") && p.get("includeCategoryFallback").getAsBoolean()) {
            final String categoryID = guide.attribute(id, "forceImageCategoryId");
            final Map<String, JsonElement> category = categoryID == null ? null : guide.row("categories", "category_id", categoryID);
            if (category != null) {
                file = guide.json.getAsJsonObject("categoryImages").get(category.get("category_handle").getAsString());
            }
        }
        if (file == null) {
            throw new Failure(404, "No image for tag '" + tagID + "'");
        }
        final JsonObject result = new JsonObject();
        result.addProperty("tag", id);
        try {
            result.addProperty("image", Base64.getEncoder().encodeToString(data.file(file.getAsString())));
        } catch (IOException e) {
            throw new Failure(500, e.getMessage());
        }
        result.addProperty("mimeType", contentType(file.getAsString()));
        return result;
    }

    /** A campaign as the app's kotlinx Campaign reads it, with image paths made URLs. */
    private JsonObject campaignJson(final JsonObject campaign) {
        final JsonObject c = campaign.deepCopy();
        final JsonObject event = c.getAsJsonObject("event");
        for (final String key : new String[]{"image_uri", "panorama_uri"}) {
            if (event.has(key) && !event.get(key).isJsonNull()) {
                event.addProperty(key, fileUri(event.get(key).getAsString()));
            }
        }
        return c;
    }

    /** Campaigns whose duration overlaps [startDate, endDate] (either bound may be left out). */
    private JsonElement campaigns(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "LoadCampaignDefinitions");
        requireAccess(guide, batch);
        final Long start = p.has("startDate") ? epochSeconds(text(p, "startDate", "LoadCampaignDefinitions")) : null;
        final Long end = p.has("endDate") ? epochSeconds(text(p, "endDate", "LoadCampaignDefinitions")) : null;
        final JsonArray result = new JsonArray();
        for (final JsonElement e : guide.json.getAsJsonArray("campaigns")) {
            final JsonObject duration = e.getAsJsonObject().getAsJsonObject("constraints").getAsJsonObject("duration");
            final Long from = duration.has("from") && !duration.get("from").isJsonNull() ? epochSeconds(duration.get("from").getAsString()) : null;
            final Long to = duration.has("to") && !duration.get("to").isJsonNull() ? epochSeconds(duration.get("to").getAsString()) : null;
            final boolean endsBefore = start != null && to != null && to < start;
            final boolean startsAfter = end != null && from != null && from > end;
            if (!endsBefore && !startsAfter) {
                result.add(campaignJson(e.getAsJsonObject()));
            }
        }
        return result;
    }

    private JsonElement campaign(final JsonObject p, final Batch batch) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "LoadCampaign");
        requireAccess(guide, batch);
        final int id = integer(p, "campaign_id", "LoadCampaign");
        for (final JsonElement e : guide.json.getAsJsonArray("campaigns")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                final JsonObject c = campaignJson(e.getAsJsonObject());
                final JsonObject event = c.getAsJsonObject("event");
                final JsonObject result = new JsonObject();
                result.addProperty("id", id);
                result.addProperty("building_id", guide.id);
                result.add("name", event.get("name"));
                result.add("teaser", event.has("teaser") ? event.get("teaser") : JsonNull.INSTANCE);
                result.add("imageUri", event.has("image_uri") ? event.get("image_uri") : JsonNull.INSTANCE);
                result.add("panoramaUri", event.has("panorama_uri") ? event.get("panorama_uri") : JsonNull.INSTANCE);
                return result;
            }
        }
        throw new Failure(404, "Unknown campaign " + id + " in guide " + guide.id);
    }

    private JsonElement weatherForBuilding(final JsonObject p) throws Failure {
        final int id = integer(p, "building_id", "GetCurrentWeatherForBuilding");
        final JsonObject listed = listedGuide(id);
        if (listed == null) {
            throw new Failure(404, "Unknown guide " + id);
        }
        final JsonObject address = listed.getAsJsonObject("address");
        return weather(address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble());
    }

    /** The nearest station's observation. */
    private JsonElement weather(final double lat, final double lon) throws Failure {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (final JsonElement e : data.weather.getAsJsonArray("stations")) {
            final JsonObject s = e.getAsJsonObject();
            final double d = DataSet.distance(lat, lon, s.get("lat").getAsDouble(), s.get("lon").getAsDouble());
            if (d < best) {
                best = d;
                nearest = s;
            }
        }
        if (nearest == null) {
            throw new Failure(404, "No weather station");
        }
        final JsonObject result = nearest.deepCopy();
        result.remove("name");
        result.remove("lat");
        result.remove("lon");
        return result;
    }

    /** Tags whose name, description or keywords hold the term, and matching appointments. */
    private JsonElement search(final JsonObject p, final Batch batch) throws Failure {
        final String term = DataSet.lower(text(p, "value", "Search"));
        final DataSet.Guide guide = guide(p, "buildingId", "Search");
        requireAccess(guide, batch);
        final JsonArray standard = new JsonArray();
        for (final Map<String, JsonElement> tag : guide.rows("tag")) {
            final String id = tag.get("id").getAsString();
            if ("1".equals(guide.attribute(id, "hideFromSearch"))) {
                continue;
            }
            final List<String> texts = new ArrayList<>();
            texts.add(guide.attribute(id, "displayname"));
            texts.add(guide.attribute(id, "description"));
            for (final Map<String, JsonElement> k : guide.rows("tag_has_keyword")) {
                if (k.get("tag_id").getAsString().equals(id)) {
                    texts.add(guide.row("keywords", "id", k.get("keyword_id").getAsString()).get("keyword").getAsString());
                }
            }
            if (texts.stream().noneMatch(t -> DataSet.lower(t).contains(term))) {
                continue;
            }
            final double[] position = guide.position(tag);
            final JsonObject features = new JsonObject();
            features.addProperty("lat", position[0]);
            features.addProperty("lon", position[1]);
            final String floor = guide.attribute(id, "floor");
            features.addProperty("floor", floor == null ? 0 : Integer.parseInt(floor));
            features.addProperty("displayname", guide.attribute(id, "displayname"));
            final JsonObject attributes = new JsonObject();
            attributes.addProperty("id", id);
            attributes.addProperty("parent_id", tag.get("parent_id").isJsonNull() ? "" : tag.get("parent_id").getAsString());
            attributes.addProperty("building_id", guide.id);
            attributes.add("group_id", tag.get("group_id"));
            attributes.add("node_id", tag.get("node_id"));
            attributes.add("attributes", features);
            final JsonObject hit = new JsonObject();
            hit.addProperty("tag", id);
            final JsonElement image = guide.json.getAsJsonObject("tagImages").get(id);
            hit.add("image", image == null ? JsonNull.INSTANCE : new JsonPrimitive(fileUri(image.getAsString())));
            hit.add("attributes", attributes);
            standard.add(hit);
        }
        final JsonArray appointments = new JsonArray();
        for (final JsonElement e : data.appointments.getAsJsonArray("appointments")) {
            final JsonObject a = e.getAsJsonObject();
            if (a.get("building_id").getAsInt() != guide.id) {
                continue;
            }
            boolean match = false;
            for (final String key : new String[]{"number", "unit", "resource", "room"}) {
                match |= DataSet.lower(a.get(key).getAsString()).contains(term);
            }
            if (match) {
                final JsonObject attributes = new JsonObject();
                for (final String key : new String[]{"uid", "status", "unit", "number", "resource", "room", "time"}) {
                    attributes.add(key, a.get(key));
                }
                final JsonObject hit = new JsonObject();
                hit.add("tag", a.get("tag"));
                hit.add("attributes", attributes);
                appointments.add(hit);
            }
        }
        final JsonObject provider = new JsonObject();
        provider.add("name", data.appointments.get("provider"));
        provider.add("def", appointments);
        final JsonArray providers = new JsonArray();
        providers.add(provider);
        final JsonObject result = new JsonObject();
        result.add("standard", standard);
        result.add("providers", providers);
        return result;
    }

    /** Keeps a statistics upload; every entry must carry the given fields. */
    private JsonElement store(final String function, final JsonObject p, final String listKey, final String... required) throws Failure {
        if (!p.has(listKey) || !p.get(listKey).isJsonArray()) {
            throw new Failure(400, "Missing parameter '" + listKey + "' of " + function);
        }
        final List<JsonObject> entries = new ArrayList<>();
        for (final JsonElement e : p.getAsJsonArray(listKey)) {
            if (!e.isJsonObject()) {
                throw new Failure(400, function + ": an entry is not an object");
            }
            for (final String key : required) {
                if (!e.getAsJsonObject().has(key)) {
                    throw new Failure(400, function + ": an entry lacks '" + key + "'");
                }
            }
            entries.add(e.getAsJsonObject());
        }
        received.computeIfAbsent(function, k -> Collections.synchronizedList(new ArrayList<>())).addAll(entries);
        final JsonObject result = new JsonObject();
        result.addProperty("stored", entries.size());
        result.addProperty("received", now());
        return result;
    }

    private JsonElement requestPin(final JsonObject p) throws Failure {
        final DataSet.Guide guide = guide(p, "building_id", "LoadPintagWithPosition");
        final String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        final StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            pin.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        final JsonObject stored = new JsonObject();
        stored.addProperty("building_id", guide.id);
        stored.addProperty("root_tag", guide.rootTag());
        stored.addProperty("latitude", number(p, "lat", "LoadPintagWithPosition"));
        stored.addProperty("longitude", number(p, "lon", "LoadPintagWithPosition"));
        stored.addProperty("floor", integer(p, "floor", "LoadPintagWithPosition"));
        stored.add("target", JsonNull.INSTANCE);
        stored.addProperty("pintag", pin.toString());
        stored.addProperty("created", Instant.now().getEpochSecond());
        pins.put(pin.toString(), stored);
        final JsonArray result = new JsonArray();
        result.add(pin.toString());
        return result;
    }

    private JsonElement resolvePin(final JsonObject p) throws Failure {
        final String pin = text(p, "pintag", "LoadPintag");
        final JsonObject stored = pins.get(pin);
        if (stored == null) {
            throw new Failure(404, "Unknown pintag '" + pin + "'");
        }
        final JsonObject result = stored.deepCopy();
        result.remove("created");
        return result;
    }
}
