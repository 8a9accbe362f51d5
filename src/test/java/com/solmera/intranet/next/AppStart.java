/*
 * Drives MainActivity under Robolectric the way a phone launch would, and prints each outcome a
 * person would notice. start installs the browser chosen by -Dbrowser and builds a launcher or
 * link intent. It then answers the notification offer dialog and the system permission prompt, and
 * prints the screen text, the launched browser intent and whether a browser token was stored. With
 * -Dnotify it goes on to actAsBrowser, which binds the app's Trusted Web Activity service and
 * exercises its permission commands, permission screen and notify call.
 * notificationsFollowPermission has to run again after every change to the POST_NOTIFICATIONS
 * grant, because the shadow NotificationManager's enabled flag is set only there.
 */
package com.solmera.intranet.next;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;
import androidx.browser.trusted.TrustedWebActivityServiceConnection;

import com.android.chrome.StandInBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric, as the phone would, and prints what a person sees:
 * {@code mvn test -Dtest=AppStart [-Dbrowser=chrome|unsigned|plain|none] [-Durl=https://...]
 * [-Dpress=나중에|알림 허용] [-Dsystem=allow|deny] [-Dnotify=title [-Dchannel=name]]}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Names a permissionStatus integer by using it as an index: 0 prints ALLOW, 1 BLOCK and 2 ASK.
     * Any other value throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATUS = {"ALLOW", "BLOCK", "ASK"};
    /**
     * The single Robolectric application shared by the activities, the package manager and the
     * notification shadow used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The whole run is one test method, so every step shares the same application state. A token
     * stored or a permission granted early is still there for the later steps.
     */
    @Test
    public void start() throws Exception {
        // Syncs the enabled flag with the grant before the app starts, so the app reads a state
        // that matches the permission.
        notificationsFollowPermission();
        // Only "plain" and "unsigned" pick those kinds, and "none" installs nothing. Any other
        // value, including the default, installs a Custom Tabs browser.
        String browser = System.getProperty("browser", "chrome");
        if (!browser.equals("none")) {
            StandInBrowser.install(app, browser.equals("plain") ? StandInBrowser.Kind.PLAIN
                    : browser.equals("unsigned") ? StandInBrowser.Kind.UNSIGNED : StandInBrowser.Kind.CUSTOM_TABS);
        }
        // Without -Durl the app is started as from the launcher. With it, the URL arrives as a
        // browsable VIEW link.
        String url = System.getProperty("url");
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK is added because an intent without it is relaunched by MainActivity for task
        // normalization, and that would leave this activity finishing instead of running.
        MainActivity activity = Robolectric.buildActivity(
                MainActivity.class, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        // Runs the work the activity posted to the main looper, such as showing the offer dialog
        // or starting the browser.
        idle();

        // The offer dialog is shown only on the first launch. On later launches this may be null
        // or no longer showing, and the answering steps are skipped.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        if (offer != null && offer.isShowing()) {
            Button allow = offer.getButton(AlertDialog.BUTTON_POSITIVE);
            Button later = offer.getButton(AlertDialog.BUTTON_NEGATIVE);
            System.out.println("dialog: " + shadowOf(offer).getTitle() + " [" + allow.getText() + "] [" + later.getText() + "]");
            // With no -Dpress the negative button's text is used, so the offer is declined. A
            // value that matches neither button's text also clicks the negative button.
            String press = System.getProperty("press", later.getText().toString());
            System.out.println("press: " + press);
            (press.equals(allow.getText().toString()) ? allow : later).performClick();
            idle();
            // Only clicking allow leads to a system request. After a decline,
            // answerPermissionRequest finds nothing and returns.
            answerPermissionRequest(activity);
        }
        // Prints whatever is on screen at this point, such as the error message and retry button
        // when no browser is installed.
        System.out.println("screen:" + texts(activity.getWindow().getDecorView(), ""));

        // Takes the first intent the app started. It is null when nothing was launched, for
        // example when no browser is installed or the offer was left unanswered.
        Intent launched = shadowOf(app).getNextStartedActivity();
        if (launched != null) {
            System.out.println("launched: " + launched.getAction() + " " + launched.getData() + " package=" + launched.getPackage()
                    + " custom-tab=" + launched.hasExtra(CustomTabsIntent.EXTRA_SESSION)
                    + " trusted-web-activity=" + launched.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false)
                    + " additional-origins=" + launched.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS));
        }
        // A token is stored only when the launch went to a signed Custom Tabs browser. With
        // -Dbrowser=unsigned this prints "none".
        Token token = new DFNotificationTokenStore(app).load();
        System.out.println("token stored: " + (token == null ? "none"
                : "matches " + StandInBrowser.PACKAGE + " = " + token.matches(StandInBrowser.PACKAGE, app.getPackageManager())));

        // The browser's side runs only when -Dnotify names a notification title.
        String title = System.getProperty("notify");
        if (title != null) {
            actAsBrowser(title, System.getProperty("channel", "General"));
        }
    }

    /** The browser's part: permission commands, the permission screen, one web notification. */
    private void actAsBrowser(String title, String channel) throws Exception {
        // Binds the app's service with the app's own launch URL as scope and leaves the browser's
        // uid as the calling uid.
        TrustedWebActivityServiceConnection service =
                StandInBrowser.connect(app, Uri.parse(app.getString(R.string.launch_url)));
        Bundle args = new Bundle();
        args.putString("notificationChannelName", channel);
        // Each permission command takes the channel name in the "notificationChannelName"
        // argument.
        Bundle check = service.sendExtraCommand("checkNotificationPermission", args, null);
        System.out.println("checkNotificationPermission(" + channel + "): success=" + check.getBoolean("success")
                + " status=" + STATUS[check.getInt("permissionStatus")]);

        // The reply carries a PendingIntent that opens the app's permission screen.
        Bundle request = service.sendExtraCommand("getNotificationPermissionRequestPendingIntent", args, null);
        PendingIntent pending = request.getParcelable("notificationPermissionRequestPendingIntent", PendingIntent.class);
        System.out.println("getNotificationPermissionRequestPendingIntent: success=" + request.getBoolean("success")
                + " pendingIntent=" + (pending != null));
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            System.out.println("permission screen replied: " + STATUS[message.getData().getInt("permissionStatus")]);
            return true;
        }));
        // The fill-in intent adds the messenger extra. Robolectric only records the started
        // activity, so the next line builds and runs it from that recorded intent.
        pending.send(app, 0, new Intent().putExtra("messenger", messenger));
        Activity screen = Robolectric.buildActivity(
                DFNotificationPermissionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The permission screen requests the system permission while it is being set up, and that
        // request is answered here just as for MainActivity.
        answerPermissionRequest(screen);
        idle();
        System.out.println("permission screen finished: " + screen.isFinishing());

        // Built with the browser's own channel and a system icon, so the output shows what the app
        // replaces when it posts.
        Notification notification = new Notification.Builder(app, "browser")
                .setContentTitle(title).setSmallIcon(android.R.drawable.ic_dialog_info).build();
        System.out.println("notify: " + service.notify("web", 1, notification, channel));
        // Lists what the app actually posted: its title, the channel it chose and the name of its
        // small icon resource.
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification shown = posted.getNotification();
            System.out.println("posted: " + shown.extras.getString(Notification.EXTRA_TITLE) + " channel=" + shown.getChannelId()
                    + " smallIcon=" + app.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
        }
        // Prints the icon the service reports to the browser, both as a resource name and as a
        // bitmap width.
        System.out.println("small icon id: " + app.getResources().getResourceEntryName(service.getSmallIconId())
                + ", bitmap: " + service.getSmallIconBitmap().getWidth() + "px");
    }

    /** The system's permission dialog, answered as -Dsystem says. */
    private void answerPermissionRequest(Activity activity) {
        // Returns null when the activity never asked, for example after the offer was declined.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null) {
            return;
        }
        // Every -Dsystem value except "deny" counts as allowing.
        boolean granted = !System.getProperty("system", "allow").equals("deny");
        System.out.println("system asks for " + String.join(",", asked.requestedPermissions) + ": " + (granted ? "allow" : "deny"));
        if (granted) {
            // Grants POST_NOTIFICATIONS whatever was asked for, and grants nothing on a denial.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Runs before the result is delivered, so the activity sees notifications enabled when it
        // reacts to a grant.
        notificationsFollowPermission();
        // Exactly one result is given, which matches a request for the single notification
        // permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** On Android 13+ an app's notifications are off until POST_NOTIFICATIONS is granted. */
    private void notificationsFollowPermission() {
        // Sets the shadow's flag from the current grant. A later grant does not change the flag
        // until this is called again.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(
                app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Walks the view tree depth first and appends each visible TextView's text in quotes, tagging
     * buttons. A TextView "A" followed by a Button "B" gives ` "A" "B"(button)`. Children of a
     * hidden group are still visited.
     */
    private static String texts(View view, String found) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found += " \"" + ((TextView) view).getText() + "\"" + (view instanceof Button ? "(button)" : "");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Runs every task due on the main looper, including messages, clicks and activity starts
     * posted by the code under test.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
