/*
 * Asks for the notification permission and reports the outcome as ALLOW or BLOCK to the Messenger
 * carried in the intent. On an API level below TIRAMISU, or once the permission is granted, it
 * answers at once; otherwise it requests the permission and answers from
 * onRequestPermissionsResult. The preference written by markRequested is how DFNotificationService
 * tells ASK apart from BLOCK. Every path through onCreate ends by finishing the activity, either
 * directly or through returnResult, unless the permission request is still pending.
 */
package com.solmera.intranet.next;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationManagerCompat;

import java.util.Locale;

/**
 * Activity the notification service launches to ask for the notification permission. It sends the
 * resulting status back over the messenger passed in the intent and finishes itself.
 */
public final class DFNotificationPermissionActivity extends Activity {
    /**
     * The preference file and key are read and written only through hasRequested and
     * markRequested.
     */
    private static final String PREFERENCES_NAME = "df-notification-settings";
    private static final String PREFERENCE_PERMISSION_REQUESTED = "permission_requested";
    private static final String NOTIFICATION_CHANNEL_ID_SUFFIX = "_channel_id";
    private static final int REQUEST_NOTIFICATION_PERMISSION = 7316;
    /**
     * These status codes are shared with DFNotificationService, which also returns ASK; this
     * activity itself sends only ALLOW or BLOCK.
     */
    static final int ALLOW = 0;
    static final int BLOCK = 1;
    static final int ASK = 2;

    private Messenger messenger;
    private String channelName;

    static boolean hasRequested(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
                .getBoolean(PREFERENCE_PERMISSION_REQUESTED, false);
    }

    static void markRequested(Context context) {
        context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
                .putBoolean(PREFERENCE_PERMISSION_REQUESTED, true).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        channelName = getIntent().getStringExtra("notificationChannelName");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            messenger = getIntent().getParcelableExtra("messenger", Messenger.class);
        } else {
            messenger = getIntent().getParcelableExtra("messenger");
        }

        // The 200-character limit matches the check in DFNotificationService; an invalid name or a
        // missing messenger finishes without sending anything.
        if (channelName == null || channelName.isEmpty() || channelName.length() > 200 || messenger == null) {
            finish();
            return;
        }

        boolean needsSystemPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
        if (!needsSystemPermission) {
            returnResult();
            return;
        }
        // Requests only on first creation, so an activity recreated from saved state does not show
        // a second dialog while the first request is still pending.
        if (savedInstanceState == null) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_NOTIFICATION_PERMISSION) {
            return;
        }
        // An empty result array, such as when the dialog is dismissed without a choice, leaves the
        // requested flag unset, so the service keeps reporting ASK.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
                markRequested(this);
                break;
            }
        }
        returnResult();
    }

    private void returnResult() {
        // Android O+: even with notifications enabled at the app level, the individual channel can
        // still be blocked by the user. Map that to BLOCK so the web app sees the actual status.
        boolean granted = NotificationManagerCompat.from(this).areNotificationsEnabled();
        if (granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // For example, the channel name "Team News" gives the id "team_news_channel_id".
            String channelId = channelName.toLowerCase(Locale.ROOT).replace(' ', '_')
                    + NOTIFICATION_CHANNEL_ID_SUFFIX;
            NotificationChannel channel = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotificationChannel(channelId);
            // A channel that does not exist yet counts as allowed; only a channel whose importance
            // is NONE turns the result into BLOCK.
            granted = channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }

        int status = granted ? ALLOW : BLOCK;
        Bundle result = new Bundle();
        // The result uses the same "permissionStatus" key that DFNotificationService uses for its
        // status reply.
        result.putInt("permissionStatus", status);
        Message message = Message.obtain();
        message.setData(result);
        try {
            messenger.send(message);
        } catch (RemoteException ignored) {
            // The receiving side has gone away — nothing to do.
        }
        // The activity finishes whether or not the message could be delivered.
        finish();
    }
}
