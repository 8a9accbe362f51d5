/*
 * Stand-in for the Custom Tabs browser (Chrome) under Robolectric: the browser is a host program that
 * can't be had here. It installs itself in Robolectric's package manager (an https view activity, a
 * Custom Tabs service, two signing certificates) and binds the app's notification service the way a
 * browser does, through androidx.browser's client classes. It is compiled with the tests only.
 */
package com.android.chrome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityService;
import androidx.browser.trusted.TrustedWebActivityServiceConnection;
import androidx.browser.trusted.TrustedWebActivityServiceConnectionPool;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

public final class StandInBrowser {
    public static final String PACKAGE = "com.android.chrome";
    public static final int UID = 10077;

    /** What is installed: a Custom Tabs browser, one whose certificate is missing, or a plain browser. */
    public enum Kind { CUSTOM_TABS, UNSIGNED, PLAIN }

    private StandInBrowser() {}

    public static void install(Context context, Kind kind) {
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.uid = UID;
        if (kind != Kind.UNSIGNED) {
            info.signingInfo = certificates(PACKAGE);
        }
        packages.installPackage(info);
        packages.setPackagesForUid(UID, PACKAGE);

        ComponentName browser = new ComponentName(PACKAGE, PACKAGE + ".Main");
        packages.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        view.addDataScheme("https");
        view.addDataScheme("http");
        packages.addIntentFilterForActivity(browser, view);
        if (kind == Kind.PLAIN) {
            return;
        }

        ComponentName service = new ComponentName(PACKAGE, Session.class.getName());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                bind, service, Robolectric.setupService(Session.class).onBind(bind));
    }

    /**
     * Binds the app's Trusted Web Activity service for the scope as the browser does and leaves the
     * browser's uid as the binder's calling uid, so the service checks the caller against its token.
     */
    public static TrustedWebActivityServiceConnection connect(Context context, Uri scope) throws Exception {
        String app = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        // The system knows every app's signature; Robolectric gives the app none, so the host does.
        shadowOf(packageManager).getInternalMutablePackageInfo(app).signingInfo = certificates(app);
        ResolveInfo found = packageManager.resolveService(
                new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE).setPackage(app), 0);
        ComponentName name = new ComponentName(app, found.serviceInfo.name);
        Intent bind = new Intent().setComponent(name);
        Service service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create().get();
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                bind, name, service.onBind(bind));

        ShadowBinder.setCallingUid(UID);
        ListenableFuture<TrustedWebActivityServiceConnection> connection =
                TrustedWebActivityServiceConnectionPool.create(context)
                        .connect(scope, Collections.singleton(Token.create(app, packageManager)), Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        return connection.get();
    }

    /** Two certificates, so that androidx.browser compares whole tokens and not single certificates. */
    private static SigningInfo certificates(String packageName) {
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[] {
                new Signature((packageName + "/1").getBytes()), new Signature((packageName + "/2").getBytes())});
        return signingInfo;
    }

    /** The browser's Custom Tabs service: it warms up and opens sessions; nothing else is called. */
    public static final class Session extends CustomTabsService {
        @Override
        protected boolean warmup(long flags) {
            return true;
        }

        @Override
        protected boolean newSession(CustomTabsSessionToken sessionToken) {
            return true;
        }

        @Override
        protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles) {
            return false;
        }

        @Override
        protected Bundle extraCommand(String commandName, Bundle args) {
            return null;
        }

        @Override
        protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
            return false;
        }

        @Override
        protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
            return false;
        }

        @Override
        protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
            return CustomTabsService.RESULT_FAILURE_DISALLOWED;
        }

        @Override
        protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras) {
            return false;
        }

        @Override
        protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
            return false;
        }
    }
}
