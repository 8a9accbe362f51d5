/*
 * Tests the app's Trusted Web Activity notification service as a bound browser sees it. Before
 * each test, setup installs a signed Custom Tabs browser, stores that browser's token and binds
 * the service with the browser's uid as the caller. command and openPermissionScreen send the two
 * permission commands and run the permission screen from the returned PendingIntent. Replies from
 * the screen reach the replies list only once the main looper idles, so each test idles before it
 * reads them.
 */
package com.solmera.intranet.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityServiceConnection;

import com.android.chrome.StandInBrowser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class DFNotificationServiceTest {
    /**
     * One notification manager per test, so each test starts with no posted notifications and the
     * default enabled flag.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Collects each permissionStatus the permission screen sends back, in arrival order.
     */
    private final List<Integer> replies = new ArrayList<>();
    private TrustedWebActivityServiceConnection service;

    /** The browser that launched the Trusted Web Activity is the verified one. */
    @Before
    public void connectAsTheVerifiedBrowser() throws Exception {
        StandInBrowser.install(app, StandInBrowser.Kind.CUSTOM_TABS);
        // The stored token is what the service checks the calling uid against. Without it, the
        // calls in these tests would be checked against no verified browser.
        new DFNotificationTokenStore(app).store(Token.create(StandInBrowser.PACKAGE, app.getPackageManager()));
        // Leaves StandInBrowser.UID as the binder's calling uid for the rest of the test.
        service = StandInBrowser.connect(app, Uri.parse("https://portal.example/"));
    }

    /**
     * The channel is passed as "notificationChannelName". A null channel is put in as a null
     * value, which the service must reject.
     */
    private Bundle command(String name, String channel) throws Exception {
        Bundle args = new Bundle();
        args.putString("notificationChannelName", channel);
        return service.sendExtraCommand(name, args, null);
    }

    /**
     * Returns the screen after setup, during which it has already either asked the system or
     * finished. withMessenger=false sends the request with no messenger to reply on.
     */
    private Activity openPermissionScreen(String channel, boolean withMessenger) throws Exception {
        PendingIntent request = command("getNotificationPermissionRequestPendingIntent", channel)
                .getParcelable("notificationPermissionRequestPendingIntent", PendingIntent.class);
        Intent fillIn = new Intent();
        if (withMessenger) {
            // The handler's add returns true, which marks the message as handled.
            fillIn.putExtra("messenger", new Messenger(new Handler(Looper.getMainLooper(), (Message message) ->
                    replies.add(message.getData().getInt("permissionStatus")))));
        }
        // Robolectric records the start instead of running it, so the recorded intent is read back
        // and checked against the permission screen's class.
        request.send(app, 0, fillIn);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DFNotificationPermissionActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DFNotificationPermissionActivity.class, started).setup().get();
    }

    @Test
    public void webNotificationsArePostedWithTheAppsIconUnlessDisabled() throws Exception {
        Notification web = new Notification.Builder(app, "browser")
                .setContentTitle("회의").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        assertTrue(service.notify("web", 1, web, "Web Alerts"));
        // Index 0 is safe because the notification manager is fresh for each test.
        Notification posted = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("web_alerts_channel_id", posted.getChannelId());
        // The browser's system icon is replaced with the app's notification icon.
        assertEquals(R.drawable.df_notification_icon, posted.getSmallIcon().getResId());
        assertEquals(R.drawable.df_notification_icon, service.getSmallIconId());
        assertNotNull(service.getSmallIconBitmap());

        notifications.cancelAll();
        // With notifications disabled, notify returns false and posts nothing.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(service.notify("web", 2, web, "Web Alerts"));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void aCallerThatIsNotTheVerifiedBrowserIsRefused() throws Exception {
        // Any uid other than the browser's fails the token match, even while the connection stays
        // bound.
        ShadowBinder.setCallingUid(StandInBrowser.UID + 1);
        assertThrows(SecurityException.class, () -> service.areNotificationsEnabled("Web Alerts"));
    }

    @Test
    public void permissionCommandsAnswerAsTheAppDecides() throws Exception {
        // Notifications enabled gives ALLOW.
        Bundle check = command("checkNotificationPermission", "General");
        assertTrue(check.getBoolean("success"));
        assertEquals(DFNotificationPermissionActivity.ALLOW, check.getInt("permissionStatus"));

        shadowOf(notifications).setNotificationsEnabled(false);
        // Disabled while POST_NOTIFICATIONS has not been granted gives ASK, meaning the user can
        // still be asked.
        assertEquals(DFNotificationPermissionActivity.ASK, command("checkNotificationPermission", "General").getInt("permissionStatus"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Disabled while the permission is granted gives BLOCK.
        assertEquals(DFNotificationPermissionActivity.BLOCK, command("checkNotificationPermission", "General").getInt("permissionStatus"));

        // A null, empty or 201-character channel name makes both commands answer success=false.
        for (String invalid : new String[] {null, "", "x".repeat(201)}) {
            assertFalse(command("checkNotificationPermission", invalid).getBoolean("success"));
            assertFalse(command("getNotificationPermissionRequestPendingIntent", invalid).getBoolean("success"));
        }
    }

    @Test
    public void thePermissionScreenAsksTheSystemAndRepliesOverTheMessenger() throws Exception {
        // The screen asks for the permission during setup, so the request is already recorded
        // here.
        Activity screen = openPermissionScreen("General", true);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is made before the result arrives, so the screen reads the new state while it
        // handles the result.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Delivers the messenger reply that was queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DFNotificationPermissionActivity.ALLOW), replies);
        assertTrue(screen.isFinishing());
        // The screen records that it asked the system, which is how a later denial can be told
        // apart from never having asked.
        assertTrue(DFNotificationPermissionActivity.hasRequested(app));

        // A channel with IMPORTANCE_NONE counts as blocked. The screen finishes during setup
        // without asking and replies BLOCK.
        notifications.createNotificationChannel(
                new NotificationChannel("muted_channel_id", "Muted", NotificationManager.IMPORTANCE_NONE));
        assertTrue(openPermissionScreen("Muted", true).isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(DFNotificationPermissionActivity.ALLOW, DFNotificationPermissionActivity.BLOCK), replies);

        // Without a messenger the screen still finishes, but nothing is added, so the list still
        // holds only the two earlier replies.
        assertTrue(openPermissionScreen("General", false).isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, replies.size());
    }

    @Test
    public void theVerifiedBrowsersTokenIsKeptUntilClearedWithNull() {
        Token token = Token.create(StandInBrowser.PACKAGE, app.getPackageManager());
        // Fresh store instances are used for each step, so the token has to come back from
        // persisted storage and not from an object held in memory.
        new DFNotificationTokenStore(app).store(token);
        assertTrue(new DFNotificationTokenStore(app).load().matches(StandInBrowser.PACKAGE, app.getPackageManager()));
        new DFNotificationTokenStore(app).store(null);
        assertNull(new DFNotificationTokenStore(app).load());
    }
}
