/*
 * Renders the MoreItem values as single text rows, reusing a recycled row or inflating item_more
 * and setting the item's label resource.
 */
package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.com.telbevio.R;

public class MoreAdapter extends ArrayAdapter<MoreFragment.MoreItem> {
	
	public final LayoutInflater inflater;

	public MoreAdapter(Context context, List<MoreFragment.MoreItem> items) {
		// Passing 0 as the resource is fine because getView inflates its own layout and never uses
		// the base class's row.
		super(context, 0, items);
		
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_more, parent, false);
		}
		
		// The item_more root must itself be a TextView, since the whole row is cast to one.
		TextView textView = (TextView) convertView;
		
		MoreFragment.MoreItem item = getItem(position);
		textView.setText(item.stringRes);
		
		return convertView;
	}
}
