/*
 * Feeds a list of custom groups from an ordered name-to-id map. A key array kept in map order
 * gives each position its name. Each row shows the name, tags its delete and off buttons with the
 * group name and id under resource-id keys for the shared click listener, and shows the check mark
 * and off button only on the row whose name equals customGroupName. Replacing or removing data
 * rebuilds the key array and refreshes the list.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import jp.co.dorlatia.ekubostore.android.ekuboreader.R;

public class BookShelfGroupArrayAdapter extends ArrayAdapter<String> {

	private int layoutId;
	private LayoutInflater inflater;
	/**
	 * Must stay in step with keys, because getCount uses the map size while getItem indexes the
	 * array.
	 */
	private LinkedHashMap<String, Integer> items;
	private String[] keys;
	private View.OnClickListener clickListener;
	private String customGroupName;
	/**
	 * One shared static map stands in for null input and is cleared on every such use.
	 */
	private static final LinkedHashMap<String,Integer> EMPTY_ITEMS = new LinkedHashMap<String, Integer>();

	/**
	 * These tag keys are string resource ids, so each tag key is an app resource id as
	 * View.setTag(int, Object) requires.
	 */
	public static int KEY_TAG_CONTENT_ID = R.string.bshy_bookshelf_list_key_content_id;

	public static int KEY_TAG_SELECT_CUSTOM_GROUP_ID = R.string.bshy_bookshelf_group_key_select_id;
	public static int KEY_TAG_EDIT_CUSTOM_GROUP_ID = R.string.bshy_bookshelf_group_key_edit_id;
	public static int KEY_TAG_SELECT_CUSTOM_GROUP_NAME = R.string.bshy_bookshelf_group_key_select_name;
	public static int KEY_TAG_EDIT_CUSTOM_GROUP_NAME = R.string.bshy_bookshelf_group_key_edit_name;


	public BookShelfGroupArrayAdapter(Context context, int layoutId,
			LinkedHashMap<String, Integer> items, View.OnClickListener listener) {
		// No backing list is passed to the superclass, so count, item and id all come from the
		// overrides below.
		super(context, layoutId);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
		this.items = items;
		// Snapshots the keys in insertion order. For example, {A=1, B=2} gives keys [A, B], so
		// position 1 is B.
		this.keys = items.keySet().toArray(new String[items.size()]);
		this.clickListener = listener;
	}

	public BookShelfGroupArrayAdapter(Context context, int layoutId,
			LinkedHashMap<String, Integer> items, View.OnClickListener listener, String customName) {
		this(context,layoutId,items,listener);
		this.customGroupName = customName;
	}

	public void notifyDataSetChanged(LinkedHashMap<String, Integer> items) {
		// A null map becomes the shared empty map, so getCount returns 0 and getView is not asked
		// for rows.
		if(items == null){
			items = EMPTY_ITEMS;
			items.clear();
		}
		this.items = items;
		this.keys = items.keySet().toArray(new String[items.size()]);
		super.notifyDataSetChanged();
	}

	@Override
	public String getItem(int position)
	{
		// The position must lie in 0 to getCount()-1, or the array access throws.
		return keys[position];
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCustomGroupName(String groupName){
		customGroupName = groupName;
	}

	public void remove(int position) {
		// Positions out of range are ignored. For items {A=1, B=2, C=3}, remove(1) copies the map,
		// drops B, and rebinds to {A=1, C=3} with keys [A, C], so the map passed in earlier is
		// left as it was.
		if(position>=0&&position<getCount()){
			LinkedHashMap<String, Integer> remaining = new LinkedHashMap<String, Integer>(items);
			remaining.remove(getItem(position));
			notifyDataSetChanged(remaining);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String key = getItem(position);
		View view = convertView;
		ViewHolder holder = null;
		// A recycled row reuses the holder stored in its tag, so finding the child views happens
		// only once per inflated view.
		if (view == null) {
			view = inflater.inflate(layoutId, null);
			holder = new ViewHolder();
			holder = setViewWidget(holder, view);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)view.getTag();
		}
		setParameter(holder,key);
		// Stores the group name on the row under a separate key, next to the holder tag.
		view.setTag(R.string.bshy_bookshelf_group_key_group, key);
		return view;
	}

	private ViewHolder setViewWidget(ViewHolder holder, View v){
		holder.deleteButton = (ImageView) v.findViewById(R.id.bshy_bookshelf_list_group_deleteButton);
		holder.offButton = (ImageView) v.findViewById(R.id.bshy_bookshelf_list_group_off);
		holder.checkImage = (ImageView)v.findViewById(R.id.bshy_bookshelf_list_group_check);
		holder.titleText = (TextView) v.findViewById(R.id.bshy_bookshelf_list_group_title);
		return holder;
	}

	/**
	 * Runs for every row, recycled ones included, so each tag and visibility is set again and
	 * nothing from the previous key remains.
	 */
	private ViewHolder setParameter(ViewHolder holder,String key) {

		if(holder.titleText != null)
			holder.titleText.setText(key);

		if(holder.deleteButton != null) {
			holder.deleteButton.setOnClickListener(clickListener);
			holder.deleteButton.setTag(KEY_TAG_EDIT_CUSTOM_GROUP_NAME,key);
			holder.deleteButton.setTag(KEY_TAG_EDIT_CUSTOM_GROUP_ID, items.get(key));
		}

		if(holder.offButton != null){
			holder.offButton.setOnClickListener(clickListener);
			holder.offButton.setTag(KEY_TAG_SELECT_CUSTOM_GROUP_NAME, key);
			holder.offButton.setTag(KEY_TAG_SELECT_CUSTOM_GROUP_ID, items.get(key));
		}

		if(holder.checkImage != null){
			// INVISIBLE hides the check mark and off button on rows that don't match but keeps
			// their space, so every row lines up the same way.
			if(customGroupName != null && key.equals(customGroupName)){
				holder.checkImage.setVisibility(ImageView.VISIBLE);
				holder.offButton.setVisibility(ImageView.VISIBLE);
			}else{
				holder.checkImage.setVisibility(ImageView.INVISIBLE);
				holder.offButton.setVisibility(ImageView.INVISIBLE);
			}
		}
		return holder;
	}


	/**
	 * Caches a row's child views; a view that is missing in the layout stays null and its step in
	 * setParameter is skipped.
	 */
	private class ViewHolder {
		public ImageView deleteButton;
		public ImageView offButton;
		public ImageView checkImage;
		public TextView titleText;
	}
}
