/*
 * Main screen of an exam-paper app. It builds a static list of paper groups and link groups once
 * per process and shows it in an expandable list. A tapped paper opens in a web view, and stored
 * purchase state decides whether ads are shown. onCreate sets the native values, passes the first
 * signer's hash to boolmethod, builds the list, then reads the entitlement keys in
 * SharedPreferences and may start an IAPHelper query whose results return through the
 * IAPHelperListener callbacks. Those callbacks and validateBeforeProceed read and write the same
 * three keys (KIAP_KYE, KIAP_DATE, IAP_LOCK_PURCHASE) and switch ads through enableAds and
 * disableAds. Much state sits in static KConstants fields, so it outlives this activity.
 */
package com.evvario.iitmainspapers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.examsnet.commonlibrary.CustomAdapter;
import com.examsnet.commonlibrary.IAPHelper;
import com.examsnet.commonlibrary.IAPHelperListener;
import com.examsnet.commonlibrary.KConstants;
import com.examsnet.commonlibrary.KConstants.Group;
import com.examsnet.commonlibrary.KConstants.Topic;
import com.examsnet.commonlibrary.MHelper;
import com.examsnet.commonlibrary.Security;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own billing listener: every IAPHelper it creates is handed this activity, so the
 * purchase and SKU callbacks below land here.
 */
public class MainActivity extends AppCompatActivity implements IAPHelperListener {

    static {
        // Runs when the class is loaded, before any instance exists, so the native methods are
        // bound by the time onCreate calls getPacker.
        System.loadLibrary("native-lib");
    }

    /**
     * A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    public native String getPacker();
    /**
     * The string returned here is only ever used as the first argument to Security.verifyPurchase,
     * in both the single-purchase path and the history path.
     */
    public native String getPBkey();
    /**
     * Called once per create with the first signer's hashCode; its result is stored in
     * KConstants.myapp.
     */
    public native boolean boolmethod(int paramInt);
    /**
     * Assigned in setupGroupList from whatever host activity is passed in, not necessarily this
     * one's views.
     */
    public ExpandableListView groupList;
    /**
     * Stays null until one of three paths creates it (load without a stored key, the no-ads menu
     * item, or a recent-key recheck); onDestroy closes it only if it was created.
     */
    public IAPHelper iapHelper;
    /**
     * Replaced as a whole by onSkuListResponse; while it is still empty the no-ads menu item does
     * nothing once the helper exists.
     */
    public HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Passed to every IAPHelper created here; of these ids, only "nc_noads" is checked when
     * deciding ad state.
     */
    public List<String> skuIds = Arrays.asList("nc_ring","nc_noads");
    /**
     * Opened on the private "IAP_SAVED_SETTING" file; it must be set before validateBeforeProceed,
     * updateIapKeyInPrefs or clearIapPrefs run, which onCreate guarantees.
     */
    public SharedPreferences prefs;
    /**
     * Left false, so every Log.e call guarded by it is skipped.
     */
    public boolean debugLogging = false;
    public String tag = MainActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        // A hidden frameLayout means a paper is open, because onChildClick hides it when it shows
        // the progress bar and web view.
        if(findViewById(R.id.frameLayout).getVisibility() == View.GONE) {
            WebView wv = findViewById(R.id.webview);
            // evaluateJavascript exists only from KITKAT on; older systems run the same call
            // through a javascript: URL. The script runs before the web view is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                wv.evaluateJavascript("saveTestData();", null);
            } else {
                wv.loadUrl("javascript:" + "saveTestData();");
            }
            // Restores the list view and resets the title that onChildClick replaced with the
            // paper's name.
            findViewById(R.id.frameLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.webview).setVisibility(View.GONE);
            findViewById(R.id.progressbar).setVisibility(View.GONE);
            TextView titleview = findViewById(R.id.appTitle);
            titleview.setText(R.string.app_name);
        }
        else {
            // With the list already showing, back leaves the activity.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both flags are set on every create, before the entitlement checks below; those checks
        // switch only enableAllAds, not these two.
        KConstants.showads = true;
        KConstants.showInAds = true;
        // The native string is stored as a char array for use elsewhere through KConstants.
        KConstants.packer = getPacker().toCharArray();

        try {
            Context c = getApplicationContext();
            Signature[] signatures;
            // From P on, signing data comes from SigningInfo: with several signers the APK content
            // signers are used, otherwise the signing certificate history. Earlier systems use the
            // older GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo sign = packageInfo.signingInfo;
                if (sign.hasMultipleSigners()) {
                    signatures = sign.getApkContentsSigners();
                } else {
                    signatures = sign.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = c.getPackageManager()
                        .getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
            // Only the first signature in the chosen array is used; its hashCode goes to
            // boolmethod and the boolean result is kept in KConstants.myapp.
            KConstants.myapp = boolmethod(signatures[0].hashCode() * 1);
        } catch(PackageManager.NameNotFoundException nff) {
            KConstants.myapp = false;
        }

        ArrayList <Topic> topics_jee = null;
        // GROUP_ITEMS is static and survives a recreated activity in the same process; this size
        // check keeps a rotation from appending every group a second time. realscore, positive (4)
        // and negative (1) are also set only here.
        if(KConstants.GROUP_ITEMS.size()<1) {
            KConstants.realscore = false;
            KConstants.positive = 4; KConstants.negative = 1;
            Topic item = null;
            // A new list is allocated after each group is added, so no two groups are handed the
            // same list object.
            topics_jee = new ArrayList <Topic>();
            // 2013
            item = new Topic("JEE Mains 2013 Paper", "m2013", "", "");
            topics_jee.add(item);
            Group group = new Group("JEE Mains 2013 Paper", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2014
            item = new Topic("JEE Mains 2014 Paper", "m2014", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains 2014 Paper", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2015
            item = new Topic("JEE Mains 2015 Paper", "m2015", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2015 Apr 10", "m2015Apr10", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2015 Apr 11", "m2015Apr11", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains 2015 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2016
            item = new Topic("JEE Mains 2016 Paper", "m2016", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2016 Apr 09", "m2016Apr09", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2016 Apr 11", "m2016Apr11", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains 2016 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2017
            item = new Topic("JEE Mains 2017 Paper", "m2017", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2017 Apr 8", "m2017apr8", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2017 Apr 9", "m2017apr9", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains 2017 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2018
            item = new Topic("JEE Mains 2018 Code A", "m2018", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2018 Apr 15 Shift 1", "m2018apr15", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2018 Apr 16 Shift 1", "m2018apr16", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains 2018 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2019 jan
            item = new Topic("JEE Mains Jan 9 2019 Shift 1", "m2019jan9s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Jan 9 2019 Shift 2", "m2019jan9s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Jan 10 2019 Shift 1", "m2019jan10s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Jan 10 2019 Shift 2", "m2019jan10s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Jan 11 2019 Shift 1", "m2019jan11s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Jan 11 2019 Shift 2", "m2019jan11s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Jan 12 2019 Shift 1", "m2019jan12s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Jan 12 2019 Shift 2", "m2019jan12s2", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains Jan 2019 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2019 april
            item = new Topic("JEE Mains 8 Apr 2019 1", "m2019apr8s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 8 Apr 2019 2", "m2019apr8s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 9 Apr 2019 1", "m2019apr9s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 9 Apr 2019 2", "m2019apr9s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 10 Apr 2019 1", "m2019apr10s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 10 Apr 2019 2", "m2019apr10s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 12 Apr 2019 1", "m2019apr12s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 12 Apr 2019 2", "m2019apr12s2", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains Apr 2019 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2020 jan
            item = new Topic("JEE Mains 2020 Jan 7 Shift 1", "m2020jan7s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Jan 7 Shift 2", "m2020jan7s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Jan 8 Shift 1", "m2020jan8s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Jan 8 Shift 2", "m2020jan8s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Jan 9 Shift 1", "m2020jan9s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Jan 9 Shift 2", "m2020jan9s2", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains Jan 2020 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2020 sep
            item = new Topic("JEE Mains 2020 Sep 2 Shift 1", "m2020sep2s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 2 Shift 2", "m2020sep2s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 3 Shift 1", "m2020sep3s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 3 Shift 2", "m2020sep3s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 4 Shift 1", "m2020sep4s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 4 Shift 2", "m2020sep4s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 5 Shift 1", "m2020sep5s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 5 Shift 2", "m2020sep5s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 6 Shift 1", "m2020sep6s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 2020 Sep 6 Shift 2", "m2020sep6s2", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains Sep 2020 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2021 Feb
            item = new Topic("JEE Mains 24-Feb-2021 Shift 1", "jee_mn_24_feb_2021_s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 24-Feb-2021 Shift 2", "jee_mn_24_feb_2021_s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 25-Feb-2021 Shift 1", "jee_mn_25_feb_2021_s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 25-Feb-2021 Shift 2", "jee_mn_25_feb_2021_s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 26-Feb-2021 Shift 1", "jee_mn_26_feb_2021_s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 26-Feb-2021 Shift 2", "jee_mn_26_feb_2021_s2", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains Feb 2021 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // 2021 MARCH
            item = new Topic("JEE Mains 16-March-2021-Shift 1", "jee_mn_16_mar_2021_s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 16-March-2021-Shift 2", "jee_mn_16_mar_2021_s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 17-March-2021-Shift 1", "jee_mn_17_mar_2021_s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 17-March-2021-Shift 2", "jee_mn_17_mar_2021_s2", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 18-March-2021-Shift 1", "jee_mn_18_mar_2021_s1", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains 18-March-2021-Shift 2", "jee_mn_18_mar_2021_s2", "", "");
            topics_jee.add(item);
            group = new Group("JEE Mains March 2021 Papers", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // links to other apps
            item = new Topic("JEE Mains Chapterwise Papers", "market://details?id=com.example.prep.jeemainschapterwise", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Mains Model Papers", "market://details?id=com.example.mocktests.jeemainsmodel", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Advanced Previous Papers", "market://details?id=com.example.learner.iitadvpapers", "", "");
            topics_jee.add(item);
            item = new Topic("JEE Advanced Model Papers", "market://details?id=com.example.mocktests.jeeadvmodel", "", "");
            topics_jee.add(item);
            item = new Topic("Aptitude Practice Tests", "market://details?id=com.example.prep.qaptitude", "", "");
            topics_jee.add(item);
            item = new Topic("BITSAT Previous Papers", "market://details?id=com.example.mocktests.bitsatprevpapers", "", "");
            topics_jee.add(item);
            item = new Topic("EAMCET Previous Papers", "market://details?id=com.example.mocktests.eamcetengineerprev", "", "");
            topics_jee.add(item);
            item = new Topic("GUJCET Previous Papers", "market://details?id=com.example.prep.gujcetprev", "", "");
            topics_jee.add(item);
            item = new Topic("KEAM Previous Papers", "market://details?id=com.example.learner.keampreviouspapers", "", "");
            topics_jee.add(item);
            item = new Topic("Manipal Previous Papers", "market://details?id=com.example.prep.manipalprev", "", "");
            topics_jee.add(item);
            item = new Topic("MHTCET Previous Papers", "market://details?id=com.example.prep.mhtcetprev", "", "");
            topics_jee.add(item);
            item = new Topic("VITEEE Previous Papers", "market://details?id=com.example.mocktests.viteeeprevpapers", "", "");
            topics_jee.add(item);
            item = new Topic("WBJEE Previous Papers", "market://details?id=com.example.mocktests.wbjeepreviouspapers", "", "");
            topics_jee.add(item);
            group = new Group("Free exam apps", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // links to other apps
            item = new Topic("Math Formulas Free", "market://details?id=com.example.studytools.mathformulas", "", "");
            topics_jee.add(item);
            item = new Topic("Physics Notes Free", "market://details?id=com.example.studytools.physicsnotes", "", "");
            topics_jee.add(item);
            item = new Topic("Periodic Table Free", "market://details?id=com.example.studytools.periodictable", "", "");
            topics_jee.add(item);
            group = new Group("Free study apps", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
            topics_jee = new ArrayList <Topic>();
            // website link
            item = new Topic("prep.example", "http://www.prep.example", "", "");
            topics_jee.add(item);
            group = new Group("Our website", topics_jee);
            KConstants.GROUP_ITEMS.add(group);
        }
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Read from resources on every create, unlike the topic list, so it follows the current
        // resources.
        KConstants.PREV_RESULT_KEY = getResources().getString(R.string.previous_result_key);
        // The same file is reopened in onCreateOptionsMenu; both calls name it identically, so
        // they read the same keys.
        prefs = getSharedPreferences("IAP_SAVED_SETTING", MODE_PRIVATE);
        if(debugLogging) {
            Log.e(tag, "#### checkIAPValidityDuringLoad");
        }
        // Load-time ad decision. With the lock flag set, ads go off with no query. With no stored
        // key, ads go on and, if online, purchase history is queried. With a key but no lock, ads
        // go off without a query.
        if(prefs.getBoolean("IAP_LOCK_PURCHASE",false)) {
            if(debugLogging) {
                Log.e(tag, "#### checkIAPValidityDuringLoad Item Already Locked.");
            }
            setListBottomMargin(0);
            disableAds();
        } else if(!prefs.getBoolean("KIAP_KYE",false)) {
            if(debugLogging) {
                Log.e(tag, "#### checkIAPValidityDuringLoad KIAP KEY NOT Found In Shared Pref.");
            }
            if (isNetworkAvailable(MainActivity.this)) {
                if(debugLogging) {
                    Log.e(tag, "#### checkIAPValidityDuringLoad KIAP KEY NOT Found In Shared Pref. and NETWOKR Available");
                }
                // The query answers later through onPurchasehistoryResponse and onSkuListResponse.
                // enableAds below runs at once, so ads show until a verified purchase turns them
                // off.
                iapHelper = new IAPHelper(MainActivity.this, this, skuIds);
                iapHelper.getPurchasedItems();
            }
            enableAds();
        }
        else {
            if(debugLogging) {
                Log.e(tag, "#### checkIAPValidityDuringLoad KIAP KEY Found In Shared Pref.");
            }
            disableAds();
        }
        // Animations start only on a fresh start, not when restoring from saved state. The group
        // list is built on every create: a recreated activity has new views with no adapter.
        if (savedInstanceState == null) {
            MHelper.startAnimations(this);
        }
        // An empty array means no group starts expanded.
        setupGroupList(this, new int[]{});
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Only the superclass state is restored; the open paper and list view state are not saved
        // here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Reloaded so the menu reflects the key as it stands when the menu is built; the no-ads
        // item is hidden once a purchase key is stored.
        prefs = getSharedPreferences("IAP_SAVED_SETTING", MODE_PRIVATE);
        if(debugLogging) {
            Log.e(tag, "Shared KIAP KEY status "+prefs.getBoolean("KIAP_KYE", false));
        }
        if(prefs.getBoolean("KIAP_KYE", false)) {
            menu.findItem(R.id.no_ads).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_item_rate:
                MHelper.rateActionCalled(this);
                break;
            case R.id.menu_item_share:
                MHelper.shareActionCalled(this);
                break;
            // The first tap with no helper only creates it and queries purchases; billing is
            // launched on a later tap, after SKU details have arrived in skuDetailsMap.
            case R.id.no_ads:
                if (isNetworkAvailable(MainActivity.this)) {
                    if(iapHelper == null) {
                        iapHelper = new IAPHelper(MainActivity.this, this, skuIds);
                        iapHelper.getPurchasedItems();
                    } else {
                        if(!skuDetailsMap.isEmpty()) {
                            iapHelper.launchBillingFLow(skuDetailsMap.get("nc_noads"));
                        }
                    }
                }
                else {
                    // Offline, no helper is created and nothing is queried.
                    Toast.makeText(getApplicationContext(), "Network Not Available", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // The superclass result is returned for every item, including the three handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last tapped row belongs to this activity's list; drop it so the activity can go.
        KConstants.currentSelectedView = null;
        if(iapHelper!=null) {
            // Closes the billing connection opened by whichever path created the helper.
            iapHelper.endConnection();
        }
    }


    @Override
    public void onSkuListResponse(HashMap<String, SkuDetails> skuDetailMap) {
        // Process the result.
        skuDetailsMap = skuDetailMap;
    }

    @Override
    public void onPurchaseCompleted(Purchase purchase) {
        // Nothing changes unless the purchase's original JSON and signature pass
        // Security.verifyPurchase with the native key.
        if(Security.verifyPurchase(getPBkey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Toast.makeText(getApplicationContext(), "Purchase Successful", Toast.LENGTH_SHORT).show();
            if(debugLogging) {
                Log.e(tag, "#### updatePurchase " + purchase);
            }
            // Only the first SKU of the purchase is looked at, and only state 1 (the billing
            // library's PURCHASED value) for "nc_noads" grants ad removal.
            if (purchase.getSkus().get(0).equalsIgnoreCase("nc_noads") && purchase.getPurchaseState() == 1) {
                // Writes the key and purchase time only if no key is stored yet, so an existing
                // KIAP_DATE is kept.
                updateIapKeyInPrefs(purchase.getPurchaseTime());
                disableAds();
            } else {
                // A verified purchase of any other SKU, or one not in the purchased state, turns
                // ads back on and removes any stored key, e.g. a completed "nc_ring" purchase
                // clears an earlier no-ads key.
                enableAds();
                clearIapPrefs();
            }
        }
        else {
            Toast.makeText(getApplicationContext(), "Purchase verification failed", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onPurchasehistoryResponse(List<Purchase> purchases) {

        if(debugLogging) {
            Log.e(tag, "#### OnPurchaseHistoryResponse="+purchases);
        }

        // A null list changes nothing at all, while an empty list turns ads on and clears stored
        // keys.
        if(purchases != null) {
            if (purchases.size() > 0) {
                if(debugLogging) {
                    Log.e(tag, "#### OnPurchaseHistoryResponse="+purchases);
                }
                // Each purchase is applied in order and the last one decides. For history
                // ["nc_noads" purchased, "nc_ring"], the first writes the key and disables ads;
                // the second enables ads and, since the key is now set, clears it again, so ads
                // stay on.
                for (Purchase purchase : purchases) {
                    // Only the first SKU of each purchase is checked.
                    String sku = purchase.getSkus().get(0);
                    if(debugLogging) {
                        Log.e(tag, "#### OnPurchaseHistoryResponse purchase Status = "+purchase);

                    }
                    if(sku.equalsIgnoreCase("nc_noads") && purchase.getPurchaseState() == 1
                            && Security.verifyPurchase(getPBkey(), purchase.getOriginalJson(), purchase.getSignature())) {
                        if(debugLogging) {
                            Log.e(tag, "#### OnPurchaseHistoryResponse purchase Status = PURCHASED");
                        }
                        updateIapKeyInPrefs(purchase.getPurchaseTime());
                        disableAds();
                    }
                    else {
                        if(debugLogging) {
                            Log.e(tag, "#### OnPurchaseHistoryResponse purchase Status = NOT PURCHASED");
                        }
                        enableAds();
                        clearIapPrefs();
                    }
                }
            } else {
                enableAds();
                clearIapPrefs();
            }
        }

    }

    /**
     * Gate run before a paper opens. It returns false only when no key is stored and the device is
     * offline; every other branch returns true.
     */
    public boolean validateBeforeProceed () {
        if(debugLogging) {
            Log.e(tag, "#### validateBeforeProceed .");
        }
        // A locked purchase proceeds straight away with ads off and no network check.
        if(prefs.getBoolean("IAP_LOCK_PURCHASE",false)) {
            if(debugLogging) {
                Log.e(tag, "#### validateBeforeProceed LOCKED Purchase.");
            }
            setListBottomMargin(0);
            disableAds();
            return true;
        }
        else if(prefs.getBoolean("KIAP_KYE",false)) {
            if(debugLogging) {
                Log.e(tag, "#### validateBeforeProceed KIAP KEY found in Shared Pref");
            }
            // The stored KIAP_DATE string goes to MHelper.dateDifference. A result of 3 takes the
            // recheck path below; 12 falls to the lock branch.
            if (MHelper.dateDifference(prefs.getString("KIAP_DATE", "")) < 10) {
                if(debugLogging) {
                    Log.e(tag, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days");
                }
                // When online, purchase history is queried again, reusing the helper if one
                // exists; the paper opens either way, and any change to ad state arrives later
                // through the callbacks.
                if(isNetworkAvailable(MainActivity.this)) {
                    if(debugLogging) {
                        Log.e(tag, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days && NETWORK Available");
                    }
                    if(iapHelper==null) {
                        iapHelper = new IAPHelper(MainActivity.this, this, skuIds);
                    }
                    iapHelper.getPurchasedItems();
                    return true;
                } else {
                    if(debugLogging) {
                        Log.e(tag, "#### validateBeforeProceed KIAP KEY found in Shared Pref and Date < 10 days && NETWORK NOT available");
                    }
                    return true;
                }
            }
            else {
                if(debugLogging) {
                    Log.e(tag, "#### validateBeforeProceed KIAP KEY Found && purchase date >10 days");
                }
                // IAP key is older than 10 days: mark the purchase as locked
                SharedPreferences.Editor e = prefs.edit();
                e.putBoolean("IAP_LOCK_PURCHASE", true);
                e.commit();
                return true;
            }
        } else {
            if (isNetworkAvailable(MainActivity.this)) {
                if(debugLogging) {
                    Log.e(tag, "#### validateBeforeProceed KIAP KEY NOT Found and Newtwork Available");
                }
                // Without a key, being online is enough to proceed, with ads on.
                enableAds();
                return true;
            } else {
                if(debugLogging) {
                    Log.e(tag, "#### validateBeforeProceed KIAP KEY NOT Found and Newtwork NOT Available");
                }
                // onChildClick shows the offline alert for this result instead of opening the
                // paper.
                return false;
            }
        }
    }

    /**
     * Sets the shared flag first, then reserves a 50-unit bottom margin before telling MHelper to
     * show ads.
     */
    public final void enableAds() {
        if(debugLogging) {
            Log.e(tag, "#### enableAds Called. ");
        }
        KConstants.enableAllAds = true;
        setListBottomMargin(50);
        MHelper.triggerEnableAds(this);
    }

    /**
     * Mirror of enableAds: the flag is cleared and MHelper hides ads before the list margin is
     * removed.
     */
    public final void disableAds() {
        if(debugLogging) {
            Log.e(tag, "#### disableAds Called. ");
        }
        KConstants.enableAllAds = false;
        MHelper.triggerDisableAds(this);
        setListBottomMargin(0);
    }

    public final void updateIapKeyInPrefs(long purchaseTime) {
        // A stored key is never overwritten, so KIAP_DATE keeps the first verified purchase time
        // and its age keeps growing across later checks.
        if( !prefs.getBoolean("KIAP_KYE", false)) {
            if(debugLogging) {
                Log.e(tag, "#### updateIAPKeyInPrefs purchase time = "+purchaseTime);
            }
            SharedPreferences.Editor e = prefs.edit();
            e.putBoolean("KIAP_KYE", true);
            // purchaseTime is in milliseconds; it is written as day/month/year with 24-hour time,
            // in the default locale and time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            e.putString("KIAP_DATE" , sdf.format(new Date(purchaseTime)));
            e.commit();
        }
    }

    public final void clearIapPrefs(){
        // The three keys are removed only when KIAP_KYE is set; with no key stored this does
        // nothing.
        if( prefs.getBoolean("KIAP_KYE", false)) {
            SharedPreferences.Editor e = prefs.edit();
            e.remove("KIAP_KYE");
            e.remove("KIAP_DATE");
            e.remove("IAP_LOCK_PURCHASE");
            // Synchronous write, so checks right after this call see no key and no lock.
            e.commit();
        }
    }

    public static void enableAdsFor(MainActivity activity) {
        // Static entry point used by the offline alert's button listener to re-enable ads.
        activity.enableAds();
    }

    /*
     * This is the public method that
     * can be called to populate the GUI
     *
     */
    public void setupGroupList(final AppCompatActivity host, int[] grps) {
        // The list and all views below are looked up on host, and the adapter reads the same
        // static GROUP_ITEMS built in onCreate.
        groupList = host.findViewById(R.id.group_item_list);
        CustomAdapter adapter = new CustomAdapter(host, KConstants.GROUP_ITEMS);
        groupList.setAdapter(adapter);
        groupList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, final int childPosition,
                                        long id) {
                // Group and child positions index straight into GROUP_ITEMS, matching the order
                // the adapter was given.
                final String selected = KConstants.GROUP_ITEMS.get(groupPosition).topics.get(childPosition).title;
                Topic t = KConstants.GROUP_ITEMS.get(groupPosition).topics.get(childPosition);
                // Held statically until onDestroy clears it.
                KConstants.currentSelectedView = v;
                // topics whose file name is a URL are opened externally
                KConstants.CURRENT_TEST_NAME = t.fname;
                boolean urlResult = MHelper.checkFileNameIsURL(t.fname);
                if(urlResult) {
                    MHelper.openUrlInChrome(host, t.fname);
                }
                else {
                    boolean shouldProceed = validateBeforeProceed();
                    if(shouldProceed) {
                        if(debugLogging) {
                            Log.e(tag, "#### Validation Before Proceed on CLick is success");
                        }
                        // Showing the progress bar and hiding frameLayout is the state
                        // onBackPressed checks for to know a paper is open.
                        host.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
                        host.findViewById(R.id.frameLayout).setVisibility(View.GONE);
                        TextView titleview = host.findViewById(R.id.appTitle);
                        titleview.setText(selected);
                        // Paper data is cached in JSON_DATA_MAP by fname, so a file is read only
                        // on the first open in the process.
                        if(KConstants.JSON_DATA_MAP.get(t.fname) == null) {
                            MHelper.loadJSONDataFromFile(t.fname, host);
                        }
                        MHelper.loadNewWebViewHere(host);
                    }
                    else {
                        if(debugLogging) {
                            Log.e(tag, "#### Validation Before Proceed on CLick is Failed.showing Alert.");
                        }
                        // showing alert to enable internet
                        AlertDialog.Builder ad = new AlertDialog.Builder(host, R.style.AlertDialogTheme);
                        ad.setTitle(R.string.alert_offline_support);
                        ad.setMessage(R.string.alert_offline_support_msg);
                        ad.setPositiveButton(R.string.ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Turns ads on and closes the alert; the paper is not opened.
                                enableAdsFor(MainActivity.this);
                                dialog.dismiss();
                            }
                        });
                        ad.create().show();
                    }
                }
                // Returns true for every child, so each click counts as handled, whatever branch
                // ran.
                return true;
            }
        });
        // check the grps[] to see which groups
        // need to be expanded, and expand it
        if(grps!=null && grps.length>0) {
            int size = grps.length;
            for (int i=0; i < size; i++)
                groupList.expandGroup(grps[i]);
        }
    }

    public final boolean isNetworkAvailable (AppCompatActivity activity) {
        // Uses the passed activity's system service, not this activity's.
        ConnectivityManager
                cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        return isConnected;
    }

    public void setListBottomMargin(int size) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) findViewById(R.id.listlayout)
                .getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts density-independent units to pixels, truncating: 50 at density 2.75 gives
        // 137.5, stored as 137.
        int bottomPaddingPixels = (int) (size * metrics.density);
        // The layout params object is changed in place; no layout request is made here, so the
        // margin shows when the list is next laid out.
        params.bottomMargin = bottomPaddingPixels;
    }
}
