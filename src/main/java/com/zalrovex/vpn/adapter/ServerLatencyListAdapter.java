/*
 * Fills a list view with servers, each row showing the server name, country, flag and latency, and
 * keeps the rows ordered as latency results arrive. updateLatency writes one measured value into
 * the shared list, resorts it so measured servers come first by ascending latency and unmeasured
 * ones last, then redraws. setSearchText stores a string that getView uses to highlight the first
 * case-insensitive match in the name and country. It does not filter rows or redraw by itself.
 */
package com.zalrovex.vpn.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrovex.vpn.model.ServerWithLatency;
import com.squareup.picasso.Picasso;

import free.snowd.vpn.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.grantland.widget.AutofitHelper;

public class ServerLatencyListAdapter extends BaseAdapter {

    /**
     * Public and sorted in place by updateLatency, so a caller holding the same list sees the new
     * order.
     */
    public List<ServerWithLatency> latencyServers;
    private final Context context;
    private String searchText;

    public ServerLatencyListAdapter(Context context, List<ServerWithLatency> latencyServers) {
        this.context = context;
        this.latencyServers = latencyServers;
    }

    @Override
    public int getCount() {
        return latencyServers.size();
    }

    @Override
    public Object getItem(int position) {
        return latencyServers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes whenever sortByLatency moves it.
        return position;
    }

    public void setSearchText(String searchText) {
        // Takes effect on the next getView, so call notifyDataSetChanged to repaint visible rows.
        // Null or empty turns highlighting off.
        this.searchText = searchText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row keeps its old content, which is why every setup step below overwrites its
        // views, including the flag image and the latency visibility.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.latency_servers_list_item, null);
        }

        ServerWithLatency server = (ServerWithLatency) getItem(position);

        setupServerName(server, view);

        setupCountryName(server, view);

        setupCountryFlag(server, view);


        fillLatency(server, view);

        return view;
    }

    private void setupCountryFlag(final ServerWithLatency server, final View view) {
        final ImageView flagImage = view.findViewById(R.id.country_flag_image);
        // A null URL shows the placeholder, and a load still pending for a recycled row is
        // cancelled. Otherwise the placeholder shows until Picasso finishes loading.
        if (server.serverFlagUrl != null) {
            Picasso.with(context)
                    .load(server.serverFlagUrl)
                    .placeholder(R.drawable.ic_flag_placeholder)
                    .into(flagImage);
        } else {
            Picasso.with(context).cancelRequest(flagImage);
            flagImage.setImageResource(R.drawable.ic_flag_placeholder);
        }
    }

    private void setupCountryName(final ServerWithLatency server, final View view) {
        final String countryName = server.serverCountry;
        final TextView countryTV = view.findViewById(R.id.server_country_tv);
        AutofitHelper.create(countryTV);


        // Initialize a new Spannable
        final Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(countryName);


        // Example: country "Germany" with search "MAN" gives lowercase "germany" containing "man"
        // at index 3, so the span covers [3, 6). Only the first occurrence is marked.
        if (searchText != null && !searchText.isEmpty() && countryName.toLowerCase().contains(searchText.toLowerCase()))
        {
            // Apply spans to the Spannable from starting position to ending position
            int start = countryName.toLowerCase().indexOf (searchText.toLowerCase());
            int end = start + searchText.length();
            wordToSpan.setSpan(
                    new BackgroundColorSpan(0xf54f5f00),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );


        }
        // Display TextView text with colored spans
        countryTV.setText(wordToSpan);
    }

    private void setupServerName(final ServerWithLatency server, final View view) {
        final String serverName = server.serverName;

        final TextView serverNameTV = view.findViewById(R.id.server_city_tv);
        AutofitHelper.create(serverNameTV);


        // Initialize a new Spannable
        final Spannable wordToSpan = Spannable.Factory.getInstance().newSpannable(serverName);


        // Same first-match highlighting as the country name, applied to the server name shown in
        // the city field.
        if (searchText != null && !searchText.isEmpty() && serverName.toLowerCase().contains(searchText.toLowerCase()))
        {
            // Apply spans to the Spannable from starting position to ending position
            int start = serverName.toLowerCase().indexOf (searchText.toLowerCase());
            int end = start + searchText.length();
            wordToSpan.setSpan(
                    new BackgroundColorSpan(0xf54f5f00),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );


        }
        // Display TextView text with colored spans
        serverNameTV.setText(wordToSpan);
    }

    private void fillLatency(ServerWithLatency server, View view) {
        TextView latencyTV = view.findViewById(R.id.latency_tv);
        AutofitHelper.create(latencyTV);


        final ProgressBar latencyProgress = view.findViewById(R.id.latency_progress_bar);
        // A latency of 0 means no result yet, so the spinner replaces the text; a latency of 120
        // shows as "120 " plus the ms_postfix string.
        if (server.serverLatency == 0) {
            latencyProgress.setVisibility(View.VISIBLE);
            latencyTV.setVisibility(View.GONE);
        } else {
            latencyProgress.setVisibility(View.GONE);
            latencyTV.setVisibility(View.VISIBLE);
            latencyTV.setText(String.valueOf(server.serverLatency) + " " + context.getString(R.string.ms_postfix));

        }
    }

    /**
     * Updates only the first server whose name equals serverName. With no match nothing changes,
     * but the list is still sorted and redrawn.
     */
    public void updateLatency(final String serverName, int latency) {
        if (latencyServers == null) return;
        for (int i = 0; i < latencyServers.size(); i++) {
            if (latencyServers.get(i).serverName.equals(serverName)) {
                latencyServers.get(i).serverLatency = latency;
                break;
            }
        }
        sortByLatency();
        notifyDataSetChanged();
    }

    private void sortByLatency() {
        // Servers with latency 0 sort after all measured ones. For 40 vs 120 this returns -80, so
        // 40 comes first. Two unmeasured servers compare equal, and Collections.sort is stable, so
        // they keep their existing order.
        Collections.sort(latencyServers, new Comparator<ServerWithLatency>() {
            @Override
            public int compare(ServerWithLatency one, ServerWithLatency second) {
                // ascending order
                if (one.serverLatency != 0) {
                    if (second.serverLatency != 0) {
                        return one.serverLatency - second.serverLatency;
                    } else {
                        return -1;
                    }
                } else {
                    if (second.serverLatency != 0) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }
}
