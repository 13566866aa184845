/*
 * Robolectric tests of opening a paper. A tap loads the paper into JSON_DATA_MAP and shows the
 * test page, and the bridge scores and keeps answers across visits. An offline tap shows an alert
 * and loads nothing.
 */
package com.evvario.iitmainspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.examsnet.commonlibrary.KConstants;
import com.examsnet.commonlibrary.MHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Each test opens its own paper: JSON_DATA_MAP lives as long as the process. */
@RunWith(RobolectricTestRunner.class)
public class PaperTest {

    @Test
    public void tapOnAPaperOpensItsTest() {
        MainActivity activity = AppHost.start().get();
        // Checked first, so the load seen below comes from this tap.
        assertFalse(KConstants.JSON_DATA_MAP.containsKey("m2015Apr11"));
        AppHost.tap(activity.findViewById(R.id.group_item_list), 2, 2);

        assertEquals("JEE Mains 2015 Apr 11", AppHost.title(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayout).getVisibility());
        // Still visible, since no page finishes loading here and onPageFinished does not run.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
        // The m2015Apr11 asset holds two questions.
        assertEquals(2, KConstants.JSON_DATA_MAP.get("m2015Apr11").length());
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals("file:///android_asset/test.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void answersAreScoredSavedAndShownAgain() throws Exception {
        MainActivity activity = AppHost.start().get();
        WebView webView = activity.findViewById(R.id.webview);
        AppHost.tap(activity.findViewById(R.id.group_item_list), 3, 1);
        // The object the page would reach as Android is read back from the shadow.
        MHelper.TestBridge bridge = (MHelper.TestBridge) shadowOf(webView).getJavascriptInterface("Android");
        assertEquals("Question 1", new JSONArray(bridge.getPaper()).getJSONObject(0).getString("q"));
        assertEquals("", bridge.getPreviousResult());

        // The answers are 0 and 2: right +4, wrong -1, unanswered 0.
        assertEquals(4, bridge.saveResult("[0,-1]"));
        // Wrong, then wrong: -1 - 1 = -2.
        assertEquals(-2, bridge.saveResult("[1,0]"));
        // Right, then wrong: 4 - 1 = 3. This last save is the one read back below.
        assertEquals(3, bridge.saveResult("[0,3]"));

        activity.onBackPressed();
        // Going back asks the page's own script to save before the list returns.
        assertEquals("saveTestData();", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals("JEE Mains Previous Papers", AppHost.title(activity));

        AppHost.tap(activity.findViewById(R.id.group_item_list), 3, 1);
        // The second tap registers a new bridge, so it has to be fetched again.
        bridge = (MHelper.TestBridge) shadowOf(webView).getJavascriptInterface("Android");
        JSONObject previous = new JSONObject(bridge.getPreviousResult());
        assertEquals(3, previous.getInt("score"));
        assertEquals("[0,3]", previous.getJSONArray("answers").toString());

        activity.onBackPressed();
        // The first back leaves the paper; the second leaves the list and finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineWithoutAKeyShowsTheAlertInstead() {
        MainActivity activity = AppHost.start().get();
        // Ads are hidden first, so the later VISIBLE check shows that dismissing the alert turned
        // them back on.
        activity.disableAds();
        AppHost.goOffline();
        AppHost.tap(activity.findViewById(R.id.group_item_list), 4, 1);

        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("No network", ((TextView) alert.findViewById(
                androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Connect to the internet to open this paper.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work so the click's effects have landed before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
        // The tapped paper was never loaded.
        assertFalse(KConstants.JSON_DATA_MAP.containsKey("m2016Apr09"));
    }
}
