/*
 * Robolectric tests that make real calls through the API controllers and check which EventBus
 * event each outcome posts. A success posts a BaseResponse tagged with its request. A refusal, a
 * 5xx answer, a transport failure or a body-less reply each post a RequestFailed with tag, status
 * and message. The test object itself is the subscriber: it registers at the start of each test
 * and unregisters afterwards, and next() takes events from a queue while running the main looper.
 */
package com.cyletix.vula;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.cyletix.vula.model.BaseResponse;
import com.cyletix.vula.model.RequestFailed;
import com.cyletix.vula.model.auth.Login;
import com.cyletix.vula.webservice.controller.AuthApiController;
import com.cyletix.vula.webservice.controller.ReachabilityApiController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

/** The outcome rules of BaseApiController, each answered by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BaseApiControllerTest {

    /**
     * Both subscriber methods add to this queue in the order the events arrive, and next() takes
     * from its head.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Subscribe
    public void onRequestSuccess(BaseResponse response) {
        events.add(response);
    }

    @Subscribe
    public void onRequestFailed(RequestFailed failed) {
        events.add(failed);
    }

    @After
    public void unregister() {
        // EventBus.getDefault() is shared, so unregistering keeps this test's subscriber from
        // receiving events posted by later tests.
        EventBus.getDefault().unregister(this);
    }

    /** The next event; the answers come back on the main thread, which runs meanwhile. */
    private Object next() throws InterruptedException {
        // Waits at most 3000 rounds of 10 ms, about 30 seconds, and idles the main looper each
        // round so that posted answers get delivered.
        for (int i = 0; i < 3000 && events.isEmpty(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On a timeout this returns null, and the caller's first getter then fails.
        return events.poll(0, TimeUnit.SECONDS);
    }

    private RequestFailed failure() throws InterruptedException {
        // If a success arrives where a failure was expected, this cast throws.
        return (RequestFailed) next();
    }

    private String string(int id, Object... args) {
        // Fills the format arguments into an app string, so the expected messages come from the
        // app's own resources.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void eachOutcomeOfACallPostsItsEvent() throws Exception {
        StandInServer server = TestServer.get();
        EventBus.getDefault().register(this);

        ReachabilityApiController.ping();
        BaseResponse ok = (BaseResponse) next();
        assertEquals(ReachabilityApiController.PING, ok.getMethod());

        AuthApiController.login(new Login("thandi@example.org", "wrong-password"));
        RequestFailed refused = failure();
        assertEquals("LOGIN", refused.getMethod());
        assertEquals(401, refused.getStatus());
        assertEquals("Incorrect email address or password.", refused.getMessage());

        // Here the next answer is a 503, which maps to the maintenance message. The 502 below maps
        // to the generic server error, with the code filled in as text.
        server.failNext(1, 503);
        ReachabilityApiController.ping();
        RequestFailed maintenance = failure();
        assertEquals(503, maintenance.getStatus());
        assertEquals(string(R.string.message_text_server_undergoing_maintenance), maintenance.getMessage());

        server.failNext(1, 502);
        ReachabilityApiController.ping();
        RequestFailed serverError = failure();
        assertEquals(502, serverError.getStatus());
        assertEquals(string(R.string.message_text_server_error, "502"), serverError.getMessage());

        // With status 0 no HTTP response reaches the client, so the failure reports a status of
        // -1.
        server.failNext(10, 0);
        ReachabilityApiController.ping();
        RequestFailed transport = failure();
        assertEquals(ReachabilityApiController.PING, transport.getMethod());
        assertEquals(-1, transport.getStatus());
    }

    @Test
    public void anAnswerWithNoBodyPostsAFailure() throws Exception {
        StandInServer server = TestServer.get();
        EventBus.getDefault().register(this);

        // A 204 carries no body, so even this 2xx code ends as a failure with the generic web
        // message.
        server.failNext(1, 204);
        ReachabilityApiController.ping();
        RequestFailed empty = failure();
        assertEquals(ReachabilityApiController.PING, empty.getMethod());
        assertEquals(204, empty.getStatus());
        assertEquals(string(R.string.message_text_generic_web), empty.getMessage());
    }
}
