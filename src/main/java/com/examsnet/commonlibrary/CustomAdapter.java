/*
 * Feeds an ExpandableListView from a list of Group objects. Each group is one header row showing
 * its title, and its topics are the child rows beneath it. Counts and items are read from the list
 * on every call, so a change to the list shows only when the view next asks. Both kinds of row go
 * through row, which reuses a recycled TextView or inflates a built-in Android layout, then sets
 * the title.
 */
package com.examsnet.commonlibrary;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the groups of papers and, under each, its topics.
 */
public class CustomAdapter extends BaseExpandableListAdapter {
    private final Activity host;
    private final List<KConstants.Group> groups;

    public CustomAdapter(Activity host, List<KConstants.Group> groups) {
        this.host = host;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A position outside groups throws IndexOutOfBoundsException. A group whose topics is null
        // throws NullPointerException.
        return groups.get(groupPosition).topics.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).topics.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds reports false, so an id names a row only until
        // the list changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_expandable_list_item_1, groups.get(groupPosition).title,
                convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_list_item_1,
                groups.get(groupPosition).topics.get(childPosition).title, convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private View row(int layout, String text, View convertView, ViewGroup parent) {
        // Reuses convertView when the list supplies one. Otherwise it inflates layout with
        // attachToRoot false, because the list adds the row to parent itself. Either way the row's
        // root must be a TextView for the cast to hold.
        TextView view = (TextView) (convertView != null ? convertView
                : host.getLayoutInflater().inflate(layout, parent, false));
        view.setText(text);
        return view;
    }
}
