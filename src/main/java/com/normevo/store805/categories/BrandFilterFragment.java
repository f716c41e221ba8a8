/*
 * onCreateView fills a label list and a boolean array of the same length, then binds the list to
 * BrandAdapter, which reads both by row position. Each row view is inflated once and keeps a
 * holder in its tag. It also gets one click listener tied to that holder, and the listener writes
 * the tick back through the holder's current position, which getView resets on every bind. The
 * array must therefore be built after the list is complete and must keep its length.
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
 * Lists brand names with checkboxes from a fixed sample list. Tapping a checkbox shows a toast;
 * the ticks filter nothing.
 */
public class BrandFilterFragment extends Fragment {
	
	Context context = null;
	private ArrayList<String> brands = null;
	/** The ticks, by row position; a recycled row takes the tick of the row it now shows. */
	private boolean[] checked = null;
	BrandAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_filter, container, false); // uses this layout to inflate the view
		context = getActivity();
		
		// loading dummy data
		brands = new ArrayList<String>();
		brands.add("Aspen (11)");
		brands.add("Adidas original (8)");
		brands.add("Adian (58)");
		brands.add("Aveiro (16)");
		brands.add("Baywatch (12)");
		brands.add("Casio (182)");
		brands.add("Cat (36)");

		brands.add("Aspen (11)");
		brands.add("Adidas original (8)");
		brands.add("Adian (58)");
		brands.add("Aveiro (16)");
		brands.add("Baywatch (12)");
		brands.add("Casio (182)");
		brands.add("Cat (36)");
		brands.add("Cat (36)");
		brands.add("Cat (36)");
		brands.add("Cat (36)");
		brands.add("Cat (36)");
		brands.add("Cat (36)");
		brands.add("Cat (36)");
		// Twenty labels are added, duplicates included, so this holds twenty ticks at indexes 0 to
		// 19. Identical labels such as the repeated "Cat (36)" still tick separately, because
		// ticks are keyed by position, not by text.
		checked = new boolean[brands.size()];

		adapter = new BrandAdapter(getActivity());
		ListView lv = (ListView) rootView.findViewById(R.id.listView_filter);
		lv.setAdapter(adapter);
		
		return rootView;
	}
	
	private class BrandAdapter extends ArrayAdapter<String>
	{

		public BrandAdapter(Context context) {
			// The adapter shares the brands list, so its row count follows that list; getView
			// below builds every row itself.
			super(context, R.layout.filter_list_row, brands);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
	    	View vi=convertView;
			BrandViewHolder holder;
			
	    	if(convertView==null)
	    	{
	    		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		
		      	vi=inflater.inflate(R.layout.filter_list_row, null);
		      	holder=new BrandViewHolder();
	            holder.label =(TextView)vi.findViewById(R.id.textView_filter);
	            holder.checkBox =(CheckBox)vi.findViewById(R.id.checkBox_filter);
	            vi.setTag(holder);

	            // The listener reads rowHolder.position at click time, not when it is created, so
	            // after the row is recycled it writes to the entry the row now shows.
	            final BrandViewHolder rowHolder = holder;
	            holder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						checked[rowHolder.position] = ((CheckBox) v).isChecked();
						// The checkbox tag is the row's label, set on each bind below.
						Toast.makeText(context, "" + v.getTag().toString() + " selected", Toast.LENGTH_LONG).show();
						
					}
				});

	        }
	        else
	        	holder=(BrandViewHolder) vi.getTag();
	    	
	    	String brand = brands.get(position);
	    	
	        holder.label.setText(brand);
	        holder.checkBox.setTag(brand);
	        holder.position = position;
	        // setChecked does not fire the click listener, so restoring the tick here writes
	        // nothing back to checked.
	        holder.checkBox.setChecked(checked[position]);
	        
	        
	    	return vi;
		}
		
		private class BrandViewHolder {
			TextView label;
			CheckBox checkBox;
			int position;
		}
		
	}

}
