/*
 * Static helpers for rating and sharing the app, opening links, toggling the ad view, measuring a
 * stored date's age, and running a paper. Running a paper has a fixed order. First
 * loadJSONDataFromFile puts the paper into KConstants.JSON_DATA_MAP and
 * KConstants.CURRENT_TEST_NAME is set to the same name. Only then does loadNewWebViewHere open the
 * test page, whose script reads and saves through the TestBridge it is given.
 */
package com.examsnet.commonlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The actions that the app's screens share.
 */
public class MHelper {
    private static final String TAG = MHelper.class.getSimpleName();
    /** The test page in the app's assets. */
    public static final String TEST_PAGE = "file:///android_asset/test.html";
    public static final String RESULTS_PREFS = "TEST_RESULTS";

    /** The main screen's entrance animation. */
    public static void startAnimations(Activity host) {
        host.findViewById(R.id.frameLayout)
                .startAnimation(AnimationUtils.loadAnimation(host, android.R.anim.fade_in));
    }

    public static void rateActionCalled(Activity host) {
        openUrlInChrome(host, storeLink(host));
    }

    public static void shareActionCalled(Activity host) {
        String appName = host.getString(R.string.app_name);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, appName);
        send.putExtra(Intent.EXTRA_TEXT, appName + " " + storeLink(host));
        host.startActivity(Intent.createChooser(send, appName));
    }

    private static String storeLink(Context context) {
        return "market://details?id=" + context.getPackageName();
    }

    /** True for the entries that are links, not papers. */
    public static boolean checkFileNameIsURL(String fname) {
        // Only these three prefixes count as links; any other name is treated as a paper. A null
        // fname throws NullPointerException.
        return fname.startsWith("market://") || fname.startsWith("http://") || fname.startsWith("https://");
    }

    public static void openUrlInChrome(Activity host, String url) {
        // ACTION_VIEW lets the system pick the handler for the URL's scheme; no particular browser
        // is requested.
        host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Reads the paper fname from the assets into KConstants.JSON_DATA_MAP. */
    public static void loadJSONDataFromFile(String fname, Activity host) {
        // The asset name gets .json added while the map key stays the bare name, so m2015Apr11 is
        // read from m2015Apr11.json and stored as m2015Apr11.
        try (InputStream in = host.getAssets().open(fname + ".json")) {
            // available() is taken as the whole size. readFully throws EOFException, an
            // IOException, if the stream ends first.
            byte[] data = new byte[in.available()];
            new DataInputStream(in).readFully(data);
            KConstants.JSON_DATA_MAP.put(fname, new JSONArray(new String(data, "UTF-8")));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Paper " + fname + " could not be read", e);
        }
    }

    /** Shows the test page for the paper KConstants.CURRENT_TEST_NAME. */
    public static void loadNewWebViewHere(final Activity host) {
        WebView webView = host.findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge binds the test name as it is now, so a later change to CURRENT_TEST_NAME does
        // not reach this page. Each call registers a fresh bridge under the same name.
        webView.addJavascriptInterface(new TestBridge(host, KConstants.CURRENT_TEST_NAME), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                host.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(TEST_PAGE);
    }

    /** Whole days from date, written as "dd/MM/yyyy HH:mm:ss", to now; 0 when it doesn't parse. */
    public static long dateDifference(String date) {
        try {
            // Parses in the default locale and time zone, like the date formatted when it was
            // stored. Only a parse failure gives 0; a date in the future gives zero or a negative
            // count.
            Date then = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date);
            // toDays truncates, so 10 days less a minute gives 9 and exactly 10 days gives 10.
            return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - then.getTime());
        } catch (ParseException e) {
            return 0;
        }
    }

    public static void triggerEnableAds(Activity host) {
        host.findViewById(R.id.adView).setVisibility(View.VISIBLE);
    }

    public static void triggerDisableAds(Activity host) {
        host.findViewById(R.id.adView).setVisibility(View.GONE);
    }

    /**
     * What the test page calls as "Android": the paper's questions, its previous result, and the
     * saving of its answers. A result is {"answers": [option index, or -1 when unanswered],
     * "score": n}, kept under KConstants.PREV_RESULT_KEY + the paper's name.
     */
    public static class TestBridge {
        private final SharedPreferences results;
        private final String testName;

        public TestBridge(Context context, String testName) {
            this.results = context.getSharedPreferences(RESULTS_PREFS, Context.MODE_PRIVATE);
            this.testName = testName;
        }

        @JavascriptInterface
        public String getPaper() {
            // The paper must already be in JSON_DATA_MAP under testName.
            return KConstants.JSON_DATA_MAP.get(testName).toString();
        }

        @JavascriptInterface
        public String getPreviousResult() {
            // An empty string means no result has been saved for this paper.
            return results.getString(KConstants.PREV_RESULT_KEY + testName, "");
        }

        /** Scores answers (a JSON array) against the paper, keeps them, and returns the score. */
        @JavascriptInterface
        public int saveResult(String answers) throws JSONException {
            JSONArray paper = KConstants.JSON_DATA_MAP.get(testName);
            // given[i] answers paper question i. An answer list longer than the paper makes
            // getJSONObject throw JSONException, and nothing is saved.
            JSONArray given = new JSONArray(answers);
            int score = 0;
            for (int i = 0; i < given.length(); i++) {
                int answer = given.getInt(i);
                // Negative entries are unanswered and score nothing. With positive 4, negative 1
                // and right answers 0 and 2, [1,0] scores -1 - 1 = -2 and [0,3] scores 4 - 1 = 3.
                if (answer >= 0) {
                    score += answer == paper.getJSONObject(i).getInt("a")
                            ? KConstants.positive : -KConstants.negative;
                }
            }
            // Each save replaces the one before. apply updates the stored value at once and writes
            // to disk in the background.
            results.edit().putString(KConstants.PREV_RESULT_KEY + testName,
                    new JSONObject().put("answers", given).put("score", score).toString()).apply();
            return score;
        }
    }
}
