package com.cyletix.vula;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.FileProvider;

import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.start.Screens;
import com.cyletix.vula.webservice.controller.BaseApiController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import server.StandInServer;

/**
 * The stand-in server of stubs/ for the tests: one per test JVM, on the port the build reserved (the build
 * points the app at it with the vula.server property), back to its seed data for each test. Each test's app
 * starts as a new process would: no earlier test's calls still in flight, and its own FileProvider paths.
 * Other users' apps reach it through post().
 */
public final class TestServer {

    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer get() {
        if (server == null) {
            server = StandInServer.start(Integer.getInteger("stub.server.port"));
        }
        Screens.answeredBy(server);
        BaseApiController.cancelAllCalls();
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        server.reset();
        return server;
    }

    /** What another user's app sends: a POST to the server's API, answered with 200; returns the answer's data. */
    static JsonObject post(String path, String token, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(VulaConstants.WebService.BASE_URL + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("X-Auth-Token", token);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            JsonElement data = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("data");
            return data != null && data.isJsonObject() ? data.getAsJsonObject() : null;
        }
    }

    /** Logs the user in from their own app; returns the session's token. */
    static String session(String email, String password) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("username", email);
        login.addProperty("password", password);
        return post("login", null, login.toString()).get("session_id").getAsString();
    }

    /** Another user's app adds the patient and refers it to the practice; returns the patient's id. */
    static long refer(String token, String patient, long practiceId) throws Exception {
        long id = post("patients/add", token, patient).get("patient_id").getAsLong();
        post("patients/" + id + "/refer", token, "{\"practice_id\":" + practiceId + "}");
        return id;
    }

    /** The value of the patient's patient_info entry of this type, or null. */
    static String info(JsonObject patient, String type) {
        for (JsonElement info : patient.getAsJsonArray("patient_info")) {
            if (type.equals(info.getAsJsonObject().get("type").getAsString())) {
                return info.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    /** The picture the server holds at this url (relative to its API, as the app's models give it). */
    static Bitmap picture(String url) throws Exception {
        try (InputStream in = new URL(VulaConstants.WebService.BASE_URL + url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
