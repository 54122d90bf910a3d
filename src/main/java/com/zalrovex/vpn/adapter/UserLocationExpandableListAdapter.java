/*
 * Backs an expandable list of saved user locations under string headers. Every group shows the
 * same children, because getChild ignores groupPosition and getChildrenCount returns the whole
 * _listDataChild size; with two headers, each one expands to all locations. Child rows forward
 * taps on the name, edit and delete controls to the OnItemClickListener with that row's
 * UserLocationMD, and the adapter changes no data itself. Names and headers highlight the first
 * case-insensitive match of the search text, and each header shows a fixed location icon.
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

import com.zalrovex.vpn.model.UserLocationMD;

import free.snowd.vpn.R;

import java.util.List;

public class UserLocationExpandableListAdapter extends BaseExpandableListAdapter {
    private Context _context;
    /**
     * Header strings; each group position indexes into this list, and the string is also the text
     * shown.
     */
    public List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    public List<UserLocationMD> _listDataChild;
    /**
     * Called from every child row's click listeners, so it must be non-null by the time a row is
     * tapped.
     */
    private final OnItemClickListener _listener;
    private String searchText = "";

    public UserLocationExpandableListAdapter(Context context,
                                             List<String> listDataHeader,
                                             List<UserLocationMD> listChildData, final OnItemClickListener listener) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this._listener = listener;
    }

    public void setSearchText(String searchText) {
        // Only stored, so the caller must call notifyDataSetChanged for visible rows to repaint.
        // Null or empty disables highlighting.
        this.searchText = searchText;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // groupPosition is ignored, so the same child index returns the same location in every
        // group.
        return this._listDataChild.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final UserLocationMD childValue = (UserLocationMD) getChild(groupPosition, childPosition);
        final String name = childValue.getName();
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.user_location_list_item, null);
        }

        TextView serverNameTV = convertView.findViewById(R.id.serverCityName);
        final TextView editButton = convertView.findViewById(R.id.edit_location_button);
        final TextView deleteButton = convertView.findViewById(R.id.delete_location_button);
        // Listeners are replaced on every bind, so a recycled row reports the location it now
        // shows, captured in the final childValue.
        serverNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.onLocationClick(childValue);
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.onEditClick(childValue);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _listener.onDeleteClick(childValue);
            }
        });
        // Initialize a new Spannable
        final Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(name);


        // Example: name "Home" with search "om" matches at index 1, so the span covers [1, 3) of
        // the name.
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
        // Returns the full list size for every group, whatever groupPosition is.
        return this._listDataChild.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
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


        setupShowHideBtn(convertView, isExpanded);

        setupCountryFlag(convertView);

        return convertView;
    }

    private void setupShowHideBtn(final View convertView, final boolean isExpanded) {
        final ImageView showHideBtn = convertView.findViewById(R.id.show_hide_btn);
        if (isExpanded) showHideBtn.setImageResource(R.drawable.ic_arrow_up_white);
        else showHideBtn.setImageResource(R.drawable.ic_arrow_down_white);
    }

    private void setupCountryFlag(final View convertView) {
        final ImageView imgView = convertView.findViewById(R.id.flag_image);
        // Every header gets the same icon and no image is loaded, so recycled views need no
        // request cancelling.
        imgView.setImageResource(R.drawable.ic_user_location);
    }

    private void setupCountryText(final View convertView, final int groupPosition) {
        final TextView tv = convertView.findViewById(R.id.country_tv);
        tv.setText(createSpanText(groupPosition));
    }

    private Spannable createSpanText(int groupPosition) {
        final String countryName = (String) getGroup(groupPosition);
        // Initialize a new Spannable
        final Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(countryName);


        // Same first-match highlighting as the child names, using the header background value.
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
     * Callbacks receive the tapped row's location. After a delete or edit the caller has to update
     * _listDataChild and notify the adapter, since the adapter does neither.
     */
    public interface OnItemClickListener {
        void onEditClick(final UserLocationMD userLocation);
        void onDeleteClick(final UserLocationMD userLocation);
        void onLocationClick(final UserLocationMD userLocation);
    }
}
