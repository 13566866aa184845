/*
 * Robolectric tests of the main screen. They check what a fresh start shows and that the list
 * survives recreation. They also check that the rate and share menu items start the right intents,
 * and that a link entry opens its address instead of a paper. Each test starts its own activity
 * through AppHost.start.
 */
package com.evvario.iitmainspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.examsnet.commonlibrary.KConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheGroupsUnderTheTitle() {
        MainActivity activity = AppHost.start().get();
        assertEquals("JEE Mains Previous Papers", AppHost.title(activity));
        ExpandableListAdapter adapter =
                ((ExpandableListView) activity.findViewById(R.id.group_item_list)).getExpandableListAdapter();
        // The bundled list gives fifteen groups, and none of them is empty.
        assertEquals(15, adapter.getGroupCount());
        for (int g = 0; g < 15; g++) {
            assertTrue(adapter.getChildrenCount(g) > 0);
        }
        // A null convertView forces a freshly inflated row; the list is passed only as its parent.
        assertEquals("JEE Mains 2015 Apr 10", ((TextView) adapter.getChildView(2, 1, false, null,
                activity.findViewById(R.id.group_item_list))).getText().toString());
        // Some animation must have been started on the frame, as startAnimations does.
        assertFalse(shadowOf((View) activity.findViewById(R.id.frameLayout)).getAnimations().isEmpty());
        // The signature check stays in force: native-lib accepts no hash.
        assertFalse(KConstants.myapp);
    }

    @Test
    public void recreatedActivityStillHasTheList() {
        ActivityController<MainActivity> controller = AppHost.start();
        // Recreation destroys and rebuilds the activity, so controller.get() has to be read again
        // afterwards.
        controller.recreate();
        ExpandableListView list = controller.get().findViewById(R.id.group_item_list);
        assertEquals(15, list.getExpandableListAdapter().getGroupCount());
        AppHost.tap(list, 0, 0);
        assertEquals("JEE Mains 2013 Paper", AppHost.title(controller.get()));
    }

    @Test
    public void rateAndShareStartTheirIntents() {
        MainActivity activity = AppHost.start().get();
        // Both intents build their link from this package name.
        String storePage = "market://details?id=com.evvario.iitmainspapers";

        shadowOf(activity).clickMenuItem(R.id.menu_item_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(storePage, rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the SEND intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("JEE Mains Previous Papers " + storePage, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkEntryOpensItsAddress() {
        MainActivity activity = AppHost.start().get();
        // Group 14, child 0 is a link entry, not a paper.
        AppHost.tap(activity.findViewById(R.id.group_item_list), 14, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.prep.example", view.getDataString());
        // The list frame stays shown because no test page is opened.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayout).getVisibility());
    }
}
