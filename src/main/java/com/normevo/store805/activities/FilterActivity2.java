package com.normevo.store805.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.normevo.store805.R;
import com.normevo.store805.categories.BrandFilterFragment;
import com.normevo.store805.categories.ColorFilterFragment;
import com.normevo.store805.categories.DiscountFilterFragment;
import com.normevo.store805.categories.SizeFilterFragment;

import java.util.ArrayList;

import plobalapps.android.baselib.c.FilterModel;

/**
 * The filter screen of a category's product list. Its first tab offers the category's filters it
 * is given (R.string.list), each ticked when selected; the brand, colour, size and discount lists
 * follow as tabs. Apply returns the list with the ticks as selections; Back returns nothing.
 */
public class FilterActivity2 extends HostActivity {

    private static final int[] TAB_IDS = {R.id.filter_tab_options, R.id.filter_tab_brand, R.id.filter_tab_colour, R.id.filter_tab_size, R.id.filter_tab_discount};
    private ArrayList<FilterModel> filters;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        setTitle(R.string.filter_title);
        filters = (ArrayList<FilterModel>) getIntent().getSerializableExtra(getString(R.string.list));
        if (filters == null) {
            filters = new ArrayList<FilterModel>();
        }
        ((ListView) findViewById(R.id.filter_options_list)).setAdapter(new OptionAdapter());
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int tab = i;
            findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tab);
                }
            });
        }
        findViewById(R.id.filter_apply_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra(getString(R.string.list), filters));
                finish();
            }
        });
        selectTab(0);
    }

    private void selectTab(int tab) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            ((TextView) findViewById(TAB_IDS[i])).setTextColor(ContextCompat.getColor(this,
                    i == tab ? R.color.title_background_color : R.color.tab_unselection_color));
        }
        findViewById(R.id.filter_options_list).setVisibility(tab == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.filter_container).setVisibility(tab == 0 ? View.GONE : View.VISIBLE);
        Fragment fragment;
        switch (tab) {
            case 0:
                return;
            case 2:
                fragment = new ColorFilterFragment();
                break;
            case 3:
                fragment = new SizeFilterFragment();
                break;
            case 4:
                fragment = new DiscountFilterFragment();
                break;
            default:
                fragment = new BrandFilterFragment();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.filter_container, fragment).commitNow();
    }

    /** No grid/list switch or cart here. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /** The given filters as "name: value" rows; a tick selects the filter. */
    private class OptionAdapter extends ArrayAdapter<FilterModel> {

        OptionAdapter() {
            super(FilterActivity2.this, R.layout.filter_list_row, filters);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.filter_list_row, parent, false);
            final FilterModel filter = getItem(position);
            ((TextView) row.findViewById(R.id.textView_filter)).setText(filter.getName() + ": " + filter.getValue());
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox_filter);
            checkBox.setChecked(filter.isSelected());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filter.setSelected(((CheckBox) v).isChecked());
                }
            });
            return row;
        }
    }
}
