/*
 * Adapter for sidebar menu items with two row kinds: buttons use the default ArrayAdapter row and
 * carry an icon, while every other type is drawn as a title separator. Only button rows are
 * clickable. Titles and icon URIs are keys resolved through StringManager on each bind.
 */
package com.tallera.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.application.AppMenu;
import com.tallera.android.lib.application.ItemType;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.strings.StringManager;

import java.util.List;

public class MenuItemAdapter extends ArrayAdapter<AppMenu.MenuItem> {

	public MenuItemAdapter(Context context, List<AppMenu.MenuItem> objects) {

		super(context, R.layout.sidebar_menuitem, android.R.id.text1, objects);
	}

	@Override
	public int getViewTypeCount() {

		// There is one view type per ItemType, so recycled rows always match their layout; the
		// type values are ordinals in the range 0 to count−1.
		return ItemType.values().length;
	}

	@Override
	public int getItemViewType(int position) {

		return getItem(position).getType().ordinal();
	}

	@Override
	public boolean areAllItemsEnabled() {

		// Returning false makes the ListView ask isEnabled for each row, which keeps separators
		// unclickable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == ItemType.BUTTON.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated only when nothing is recycled; a recycled view already has the
		// right layout because view types are keyed by ItemType.
		if (convertView == null) {

			if (getItemViewType(position) == ItemType.BUTTON.ordinal()) { //Button

				convertView = super.getView(position, convertView, parent);

			} else { //Title separator

				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.sidebar_titleseparator, parent, false);
			}
		}
		
		if (getItemViewType(position) == ItemType.BUTTON.ordinal()) { //button
			ImageView icon = (ImageView) convertView.findViewById(R.id.iconView);
			String uri = StringManager.getInstance().getString(getItem(position).getIcon());
			// The icon is loaded asynchronously on every bind, including for recycled rows.
			MiscMethods.startTask(new LoadIconTask(getContext(), uri, icon, null));
		}

		// Both row layouts must contain android.R.id.text1, because the title is set on every row
		// kind.
		TextView view = (TextView) convertView.findViewById(android.R.id.text1);
		view.setText(StringManager.getInstance().getString(getItem(position).getTitle()));

		return convertView;
	}
}
