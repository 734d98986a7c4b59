/*
 * Wraps a single static FirebaseAnalytics instance. init stores it once, enableAnalytics and
 * disableAnalytics switch collection on it, and logPageLoad turns a URL's query parameters into a
 * Bundle before passing it to logEvent. Both logging paths check PMUtils.isGaAllowed first, so no
 * event is sent while that returns false.
 */
package com.brilaria.puzzleme;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Set;

final class PMAnalytics {
  private static final String TAG = "PMAnalytics";

  // Event and param names must be in snake_case and begin with an alphabetic character.
  // event names should be static, don't append set id.

  final static String DEEP_LINK = "launched_from_link";
  final static String PARAM_SUB_PLAN_ID = "subscription_plan_id";
  final static String SUB_PLAN_SELECTED = "subscription_plan_selected";
  final static String SUB_PLAN_PURCHASED = "subscription_plan_purchased";
  final static String PRIVACY_OPTIONS = "privacy_options";
  final static String CROSSWORD_PRINT = "crossword_print";
  final static String CODEWORD_PRINT = "codeword_print";
  final static String SUDOKU_PRINT = "sudoku_print";

  /**
   * Shared by every method and null until init runs. enableAnalytics and disableAnalytics need
   * init to have run first.
   */
  private static FirebaseAnalytics firebaseAnalytics;

  private PMAnalytics() {}

  /**
   * A second call only logs a warning and keeps the first instance.
   */
  static void init(Context c) {
    // If initializing when already initialized, log.
    if (firebaseAnalytics != null) {
      PMUtils.log(TAG, Log.WARN, "Firebase is already initialised.");
      return;
    }

    // Obtain the FirebaseAnalytics instance.
    firebaseAnalytics = FirebaseAnalytics.getInstance(c);
  }

  static void enableAnalytics() {
    firebaseAnalytics.setAnalyticsCollectionEnabled(true);
  }

  static void disableAnalytics() {
    firebaseAnalytics.setAnalyticsCollectionEnabled(false);
  }

  static void logPageLoad(String page, String query) {
    if (!PMUtils.isGaAllowed()) return;

    // The whole page URL is parsed, but only its query string adds data. For example,
    // crossword.html?set=a&id=7 gives the bundle {set: a, id: 7}, logged under the event name
    // page.
    Uri uri = Uri.parse(query);
    Set<String> paramKeys = uri.getQueryParameterNames();
    Bundle bundle = new Bundle();

    for (String key : paramKeys) {
      String value = uri.getQueryParameter(key);
      bundle.putString(key, value);
    }

    logEvent(page, bundle);
  }

  static void logEvent(String name, @NonNull Bundle bundle) {
    if (!PMUtils.isGaAllowed()) return;

    // Covers a call made before init. In that case the event is only written to the log.
    if (firebaseAnalytics != null) {
      firebaseAnalytics.logEvent(name, bundle);
    } else {
      PMUtils.log(TAG, Log.WARN, "logEvent called when firebaseAnalytics is null and ga is set to true, event: " +
                name + "params: " + bundle.toString());
    }
  }
}
