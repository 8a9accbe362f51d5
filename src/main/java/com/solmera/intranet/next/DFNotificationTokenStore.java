/*
 * Keeps the verified browser's Token as a Base64 string in private shared preferences. load and
 * store run under one static lock, so every instance created by DFNotificationService is
 * serialized against the others.
 */
package com.solmera.intranet.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;

/**
 * Persists the verified-browser {@link Token} in the app's private shared preferences. Access is
 * synchronized across binder threads.
 */
final class DFNotificationTokenStore implements TokenStore {
    private static final String PREFERENCES_NAME = "df-notification-delegation";
    private static final String KEY = "verified_browser";
    /**
     * The lock is static because the service creates a new store for each getTokenStore call.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences preferences;

    DFNotificationTokenStore(Context context) {
        // The application context is used so the store does not hold on to the service that
        // created it.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public Token load() {
        synchronized (LOCK) {
            String stored = preferences.getString(KEY, null);
            if (stored == null) {
                return null;
            }
            try {
                // Stored data that fails to decode or deserialize reads as no token, the same as
                // an empty store.
                return Token.deserialize(Base64.decode(stored, Base64.NO_WRAP));
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    @Override
    public void store(Token token) {
        synchronized (LOCK) {
            SharedPreferences.Editor editor = preferences.edit();
            // Storing null deletes the key, so the next load returns null.
            if (token == null) {
                editor.remove(KEY);
            } else {
                editor.putString(KEY, Base64.encodeToString(token.serialize(), Base64.NO_WRAP));
            }
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so a following load sees the new value.
            editor.apply();
        }
    }
}
