package com.cyletix.vula;

import androidx.core.content.FileProvider;

import com.cyletix.vula.start.Screens;

import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import server.StandInServer;

/**
 * The stand-in server of stubs/ for the tests: one per test JVM, on the port the build reserved (the build
 * points the app at it with the vula.server property), back to its seed data for each test. Each test's app
 * also gets its own FileProvider paths, which a phone works out once per process.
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
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        server.reset();
        return server;
    }
}
