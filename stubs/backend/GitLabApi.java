// Stand-in for the GitLab issue API the crash sender (com.dratetro.GitLab*) calls, which can't be had: {prefix}projects/:id/issues (create, search), issues/:iid (update), uploads.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The part of GitLab's REST API v4 the crash sender uses, kept in memory:
 * <ul>
 * <li>POST projects/:id/issues (JSON title, description, labels) → 201 with the new issue, whose iid
 * counts up per project;</li>
 * <li>GET projects/:id/issues?labels=a,b&amp;search=term → the issues holding all labels whose title
 * or description contains term (case-insensitive), newest first;</li>
 * <li>PUT projects/:id/issues/:iid (JSON title, description, labels, state_event reopen|close) → the
 * changed issue, 404 if there is none;</li>
 * <li>POST projects/:id/uploads (multipart form, part "file") → 201 with alt, url, full_path,
 * markdown.</li>
 * </ul>
 * Every call needs a PRIVATE-TOKEN header (401 without).
 */
public final class GitLabApi {

    private static final Pattern ISSUES = Pattern.compile("projects/([^/]+)/issues");
    private static final Pattern ISSUE = Pattern.compile("projects/([^/]+)/issues/(\\d+)");
    private static final Pattern UPLOADS = Pattern.compile("projects/([^/]+)/uploads");

    /** The path prefix this API is served under, e.g. "/gitlab/api/v4/". */
    private final String prefix;
    /** Project id to its issues, in creation order. */
    private final Map<String, List<JsonObject>> issues = new LinkedHashMap<>();
    /** Project id to its uploads: full path to the file's bytes. */
    private final Map<String, Map<String, byte[]>> uploads = new LinkedHashMap<>();
    private int nextId = 1;

    public GitLabApi(final String prefix) {
        this.prefix = prefix;
    }

    /** The issues of a project, in creation order (copies). */
    public synchronized List<JsonObject> issues(final String project) {
        final List<JsonObject> copies = new ArrayList<>();
        for (final JsonObject issue : issues.getOrDefault(project, List.of())) {
            copies.add(issue.deepCopy());
        }
        return copies;
    }

    /** The files uploaded to a project: full path to the file's bytes. */
    public synchronized Map<String, byte[]> uploads(final String project) {
        return new LinkedHashMap<>(uploads.getOrDefault(project, Map.of()));
    }

    public void handle(final HttpExchange exchange) throws IOException {
        try (exchange) {
            // The decoded path is matched, so a project given as a URL-encoded namespace path
            // turns back into slashes and fits no pattern, giving 404, whereas GitLab accepts such
            // a path as the project id.
            final String path = exchange.getRequestURI().getPath().substring(prefix.length());
            final String method = exchange.getRequestMethod();
            final String token = exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN");
            // Any non-empty token is accepted here, whereas GitLab checks that the token is valid
            // and answers 401 for an unknown one.
            if (token == null || token.isEmpty()) {
                send(exchange, 401, message("401 Unauthorized"));
                return;
            }
            final byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher m;
            if ((m = ISSUES.matcher(path)).matches() && method.equals("POST")) {
                // Fields are read only from a JSON body; a body that fails to parse counts as an
                // empty object. GitLab also takes these fields from the query string or a form
                // body, and rejects a malformed body.
                send(exchange, 201, create(m.group(1), json(body)));
            } else if ((m = ISSUES.matcher(path)).matches() && method.equals("GET")) {
                send(exchange, 200, search(m.group(1), query(exchange.getRequestURI().getRawQuery())));
            } else if ((m = ISSUE.matcher(path)).matches() && method.equals("PUT")) {
                final JsonObject issue = update(m.group(1), Integer.parseInt(m.group(2)), json(body));
                send(exchange, issue == null ? 404 : 200, issue == null ? message("404 Not found") : issue);
            } else if ((m = UPLOADS.matcher(path)).matches() && method.equals("POST")) {
                final String type = exchange.getRequestHeaders().getFirst("Content-Type");
                final JsonObject upload = type == null ? null : upload(m.group(1), type, body);
                send(exchange, upload == null ? 400 : 201, upload == null ? message("400 Bad request - file is missing") : upload);
            } else {
                send(exchange, 404, message("404 Not Found"));
            }
        }
    }

    // ---------------------------------------------------------------- issues

    private synchronized JsonObject create(final String project, final JsonObject fields) {
        final List<JsonObject> list = issues.computeIfAbsent(project, p -> new ArrayList<>());
        final String now = Instant.now().toString();
        final JsonObject issue = new JsonObject();
        issue.addProperty("id", nextId++);
        issue.addProperty("iid", list.size() + 1);
        issue.addProperty("project_id", project.matches("\\d+") ? Long.parseLong(project) : 0L);
        // A missing title becomes an empty string here, whereas GitLab refuses to create the issue
        // and answers 400.
        issue.addProperty("title", string(fields, "title"));
        issue.addProperty("description", string(fields, "description"));
        issue.addProperty("state", "opened");
        issue.add("labels", labels(fields.get("labels")));
        issue.addProperty("created_at", now);
        issue.addProperty("updated_at", now);
        list.add(issue);
        return issue.deepCopy();
    }

    private synchronized JsonArray search(final String project, final Map<String, String> query) {
        final List<String> wanted = new ArrayList<>();
        for (final JsonElement label : labels(query.containsKey("labels") ? new JsonPrimitive(query.get("labels")) : null)) {
            wanted.add(label.getAsString());
        }
        final String term = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        final JsonArray found = new JsonArray();
        final List<JsonObject> list = issues.getOrDefault(project, List.of());
        // All matches come back in one answer, unpaged, whereas GitLab returns 20 issues per page
        // by default and honours page and per_page.
        for (int i = list.size() - 1; i >= 0; i--) {
            final JsonObject issue = list.get(i);
            final List<String> has = new ArrayList<>();
            issue.getAsJsonArray("labels").forEach(l -> has.add(l.getAsString()));
            final String text = (string(issue, "title") + "\n" + string(issue, "description")).toLowerCase(Locale.ROOT);
            if (has.containsAll(wanted) && text.contains(term)) {
                found.add(issue.deepCopy());
            }
        }
        return found;
    }

    private synchronized JsonObject update(final String project, final int iid, final JsonObject fields) {
        for (final JsonObject issue : issues.getOrDefault(project, List.of())) {
            if (issue.get("iid").getAsInt() != iid) continue;
            for (final String name : new String[] {"title", "description"}) {
                if (fields.has(name) && !fields.get(name).isJsonNull()) {
                    issue.addProperty(name, fields.get(name).getAsString());
                }
            }
            if (fields.has("labels") && !fields.get("labels").isJsonNull()) {
                issue.add("labels", labels(fields.get("labels")));
            }
            final String event = string(fields, "state_event");
            if (event.equals("reopen")) issue.addProperty("state", "opened");
            if (event.equals("close")) issue.addProperty("state", "closed");
            issue.addProperty("updated_at", Instant.now().toString());
            return issue.deepCopy();
        }
        return null;
    }

    // ---------------------------------------------------------------- uploads

    /** Takes the part named "file" of a multipart form; null when there is none. */
    private synchronized JsonObject upload(final String project, final String contentType, final byte[] body) {
        final Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!b.find()) return null;
        final byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            final int headersStart = at + delimiter.length + 2; // past the delimiter and CRLF (or "--")
            final int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            final String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            final Matcher name = Pattern.compile("(?i)content-disposition:[^\\r\\n]*[; ]name=\"([^\"]*)\"").matcher(headers);
            if (name.find() && name.group(1).equals("file")) {
                final Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                final String filename = file.find() ? file.group(1) : "file";
                final byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2); // the part ends with CRLF
                final String url = "/uploads/" + UUID.randomUUID().toString().replace("-", "") + "/" + filename;
                uploads.computeIfAbsent(project, p -> new LinkedHashMap<>()).put("/" + project + url, content);
                final JsonObject answer = new JsonObject();
                final String alt = filename.contains(".") ? filename.substring(0, filename.lastIndexOf('.')) : filename;
                answer.addProperty("alt", alt);
                answer.addProperty("url", url);
                answer.addProperty("full_path", "/" + project + url);
                answer.addProperty("markdown", (image(filename) ? "!" : "") + "[" + alt + "](" + url + ")");
                return answer;
            }
            at = next;
        }
        return null;
    }

    private static boolean image(final String filename) {
        return filename.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif|bmp|svg|webp)");
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    /** Labels given as "a,b" or ["a","b"]. */
    private static JsonArray labels(final JsonElement given) {
        final JsonArray labels = new JsonArray();
        if (given == null || given.isJsonNull()) return labels;
        if (given.isJsonArray()) {
            given.getAsJsonArray().forEach(l -> labels.add(l.getAsString().trim()));
        } else {
            for (final String label : given.getAsString().split(",")) {
                if (!label.trim().isEmpty()) labels.add(label.trim());
            }
        }
        return labels;
    }

    private static String string(final JsonObject object, final String name) {
        final JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject json(final byte[] body) {
        try {
            final JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new LinkedHashMap<>();
        if (raw == null) return query;
        for (final String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            query.put(key, eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JsonObject message(final String text) {
        final JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void send(final HttpExchange exchange, final int status, final JsonElement json) throws IOException {
        final byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
