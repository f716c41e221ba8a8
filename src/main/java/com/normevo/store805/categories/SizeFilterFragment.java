/*
 * onCreateView fills the size list and a boolean array of the same length, then binds the list to
 * SizeAdapter, which reads both by row position. Each row is inflated once, stores a holder as its
 * tag, and gets one click listener that saves the tick at the holder's current position. getView
 * updates that position on every bind, so the list and array must stay the same length.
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
 * Lists sizes with checkboxes from a fixed sample list. Tapping a checkbox shows a toast; the
 * ticks filter nothing.
 */
public class SizeFilterFragment extends Fragment {
	
	Context context = null;
	private ArrayList<String> sizes = null;
	/** The ticks, by row position; a recycled row takes the tick of the row it now shows. */
	private boolean[] checked = null;
	SizeAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_filter, container, false); // uses this layout to inflate the view
		context = getActivity();
		
		// loading dummy data
		sizes = new ArrayList<String>();
		sizes.add("28 (1)");
		sizes.add("30 (8)");
		sizes.add("32 (58)");
		sizes.add("34 (16)");
		sizes.add("36 (12)");
		sizes.add("38 (18)");
		sizes.add("40 (36)");

		// Seven sizes give seven ticks, all false until clicked.
		checked = new boolean[sizes.size()];

		adapter = new SizeAdapter(getActivity());
		ListView lv = (ListView) rootView.findViewById(R.id.listView_filter);
		lv.setAdapter(adapter);
		
		return rootView;
	}
	
	private class SizeAdapter extends ArrayAdapter<String>
	{

		public SizeAdapter(Context context) {
			// Row count comes from the shared sizes list; the rows themselves are built in
			// getView.
			super(context, R.layout.filter_list_row, sizes);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
	    	View vi=convertView;
			SizeViewHolder holder;
			
	    	if(convertView==null)
	    	{
	    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
		      	vi=inflater.inflate(R.layout.filter_list_row, null);
		      	holder=new SizeViewHolder();
	            holder.label =(TextView)vi.findViewById(R.id.textView_filter);
	            holder.checkBox =(CheckBox)vi.findViewById(R.id.checkBox_filter);
	            vi.setTag(holder);

	            // The listener uses the holder's position at click time, so after recycling it
	            // updates the row now on screen.
	            final SizeViewHolder rowHolder = holder;
	            holder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checked[rowHolder.position] = ((CheckBox) v).isChecked();
						Toast.makeText(context, "" + v.getTag().toString() + " selected", Toast.LENGTH_LONG).show();
						
					}
				});

	        }
	        else
	        	holder=(SizeViewHolder) vi.getTag();
	    	
	    	String size = sizes.get(position);
	    	
	        holder.label.setText(size);
	        // The tag carries the label that the click toast shows.
	        holder.checkBox.setTag(size);
	        holder.position = position;
	        // setChecked does not call the click listener, so restoring the tick here leaves
	        // checked unchanged.
	        holder.checkBox.setChecked(checked[position]);
	        
	        
	    	return vi;
		}
		
		private class SizeViewHolder {
			TextView label;
			CheckBox checkBox;
			int position;
		}
		
	}

}
