/*
 * Feeds an ExpandableListView from a list of categories. Each category is a group row, and its
 * children are the child rows; both are plain text rows from the platform layouts. Counts and
 * items are read from the list on every call, so growing the list and calling notifyDataSetChanged
 * is enough to show new pages. Child rows get a start indent, worked out once from the screen
 * density.
 */
package com.normevo.store805.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Category;

/**
 * The category tree for an ExpandableListView: the categories are the groups, each category's
 * children its child rows. It shows the list object it is given (never a copy), so pages appended
 * to that list show after notifyDataSetChanged().
 */
public class CategoryAdapter extends BaseExpandableListAdapter {

    private static final int CHILD_INDENT_DP = 56;

    private final ArrayList<Category> categories;
    private final LayoutInflater inflater;
    private final int childIndent;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        this.categories = categories;
        this.inflater = LayoutInflater.from(context);
        // Converts 56 dp to pixels once. For example, at density 2.0 the indent is 112 px, and at
        // 1.5 it is 84 px.
        this.childIndent = Math.round(CHILD_INDENT_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categories.get(groupPosition).getChildren().size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Category getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they change whenever the list changes; hasStableIds returns false
        // to match.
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
        // A recycled row is reused as it is, and only its text changes.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getGroup(groupPosition).getTitle());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            // The indent is set only on a newly inflated row, so a recycled child row already
            // carries it. Only the start padding changes; the other paddings are kept.
            view.setPaddingRelative(childIndent, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition).getTitle());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row can be clicked.
        return true;
    }
}
