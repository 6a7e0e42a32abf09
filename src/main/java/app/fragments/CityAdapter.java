/*
 * Adapts a list of city name strings for list views by inflating the item_city layout for each new
 * row and reusing recycled rows. The inflated root view is cast to a TextView and given the string
 * at the row's position.
 */
package app.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ua.com.telbevio.R;

public class CityAdapter extends ArrayAdapter<String> {
    public LayoutInflater inflater;

    public CityAdapter(Context context, List<String> cities) {
        // The layout root must itself be a TextView, because getView casts the whole inflated row
        // to one.
        super(context, R.layout.item_city, 0, cities);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is supplied; recycled rows just get
            // new text.
            convertView = inflater.inflate(R.layout.item_city, parent, false);
            Drawable bgDrawable = convertView.getBackground();
            if (bgDrawable instanceof BitmapDrawable) {
            } else if (bgDrawable instanceof GradientDrawable) {
            }
        }
        ((TextView) convertView).setText(getItem(position));
        return convertView;
    }
}
