/*
 * Robolectric tests of push handling. FCMListenerService turns incoming data messages into
 * notifications on per-type channels. The settings screen stores notification choices and marks
 * the subscription update as pending. MyFirebaseInstanceIdService posts new tokens for
 * registration. Its https requests are redirected to a loopback HttpServer that records push posts
 * and answers with a status each test chooses.
 */
package ie.welsavik.marksix.activities;

import static ie.welsavik.marksix.activities.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import ie.welsavik.marksix.R;
import ie.welsavik.marksix.fcm.FCMListenerService;
import ie.welsavik.marksix.fcm.MyFirebaseInstanceIdService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prefs.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Cancels every notification first, so the returned one comes from this message alone. The
     * RemoteMessage intent carries type, game, colour and title as data, plus the RECEIVE action
     * the service handles. Returns the first posted notification, or null when the message posted
     * none.
     */
    private static Notification receive(String type, String colour, String title) {
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        nm.cancelAll();
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        service.handleIntent(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("type", type)
                .addData("game", "marksix").addData("colour", colour).addData("title", title).build().toIntent()
                .setAction("com.google.android.c2dm.intent.RECEIVE"));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Compares the channel id with the given string resource, and reads the title and text from
     * the notification extras.
     */
    private static void assertShown(Notification n, int channel, String title, String text) {
        assertEquals(app().getString(channel), n.getChannelId());
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void resultsJackpotAndGeneralMessagesPostTheirNotifications() {
        // A results message ignores its title: it shows the app name and the draw-day text, and
        // tapping it opens LoadingActivity.
        Notification results = receive("results", "0", "ignored");
        assertShown(results, R.string.notification_channel_results, app().getString(R.string.app_name),
                app().getString(R.string.str_draw_day));
        Intent tap = shadowOf(results.contentIntent).getSavedIntent();
        assertEquals(LoadingActivity.class.getName(), tap.getComponent().getClassName());
        // A jackpot message puts its title after the next-jackpot label, so HK$ 50M becomes the
        // label, a colon, a space and HK$ 50M. A general message shows its title as the text.
        assertShown(receive("jackpot", "0", "HK$ 50M"), R.string.notification_channel_jackpot,
                app().getString(R.string.str_marksix), app().getString(R.string.str_next_jackpot) + ": HK$ 50M");
        assertShown(receive("news", "0", "New feature"), R.string.notification_channel_general,
                app().getString(R.string.app_name), "New feature");
        // With colour 1, the same general message posts nothing.
        assertNull(receive("news", "1", "Old token"));
    }

    @Test
    public void settingsChangesAreStoredSentAndFollowed() {
        MainFragmentActivity main = open(MainFragmentActivity.class);
        click(main, R.string.settings);
        runUntil(() -> true);
        // The flag is cleared first, so the assertion below shows that the results switch set it.
        AppSettings.setSubscriptionUpdatePending(app(), false);
        ((CompoundButton) main.findViewById(R.id.switch_results)).setChecked(false);
        assertTrue(prefs().getBoolean("subscriptionUpdatePending", false));
        assertNull(receive("results", "0", "x"));
        ((CompoundButton) main.findViewById(R.id.switch_jackpot)).setChecked(false);
        assertFalse(AppSettings.isJackpotNotificationEnabled(app()));
        assertNull(receive("jackpot", "0", "HK$ 50M"));
        ((Spinner) main.findViewById(R.id.spinner_jackpot_amount)).setSelection(3);
        runUntil(() -> true);
        assertEquals(50, AppSettings.getJackpotAmount(app()));
    }

    /**
     * Filled on the server's handler thread and read on the test thread, hence the synchronized
     * list.
     */
    private static final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Status code the server returns for push posts; each test sets it before making a request.
     */
    private static int status;
    private static HttpServer server;

    /** The push server on a loopback port; https is routed here (Google's hosts get 503, as offline). */
    private static void startPushServer() throws IOException {
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
        // second call. So the server and factory are set up once, and later calls return early.
        if (server != null) return;
        // Port 0 lets the system pick a free port, which is read back below for the redirect.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean push = path.startsWith("/hongkong/fcm/");
            // Records the path, a question mark and the request body, so a form post reads like a
            // GET URL.
            if (push) posts.add(path + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(push ? status : 503, -1);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Returning null for other protocols keeps the default handlers. https URLs are rewritten
        // to plain http on the loopback port, keeping the same path and query.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, url.getFile()).openConnection();
            }
        });
    }

    @Test
    public void newTokenIsRegisteredAndThePendingFlagStaysUntilAPostSucceeds() throws IOException {
        startPushServer();
        MyFirebaseInstanceIdService service = Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get();
        // With a 500 answer the post is still made, but the pending flag must stay set.
        status = 500;
        posts.clear();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok 1"));
        assertTrue(runUntil(() -> !posts.isEmpty()));
        // The space in the token is form-encoded as a plus sign, and the app version is sent as
        // ver.
        assertEquals("/hongkong/fcm/register.php?ver=1.2.7&token=tok+1", posts.get(0));
        assertTrue(prefs().getBoolean("subscriptionUpdatePending", false));

        // A 200 answer clears the pending flag, which is what the runUntil condition waits for.
        status = 200;
        posts.clear();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok2"));
        assertTrue(runUntil(() -> !prefs().getBoolean("subscriptionUpdatePending", true)));
        assertEquals("/hongkong/fcm/register.php?ver=1.2.7&token=tok2", posts.get(0));
    }
}
