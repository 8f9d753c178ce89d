package com.cyletix.vula;

import com.cyletix.vula.start.Screens;

import server.StandInServer;

/**
 * The stand-in server of stubs/ for the tests: one per test JVM, on the port the build reserved (the build
 * points the app at it with the vula.server property), back to its seed data for each test.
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
        server.reset();
        return server;
    }
}
