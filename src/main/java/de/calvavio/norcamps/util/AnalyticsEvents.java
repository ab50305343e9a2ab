/*
 * Builds a Bundle of standard Firebase parameters for each of four events and hands it to one
 * private log method, which skips the call when the analytics instance is null; the login and
 * sign-up events carry an empty Bundle.
 */
package de.calvavio.norcamps.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's analytics events. A null analytics instance logs nothing.
 */
public class AnalyticsEvents {

    public static void logSelectContent(FirebaseAnalytics analytics, String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        log(analytics, FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Same parameters as logSelectContent plus ITEM_ID, but sent as SELECT_ITEM instead of
     * SELECT_CONTENT.
     */
    public static void logSelectItem(FirebaseAnalytics analytics, String itemId, String itemName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        log(analytics, FirebaseAnalytics.Event.SELECT_ITEM, bundle);
    }

    public static void logLogin(FirebaseAnalytics analytics) {
        log(analytics, FirebaseAnalytics.Event.LOGIN, new Bundle());
    }

    public static void logSignUp(FirebaseAnalytics analytics) {
        log(analytics, FirebaseAnalytics.Event.SIGN_UP, new Bundle());
    }

    /**
     * The only null check sits here, so every public method accepts a null instance without
     * throwing.
     */
    private static void log(FirebaseAnalytics analytics, String event, Bundle bundle) {
        if (analytics != null) {
            analytics.logEvent(event, bundle);
        }
    }
}
