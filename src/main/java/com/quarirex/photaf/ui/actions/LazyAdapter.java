/*
 * Backs a list of folder names. Each row inflates the item layout once and then reuses it, sets
 * the name as its text, tags the row's image with the name and asks the single shared ImageLoader
 * to fill it. updateText changes a name in place, and the change shows the next time getView runs
 * for that row.
 */
package com.quarirex.photaf.ui.actions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import obg1.PhotafPro.R;

/**
 * Rows of saved panorama folders: the folder name as text and its thumbnail through ImageLoader.
 */
public class LazyAdapter extends BaseAdapter
{
    /**
     * The caller's array is held, not copied, so updateText writes into it and both the count and
     * the rows follow its current contents.
     */
    private String[] mFolderNames;
    private LayoutInflater mInflater;
    public ImageLoader mImageLoader;

    public LazyAdapter(Context context, String[] folderNames)
    {
        mFolderNames = folderNames;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One loader per adapter, used by every row; it is public so callers can reach it.
        mImageLoader = new ImageLoader();
    }

    @Override
    public int getCount()
    {
        return mFolderNames.length;
    }

    @Override
    public Object getItem(int position)
    {
        return mFolderNames[position];
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the position, so ids stay stable only while the array keeps its order.
        return position;
    }

    public void updateText(int position, String text)
    {
        // Out-of-range positions, negatives included, are ignored and not thrown.
        if (position >= 0 && position < mFolderNames.length)
            mFolderNames[position] = text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is; the inflated layout must contain both the text view
        // and the image view.
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.item, null);

        ((TextView) convertView.findViewById(R.id.text)).setText(mFolderNames[position]);
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        // The loader shows the result only while the tag still names this folder.
        image.setTag(mFolderNames[position]);
        mImageLoader.displayImage(mFolderNames[position], image);
        return convertView;
    }
}
