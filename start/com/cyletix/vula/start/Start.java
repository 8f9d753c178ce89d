package com.cyletix.vula.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cyletix.vula.R;
import com.cyletix.vula.main.VulaConstants;
import com.cyletix.vula.widget.FormTextField;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import server.StandInServer;

/**
 * The start: runs the app under Robolectric the way Android would. It starts the stand-in server of stubs/
 * and points the app at it, lets Robolectric create the manifest's Application, then creates, starts and
 * resumes the manifest's launcher activity and follows the activities it starts. It accepts the terms if they are
 * shown; with -Dstart.login=EMAIL:PASSWORD it then logs that user in through the Welcome screen's form.
 * It writes a PNG of the screen shown to target/screen.png and prints which activity is shown.
 */
public class Start {

    private static final String PORT_PROPERTY = "start.server.port";

    public static void main(String[] args) throws Exception {
        // The app reads the server's address once, so it is fixed before the app runs; the server itself
        // runs beside the app, inside Robolectric's class loader.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty(VulaConstants.WebService.SERVER_PROPERTY, "http://127.0.0.1:" + port + "/");
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        Result result = JUnitCore.runClasses(App.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {

        @Test
        public void run() throws Exception {
            StandInServer server = StandInServer.start(Integer.getInteger(PORT_PROPERTY));
            System.out.println("Stand-in server at " + server.baseUrl());
            Screens.answeredBy(server);
            Screens screens = new Screens();
            Activity shown = screens.launch();
            if (shown.findViewById(R.id.accept_button) != null) {
                System.out.println("Terms shown: accepted, as a new user would");
                shown.findViewById(R.id.accept_button).performClick();
                shown = screens.follow();
            }
            String login = System.getProperty("start.login", "");
            if (!login.isEmpty()) {
                String[] credentials = login.split(":", 2);
                ((FormTextField) shown.findViewById(R.id.emailEditText)).setText(credentials[0]);
                ((FormTextField) shown.findViewById(R.id.passwordEditText)).setText(credentials[1]);
                shown.findViewById(R.id.loginButton).performClick();
                shown = screens.follow();
            }

            File png = new File("target/screen.png");
            View root = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Activity shown: " + shown.getClass().getName());
            System.out.println("Screen written to " + png.getAbsolutePath());
            screens.close();
            server.stop();
        }
    }
}
