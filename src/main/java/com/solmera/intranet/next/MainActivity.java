/*
 * Opens a web workspace from this entry activity, trying four routes in order: a Trusted Web
 * Activity through a bound Custom Tabs browser, a plain Custom Tab, a direct view intent to
 * another browser app, and finally an in-app error screen with a retry button. onCreate first
 * normalizes task flags and may defer to an existing task. Otherwise it may ask once for
 * notification permission before openApp runs. Each attempt bumps attemptGeneration, and the
 * service callbacks and the 5-second timeout act only while their captured attempt still matches
 * and nothing has launched. Lifecycle hooks unbind on stop, retry on resume, and finish the
 * activity after the browser has taken over.
 */
package com.solmera.intranet.next;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.Token;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import java.util.Collections;
import java.util.List;

public final class MainActivity extends Activity {
  private static final String HOST = "portal.example";
  private static final String CANONICAL_HOST = "workspace.example";
  private static final int DARK = 0xff0d131b;
  /**
   * Bundle key holding launched || pendingWarmReturn, read back in onCreate as
   * persistedBrowserLaunch when the activity is recreated.
   */
  private static final String BROWSER_LAUNCHED_STATE = "df-browser-was-launched";
  private static final int NOTIFICATION_PERMISSION_REQUEST = 7315;

  /**
   * Main-thread handler that only ever holds the 5-second launch timeout;
   * removeCallbacksAndMessages(null) clears it before every new attempt, on error, on stop and on
   * destroy.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private CustomTabsServiceConnection connection;
  /**
   * Target page for every launch path; it is set from the intent before openApp runs, both in
   * onCreate and in onNewIntent.
   */
  private Uri launchUri;
  /**
   * Points at the status text of the newest launch screen; showBrowserError nulls it so the
   * service callback does not write to a view that has been replaced.
   */
  private TextView launchStatus;
  private String browserPackage;
  /**
   * Once true, openApp, openCustomTab and openBrowserFallback all return at once; only onNewIntent
   * resets it.
   */
  private boolean launched;
  private boolean bound;
  /**
   * Set by onStop when a binding was cut off before launch, so that onResume starts a fresh
   * attempt.
   */
  private boolean resumePendingLaunch;
  /**
   * Set when onCreate defers to an existing task without building any UI; onResume then finishes,
   * unless onNewIntent clears it first.
   */
  private boolean pendingWarmReturn;
  /**
   * Records a pause after launch, so onResume finishes only once the user comes back from the
   * browser.
   */
  private boolean pausedAfterLaunch;
  /**
   * Attempt counter captured by callbacks. Example: attempt 3 posts its timeout, onStop bumps the
   * counter to 4, the timeout then runs, sees 3 != 4 and opens nothing.
   */
  private int attemptGeneration;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The intent has been re-sent with normalized flags, so this instance finishes without showing
    // any UI.
    if (restartInAppTask()) {
      finish();
      return;
    }

    boolean ordinaryLauncher = isOrdinaryLauncher(getIntent());
    boolean persistedBrowserLaunch =
        savedInstanceState != null
            && savedInstanceState.getBoolean(BROWSER_LAUNCHED_STATE, false);
    boolean deepLink = getIntent() != null && getIntent().getData() != null;

    // In this branch no window setup or content is done; the flag makes onResume finish this
    // instance.
    if (DFLaunchPolicy.shouldResumeExistingTask(
        isTaskRoot(),
        ordinaryLauncher,
        persistedBrowserLaunch,
        deepLink)) {
      pendingWarmReturn = true;
      return;
    }

    // Must precede any setContentView, because requestWindowFeature is rejected once content
    // exists; this is why onNewIntent runs it late for a warm return.
    configureWindow();
    launchUri = safeLaunchUri(getIntent());
    openWithNotificationPermission();
  }

  private void configureWindow() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Lays content out behind the system bars; applySystemInsets then pads the visible views back
    // inside them.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
    } else {
      getWindow()
          .getDecorView()
          .setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  private boolean restartInAppTask() {
    Intent source = getIntent();
    int sourceFlags = source != null ? source.getFlags() : 0;
    if (!DFLaunchPolicy.needsTaskNormalization(sourceFlags)) {
      return false;
    }

    // Copying the source keeps action, data and extras. setClass pins this activity, and setFlags
    // replaces all flags with the policy result. A null intent yields an empty intent, judged with
    // flags 0.
    Intent replacement = source != null ? new Intent(source) : new Intent();
    replacement.setClass(this, MainActivity.class);
    replacement.setFlags(DFLaunchPolicy.taskFlags(sourceFlags));
    startActivity(replacement);
    return true;
  }

  private boolean isOrdinaryLauncher(Intent intent) {
    // A null intent counts as not an ordinary launcher; otherwise the policy decides from the
    // action, the launcher category and whether data is present.
    return intent != null
        && DFLaunchPolicy.isOrdinaryLauncher(
            intent.getAction(),
            intent.hasCategory(Intent.CATEGORY_LAUNCHER),
            intent.getData() != null);
  }

  private void openWithNotificationPermission() {
    // The runtime notification permission exists only from Android 13 (TIRAMISU); below that, or
    // once granted, the dialog is skipped.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
      openApp();
      return;
    }

    SharedPreferences preferences =
        getSharedPreferences("df-notification-settings", MODE_PRIVATE);
    // Limits the explanatory dialog to one showing per app data; every dialog outcome sets this
    // flag before moving on.
    if (preferences.getBoolean("permission_offer_shown", false)) {
      openApp();
      return;
    }

    // Show the launch screen behind the notification prompt.
    showLaunchScreen();

    // Every exit from the dialog leads to openApp: decline and cancel call it directly, while
    // allow goes through onRequestPermissionsResult.
    new AlertDialog.Builder(this)
        .setTitle("ACME 업무 알림")
        .setMessage("ACME 앱 아이콘으로 업무 알림을 받으려면 알림을 허용해 주세요. 알림을 허용하지 않아도 앱은 사용할 수 있습니다.")
        .setPositiveButton(
            "알림 허용",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                rememberNotificationOffer();
                requestPermissions(
                    new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
              }
            })
        .setNegativeButton(
            "나중에",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                rememberNotificationOffer();
                openApp();
              }
            })
        .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                rememberNotificationOffer();
                openApp();
              }
            })
        .show();
  }

  private void rememberNotificationOffer() {
    // apply() writes to disk in the background but updates the in-memory preferences at once, so a
    // later check in the same process already sees true.
    getSharedPreferences("df-notification-settings", MODE_PRIVATE)
        .edit()
        .putBoolean("permission_offer_shown", true)
        .apply();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Other request codes return here without calling openApp.
    if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return;

    // Bounded by both array lengths. markRequested runs when POST_NOTIFICATIONS appears, whether
    // it was granted or denied, and openApp runs either way, including for empty arrays from an
    // interrupted request.
    for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
      if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i])) {
        DFNotificationPermissionActivity.markRequested(this);
        break;
      }
    }
    openApp();
  }

  private Uri safeLaunchUri(Intent intent) {
    Uri data = intent != null ? intent.getData() : null;
    // Accepts intent data only if it is https, its host equals HOST or CANONICAL_HOST exactly, its
    // port is absent or 443, and it has no user info. For example, https with HOST on port 8443,
    // or with a user@ prefix, falls back to the launch_url resource, as does a null intent or null
    // data.
    if (data != null && "https".equals(data.getScheme())
        && (HOST.equals(data.getHost()) || CANONICAL_HOST.equals(data.getHost()))
        && (data.getPort() == -1 || data.getPort() == 443)
        && data.getUserInfo() == null) {
      return data;
    }
    return Uri.parse(getString(R.string.launch_url));
  }

  private int dp(int value) {
    // Adds 0.5 before truncating, which rounds to the nearest pixel: 28 dp at density 2.625 gives
    // 73.5 + 0.5 = 74 px.
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  private void applySystemInsets(final View target) {
    // Pads the target by the insets and returns them unconsumed. On R and later it uses the union
    // of system bars and display cutout. On P and Q it takes the larger of the window inset and
    // the cutout safe inset per edge. Older versions use the window insets alone.
    target.setOnApplyWindowInsetsListener(
        new View.OnApplyWindowInsetsListener() {
          @Override
          public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            int left = insets.getSystemWindowInsetLeft();
            int top = insets.getSystemWindowInsetTop();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              Insets bars =
                  insets.getInsets(WindowInsets.Type.systemBars()
                      | WindowInsets.Type.displayCutout());
              left = bars.left;
              top = bars.top;
              right = bars.right;
              bottom = bars.bottom;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && insets.getDisplayCutout() != null) {
              left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
              top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
              right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
              bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
            }

            view.setPadding(left, top, right, bottom);
            return insets;
          }
        });
    // Asks for an insets pass, so the listener runs even when the view is already attached.
    target.requestApplyInsets();
  }

  /**
   * Builds a layered FrameLayout in which later children draw above earlier ones: a cropped
   * background image, a vertical gradient scrim, a radial glow, and a scrollable centered column.
   * Each call replaces the whole content view and repoints launchStatus. Decorative layers are
   * hidden from accessibility services.
   */
  private void showLaunchScreen() {
    final int warmInk = 0xff07131e;
    final int warmInkSoft = 0xffd8d7d1;
    final int warmInkFaint = 0xff89959e;
    final int warmLine = 0xff927953;
    final int progressActive = 0xffd2bc91;

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(warmInk);

    ImageView stage = new ImageView(this);
    stage.setImageResource(R.drawable.df_launch_stage);
    stage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    stage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    root.addView(stage, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    View scrim = new View(this);
    scrim.setBackground(new GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0x4c07131e, 0x730b1822, 0xb807131e}));
    scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    root.addView(scrim, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    GradientDrawable glow = new GradientDrawable();
    glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    glow.setColors(new int[] {0x18c5a270, 0x00c5a270});
    glow.setGradientCenter(0.5f, 0.42f);
    glow.setGradientRadius(dp(340));
    View ambient = new View(this);
    ambient.setBackground(glow);
    ambient.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    root.addView(ambient, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    ScrollView scroll = new ScrollView(this);
    // fillViewport together with the column's center gravity centers the content vertically when
    // it is shorter than the screen; taller content scrolls.
    scroll.setFillViewport(true);
    scroll.setVerticalScrollBarEnabled(false);
    root.addView(scroll, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setPadding(dp(28), dp(48), dp(28), dp(48));
    scroll.addView(layout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    // Fixes the lockup's width at the smaller of 340 dp and the offered width (340 dp when
    // unconstrained) and derives the height from a fixed ratio. At density 2: width = 680 px,
    // height = round(680 × 818 / 1622) = 343 px.
    ImageView lockup = new ImageView(this) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int requestedWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == View.MeasureSpec.UNSPECIFIED) {
          requestedWidth = dp(340);
        }
        int width = Math.min(dp(340), requestedWidth);
        int height = Math.round(width * 818.0f / 1622.0f);
        setMeasuredDimension(width, height);
      }
    };
    lockup.setImageResource(R.drawable.df_lockup);
    lockup.setScaleType(ImageView.ScaleType.FIT_CENTER);
    lockup.setContentDescription("ACME STUDIO");
    layout.addView(lockup, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    View divider = new View(this);
    divider.setBackgroundColor(warmLine);
    divider.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams dividerParams =
        new LinearLayout.LayoutParams(dp(32), dp(1));
    dividerParams.topMargin = dp(30);
    dividerParams.bottomMargin = dp(24);
    layout.addView(divider, dividerParams);

    TextView tagline = new TextView(this);
    tagline.setText("꿈을 함께 만들고, 함께 성장합니다.");
    tagline.setTextSize(14);
    tagline.setTextColor(warmInkSoft);
    tagline.setGravity(Gravity.CENTER);
    tagline.setLineSpacing(dp(5), 1.0f);
    layout.addView(tagline, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    // The horizontal style with indeterminate mode gives a thin animated bar, 128 × 2 dp.
    ProgressBar progress = new ProgressBar(
        this,
        null,
        android.R.attr.progressBarStyleHorizontal);
    progress.setIndeterminate(true);
    progress.setIndeterminateTintList(ColorStateList.valueOf(progressActive));
    progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams progressParams =
        new LinearLayout.LayoutParams(dp(128), dp(2));
    progressParams.topMargin = dp(38);
    progressParams.bottomMargin = dp(16);
    layout.addView(progress, progressParams);

    launchStatus = new TextView(this);
    launchStatus.setText("업무 공간을 여는 중입니다.");
    launchStatus.setTextSize(12);
    launchStatus.setTextColor(warmInkFaint);
    launchStatus.setGravity(Gravity.CENTER);
    launchStatus.setLineSpacing(dp(4), 1.0f);
    // A polite live region, so the text change made in the service callback is announced by screen
    // readers.
    launchStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    layout.addView(launchStatus, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    // Insets go on the scroll view rather than the root, so the background layers still reach
    // under the system bars.
    applySystemInsets(scroll);
    setContentView(root);
  }

  /**
   * Ends the current attempt: the counter bump voids pending callbacks, the timeout is cleared and
   * the service unbound. launched stays false, so the retry button's openApp is not blocked by its
   * guard.
   */
  private void showBrowserError() {
    resumePendingLaunch = false;
    attemptGeneration++;
    handler.removeCallbacksAndMessages(null);
    releaseConnection();
    launchStatus = null;

    ScrollView root = new ScrollView(this);
    root.setFillViewport(true);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    layout.setPadding(dp(28), dp(32), dp(28), dp(32));
    root.addView(layout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView title = new TextView(this);
    title.setText("브라우저를 열 수 없습니다.");
    title.setTextSize(22);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    title.setTextColor(0xfff5f1e9);
    title.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    layout.addView(title, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    TextView body = new TextView(this);
    body.setText("Chrome을 설치하거나 사용 설정한 뒤 다시 열어 주세요.");
    body.setTextSize(16);
    body.setTextColor(0xffd3d9df);
    body.setLineSpacing(dp(4), 1.0f);
    LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    bodyParams.topMargin = dp(16);
    layout.addView(body, bodyParams);

    Button retry = new Button(this);
    retry.setText("다시 열기");
    retry.setTextSize(16);
    retry.setAllCaps(false);
    retry.setMinimumHeight(dp(48));
    retry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openApp();
      }
    });
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    buttonParams.topMargin = dp(24);
    layout.addView(retry, buttonParams);
    applySystemInsets(root);
    setContentView(root);
  }

  private void openApp() {
    // The early return keeps a second tap, resume or callback from starting another browser once
    // one launched or while the activity is going away.
    if (launched || isFinishing() || isDestroyed()) return;
    resumePendingLaunch = false;
    handler.removeCallbacksAndMessages(null);
    releaseConnection();
    // Captured by the callbacks below; any later bump turns them into no-ops.
    final int attempt = ++attemptGeneration;

    showLaunchScreen();

    List<String> preferredPackages = Collections.singletonList("com.android.chrome");
    // First asks for a Custom Tabs provider from the preferred list while ignoring the default
    // browser; if none qualifies, asks again with no preference.
    browserPackage = CustomTabsClient.getPackageName(this, preferredPackages, true);
    if (browserPackage == null) {
      browserPackage = CustomTabsClient.getPackageName(this, null);
    }
    // With no Custom Tabs provider at all, binding is skipped and a plain browser view intent is
    // tried.
    if (browserPackage == null) {
      openBrowserFallback();
      return;
    }

    connection =
        new CustomTabsServiceConnection() {
          @Override
          public void onCustomTabsServiceConnected(
              ComponentName name, CustomTabsClient client) {
            // Stale connections return early: the attempt may have been replaced by onStop,
            // onDestroy, the error screen or a newer openApp.
            if (attempt != attemptGeneration || launched
                || isFinishing() || isDestroyed()) return;
            // The connection arrived, so the 5-second timeout is cancelled.
            handler.removeCallbacksAndMessages(null);
            if (launchStatus != null) launchStatus.setText("업무 공간으로 이동하고 있습니다.");
            client.warmup(0);
            CustomTabsSession session = client.newSession(null, getTaskId());
            // Without a session no Trusted Web Activity can be built, so a plain Custom Tab is
            // used instead.
            if (session == null) {
              openCustomTab();
              return;
            }

            DFNotificationTokenStore tokenStore =
                new DFNotificationTokenStore(MainActivity.this);
            // Loaded before the new token is stored, so that it can be written back if the launch
            // below throws.
            Token previousToken = tokenStore.load();
            try {
              CustomTabColorSchemeParams colors =
                  new CustomTabColorSchemeParams.Builder()
                      .setToolbarColor(DARK)
                      .setNavigationBarColor(DARK)
                      .build();
              Token browserToken =
                  Token.create(browserPackage, getPackageManager());
              // When no token can be made for the package, a plain Custom Tab opens and the stored
              // token is left untouched.
              if (browserToken == null) {
                openCustomTab();
                return;
              }
              // Remember the token of the browser hosting the Trusted Web Activity.
              tokenStore.store(browserToken);

              TrustedWebActivityIntentBuilder builder =
                  new TrustedWebActivityIntentBuilder(launchUri)
                      .setDefaultColorSchemeParams(colors)
                      // Trust whichever of the two hosts is not the launch host.
                      .setAdditionalTrustedOrigins(
                          Collections.singletonList("https://"
                              + (HOST.equals(launchUri.getHost())
                                  ? CANONICAL_HOST : HOST)));
              builder.build(session).launchTrustedWebActivity(MainActivity.this);
              // Set only after the launch call returns without throwing; onPause then marks
              // pausedAfterLaunch.
              launched = true;
            } catch (RuntimeException ignored) {
              // Restore the previously stored token.
              tokenStore.store(previousToken);
              openCustomTab();
            }
          }

          @Override
          public void onServiceDisconnected(ComponentName name) {
            // A disconnect before this attempt launched falls back to a plain Custom Tab.
            if (attempt == attemptGeneration && !launched) openCustomTab();
          }
        };

    try {
      // A thrown binding error is treated the same as a refused bind.
      bound = CustomTabsClient.bindCustomTabsService(this, browserPackage, connection);
    } catch (RuntimeException ignored) {
      bound = false;
    }
    if (!bound) {
      openCustomTab();
      return;
    }

    // If no connection callback arrives within 5 seconds, a plain Custom Tab opens;
    // onCustomTabsServiceConnected removes this runnable once it runs.
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            if (attempt == attemptGeneration && !launched) openCustomTab();
          }
        },
        5000L);
  }

  /**
   * Shows the page in a Custom Tab with only the toolbar colored, pinned to browserPackage when
   * one was found. A launch failure, such as ActivityNotFoundException, falls through to
   * openBrowserFallback.
   */
  private void openCustomTab() {
    if (launched || isFinishing() || isDestroyed()) return;
    try {
      CustomTabsIntent intent =
          new CustomTabsIntent.Builder()
              .setDefaultColorSchemeParams(
                  new CustomTabColorSchemeParams.Builder()
                      .setToolbarColor(DARK)
                      .build())
              .setShowTitle(true)
              .build();
      if (browserPackage != null) intent.intent.setPackage(browserPackage);
      intent.launchUrl(this, launchUri);
      launched = true;
    } catch (RuntimeException ignored) {
      openBrowserFallback();
    }
  }

  /**
   * Looks up which activities handle a generic https view intent, picks the first one outside this
   * app's own package, and pins the real launchUri intent to it. This keeps the view intent from
   * resolving back into this app.
   */
  private void openBrowserFallback() {
    if (launched || isFinishing() || isDestroyed()) return;
    try {
      Intent fallback = new Intent(Intent.ACTION_VIEW, launchUri);
      fallback.addCategory(Intent.CATEGORY_BROWSABLE);
      Intent browserProbe =
          new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/"));
      browserProbe.addCategory(Intent.CATEGORY_BROWSABLE);
      String packageName = null;
      for (ResolveInfo info :
          getPackageManager().queryIntentActivities(browserProbe, 0)) {
        if (info.activityInfo != null
            && !getPackageName().equals(info.activityInfo.packageName)) {
          packageName = info.activityInfo.packageName;
          break;
        }
      }
      // Thrown so that "no browser found" reaches the same catch path, and the error screen, as a
      // failed start.
      if (packageName == null) throw new ActivityNotFoundException();
      fallback.setPackage(packageName);
      startActivity(fallback);
      launched = true;
    } catch (RuntimeException ignored) {
      showBrowserError();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Only pauses after a launch count, so a dialog or a permission prompt before launch does not
    // make onResume finish.
    if (launched) pausedAfterLaunch = true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Nothing to cancel if the browser already opened or no binding is in flight, which includes
    // the path with no Custom Tabs provider.
    if (launched || !bound) return;
    // Invalidate this attempt before disconnecting so a late callback cannot
    // open a Custom Tab; the launch is retried on resume.
    attemptGeneration++;
    handler.removeCallbacksAndMessages(null);
    releaseConnection();
    resumePendingLaunch = true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The deferred path built no UI, so this instance simply finishes.
    if (pendingWarmReturn) {
      pendingWarmReturn = false;
      finish();
      return;
    }
    // Example: the browser opens, onPause sets pausedAfterLaunch, the user comes back, and
    // onResume finishes this activity.
    if (launched && pausedAfterLaunch) {
      finish();
      return;
    }
    // Restarts the launch cut off in onStop, with a new attempt number.
    if (resumePendingLaunch) openApp();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    boolean ordinaryLauncher = isOrdinaryLauncher(intent);
    // The policy may ignore a repeated launcher tap while a browser is already up or a warm return
    // is pending; any other intent relaunches with its own data.
    if (DFLaunchPolicy.shouldIgnoreLauncherIntent(
        launched,
        pendingWarmReturn,
        ordinaryLauncher)) {
      return;
    }

    boolean wasWarmReturn = pendingWarmReturn;
    pendingWarmReturn = false;
    // The warm path skipped window setup in onCreate, so it runs now, before openApp sets content.
    if (wasWarmReturn) configureWindow();

    setIntent(intent);
    launchUri = safeLaunchUri(intent);
    // Both are reset so that openApp's guard passes and onResume does not finish right after the
    // new launch.
    launched = false;
    pausedAfterLaunch = false;
    openApp();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(BROWSER_LAUNCHED_STATE, launched || pendingWarmReturn);
  }

  private void releaseConnection() {
    // Safe to call repeatedly: an unbind of an unregistered connection throws
    // IllegalArgumentException, which is swallowed, and both fields are cleared in every case.
    if (bound && connection != null) {
      try {
        unbindService(connection);
      } catch (IllegalArgumentException ignored) {
      }
    }
    bound = false;
    connection = null;
  }

  @Override
  protected void onDestroy() {
    // The counter bump makes any in-flight connection callback or late message a no-op after
    // destruction.
    attemptGeneration++;
    handler.removeCallbacksAndMessages(null);
    releaseConnection();
    super.onDestroy();
  }
}
