/*
 * Binds an array of Favorites_item records to list rows. getView inflates the row layout only when
 * no recycled view is offered, keeps the row's three TextViews in a ViewHolder stored as the row's
 * tag, then fills them from the item at the requested position. The pickup line always joins
 * address, house number and city; the destination line is built only when a destination address is
 * present.
 */
package com.welnovo.favorites;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.cammeo.rs.R;

public class FavoritesAdapter extends ArrayAdapter<Favorites_item>{
    Context context; 
    int layoutResourceId;    
    Favorites_item data[] = null;
    
    public FavoritesAdapter(Context context, int layoutResourceId, Favorites_item[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        
        if(row == null)
        {
            // The cast needs the adapter's context to be an Activity; any other Context makes the
            // first inflate throw ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ViewHolder();
            holder.from_address = (TextView)row.findViewById(R.id.lay_favorite_from_address);
            holder.to_address = (TextView)row.findViewById(R.id.lay_favorite_to_address);
            holder.group_name = (TextView)row.findViewById(R.id.lay_favorite_group_name);
            
            row.setTag(holder);
        }
        else
        {
            // A recycled row already carries the ViewHolder set when it was first inflated, so no
            // findViewById lookups are repeated.
            holder = (ViewHolder)row.getTag();
        }
        
        Favorites_item dataItem = data[position];
        holder.from_address.setText(dataItem.from_address + " " + dataItem.from_house_no + ", " + dataItem.from_city);
        // to_address must not be null or equals throws. An empty value clears the view so a
        // recycled row does not keep the previous item's destination. A house number of "0" is
        // dropped, e.g. "Main", "0", "Town" shows as "Main , Town".
        if(dataItem.to_address.equals(""))
        	holder.to_address.setText("");
        else
        	holder.to_address.setText(dataItem.to_address + " " + (dataItem.to_house_no.equals("0") ? "" : dataItem.to_house_no) + ", " + dataItem.to_city);
        holder.group_name.setText(dataItem.group_name);
        
        return row;
    }
    
    /**
     * Caches the row's TextViews so scrolling reuses them instead of searching the view tree for
     * every row.
     */
    static class ViewHolder
    {
        TextView from_address;        
        TextView to_address;        
        TextView group_name;        
    }
}
