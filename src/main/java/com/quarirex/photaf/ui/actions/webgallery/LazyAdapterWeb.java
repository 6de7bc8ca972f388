/*
 * Backs the gallery list with rows of string pairs. Index 0 is the identifier, used both as the
 * loader path and as the image view's tag, and index 1 is the caption shown as text. getView
 * recycles row views through a holder stored in the view's tag, then hands the image to its own
 * ImageLoaderWeb, which fills it asynchronously. addMoreItems appends a fetched page and refreshes
 * the list.
 */
package com.quarirex.photaf.ui.actions.webgallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.photaf.utils.Debug;

import java.util.ArrayList;

import obg1.PhotafPro.R;

public class LazyAdapterWeb extends BaseAdapter
{

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    public static class ViewHolder
    {
        public TextView text;
        public ImageView image;
    }

    /**
     * Each entry must hold at least two strings, since index 0 and index 1 are both read.
     */
    public ArrayList<String[]> mData = new ArrayList<String[]>();

    private LayoutInflater mInflater = null;
    public ImageLoaderWeb mImageLoader;

    public LazyAdapterWeb(Context context, String[][] paFileDescriptions)
    {
        for (int i = 0; i < paFileDescriptions.length; i++)
            mData.add(paFileDescriptions[i]);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = new ImageLoaderWeb(context);
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the row data.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Replaces both fields with the same text, so the identifier changes as well; out-of-range
     * positions are ignored.
     */
    public void updateText(int position, String text)
    {
        if (position >= 0 && position < mData.size())
            mData.set(position, new String[]
            { text, text });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Debug.d("getView called");

        ViewHolder holder;

        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.image = (ImageView) convertView.findViewById(R.id.image);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        holder.text.setText(mData.get(position)[1]);

        // Set before displayImage so the loader's worker can compare it with the finished request
        // and skip stale results.
        holder.image.setTag(mData.get(position)[0]);

        mImageLoader.displayImage(mData.get(position)[0], holder.image);
        return convertView;
    }

    /**
     * Add more items to the adapter.
     */
    public void addMoreItems(String[][] more)
    {
        synchronized (this)
        {
            for (int i = 0; i < more.length; i++)
                mData.add(more[i]);

            notifyDataSetChanged();
        }
    }
}
