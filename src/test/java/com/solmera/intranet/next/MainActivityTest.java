/*
 * Tests MainActivity's launch paths under Robolectric, with StandInBrowser installed as a signed
 * Custom Tabs browser, an unsigned one, a plain browser, or no browser at all. Each test starts
 * the activity with a launcher or link intent and reads back the first intent the app started,
 * checking the choice among Trusted Web Activity, plain Custom Tab and VIEW intent. Other tests
 * cover the error screen and retry, the one-time notification offer and the system permission
 * request that follows it. The last test checks task normalization, warm returns, new intents and
 * finishing on return.
 */
package com.solmera.intranet.next;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.android.chrome.StandInBrowser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup drives the activity through create, start, resume and visible, so any launch the
     * activity performs during startup has already been recorded.
     */
    private ActivityController<MainActivity> start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * NEW_TASK is set so the activity takes its normal path. Launches without it are relaunched
     * for task normalization.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Each call removes and returns the oldest recorded start, and returns null once none are
     * left.
     */
    private Intent launched() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Installs the browser, grants notifications, starts the app and answers what it launched. */
    private Intent launchWith(StandInBrowser.Kind browser, Intent intent) {
        StandInBrowser.install(app, browser);
        grantNotifications();
        start(intent);
        return launched();
    }

    private void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isTrustedWebActivity(Intent intent) {
        return intent.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false);
    }

    /**
     * Unlike the printing helper in AppStart, this collects every TextView whether visible or not,
     * in depth-first order. The error-screen test relies on the message being first and the retry
     * button last.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void launcherOpensTheTrustedWebActivityAndStoresTheBrowsersToken() {
        // Scenario: a launcher start with the Custom Tabs browser opens the default page.
        Intent twa = launchWith(StandInBrowser.Kind.CUSTOM_TABS, launcher());
        assertTrue(isTrustedWebActivity(twa));
        assertEquals("https://portal.example/", twa.getDataString());
        assertEquals(StandInBrowser.PACKAGE, twa.getPackage());
        // The additional trusted origins hold the other of the two hosts, so a launch to one host
        // lets the Trusted Web Activity also cover the other.
        assertEquals(List.of("https://workspace.example"),
                twa.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS));
        // The token is stored only for the browser that was actually launched as a Trusted Web
        // Activity.
        assertTrue(new DFNotificationTokenStore(app).load().matches(StandInBrowser.PACKAGE, app.getPackageManager()));
    }

    @Test
    public void linksOpenTheirPageOnlyOnTheTwoHostsOverHttps() {
        // A link to the second host opens that page, and the first host becomes the additional
        // origin.
        Intent twa = launchWith(StandInBrowser.Kind.CUSTOM_TABS, link("https://workspace.example/board"));
        assertEquals("https://workspace.example/board", twa.getDataString());
        assertEquals(List.of("https://portal.example"),
                twa.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS));

        // Each of these URLs is refused: plain http, a foreign host, an explicit port and a URL
        // with user info. Each one falls back to the default page instead.
        for (String unsafe : new String[] {"http://workspace.example/board", "https://other.example/",
                "https://portal.example:8443/", "https://user@portal.example/"}) {
            start(link(unsafe));
            assertEquals(unsafe, "https://portal.example/", launched().getDataString());
        }
    }

    @Test
    public void withoutBrowserShowsTheErrorScreenWhoseButtonTriesAgain() {
        grantNotifications();
        // No browser is installed, so the activity shows its error screen and launches nothing.
        MainActivity activity = start(launcher()).get();

        List<TextView> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        // The test expects the error message as the first TextView on screen.
        assertEquals("브라우저를 열 수 없습니다.", shown.get(0).getText().toString());
        Button retry = (Button) shown.get(shown.size() - 1);
        assertEquals("다시 열기", retry.getText().toString());
        assertNull(launched());

        // Installing the browser before the click is what lets the retry reach a Trusted Web
        // Activity.
        StandInBrowser.install(app, StandInBrowser.Kind.CUSTOM_TABS);
        retry.performClick();
        idle();
        assertTrue(isTrustedWebActivity(launched()));
    }

    @Test
    public void aPlainBrowserGetsAViewIntent() {
        // A browser without a Custom Tabs service gets a plain VIEW intent aimed at its package,
        // with no session extra.
        Intent view = launchWith(StandInBrowser.Kind.PLAIN, launcher());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(StandInBrowser.PACKAGE, view.getPackage());
        assertEquals("https://portal.example/", view.getDataString());
        assertFalse(view.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void aBrowserWithoutTokenGetsAPlainCustomTab() {
        // A Custom Tabs browser without certificates cannot be verified. It gets a Custom Tab with
        // a session but no Trusted Web Activity flag, and no token is stored.
        Intent tab = launchWith(StandInBrowser.Kind.UNSIGNED, launcher());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertFalse(isTrustedWebActivity(tab));
        assertEquals(StandInBrowser.PACKAGE, tab.getPackage());
        assertNull(new DFNotificationTokenStore(app).load());
    }

    @Test
    public void theOfferIsShownOnceAndLaterOpensTheApp() {
        StandInBrowser.install(app, StandInBrowser.Kind.CUSTOM_TABS);
        // Notifications are not granted here, so the offer dialog appears and nothing is launched
        // until it is answered.
        start(launcher());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        assertNull(launched());

        // Choosing later still opens the app in the browser.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(isTrustedWebActivity(launched()));

        // Clears the remembered dialog, so a null result below means the second start showed no
        // new dialog.
        ShadowAlertDialog.reset();
        start(launcher());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(isTrustedWebActivity(launched()));
    }

    @Test
    public void allowingAsksTheSystemAndADenialIsThenReportedAsBlock() throws Exception {
        StandInBrowser.install(app, StandInBrowser.Kind.CUSTOM_TABS);
        // Notifications start disabled and ungranted, which is the state in which the offer leads
        // to a system request.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity activity = start(launcher()).get();
        // Choosing allow makes the activity ask the system for POST_NOTIFICATIONS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        // A denial does not stop the launch, and the Trusted Web Activity still opens.
        assertTrue(isTrustedWebActivity(launched()));

        Bundle args = new Bundle();
        args.putString("notificationChannelName", "General");
        Bundle check = StandInBrowser.connect(app, Uri.parse("https://portal.example/"))
                .sendExtraCommand("checkNotificationPermission", args, null);
        // After the user has been asked and denied, the service reports BLOCK rather than ASK.
        assertEquals(DFNotificationPermissionActivity.BLOCK, check.getInt("permissionStatus"));
    }

    @Test
    public void tasksAreNormalizedAndTheScreenFinishesOnReturn() {
        StandInBrowser.install(app, StandInBrowser.Kind.CUSTOM_TABS);
        grantNotifications();
        // setFlags replaces NEW_TASK with NEW_DOCUMENT. Only create runs, which is enough for the
        // activity to finish and relaunch itself.
        MainActivity relaunching = Robolectric.buildActivity(MainActivity.class,
                launcher().setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)).create().get();
        assertTrue(relaunching.isFinishing());
        Intent again = launched();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The relaunch carries exactly NEW_TASK and keeps the launcher category.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, again.getFlags());
        assertTrue(again.hasCategory(Intent.CATEGORY_LAUNCHER));

        ActivityController<MainActivity> warmReturn = Robolectric.buildActivity(MainActivity.class, launcher());
        // An activity that is not the task root is treated as a warm return: it finishes during
        // setup and launches nothing.
        shadowOf(warmReturn.get()).setIsTaskRoot(false);
        assertTrue(warmReturn.setup().get().isFinishing());
        assertNull(launched());

        ActivityController<MainActivity> running = start(launcher());
        assertTrue(isTrustedWebActivity(launched()));
        // A launcher intent delivered to the running activity launches nothing.
        running.newIntent(launcher());
        idle();
        assertNull(launched());
        // A link delivered to the running activity opens its page, and the activity keeps running.
        running.newIntent(link("https://workspace.example/board"));
        idle();
        assertEquals("https://workspace.example/board", launched().getDataString());
        assertFalse(running.get().isFinishing());

        // Coming back to the activity after it launched the browser makes it finish.
        running.pause().resume();
        assertTrue(running.get().isFinishing());
    }
}
