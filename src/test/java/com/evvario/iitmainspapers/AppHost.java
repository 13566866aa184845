/*
 * Test fixture that launches MainActivity under Robolectric with the package set up as on a
 * device. It also lets tests control the network and tap list rows. start changes the shadowed
 * package info before building the activity, so the signing details exist before the activity is
 * created. goOffline and setNetwork swap the active network on the shared ConnectivityManager.
 */
package com.evvario.iitmainspapers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone does: the package carries a signing certificate (Robolectric's
 * package manager gives it none), and the launcher's intent starts MainActivity.
 */
class AppHost {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> start() {
        Context c = context();
        PackageInfo info = shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName());
        // Replaced on every start, so repeated starts never pile up signatures.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[]{new Signature("0a1b2c3d")});
        // setup drives the activity through create, start, resume and visible, started by this
        // package's launcher intent.
        return Robolectric.buildActivity(MainActivity.class,
                c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).setup();
    }

    /** Takes the network away; returns it, to give back with setNetwork. */
    static NetworkInfo goOffline() {
        // May be null when no network was active, and setNetwork(null) then restores that state.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        setNetwork(null);
        return network;
    }

    static void setNetwork(NetworkInfo network) {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Taps the child c of group g, as a finger on the list does. */
    static boolean tap(ExpandableListView list, int g, int c) {
        // A child has a flat position only while its group is expanded. With no earlier group
        // expanded, group 2 child 1 sits at flat 4: groups 0, 1 and 2, then its children 0 and 1.
        list.expandGroup(g);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
        // A null view and id 0 are enough for the list to route the click to its child-click
        // handling.
        return list.performItemClick(null, flat, 0);
    }

    static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.appTitle)).getText().toString();
    }
}
