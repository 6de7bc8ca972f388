/*
 * Backs a list with rows of two strings: index 0 is an image id handed to ImageLoaderWeb, index 1
 * is the caption text. Each row's ImageView is tagged with its id before display, so after
 * recycling the loader only posts a bitmap into a view still showing that id.
 */
package obg1.PhotafPro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarirex.photaf.utils.Debug;

import java.util.ArrayList;

public class LazyAdapterWeb extends BaseAdapter {

	private Context m_Context;
	public ArrayList<String[]> m_Data = new ArrayList<String[]>();
	/**
	 * Static, so every adapter shares one inflater and each constructor overwrites it.
	 */
	private static LayoutInflater m_Inflater = null;
	public ImageLoaderWeb m_ImageLoader;
	
	public LazyAdapterWeb(Context context, String[][] d){
		//context and data
		m_Context = context;
		for(int i=0; i < d.length; i++){
			m_Data.add(d[i]);
		}
		// layout inflater to take care of our layouts
		m_Inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// image loader
		m_ImageLoader = new ImageLoaderWeb(m_Context.getApplicationContext());
	}
	
	public int getCount(){
		return m_Data.size();
	}

	public Object getItem(int position) {
		// Returns the position, not the row array; row data is read from m_Data.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void updateText(int position, String text){
		if(position >= 0 && position < m_Data.size()){
			// Puts the text in both slots, so the row's image id also becomes that text.
			m_Data.set(position, new String[]{text, text});
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		Debug.d("getView called");
		View vi = convertView;
		ViewHolder holder;
		if(convertView == null){
			vi = m_Inflater.inflate(R.layout.item, null);
			holder = new ViewHolder();
			
			holder.text = (TextView) vi.findViewById(R.id.text);
			holder.image = (ImageView) vi.findViewById(R.id.image);
		
			vi.setTag(holder);
		}
		else{
			holder = (ViewHolder)vi.getTag();
		}
		
		holder.text.setText(m_Data.get(position)[1]);
		// Must come before displayImage, whose loader thread compares this tag with the queued id
		// to drop results meant for a row this view no longer shows.
		holder.image.setTag(m_Data.get(position)[0]);
		m_ImageLoader.displayImage(m_Data.get(position)[0], m_Context, holder.image);
		return vi;
	}

	public static class ViewHolder{
		/** TextView for text description */
		public TextView text;
		/** ImageView for image */
		public ImageView image;
	}
	
	public synchronized void addMoreItems(String[][] loadFileNames){
		for(int i=0; i < loadFileNames.length; i++){
			m_Data.add(loadFileNames[i]);
		}
		notifyDataSetChanged();
	}
}
