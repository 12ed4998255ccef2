/*
 * Exercises the push service under Robolectric by feeding it tokens and messages, then checking
 * what reaches RootActivity and the notification manager. A new token must be stored so that a
 * later page load by the activity carries it in two request headers, with the app's version code
 * saved beside it. A message with a notification payload must post a notification on the default
 * channel. Tapping that notification must open RootActivity on the redirect page with the matching
 * tab lit. A data-only message must post nothing.
 */
package jp.co.braveren.BeautyMerit.Andc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * One service per test, built through Robolectric so that onCreate has run before the handlers
     * are called.
     */
    private final MyFirebaseMessagingService service =
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    /**
     * Shadow of the application's notification manager, which records each notification posted
     * during the test.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newTokenIsStoredAndSentWithTheNextLoad() {
        RootActivity activity = Robolectric.buildActivity(RootActivity.class).setup().get();

        service.onNewToken("token-1");
        // Drains the main looper so that any work queued by onNewToken has run before the tab
        // click reads the stored token.
        ShadowLooper.idleMainLooper();
        // Clicking the fourth tab starts a fresh load, and the token must appear in that load's
        // extra headers.
        activity.findViewById(R.id.tab4).performClick();

        Map<String, String> headers = shadowOf((WebView) activity.findViewById(R.id.web)).getLastAdditionalHttpHeaders();
        assertEquals("token-1", headers.get("Registration-Identifier"));
        assertEquals("token-1", headers.get("Push-Token"));
        assertEquals(BuildConfig.VERSION_CODE, activity.getSharedPreferences("RootActivity", Context.MODE_PRIVATE)
                .getInt(RootActivity.PROPERTY_APP_VERSION, 0));
    }

    @Test
    public void messagePostsNotificationThatOpensItsPage() {
        Bundle bundle = new Bundle();
        // gcm.n.e set to 1 marks the bundle as carrying a notification payload, so the title and
        // body keys below become the notification's text.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "ご予約");
        bundle.putString("gcm.n.body", "明日のご予約です");
        // A site-relative path. The activity opened from the notification is expected to load it
        // under the site's base address.
        bundle.putString("redirectUrl", "/sp/reserve/detail/?id=7");

        service.onMessageReceived(new RemoteMessage(bundle));

        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals(service.getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("ご予約", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("明日のご予約です", notification.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the PendingIntent is launched into a new RootActivity to see where a
        // tap would lead.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        RootActivity activity = Robolectric.buildActivity(RootActivity.class, intent).setup().get();
        assertEquals("https://b-merit.jp/sp/reserve/detail/?id=7",
                shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
        // The reservation path lights the second tab and turns the first tab off.
        assertEquals(R.drawable.button_shape_on, RootActivityTest.background(activity.findViewById(R.id.tab2)));
        assertEquals(R.drawable.button_shape_off, RootActivityTest.background(activity.findViewById(R.id.tab1)));
    }

    @Test
    public void dataOnlyMessagePostsNothing() {
        Bundle bundle = new Bundle();
        // Without the notification keys, the message carries only data, so no notification is
        // expected.
        bundle.putString("redirectUrl", "/sp/my/");

        service.onMessageReceived(new RemoteMessage(bundle));

        assertTrue(notifications().getAllNotifications().isEmpty());
    }
}
