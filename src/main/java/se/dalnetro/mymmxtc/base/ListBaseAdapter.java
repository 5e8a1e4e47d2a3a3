/*
 * Base adapter for list views backed by a List. It reports size and items from the list, inflates
 * the row layout only when no recycled view is supplied, and hands each row to the subclass's
 * getItemView to fill in.
 */
package se.dalnetro.mymmxtc.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class ListBaseAdapter extends BaseAdapter {
    protected List list;
    private int layoutId;
    private LayoutInflater layoutInflator;

    public ListBaseAdapter(Context context, int resourceId, List items){
        layoutId = resourceId;
        list = items;
        layoutInflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView still holds an earlier row's content, so getItemView must set
        // every field.
        if(convertView==null)
            convertView= layoutInflator.inflate(layoutId, parent, false);

        return getItemView(position, convertView, parent);
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

}
