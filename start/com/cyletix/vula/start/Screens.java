package com.cyletix.vula.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import server.StandInServer;

/**
 * Runs the app's screens under Robolectric as Android would: opens the manifest's launcher activity, then each
 * activity the app starts, and closes the finished ones, handing their results back. The start and the tests
 * use it.
 */
public class Screens {

    /**
     * The server whose answers wait while an activity is set up: on a phone they reach the app on the main
     * thread, so only once the activity is resumed and listening.
     */
    private static StandInServer server;

    /** The activities open, the one shown on top, with the request code each was started with. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();

    /** Opens the manifest's launcher activity and returns the activity shown once the app is idle. */
    public Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens the activity of the intent as a start from outside the app would, and returns the activity shown. */
    public Activity start(Intent intent) throws Exception {
        open(intent, -1);
        return follow();
    }

    public static void answeredBy(StandInServer standInServer) {
        server = standInServer;
    }

    public Activity shown() {
        return stack.peek().get();
    }

    private void open(Intent intent, int requestCode) throws ClassNotFoundException {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (server != null) {
            server.hold();
        }
        try {
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } finally {
            if (server != null) {
                server.release();
            }
        }
        requestCodes.push(requestCode);
    }

    /**
     * Lets the main looper and the server's answers run; opens the activities started meanwhile and closes the
     * finished ones. Returns the activity shown once nothing has happened for a while.
     */
    public Activity follow() throws Exception {
        for (int quiet = 0; quiet < 40; quiet++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                ShadowActivity.IntentForResult next = Shadows.shadowOf(controller.get()).peekNextStartedActivityForResult();
                if (next != null && next.intent.getComponent() != null) {
                    Shadows.shadowOf(controller.get()).getNextStartedActivityForResult();
                    open(next.intent, next.requestCode);
                    quiet = 0;
                    break;
                }
            }
            if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.pop();
                int requestCode = requestCodes.pop();
                // From the state it is in: one that finished while covered was stopped, not resumed.
                finished.close();
                if (stack.isEmpty()) {
                    return finished.get();
                }
                ShadowActivity result = Shadows.shadowOf(finished.get());
                if (requestCode >= 0) {
                    Shadows.shadowOf(stack.peek().get()).receiveResult(
                            finished.getIntent(), result.getResultCode(), result.getResultIntent());
                }
                // An activity that finished while covered is not shown again; the next turn closes it.
                if (!stack.peek().get().isFinishing()) {
                    stack.peek().restart().resume();
                }
                quiet = 0;
            }
            Thread.sleep(25);
        }
        return stack.isEmpty() ? null : shown();
    }

    /**
     * Answers the request the shown activity made of another app (camera, gallery) as Android does: the activity
     * is stopped while the other app runs, then restarted, handed the result and resumed. Returns the activity
     * shown once the app is idle.
     */
    public Activity answer(int resultCode, Intent data) throws Exception {
        ActivityController<? extends Activity> top = stack.peek();
        ShadowActivity.IntentForResult request = Shadows.shadowOf(top.get()).getNextStartedActivityForResult();
        top.pause().stop().restart();
        Shadows.shadowOf(top.get()).receiveResult(request.intent, resultCode, data);
        top.resume();
        return follow();
    }

    /** Closes every open activity, as the system does when the app's task ends. */
    public void close() {
        if (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        while (!stack.isEmpty()) {
            stack.pop().destroy();
        }
    }
}
