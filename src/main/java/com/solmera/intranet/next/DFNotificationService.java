/*
 * Trusted Web Activity service that delivers the web app's notifications with the app's own icon
 * and answers the notification permission commands. getTokenStore hands the library a
 * DFNotificationTokenStore for the verified browser. Notifications go out only for channels that
 * onAreNotificationsEnabled reports as enabled. checkNotificationPermission reports ALLOW, BLOCK
 * or ASK, using the flag recorded by DFNotificationPermissionActivity.
 * getNotificationPermissionRequestPendingIntent returns a PendingIntent that starts that activity.
 */
package com.solmera.intranet.next;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

/**
 * Trusted Web Activity service that lets the embedded web app deliver notifications through the
 * platform notification system, using the app's own small icon, and answers the notification
 * permission commands.
 */
public final class DFNotificationService extends TrustedWebActivityService {
    private static final String CHANNEL_NAME = "notificationChannelName";
    private static final String EXTRA_COMMAND_SUCCESS = "success";

    @Override
    public TokenStore getTokenStore() {
        // A fresh store is built on each call; all instances share one preference file and a
        // static lock.
        return new DFNotificationTokenStore(this);
    }

    /**
     * Renders the notification icon drawable into a bitmap.
     */
    @Override
    public Bundle onGetSmallIconBitmap() {
        Drawable drawable = getDrawable(R.drawable.df_notification_icon);
        // Notification small icons are 24 dp; render at the screen density, never below 24 px.
        int sizePx = Math.max(24, Math.round(24f * getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, sizePx, sizePx);
        drawable.draw(new Canvas(bitmap));

        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SMALL_ICON_BITMAP, bitmap);
        return bundle;
    }

    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int id, Notification notification, String channelName) {
        // Returning false reports the notification as not shown and skips the platform call
        // entirely.
        if (!onAreNotificationsEnabled(channelName)) {
            return false;
        }

        Notification delivered = notification;
        // Below API level N the notification is passed through with whatever small icon it already
        // carries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Rebuild the notification with the app's own small icon.
            delivered = Notification.Builder.recoverBuilder(this, notification)
                    .setSmallIcon(Icon.createWithResource(this, R.drawable.df_notification_icon))
                    .build();
        }
        try {
            return super.onNotifyNotificationWithChannel(platformTag, id, delivered, channelName);
        } catch (SecurityException e) {
            // A SecurityException from the platform is reported as an undelivered notification
            // rather than propagating out of the service call.
            return false;
        }
    }

    @Override
    public Bundle onExtraCommand(String commandName, Bundle args, TrustedWebActivityCallbackRemote callback) {
        // Any other command name is handled by the base class unchanged.
        if (!"checkNotificationPermission".equals(commandName)
                && !"getNotificationPermissionRequestPendingIntent".equals(commandName)) {
            return super.onExtraCommand(commandName, args, callback);
        }

        Bundle result = new Bundle();
        // The flag starts out false, so an early return for a bad channel name reports failure.
        result.putBoolean(EXTRA_COMMAND_SUCCESS, false);
        String channelName = args.getString(CHANNEL_NAME);
        if (channelName == null || channelName.isEmpty() || channelName.length() > 200) {
            return result;
        }

        if ("checkNotificationPermission".equals(commandName)) {
            boolean granted = onAreNotificationsEnabled(channelName);
            int status;
            // ASK is possible only on TIRAMISU or later when the runtime permission is missing and
            // no request has been recorded. Once a request is recorded, the same state reports
            // BLOCK. Disabled notifications on older versions, or with the permission granted,
            // report BLOCK.
            if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                status = DFNotificationPermissionActivity.hasRequested(this)
                        ? DFNotificationPermissionActivity.BLOCK
                        : DFNotificationPermissionActivity.ASK;
            } else {
                status = granted ? DFNotificationPermissionActivity.ALLOW
                        : DFNotificationPermissionActivity.BLOCK;
            }
            result.putInt("permissionStatus", status);
        } else {
            // The channel name in the data URI makes intents for different channels distinct, so
            // FLAG_UPDATE_CURRENT only updates the PendingIntent for the same channel.
            Intent intent = new Intent(this, DFNotificationPermissionActivity.class)
                    .setData(Uri.fromParts("df-notification-permission", channelName, null))
                    .putExtra(CHANNEL_NAME, channelName);
            // Mutable on S+ so the caller can fill in the messenger extra.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE
                    : 0);
            result.putParcelable("notificationPermissionRequestPendingIntent",
                    PendingIntent.getActivity(this, 0, intent, flags));
        }
        // Success is set only after the status or the PendingIntent has been put into the bundle.
        result.putBoolean(EXTRA_COMMAND_SUCCESS, true);
        return result;
    }

    @Override
    public int onGetSmallIconId() {
        return R.drawable.df_notification_icon;
    }
}
