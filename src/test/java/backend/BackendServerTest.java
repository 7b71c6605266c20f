/*
 * Starts one BackendServer before all tests and posts JSON batches to its unified.php address over
 * HttpURLConnection. A batch names its functions in order as a comma list and carries each
 * function's parameter object under its position as the key; a parameter can refer to an earlier
 * result with a "$Function.index.path" string. The tests check a chained lookup down to
 * gzip-compressed, Base64-encoded SQL, a batch that stops at an unknown tag with error 404, and a
 * protected guide that needs an Authenticate step with the right value.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The backend stand-in answers batches in the envelope UnifiedBackendRequest writes and reads. */
public class BackendServerTest {

    private static BackendServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new BackendServer();
        server.start(0);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** The request body as UnifiedBackendRequest's serializer builds it, with Login at 0. */
    private static String batch(final String functions, final String... parameters) {
        // For batch("Login,GetTag", LOGIN, "{\"tagcode\":\"X\"}") the body ends
        // ..."functions":"Login,GetTag","0":{"username":...},"1":{"tagcode":"X"}}. Parameters are
        // inserted unescaped, so each must already be valid JSON, and functions must contain no
        // quote.
        final StringBuilder body = new StringBuilder("{\"strict\":true,\"lenient\":true,\"v\":14,\"apiKey\":\"dev-key\",\"i18n\":\"de_DE\",\"functions\":\"" + functions + "\"");
        for (int i = 0; i < parameters.length; i++) {
            // Key i pairs parameter i with the i-th name in functions, so the argument order must
            // match the function list.
            body.append(",\"").append(i).append("\":").append(parameters[i]);
        }
        return body.append('}').toString();
    }

    private static final String LOGIN = "{\"username\":\"dev\",\"password\":\"dev\"}";

    private static JsonObject post(final String body) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "unified.php").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Even failing batches must answer HTTP 200; their failure shows only in the envelope's
        // success and errorCode fields.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void batchWithReferenceReturnsTheGuide() throws Exception {
        // The two "$GetTag.0.tag.building_id" references resolve on the server to the first GetTag
        // result's building_id, which is why both later calls answer for building 101.
        final JsonObject reply = post(batch("Login,GetTag,GetBuildingInfo,GetBuildingViaId",
                LOGIN,
                "{\"tagcode\":\"HALL0006\"}",
                "{\"building_id\":\"$GetTag.0.tag.building_id\"}",
                "{\"structure\":true,\"gzip\":true,\"building_id\":\"$GetTag.0.tag.building_id\"}"));
        assertTrue(reply.get("success").getAsBoolean());
        assertEquals(0, reply.get("errorCode").getAsInt());
        final JsonObject response = reply.getAsJsonObject("response");
        assertFalse(response.getAsJsonArray("Login").get(0).getAsJsonObject().get("userToken").getAsString().isEmpty());
        final JsonObject tag = response.getAsJsonArray("GetTag").get(0).getAsJsonObject().getAsJsonObject("tag");
        assertEquals(101, tag.get("building_id").getAsInt());
        assertEquals(1, tag.getAsJsonObject("attributes").get("floor").getAsInt());
        final JsonObject info = response.getAsJsonArray("GetBuildingInfo").get(0).getAsJsonObject();
        assertEquals(101, info.get("id").getAsLong());
        assertEquals("HALL0001", info.get("roottag").getAsString());
        final JsonObject content = response.getAsJsonArray("GetBuildingViaId").get(0).getAsJsonObject();
        assertTrue(content.get("success").getAsBoolean());
        final ByteArrayOutputStream sql = new ByteArrayOutputStream();
        // The building field is Base64 text of gzip data; it is decoded first and then inflated
        // into the SQL script.
        try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(content.get("building").getAsString())))) {
            in.transferTo(sql);
        }
        final String text = sql.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("CREATE TABLE IF NOT EXISTS tag (id TEXT PRIMARY KEY"));
        // Each statement in the script ends with "$" before its line break, so the expected text
        // includes it.
        assertTrue(text.contains("INSERT OR REPLACE INTO tag (id, parent_id, building_id, group_id, node_id) VALUES ('HALL0006', 'HALL0001', 101, 1, 6);$\n"));
    }

    @Test
    public void unknownTagFailsTheBatch() throws Exception {
        final JsonObject reply = post(batch("Login,GetTag,GetBuildingInfo",
                LOGIN, "{\"tagcode\":\"NOPE0000\"}", "{\"building_id\":\"$GetTag.0.tag.building_id\"}"));
        assertFalse(reply.get("success").getAsBoolean());
        assertEquals(404, reply.get("errorCode").getAsInt());
        assertEquals("Unknown tag 'NOPE0000'", reply.get("message").getAsString());
        // The failed GetTag stops the batch: the function that depends on its result gets no entry
        // in response.
        assertFalse(reply.getAsJsonObject("response").has("GetBuildingInfo"));
    }

    @Test
    public void protectedGuideNeedsItsPassword() throws Exception {
        final String tag = "{\"tagcode\":\"LIBR0001\"}";
        final String content = "{\"structure\":true,\"gzip\":true,\"building_id\":\"$GetTag.0.tag.building_id\"}";
        final JsonObject asked = post(batch("Login,GetTag,GetBuildingViaId", LOGIN, tag, content));
        assertFalse(asked.get("success").getAsBoolean());
        // Without Authenticate, the content request fails and auth names the credential type the
        // guide needs.
        assertEquals("BUN", asked.get("auth").getAsString());
        // As GuideDownloader.authenticateWith sends it: Authenticate right after Login.
        final JsonObject wrong = post(batch("Login,Authenticate,GetTag,GetBuildingViaId", LOGIN, "{\"type\":\"BUN\",\"value\":\"0000\"}", tag, content));
        assertFalse(wrong.get("success").getAsBoolean());
        // A wrong value gets the same auth demand back instead of the content.
        assertEquals("BUN", wrong.get("auth").getAsString());
        final JsonObject right = post(batch("Login,Authenticate,GetTag,GetBuildingViaId", LOGIN, "{\"type\":\"BUN\",\"value\":\"4711\"}", tag, content));
        assertTrue(right.get("success").getAsBoolean());
        // With the right value, the batch succeeds, auth is absent, and the content comes back as
        // a single result.
        assertFalse(right.has("auth"));
        assertEquals(1, right.getAsJsonObject("response").getAsJsonArray("GetBuildingViaId").size());
    }
}
