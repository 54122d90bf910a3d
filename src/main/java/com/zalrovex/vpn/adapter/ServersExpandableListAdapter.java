/*
 * Backs an expandable list where each group is a country with a flag URL and its children are that
 * country's servers. Children are found by using the group's country name as a key into
 * _listDataChild, so whoever mutates these public fields must keep the two in step. Group rows
 * show the flag, an up or down arrow for the expanded state and the country name; child rows show
 * the server name. Both highlight the first case-insensitive match of the search text, with a
 * different background value for groups than for children.
 */
package com.zalrovex.vpn.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrovex.vpn.model.ServerWithLatency;
import com.squareup.picasso.Picasso;

import free.snowd.vpn.R;

import java.util.HashMap;
import java.util.List;

public class ServersExpandableListAdapter extends BaseExpandableListAdapter {
	private Context _context;
	/**
	 * Group order comes from this list, and group positions index into it directly.
	 */
	public List<CountryItem> _countryList; // header titles
	// child data in format of header title, child title
	public HashMap<String, List<ServerWithLatency>> _listDataChild;
	/**
	 * Starts empty, so nothing is highlighted until setSearchText gets a non-empty value; a redraw
	 * is still needed after changing it.
	 */
	private String searchText = "";
	
	public ServersExpandableListAdapter(Context context,
			List<CountryItem> countryList,
			HashMap<String, List<ServerWithLatency>> listChildData) {
		this._context = context;
		this._countryList = countryList;
		this._listDataChild = listChildData;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		String key = this._countryList.get(groupPosition).getCountry();
		return this._listDataChild.get(key).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child and group ids are plain positions, matching hasStableIds returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final ServerWithLatency item = (ServerWithLatency) getChild(groupPosition, childPosition);
		final String name = item.serverName;
		final String latency = String.valueOf(item.serverLatency);
		final String msPostfix = _context.getString(R.string.ms_postfix);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.country_servers_list_item, null);
		}
		


		TextView serverNameTV = convertView.findViewById(R.id.serverCityName);
		// Initialize a new Spannable
		final Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(name);


		// Example: name "Frankfurt" with search "furt" matches lowercase "frankfurt" at index 5,
		// so the span covers [5, 9).
		if (searchText != null && !searchText.isEmpty() && name.toLowerCase().contains(searchText.toLowerCase()))
		{
			// Apply spans to the Spannable from starting position to ending position
			int start = name.toLowerCase().indexOf (searchText.toLowerCase());
			int end = start + searchText.length();
			wordToSpan.setSpan(
					new BackgroundColorSpan(0xf54f5f00),
					start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);


		}
		// Display TextView text with colored spans
		serverNameTV.setText(wordToSpan);
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String key = this._countryList.get(groupPosition).getCountry();
		return this._listDataChild.get(key).size();	
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._countryList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this._countryList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this._context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_location_country_group, null);
		}

		setupCountryText(convertView, groupPosition);

		setupCountryFlag(convertView, groupPosition);

		setupShowHideBtn(convertView, isExpanded);


		return convertView;
	}

	private void setupShowHideBtn(final View convertView, final boolean isExpanded) {
		final ImageView showHideBtn = convertView.findViewById(R.id.show_hide_btn);
		// The arrow points up while the group is open and down while it is closed. It is set on
		// every bind because the view may be recycled.
		if (isExpanded) showHideBtn.setImageResource(R.drawable.ic_arrow_up_white);
		else showHideBtn.setImageResource(R.drawable.ic_arrow_down_white);
	}

	private void setupCountryFlag(final View convertView, final int groupPosition) {
		final String flagPath = ((CountryItem)getGroup(groupPosition)).getFlag();
		final ImageView imgView = convertView.findViewById(R.id.flag_image);
		// A null flag path shows the placeholder, and a load still pending for a recycled row is
		// cancelled. Otherwise the placeholder shows while Picasso loads.
		if (flagPath != null) {
			Picasso.with(_context)
					.load(flagPath)
					.placeholder(R.drawable.ic_flag_placeholder)
					.into(imgView);
		} else {
			Picasso.with(_context).cancelRequest(imgView);
			imgView.setImageResource(R.drawable.ic_flag_placeholder);
		}
	}

	private void setupCountryText(final View convertView, final int groupPosition) {
		final TextView tv = convertView.findViewById(R.id.country_tv);
		tv.setText(createSpanText(groupPosition));
	}

	private Spannable createSpanText(int groupPosition) {
		final String countryName = ((CountryItem)getGroup(groupPosition)).getCountry();
		// Initialize a new Spannable
		final Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(countryName);


		// Same first-match highlighting as the child rows, with a different background value for
		// country headers.
		if (searchText != null && !searchText.isEmpty() && countryName.toLowerCase().contains(searchText.toLowerCase()))
		{
			// Apply spans to the Spannable from starting position to ending position
			int start = countryName.toLowerCase().indexOf (searchText.toLowerCase());
			int end = start + searchText.length();
			wordToSpan.setSpan(
					new BackgroundColorSpan(0xf5316d9e),
					start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);


		}

		return wordToSpan;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds one group's country name and flag URL; the name doubles as the key into
	 * _listDataChild.
	 */
	public static class CountryItem implements Comparable<CountryItem> {
		private String country;
		private String flag;

		public CountryItem(String country, String flag) {
			this.country = country;
			this.flag = flag;
		}

		public String getCountry() {
			return country;
		}

		public void setCountry(String country) {
			this.country = country;
		}

		public String getFlag() {
			return flag;
		}

		public void setFlag(String flag) {
			this.flag = flag;
		}

		@Override
		public int compareTo(CountryItem o) {
			return this.getCountry().compareTo(o.getCountry());
		}
	}
}
