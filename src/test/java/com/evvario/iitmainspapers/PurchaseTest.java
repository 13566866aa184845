/*
 * Robolectric tests of the no-ads purchase. They cover how a key stored in the IAP_SAVED_SETTING
 * preferences decides the ads at start, how the key's age sets a lock, and that the purchase flow
 * needs the network. They check how the purchase and history callbacks treat purchases that fail
 * verification. They also test Security.verifyPurchase and MHelper.dateDifference. Preferences are
 * written with commit, so each value is on disk before the activity that reads it starts.
 */
package com.evvario.iitmainspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.examsnet.commonlibrary.MHelper;
import com.examsnet.commonlibrary.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs() {
        return AppHost.context().getSharedPreferences("IAP_SAVED_SETTING", Context.MODE_PRIVATE);
    }

    /** A key stored as updateIapKeyInPrefs stores it, purchased that long ago. */
    private static void storeKey(long age) {
        // The date uses the pattern dateDifference parses; an age of DAY stores a key one day old.
        prefs().edit().putBoolean("KIAP_KYE", true).putString("KIAP_DATE",
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - age)))
                .commit();
    }

    private static void assertAds(MainActivity activity, boolean on) {
        assertEquals(on ? View.VISIBLE : View.GONE, activity.findViewById(R.id.adView).getVisibility());
        int margin = ((ViewGroup.MarginLayoutParams) activity.findViewById(R.id.listlayout).getLayoutParams()).bottomMargin;
        // With ads on, the list keeps a 50dp bottom margin for the banner, 50 px at density 1.0 or
        // 100 px at 2.0; with ads off the margin is 0.
        assertEquals(on ? (int) (50 * activity.getResources().getDisplayMetrics().density) : 0, margin);
    }

    private static Purchase purchase() throws Exception {
        // An nc_noads purchase whose signature verifies under no key, used where only failure
        // matters.
        return new Purchase("{\"productId\":\"nc_noads\",\"purchaseState\":1,\"purchaseTime\":1000}", "c2ln");
    }

    @Test
    public void startSetsTheAdsFromTheStoredPurchase() {
        MainActivity unpaid = AppHost.start().get();
        assertAds(unpaid, true);
        // Without a stored key, the billing helper is created at start.
        assertNotNull(unpaid.iapHelper);

        storeKey(DAY);
        MainActivity paid = AppHost.start().get();
        assertAds(paid, false);
        Toolbar toolbar = paid.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.no_ads).isVisible());

        // The lock alone, with no key, keeps the ads off and skips creating the helper.
        prefs().edit().clear().putBoolean("IAP_LOCK_PURCHASE", true).commit();
        MainActivity locked = AppHost.start().get();
        assertAds(locked, false);
        assertNull(locked.iapHelper);
    }

    @Test
    public void keyOlderThanTenDaysLocksThePurchase() {
        storeKey(9 * DAY);
        MainActivity activity = AppHost.start().get();
        // The key's age is read on each call, so the second call sees the 11-day date written
        // after start.
        assertTrue(activity.validateBeforeProceed());
        assertFalse(prefs().getBoolean("IAP_LOCK_PURCHASE", false));
        assertNotNull(activity.iapHelper);

        storeKey(11 * DAY);
        assertTrue(activity.validateBeforeProceed());
        // So the key turns into a lock somewhere between 9 and 11 whole days.
        assertTrue(prefs().getBoolean("IAP_LOCK_PURCHASE", false));
    }

    @Test
    public void removeAdsNeedsTheNetwork() {
        android.net.NetworkInfo network = AppHost.goOffline();
        MainActivity activity = AppHost.start().get();
        assertNull(activity.iapHelper);
        shadowOf(activity).clickMenuItem(R.id.no_ads);
        assertEquals("Network Not Available", ShadowToast.getTextOfLatestToast());
        assertNull(activity.iapHelper);

        AppHost.setNetwork(network);
        // With the network back, the same menu item creates the helper.
        shadowOf(activity).clickMenuItem(R.id.no_ads);
        assertNotNull(activity.iapHelper);
    }

    @Test
    public void unverifiablePurchasesChangeNothingOrClearTheKey() throws Exception {
        storeKey(DAY);
        MainActivity activity = AppHost.start().get();
        // native-lib's key is empty, so no purchase verifies.
        activity.onPurchaseCompleted(purchase());
        // The failed check shows a toast and leaves the stored key and the ads as they were.
        assertEquals("Purchase verification failed", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("KIAP_KYE", false));
        assertAds(activity, false);

        // A null history means the query failed, so the key is kept.
        activity.onPurchasehistoryResponse(null);
        assertTrue(prefs().getBoolean("KIAP_KYE", false));
        assertAds(activity, false);

        // A history holding only an unverifiable purchase clears the key and turns the ads back
        // on.
        activity.onPurchasehistoryResponse(Collections.singletonList(purchase()));
        assertFalse(prefs().getBoolean("KIAP_KYE", false));
        assertAds(activity, true);

        storeKey(DAY);
        // Ads are turned off first, so the next check shows the empty history turning them back
        // on.
        activity.disableAds();
        // An empty history removes both key entries, not just the flag.
        activity.onPurchasehistoryResponse(new ArrayList<>());
        assertFalse(prefs().contains("KIAP_KYE"));
        assertFalse(prefs().contains("KIAP_DATE"));
        assertAds(activity, true);
    }

    @Test
    public void verifyPurchaseChecksTheSignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        // java.util.Base64 writes no line breaks, and Android's Base64.DEFAULT decoding reads it
        // as is.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String data = "{\"productId\":\"nc_noads\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        assertTrue(Security.verifyPurchase(key, data, signature));
        assertFalse(Security.verifyPurchase(key, data.replace("noads", "ring"), signature));
        // Valid base64 that isn't this key's signature gives false rather than throwing.
        assertFalse(Security.verifyPurchase(key, data, "c2ln"));
        assertFalse(Security.verifyPurchase("", data, signature));
        // Base64 whose bytes are not an X.509 key fails in the key factory, and the exception is
        // caught.
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", data, signature));
    }

    @Test
    public void dateDifferenceCountsWholeDays() {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        long now = System.currentTimeMillis();
        // 23 h 59 min truncates to 0 days.
        assertEquals(0, MHelper.dateDifference(format.format(new Date(now - DAY + 60000))));
        // Ten days less a minute truncates to 9.
        assertEquals(9, MHelper.dateDifference(format.format(new Date(now - 10 * DAY + 60000))));
        // The format drops milliseconds, so the parsed date is no later than the one formatted and
        // the gap is at least 10 whole days.
        assertEquals(10, MHelper.dateDifference(format.format(new Date(now - 10 * DAY))));
    }
}
