// Stand-in for the app's backend server, which can't be had: the sample data set it answers from.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The data set under a folder (normally stubs/backend/data): accounts, guides (each with the rows
 * of its guide tables), the list-only guides, weather stations, appointments, and the files
 * (maps, themes, images) they name.
 */
final class DataSet {

    /** The SQL statement delimiter the app splits the guide dump on. */
    static final String STATEMENT_DELIMITER = ";$\n";

    final Path dir;
    final JsonObject accounts;
    final JsonObject guidesList;
    final JsonObject weather;
    final JsonObject appointments;
    /** Table name to its CREATE statement, in schema order. */
    final Map<String, String> schema = new LinkedHashMap<>();
    /** Table name to its column names. */
    final Map<String, List<String>> schemaColumns = new LinkedHashMap<>();
    final Map<Integer, Guide> guides = new TreeMap<>();

    DataSet(final Path dir) throws IOException {
        this.dir = dir;
        accounts = read(dir.resolve("accounts.json"));
        guidesList = read(dir.resolve("guides-list.json"));
        weather = read(dir.resolve("weather.json"));
        appointments = read(dir.resolve("appointments.json"));
        readSchema(Files.readString(dir.resolve("schema.sql"), StandardCharsets.UTF_8));
        try (Stream<Path> files = Files.list(dir.resolve("guides"))) {
            for (final Path file : (Iterable<Path>) files.sorted()::iterator) {
                if (file.toString().endsWith(".json")) {
                    final Guide guide = new Guide(read(file));
                    guides.put(guide.id, guide);
                }
            }
        }
    }

    /**
     * Finds the data folder: the system property backend.data, else stubs/backend/data under the
     * working directory or under an ancestor of the folder this class was loaded from (so a run
     * from target/classes finds the project's folder).
     */
    static Path locate() {
        final String property = System.getProperty("backend.data");
        if (property != null) {
            return Path.of(property);
        }
        final List<Path> starts = new ArrayList<>();
        starts.add(Path.of("").toAbsolutePath());
        try {
            starts.add(Path.of(DataSet.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
        }
        for (final Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                final Path candidate = p.resolve("stubs").resolve("backend").resolve("data");
                if (Files.isDirectory(candidate)) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("No data folder stubs/backend/data found; set -Dbackend.data=<folder>");
    }

    private static JsonObject read(final Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void readSchema(final String text) {
        final Pattern create = Pattern.compile("CREATE TABLE IF NOT EXISTS (\\w+) \\((.*)\\);");
        for (final String line : text.split("\n")) {
            final Matcher m = create.matcher(line.trim());
            if (m.matches()) {
                schema.put(m.group(1), m.group(0));
                final List<String> columns = new ArrayList<>();
                for (final String part : m.group(2).split(",(?![^(]*\\))")) {
                    final String name = part.trim().split("\\s+")[0];
                    if (!name.equals("UNIQUE") && !name.equals("PRIMARY")) {
                        columns.add(name);
                    }
                }
                schemaColumns.put(m.group(1), columns);
            }
        }
    }

    byte[] file(final String relative) throws IOException {
        final Path base = dir.resolve("files").normalize();
        final Path file = base.resolve(relative).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            throw new IOException("No file " + relative);
        }
        return Files.readAllBytes(file);
    }

    boolean hasFile(final String relative) {
        final Path base = dir.resolve("files").normalize();
        final Path file = base.resolve(relative).normalize();
        return file.startsWith(base) && Files.isRegularFile(file);
    }

    Guide guideOfTag(final String tagID) {
        for (final Guide guide : guides.values()) {
            if (guide.row("tag", "id", tagID) != null) {
                return guide;
            }
        }
        return null;
    }

    /** Great-circle distance in metres (spherical law of cosines, R = 6378137, as Route.java). */
    static double distance(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        final double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
        return 6378137.0 * Math.acos(Math.max(-1.0, Math.min(1.0, c)));
    }

    /** One guide: its settings and the rows of its guide tables. */
    final class Guide {
        final int id;
        final JsonObject json;
        /** Table name to rows; each row maps column name to value. */
        final Map<String, List<Map<String, JsonElement>>> tables = new LinkedHashMap<>();

        Guide(final JsonObject json) {
            this.json = json;
            this.id = json.get("id").getAsInt();
            final JsonObject t = json.getAsJsonObject("tables");
            for (final String table : t.keySet()) {
                final List<String> known = schemaColumns.get(table);
                if (known == null) {
                    throw new IllegalStateException("Guide " + id + ": table " + table + " is not in schema.sql");
                }
                final JsonArray columns = t.getAsJsonObject(table).getAsJsonArray("columns");
                final List<Map<String, JsonElement>> rows = new ArrayList<>();
                for (final JsonElement rowElement : t.getAsJsonObject(table).getAsJsonArray("rows")) {
                    final JsonArray values = rowElement.getAsJsonArray();
                    final Map<String, JsonElement> row = new LinkedHashMap<>();
                    for (int i = 0; i < columns.size(); i++) {
                        final String column = columns.get(i).getAsString();
                        if (!known.contains(column)) {
                            throw new IllegalStateException("Guide " + id + ": column " + table + "." + column + " is not in schema.sql");
                        }
                        row.put(column, values.get(i));
                    }
                    rows.add(row);
                }
                tables.put(table, rows);
            }
        }

        List<Map<String, JsonElement>> rows(final String table) {
            return tables.getOrDefault(table, List.of());
        }

        /** The first row whose column equals the value (compared as text, case-insensitively). */
        Map<String, JsonElement> row(final String table, final String column, final String value) {
            for (final Map<String, JsonElement> row : rows(table)) {
                final JsonElement v = row.get(column);
                if (v != null && !v.isJsonNull() && v.getAsString().equalsIgnoreCase(value)) {
                    return row;
                }
            }
            return null;
        }

        String password() {
            final JsonElement p = json.get("password");
            return p == null || p.isJsonNull() ? null : p.getAsString();
        }

        String name() {
            return row("building", "id", String.valueOf(id)).get("name").getAsString();
        }

        Map<String, JsonElement> address() {
            final String addressID = row("building", "id", String.valueOf(id)).get("address_id").getAsString();
            return row("address", "id", addressID);
        }

        /** The tag without a parent. */
        String rootTag() {
            for (final Map<String, JsonElement> row : rows("tag")) {
                if (row.get("parent_id").isJsonNull()) {
                    return row.get("id").getAsString();
                }
            }
            return null;
        }

        String attribute(final String tagID, final String name) {
            for (final Map<String, JsonElement> row : rows("tag_has_attributes")) {
                if (row.get("tag_id").getAsString().equals(tagID) && row.get("attribute_name").getAsString().equals(name)) {
                    return row.get("attribute_value").isJsonNull() ? null : row.get("attribute_value").getAsString();
                }
            }
            return null;
        }

        /** Latitude and longitude of a tag's node. */
        double[] position(final Map<String, JsonElement> tag) {
            final Map<String, JsonElement> node = row("nodes", "node_id", tag.get("node_id").getAsString());
            return new double[]{node.get("lat").getAsDouble(), node.get("lon").getAsDouble()};
        }

        /**
         * The guide dump: per schema table, its CREATE TABLE IF NOT EXISTS, a DELETE of this
         * guide's earlier rows where the table has a building_id, and one INSERT OR REPLACE per
         * row; statements end with the delimiter the app splits on.
         */
        String sql() {
            final StringBuilder sql = new StringBuilder();
            for (final Map.Entry<String, String> table : schema.entrySet()) {
                final String create = table.getValue();
                sql.append(create, 0, create.length() - 1).append(STATEMENT_DELIMITER);
                if (schemaColumns.get(table.getKey()).contains("building_id")) {
                    sql.append("DELETE FROM ").append(table.getKey()).append(" WHERE building_id = ").append(id).append(STATEMENT_DELIMITER);
                }
                for (final Map<String, JsonElement> row : rows(table.getKey())) {
                    sql.append("INSERT OR REPLACE INTO ").append(table.getKey()).append(" (")
                       .append(String.join(", ", row.keySet())).append(") VALUES (");
                    boolean first = true;
                    for (final JsonElement value : row.values()) {
                        sql.append(first ? "" : ", ").append(literal(value));
                        first = false;
                    }
                    sql.append(")").append(STATEMENT_DELIMITER);
                }
            }
            return sql.toString();
        }
    }

    private static String literal(final JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "NULL";
        }
        if (value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean() ? "1" : "0";
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            return value.getAsNumber().toString();
        }
        return "'" + value.getAsString().replace("'", "''") + "'";
    }

    static String lower(final String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
