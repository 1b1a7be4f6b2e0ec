/*
 * Binds MyService_item records to list rows in the same way as the favorites list. getView
 * inflates a row only when none is recycled, caches its five TextViews in a ViewHolder kept as the
 * row's tag, and fills them from the item at the given position: addresses, entry time, group
 * name, and price joined with its currency.
 */
package com.welnovo.my_services;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syritro.cammeo.rs.R;

public class MyServiceAdapter extends ArrayAdapter<MyService_item>{
    Context context; 
    int layoutResourceId;    
    MyService_item data[] = null;
    
    public MyServiceAdapter(Context context, int layoutResourceId, MyService_item[] data) {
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
            // The context must be an Activity, or this cast throws on the first inflate.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ViewHolder();
            // These ids use the lay_favorite_ prefix, so whatever layout is passed in must contain
            // all five of them, or findViewById returns null and setText throws below.
            holder.from_address = (TextView)row.findViewById(R.id.lay_favorite_from_address);
            holder.to_address = (TextView)row.findViewById(R.id.lay_favorite_to_address);
            holder.group_name = (TextView)row.findViewById(R.id.lay_favorite_group_name);
            holder.time_entered = (TextView)row.findViewById(R.id.lay_favorite_time_entered);
            holder.price = (TextView)row.findViewById(R.id.lay_favorite_price);
            
            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)row.getTag();
        }
        
        MyService_item dataItem = data[position];
        holder.from_address.setText(dataItem.from_address + " " + dataItem.from_house_no + ", " + dataItem.from_city);
        // An empty destination clears the view so a recycled row does not keep the previous text;
        // a to_house_no of "0" is left out, and a null to_address throws.
        if(dataItem.to_address.equals(""))
        	holder.to_address.setText("");
        else
        	holder.to_address.setText(dataItem.to_address + " " + (dataItem.to_house_no.equals("0") ? "" : dataItem.to_house_no) + ", " + dataItem.to_city);
        holder.time_entered.setText(dataItem.time_entered);
        holder.group_name.setText(dataItem.group_name);
        // Price and currency are joined with a space, e.g. "12.50" and "EUR" give "12.50 EUR".
        holder.price.setText(dataItem.price + " " + dataItem.currency);
        
        return row;
    }
    
    /**
     * Holds the five TextViews found once per inflated row.
     */
    static class ViewHolder
    {
        TextView from_address;        
        TextView to_address;        
        TextView time_entered;        
        TextView group_name;        
        TextView price;        
        
    }
}
