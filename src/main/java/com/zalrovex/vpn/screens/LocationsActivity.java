/*
 * Builds the location screen from three sources: the server list loaded on a worker thread, ping
 * times measured for each server, and the user's own locations from Session plus a server sync.
 * All of them end up in shared lists that only fillLists rewrites, on the UI thread, after which
 * the adapters refresh; every edit of the search field runs fillLists again. A tapped server has
 * its config fetched on a worker thread, while a tapped own location uses its stored config. Both
 * save to Session and restart the main screen in a fresh task, and any 401 reauthorizes and then
 * repeats the same request from the callback.
 */
package com.zalrovex.vpn.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stealthcopter.networktools.Ping;
import com.stealthcopter.networktools.ping.PingResult;
import com.stealthcopter.networktools.ping.PingStats;
import com.zalrovex.vpn.adapter.ServerLatencyListAdapter;
import com.zalrovex.vpn.adapter.ServersExpandableListAdapter;
import com.zalrovex.vpn.adapter.UserLocationExpandableListAdapter;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.model.ListLocationMD;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.model.ServerConfigMD;
import com.zalrovex.vpn.model.ServerWithLatency;
import com.zalrovex.vpn.model.UserLocationMD;
import com.zalrovex.vpn.model.UserLocationsMD;
import com.zalrovex.vpn.service.ZalrovexOpenVPNService;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.utils.UserUtils;

import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import free.snowd.vpn.R;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Location picker: the servers of locations.php by country and by latency, and the user's own
 * locations, all filtered by the search field. A pick stores the config and location in Session
 * and opens the main screen, which connects (and applies its own premium and traffic gates).
 */
public class LocationsActivity extends LoadingScreenActivity implements UserLocationExpandableListAdapter.OnItemClickListener {
    /**
     * The main screen acts on this action, so the text here must match the one it compares
     * against.
     */
    private static final String START_FROM_LOCATION_ACTION = "start_vpn_service_from_location_activity";
    /**
     * A single request code serves both add and edit, so onActivityResult reloads after either
     * one.
     */
    private static final int USER_LOCATION_REQUEST_CODE = 1;
    /**
     * Every loaded server, unfiltered. fillLists draws both filtered server lists from it on each
     * call.
     */
    private final List<ServerWithLatency> allServers = new ArrayList<>();
    /**
     * Looked up with the very row objects the adapters hold, which are the keys put here in
     * onLocationsLoaded.
     */
    private final HashMap<ServerWithLatency, LocationMD> serverLocations = new HashMap<>();
    /**
     * Country headers in sorted order; entry i backs group i of serversList.
     */
    private final List<ServersExpandableListAdapter.CountryItem> countries = new ArrayList<>();
    /**
     * Holds the same server objects as allServers, grouped by country, so a latency set on one
     * object shows in both tabs.
     */
    private final HashMap<String, List<ServerWithLatency>> countryServers = new HashMap<>();
    /**
     * The filtered servers for the latency tab; the adapter re-sorts this list when it refreshes.
     */
    private final List<ServerWithLatency> latencyServers = new ArrayList<>();
    /**
     * The own locations whose names match the search, copied from Session on every fillLists.
     */
    private final List<UserLocationMD> userLocations = new ArrayList<>();
    private ServersExpandableListAdapter serversAdapter;
    private ServerLatencyListAdapter latencyAdapter;
    private UserLocationExpandableListAdapter userLocationAdapter;
    private ExpandableListView serversList;
    private ListView latencyList;
    private ExpandableListView userLocationsList;
    private View addLocationButton;
    private EditText searchET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initializeLayout has to run before fillLists, because fillLists reads searchET and all
        // three adapters.
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_locations);
        initializeLayout();
        // Shows the own locations at once; the server tabs stay empty until loadLocations
        // finishes.
        fillLists();
        // loadLocations and syncUserLocations each start their own thread, so either can finish
        // first.
        loadLocations();
        syncUserLocations();
    }

    private void initializeLayout() {
        findViewById(R.id.header_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.header_title)).setText(R.string.main_screen_choose_location);

        serversList = findViewById(R.id.servers_list);
        // The adapter gets the list objects themselves. Clearing and refilling them in fillLists
        // is what updates it, so replacing them with new lists would leave the adapter showing the
        // old data.
        serversAdapter = new ServersExpandableListAdapter(this, countries, countryServers);
        serversList.setAdapter(serversAdapter);
        serversList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Returning true marks the click as handled.
                loadConfigAndConnect(serverLocations.get(serversAdapter.getChild(groupPosition, childPosition)));
                return true;
            }
        });

        latencyList = findViewById(R.id.latency_list);
        latencyAdapter = new ServerLatencyListAdapter(this, latencyServers);
        latencyList.setAdapter(latencyAdapter);
        latencyList.setOnItemClickListener((parent, view, position, id) ->
                loadConfigAndConnect(serverLocations.get(latencyAdapter.getItem(position))));

        userLocationsList = findViewById(R.id.user_locations_list);
        List<String> headers = new ArrayList<>();
        headers.add(getString(R.string.locations_my_locations));
        userLocationAdapter = new UserLocationExpandableListAdapter(this, headers, userLocations, this);
        userLocationsList.setAdapter(userLocationAdapter);
        // Group 0 is the only header. It is opened once here so the own locations show without a
        // tap.
        userLocationsList.expandGroup(0);

        addLocationButton = findViewById(R.id.add_own_location_button);
        // The result code is ignored; onActivityResult reloads on any return.
        addLocationButton.setOnClickListener(v ->
                startActivityForResult(new Intent(this, AddNewLocationActivity.class), USER_LOCATION_REQUEST_CODE));

        // Each tab shows one list and hides the other two through showTab.
        findViewById(R.id.countries_tab).setOnClickListener(v -> showTab(serversList));
        findViewById(R.id.latency_tab).setOnClickListener(v -> showTab(latencyList));
        findViewById(R.id.user_locations_tab).setOnClickListener(v -> showTab(userLocationsList));

        searchET = findViewById(R.id.search_edit_text);
        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so each keystroke rebuilds all three lists.
                fillLists();
            }
        });
    }

    private void showTab(View list) {
        // Exactly one list is visible at a time, and the add button shows only with the own
        // locations.
        serversList.setVisibility(list == serversList ? View.VISIBLE : View.GONE);
        latencyList.setVisibility(list == latencyList ? View.VISIBLE : View.GONE);
        userLocationsList.setVisibility(list == userLocationsList ? View.VISIBLE : View.GONE);
        addLocationButton.setVisibility(list == userLocationsList ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the three lists from the loaded servers and Session's own locations, keeping the
     * entries whose country, city or name contains the search text. UI thread only.
     */
    private void fillLists() {
        String search = searchET.getText().toString();
        // Lowercasing both sides makes the match case-insensitive; for example "ger" matches
        // "Germany". An empty search keeps every entry, since every string contains "".
        String lowerSearch = search.toLowerCase();
        countries.clear();
        countryServers.clear();
        latencyServers.clear();
        for (ServerWithLatency server : allServers) {
            // A server stays when either its country or its serverName contains the search text.
            if (!server.serverCountry.toLowerCase().contains(lowerSearch)
                    && !server.serverName.toLowerCase().contains(lowerSearch)) continue;
            latencyServers.add(server);
            // The first server of a country creates that country's group, using that server's flag
            // URL.
            if (!countryServers.containsKey(server.serverCountry)) {
                countryServers.put(server.serverCountry, new ArrayList<>());
                countries.add(new ServersExpandableListAdapter.CountryItem(server.serverCountry, server.serverFlagUrl));
            }
            countryServers.get(server.serverCountry).add(server);
        }
        // Sorting only countries is enough, because countryServers is keyed by country name and
        // not by position.
        Collections.sort(countries);
        userLocations.clear();
        // Own locations are matched by name only.
        for (UserLocationMD location : Session.getUserLocations()) {
            if (location.getName().toLowerCase().contains(lowerSearch)) userLocations.add(location);
        }

        // The adapters get the text as typed, not lowercased.
        serversAdapter.setSearchText(search);
        latencyAdapter.setSearchText(search);
        userLocationAdapter.setSearchText(search);
        serversAdapter.notifyDataSetChanged();
        // The latency list is refreshed through updateLatency, which also sorts it, rather than by
        // a plain notify.
        refreshLatencyList();
        userLocationAdapter.notifyDataSetChanged();
        // While searching, countries are opened so that matching cities show.
        for (int i = 0; i < countries.size() && !search.isEmpty(); i++) {
            serversList.expandGroup(i);
        }
    }

    /**
     * No server name matches "", so updateLatency only re-sorts the shown servers by latency and
     * refreshes the list.
     */
    private void refreshLatencyList() {
        latencyAdapter.updateLatency("", 0);
    }

    private void loadLocations() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                showLoadingLayout();
                ServerAnswer answer = API.locations(Session.getToken(LocationsActivity.this));
                hideLoadingLayout();
                // On 401 the token is refreshed and loading is repeated from the callback.
                if (answer.responseCode == 401) {
                    ReauthorizeHelper.startReauthorize(LocationsActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            // Repeats the whole load, including showing the loading layout again.
                            loadLocations();
                        }
                    });
                    return;
                }
                // A failed or empty answer leaves locations null, and the lists keep whatever they
                // showed before.
                final ArrayList<LocationMD> locations = answer.hasData() ? ((ListLocationMD) answer.responseServerAnswer).getData() : null;
                if (locations == null) {
                    showToast(R.string.check_internet);
                    return;
                }
                // Stored in Session before the screen uses them.
                Session.setLocations(locations);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // onLocationsLoaded rewrites the shared lists, so it must run on the UI
                        // thread.
                        onLocationsLoaded(locations);
                    }
                });
            }
        }).start();
    }

    private void onLocationsLoaded(List<LocationMD> locations) {
        // Both are cleared first, so a reload replaces the entries instead of adding to them.
        allServers.clear();
        serverLocations.clear();
        for (LocationMD location : locations) {
            // Each location becomes one row object, which is also its key in serverLocations.
            ServerWithLatency server = new ServerWithLatency(location.country, location.city, location.flag, 0);
            allServers.add(server);
            serverLocations.put(server, location);
        }
        // The lists are filled before any ping starts, so every server first appears without a
        // time.
        fillLists();
        for (ServerWithLatency server : allServers) {
            // The location's name is used as the host to ping, and each server gets its own
            // thread.
            measureLatency(server, serverLocations.get(server).name);
        }
    }

    /**
     * Pings the server's host once, as SmartConnect does. A reachable server gets its time (at
     * least 1 ms, since the adapter reads 0 as not measured), also while filtered out of the list;
     * others keep the spinner.
     */
    private void measureLatency(final ServerWithLatency server, final String host) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InetAddress inetAddress;
                try {
                    // An unknown host ends this thread without a ping, and the latency stays at 0.
                    inetAddress = InetAddress.getByName(host);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return;
                }
                // With a 500 ms timeout and a single try, a server slower than that counts as
                // unreachable.
                Ping.onAddress(inetAddress).setTimeOutMillis(500).setTimes(1).doPing(new Ping.PingListener() {
                    @Override
                    public void onResult(final PingResult pingResult) {
                        if (!pingResult.isReachable) return;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a 0.4 ms reply casts to 0, and Math.max turns it
                                // into 1. The value is written on the UI thread because the
                                // adapter reads it there.
                                server.serverLatency = Math.max(1, (int) pingResult.getTimeTaken());
                                // Each result re-sorts and redraws the latency list.
                                refreshLatencyList();
                            }
                        });
                    }

                    @Override
                    public void onFinished(PingStats pingStats) {
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }).start();
    }

    /**
     * Gets the server's config from location.php, stores it with the location as the main screen
     * does for smart connect, then lets the main screen connect.
     */
    private void loadConfigAndConnect(final LocationMD location) {
        // The loading layout is shown on the calling UI thread before the worker starts.
        showLoadingLayout();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // location.id chooses which server's config to fetch.
                ServerAnswer answer = API.config(Session.getToken(LocationsActivity.this), location.id);
                hideLoadingLayout();
                if (answer.responseCode == 401) {
                    ReauthorizeHelper.startReauthorize(LocationsActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                        @Override
                        public void finishUpdateTokenForAutoUser() {
                            // After the token refresh, the same location is requested again.
                            loadConfigAndConnect(location);
                        }
                    });
                    return;
                }
                String config = answer.hasData() ? ((ServerConfigMD) answer.responseServerAnswer).getData() : null;
                if (config == null) {
                    showToast(R.string.check_internet);
                    return;
                }
                // Both the config and the location are saved before the main screen starts, so it
                // finds them in Session.
                Session.saveConfig(LocationsActivity.this, config);
                Session.setCurrentLocation(LocationsActivity.this, location);
                startMainScreen();
            }
        }).start();
    }

    /**
     * The main screen handles the action only when it is created, so the task is replaced by a
     * new main screen. That path only starts, so a running connection is ended here first, as the
     * notification's stop does.
     */
    private void startMainScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The running connection is ended on the UI thread, before the new main screen is
                // started.
                if (VpnStatus.isVPNActive()) {
                    ProfileManager.setConntectedVpnProfileDisconnected(LocationsActivity.this);
                    ZalrovexOpenVPNService.stopVPNViaManager(false);
                }
                Intent intent = UserUtils.getMainActivityIntent(LocationsActivity.this);
                intent.setAction(START_FROM_LOCATION_ACTION);
                // CLEAR_TASK together with NEW_TASK removes every activity of the current task,
                // this one included, so Back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Own locations connect with their own config, login and password. The country is the "My
     * locations" header, which the main screen shows as the name alone.
     */
    @Override
    public void onLocationClick(UserLocationMD userLocation) {
        // Unlike a server pick, no config is fetched. The stored config, login and password are
        // saved as they are.
        Session.saveConfig(this, userLocation.getConfig());
        Session.saveUserLocationLogin(this, userLocation.getLogin());
        Session.saveUserLocationPassword(this, userLocation.getPassword());
        LocationMD location = new LocationMD();
        location.name = userLocation.getName();
        // city is set to the location's own name as well.
        location.city = userLocation.getName();
        location.country = getString(R.string.locations_my_locations);
        // Marks the location as one of the user's own, as opposed to a server from locations.php.
        location.isUserLocation = true;
        Session.setCurrentLocation(this, location);
        startMainScreen();
    }

    @Override
    public void onEditClick(UserLocationMD userLocation) {
        Intent intent = new Intent(this, AddNewLocationActivity.class);
        // AddNewLocationActivity looks the location up by this name.
        intent.putExtra(AddNewLocationActivity.EDIT_LOCATION_ID, userLocation.getName());
        startActivityForResult(intent, USER_LOCATION_REQUEST_CODE);
    }

    /**
     * A synced location is deleted on the server first; if that fails it is only marked deleted
     * and syncUserLocations retries. Others are removed at once.
     */
    @Override
    public void onDeleteClick(final UserLocationMD userLocation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The && short-circuits, so unsynced locations never reach the server. keepInBase
                // is true only for a synced location whose server delete did not return 200.
                final boolean keepInBase = userLocation.isNeedSyncAcrossDevices()
                        && API.deleteUserLocation(Session.getToken(LocationsActivity.this), userLocation.getName()).responseCode != 200;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Session is changed on the UI thread, and the lists are refreshed right
                        // after.
                        Session.prepareDeletingLocation(userLocation, keepInBase);
                        fillLists();
                    }
                });
            }
        }).start();
    }

    /**
     * Retries pending server deletes, then adds the locations of get_own_location.php that are not
     * stored yet.
     */
    private void syncUserLocations() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = Session.getToken(LocationsActivity.this);
                // Each pending delete is tried again. One that fails stays pending for the next
                // sync.
                for (UserLocationMD deleted : Session.getDeletedLocations()) {
                    // Only a 200 removes the local row; any other code leaves it marked deleted.
                    if (API.deleteUserLocation(token, deleted.getName()).responseCode == 200) {
                        Session.deleteLocation(deleted);
                    }
                }
                ServerAnswer answer = API.loadUserLocation(token);
                // With no usable answer the sync stops silently, without a toast.
                if (!answer.hasData() || ((UserLocationsMD) answer.responseServerAnswer).getData() == null) return;
                final ArrayList<UserLocationMD> loaded = ((UserLocationsMD) answer.responseServerAnswer).getData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server locations are merged on the UI thread before the lists are
                        // rebuilt.
                        Session.updateUserLocationFromServer(loaded);
                        fillLists();
                    }
                });
            }
        }).start();
    }

    /**
     * AddNewLocationActivity closes without a result, so the own list is reloaded on any return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any result code, cancel included.
        if (requestCode == USER_LOCATION_REQUEST_CODE) {
            fillLists();
        }
    }

    /**
     * Safe to call from any thread, since the toast itself is posted to the UI thread.
     */
    private void showToast(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LocationsActivity.this, getString(messageId), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
