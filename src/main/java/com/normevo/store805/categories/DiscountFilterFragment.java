/*
 * onCreateView fills the tier list and a boolean array of the same length, then binds the list to
 * DiscountAdapter, which reads both by row position. Rows are inflated once, keep a holder in
 * their tag, and carry one click listener that stores the tick at the holder's current position.
 * getView refreshes that position on each bind, so the array has to match the list's length for as
 * long as the adapter is used.
 */
package com.normevo.store805.categories;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.normevo.store805.R;

import java.util.ArrayList;

/**
 * Lists discount tiers with checkboxes from a fixed sample list. Tapping a checkbox shows a toast;
 * the ticks filter nothing.
 */
public class DiscountFilterFragment extends Fragment {
	
	Context context = null;
	private ArrayList<String> discounts = null;
	/** The ticks, by row position; a recycled row takes the tick of the row it now shows. */
	private boolean[] checked = null;
	DiscountAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_filter, container, false); // uses this layout to inflate the view
		context = getActivity();
		
		// loading dummy data
		discounts = new ArrayList<String>();
		discounts.add("25% off (10)");
		discounts.add("40% off (8)");
		discounts.add("50% off (58)");
		discounts.add("75% off (16)");
		
		// Four tiers give four ticks, indexes 0 to 3, all false at first.
		checked = new boolean[discounts.size()];

		adapter = new DiscountAdapter(getActivity());
		ListView lv = (ListView) rootView.findViewById(R.id.listView_filter);
		lv.setAdapter(adapter);
		
		return rootView;
	}
	
	private class DiscountAdapter extends ArrayAdapter<String>
	{

		public DiscountAdapter(Context context) {
			// The base adapter counts rows from the shared discounts list; row views come from
			// getView below.
			super(context, R.layout.filter_list_row, discounts);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
	    	View vi=convertView;
			DiscountViewHolder holder;
			
	    	if(convertView==null)
	    	{
	    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
		      	vi=inflater.inflate(R.layout.filter_list_row, null);
		      	holder=new DiscountViewHolder();
	            holder.label =(TextView)vi.findViewById(R.id.textView_filter);
	            holder.checkBox =(CheckBox)vi.findViewById(R.id.checkBox_filter);
	            vi.setTag(holder);

	            // A final copy is needed for the anonymous listener, which reads the holder's
	            // position only when clicked.
	            final DiscountViewHolder rowHolder = holder;
	            holder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checked[rowHolder.position] = ((CheckBox) v).isChecked();
						// The toast text is the checkbox tag, which holds the row's label.
						Toast.makeText(context, "" + v.getTag().toString() + " selected", Toast.LENGTH_LONG).show();
						
					}
				});

	        }
	        else
	        	holder=(DiscountViewHolder) vi.getTag();
	    	
	    	String discount = discounts.get(position);
	    	
	        holder.label.setText(discount);
	        holder.checkBox.setTag(discount);
	        holder.position = position;
	        // setChecked fires no click listener, so this only shows the stored tick and changes
	        // nothing in checked.
	        holder.checkBox.setChecked(checked[position]);
	        
	        
	    	return vi;
		}
		
		private class DiscountViewHolder {
			TextView label;
			CheckBox checkBox;
			int position;
		}
		
	}

}
