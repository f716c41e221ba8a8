/*
 * onCreateView fills a label list and a boolean array of the same length, then binds the list to
 * ColorAdapter, which reads the label, the tick and a swatch colour by row position. Each row view
 * is inflated once and keeps a holder in its tag. Its single click listener writes the tick back
 * through the holder's current position, which getView resets on every bind. colorValues is
 * indexed by the same positions as colorNames, so the two must stay the same length.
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
 * Lists colour names with checkboxes from a fixed sample list. Tapping a checkbox shows a toast;
 * the ticks filter nothing.
 */
public class ColorFilterFragment extends Fragment {
	
	Context context = null;
	private ArrayList<String> colorNames = null;
	/** The ticks, by row position; a recycled row takes the tick of the row it now shows. */
	private boolean[] checked = null;
	ColorAdapter adapter = null;
	/**
	 * Swatch colours matched to colorNames by index; both have seven entries, and a name added
	 * without a colour makes getView throw for that row.
	 */
	int[] colorValues = new int[]{ 0xFFFFFF66, 0xFFFF9900, 0xFFFF0000, 0xFFA9A9A9, 0xFF00FF00, 0xFF0000FF, 0xFF800080};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_filter, container, false); // uses this layout to inflate the view
		context = getActivity();
		
		// loading dummy data
		colorNames = new ArrayList<String>();
		colorNames.add("Yellow (1)");
		colorNames.add("Orange (8)");
		colorNames.add("Red (58)");
		colorNames.add("Charcoal (16)");
		colorNames.add("Green (12)");
		colorNames.add("Blue (182)");
		colorNames.add("Purple (36)");
		// Built after the last label is added, so there is one tick per row, seven here.
		checked = new boolean[colorNames.size()];

		adapter = new ColorAdapter(getActivity());
		ListView lv = (ListView) rootView.findViewById(R.id.listView_filter);
		lv.setAdapter(adapter);
		
		return rootView;
	}
	
	private class ColorAdapter extends ArrayAdapter<String>
	{

		public ColorAdapter(Context context) {
			// The adapter shares the colorNames list, so its row count follows that list.
			super(context, R.layout.filter_list_row, colorNames);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
	    	View vi=convertView;
			ColorViewHolder holder;
			
	    	if(convertView==null)
	    	{
	    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
		      	vi=inflater.inflate(R.layout.filter_list_row, null);
		      	holder=new ColorViewHolder();
	            holder.label =(TextView)vi.findViewById(R.id.textView_filter);
	            holder.checkBox =(CheckBox)vi.findViewById(R.id.checkBox_filter);
	            holder.colorView = vi.findViewById(R.id.view_color);
	            vi.setTag(holder);

	            // The swatch is made visible once, at inflation; a recycled row keeps it visible
	            // because every row here comes from this adapter.
	            holder.colorView.setVisibility(View.VISIBLE);

	            final ColorViewHolder rowHolder = holder;
	            holder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Reads rowHolder.position when clicked, so a recycled row writes to the
						// entry it currently shows.
						checked[rowHolder.position] = ((CheckBox) v).isChecked();
						Toast.makeText(context, "" + v.getTag().toString() + " selected", Toast.LENGTH_LONG).show();
						
					}
				});

	        }
	        else
	        	holder=(ColorViewHolder) vi.getTag();
	    	
	    	String color = colorNames.get(position);

	    	
	        holder.label.setText(color);
	        holder.checkBox.setTag(color);
	        // Set on every bind, because a recycled row still carries the previous row's colour.
	        holder.colorView.setBackgroundColor(colorValues[position]);
	        holder.position = position;
	        // setChecked does not trigger the click listener, so rebinding never writes to
	        // checked.
	        holder.checkBox.setChecked(checked[position]);
	        
	        
	    	return vi;
		}
		
		private class ColorViewHolder {
			TextView label;
			CheckBox checkBox;
			View colorView;
			int position;
		}
		
	}

}
