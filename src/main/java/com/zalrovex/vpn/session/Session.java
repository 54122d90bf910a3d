/*
 * Keeps the VPN client's session state as static methods over SettingsHelper preferences,
 * UserLocationMD database rows and a few in-memory caches: user and subscription data, traffic
 * counters, the chosen server location, user-added locations and the selected VpnProfile.
 * getSelectedProfile drives the connection path: saveOpenVPNConfig takes the stored OpenVPN config
 * text, optionally rewrites it for full privacy and for stunnel, unescapes it and writes it to a
 * cache file. startConfigImport then parses that file with ConfigParser into mSelectedProfile and
 * registers it with ProfileManager, and credentials are filled in last. The user type is derived
 * from the recurring amount and the email. logout and resetAllDataForReauthorize clear tables,
 * token, location settings and every cache.
 */
package com.zalrovex.vpn.session;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalrovex.vpn.helper.SettingsHelper;
import com.zalrovex.vpn.model.AutoUserInfoMD;
import com.zalrovex.vpn.model.LocationMD;
import com.zalrovex.vpn.model.SubscriptionMD;
import com.zalrovex.vpn.model.UserInfoMD;
import com.zalrovex.vpn.model.UserLocationMD;
import com.zalrovex.vpn.utils.AnalyticUtils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Every member is static, so the caches below are shared across all callers for the life of the
 * process.
 */
public class Session {
    private static final String TAG = Session.class.getSimpleName();
    public static final float MAX_TRAFFIC_VALUE = 1000;
    /**
     * 1024 * 1024, used by saveUsageTraffic to turn a byte count into megabytes.
     */
    private static final int ONE_MB_IN_BYTES = 1048576;

    /**
     * Returned by getUserType for an autoregistered user with no recurring amount; FREE and
     * PREMIUM are declared further down.
     */
    public static final int FAKE_USER_TYPE = 0;

    /**
     * Nothing is written when the user or its token is null, so earlier stored values remain.
     * Usage passes through the byte-to-MB conversion, while the limit is stored as given.
     */
    public static void setCurrentUser(Context context, UserInfoMD user) {
        if(user != null && user.token != null) {
            saveToken(context, user.token);
            saveAffiliateLink(context, user.aff_url);
            saveUsageTraffic(context, user.usage);
            saveLimitTraffic(context, user.limitmb);
            saveAffiliateCoupon(context, user.aff_coupone);
        }
    }

    private static void saveAffiliateCoupon(Context context, String coupon) {
        SettingsHelper.saveAffiliateCoupon(context, coupon);
    }

    private static void saveRecurringAmount(Context context, float recurringamount) {
        SettingsHelper.saveRecurringAmount(context, recurringamount);
    }

    private static float getRecurringAmount(Context context) {
        return SettingsHelper.getRecurringAmount(context);
    }

    private static void saveUserStatus(Context context, String status) {
        SettingsHelper.saveUserStatus(context, status);
    }

    public static String getUserStatus(Context context) {
        return SettingsHelper.getUserStatus(context);
    }

    /**
     * Example: 5242880 bytes / 1048576 gives 5.0 stored. Zero is left as is. getRemainingTraffic
     * subtracts this converted value from the unconverted stored limit.
     */
    public static void saveUsageTraffic(Context context, float usageTraffic) {
        if(usageTraffic != 0) usageTraffic = usageTraffic / ONE_MB_IN_BYTES;
        SettingsHelper.saveUsageTraffic(context,  usageTraffic);
    }

    private static void checkIfTrafficEnded(Context context) {
        if(getRemainingTraffic(context) <= 0 && getUserType(context) != PREMIUM_USER_TYPE) {
            AnalyticUtils.sendAmplitudeTrigger("free_users_traffic_end");
        }
    }

    /**
     * Example: a limit of 1000 and usage of 250 give 750. The result goes negative once usage
     * exceeds the limit.
     */
    public static float getRemainingTraffic(Context context) {
        return getLimitTraffic(context) - SettingsHelper.getUsageTraffic(context);
    }

    public static void saveLimitTraffic(Context context, float limitTraffic) {
        SettingsHelper.saveLimitTraffic(context, limitTraffic);
    }

    public static float getLimitTraffic(Context context) {
        return SettingsHelper.getLimitTraffic(context);
    }

    /**
     * These in-memory caches are cleared by resetCacheData on logout or reauthorization.
     */
    private static List<LocationMD> locations;
    /**
     * Set only through setCurrentLocation, which also persists its fields. getSelectedProfile
     * reads it to choose which credentials to use.
     */
    private static LocationMD currentLocation;
    /**
     * Loaded lazily from the database by updateUserLocation and holds only rows not marked
     * deleted. Several methods below index into it directly and expect it to be loaded already.
     */
    private static List<UserLocationMD> userLocations;

    public static List<LocationMD> getLocations() {
        return locations;
    }

    public static void setLocations(List<LocationMD> locations) {
        Session.locations = locations;
    }

    /**
     * The cache is loaded first so the new item joins a full list rather than a null one.
     * Duplicates are judged by name against every stored row, soft-deleted ones included. Returns
     * true only when the row was saved and cached.
     */
    public static boolean addUserLocation(UserLocationMD location) {
        String name = location.getName();
        if(userLocations == null) updateUserLocation();
        List<UserLocationMD> found = UserLocationMD.find(UserLocationMD.class, "name=?", name);
        if(found.isEmpty()) {
            location.save();
            userLocations.add(location);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The list is replaced before the query runs, so after an exception it holds whatever rows
     * were read before the failure. It is never left null.
     */
    public static void updateUserLocation() {
        userLocations = new ArrayList<>();
        try {
            Iterator<UserLocationMD> iterator = UserLocationMD.findAll(UserLocationMD.class);
            while (iterator.hasNext()) {
                UserLocationMD location = iterator.next();
                if(!location.isDeleted())
                    userLocations.add(location);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static final int FREE_USER_TYPE = 1;
    public static final int PREMIUM_USER_TYPE = 2;
    public static final String ACTIVE_STATUS = "Active";
    public static final String CANCELED_STATUS = "Canceled";
    public static final String SUSPENDED_STATUS = "Suspended";
    public static final String TERMINATED_STATUS = "Terminated";

    /**
     * A null location clears all four fields, so the previous location's name, flag, city and
     * country do not linger.
     */
    private static void saveLocation(Context context, LocationMD location) {
        if(location != null) {
            saveLocationName(context, location.name);
            saveFlagUrl(context, location.flag);
            saveCityName(context, location.city);
            saveCountryName(context, location.country);
        } else {
            saveLocationName(context, null);
            saveFlagUrl(context, null);
            saveCityName(context, null);
            saveCountryName(context, null);
        }
    }

    public static void saveAffiliateLink(Context context, String link) {
        SettingsHelper.saveAffiliateLink(context, link);
    }

    public static String getAffiliateLink(Context context) {
        return SettingsHelper.getAffiliateLink(context);
    }

    public static void saveToken(Context context, String token) {
        SettingsHelper.saveToken(context, token);
    }

    public static String getToken(Context context) {
        return SettingsHelper.getToken(context);
    }

    public static void saveConfig(Context context, String config) {
        SettingsHelper.saveConfig(context, config);
    }

    public static String getConfig(Context context) {
        return SettingsHelper.getConfig(context);
    }

    public static String getFlagUrl(Context context) {
        return SettingsHelper.getFlagUrl(context);
    }

    public static void saveFlagUrl(Context context, String flagUrl) {
        SettingsHelper.saveFlagUrl(context, flagUrl);
    }

    public static String getCityName(Context context) {
        return SettingsHelper.getCityName(context);
    }

    public static void saveCityName(Context context, String cityName) {
        SettingsHelper.saveCityName(context, cityName);
    }

    public static void saveLocationName(Context context, String name) {
        SettingsHelper.saveLocationName(context, name);
    }

    public static String getLocationName(Context context) {
        return SettingsHelper.getLocationName(context);
    }

    public static String getCountryName(Context context) {
        return SettingsHelper.getCountryName(context);
    }

    public static void saveCountryName(Context context, String countryName) {
        SettingsHelper.saveCountryName(context, countryName);
    }

    public static String getEmail(Context context) {
        return SettingsHelper.getEmail(context);
    }

    public static void saveEmail(Context context, String email) {
        SettingsHelper.saveEmail(context, email);
    }

    public static String getVPNPassword(Context context) {
        return SettingsHelper.getVPNPassword(context);
    }

    private static void saveVPNPassword(Context context, String password) {
        SettingsHelper.saveVPNPassword(context, password);
    }

    /**
     * Shared by every caller. getSelectedProfile rebuilds it and resetCacheData clears it.
     */
    private static VpnProfile mSelectedProfile;

    /**
     * A null Uri, which saveOpenVPNConfig returns when there is no config or the write fails,
     * clears the profile. Try-with-resources closes the stream after both the import and the save.
     */
    private static void startConfigImport(Context context, Uri configuration) {

        if (configuration==null) {
            mSelectedProfile = null;
            return;
        }
        try (InputStream is = context.getContentResolver().openInputStream(configuration)) {
            mSelectedProfile = doImport(context, is, ".ovpn");
            saveProfile(context);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The profile is added to the manager's list and stored, then the list itself is stored so it
     * records the new entry.
     */
    private static void saveProfile(Context context) {
        ProfileManager profileManager = getPM(context);
        profileManager.addProfile(mSelectedProfile);
        profileManager.saveProfile(context, mSelectedProfile);
        profileManager.saveProfileList(context);
    }

    //here we creates a mSelectedProfile from ovpn config
    private static VpnProfile doImport(Context context, InputStream is, String fileExtension) {
        ConfigParser parser = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(is);
            parser.parseConfig(isr);
            VpnProfile profile = parser.convertProfile();
            // Named from the stored country and city; see profileName.
            profile.mName = profileName(context);
            return profile;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: country "Germany" and city "Berlin" give "Germany(Berlin)". With no country, the
     * name is the city or "", and with no city it is the country.
     */
    private static String profileName(Context context) {
        String country = getCountryName(context);
        String city = getCityName(context);
        if (country==null) {
            return city == null ? "" : city;
        }
        return city == null ? country : country.concat("(").concat(city).concat(")");
    }

    //    here we take the stored ovpn config, adjust it and write it to the cache dir
    private static Uri saveOpenVPNConfig(Context context, boolean vpnStunnel) {
        // The privacy rewrite runs before the stunnel rewrite and still sees the original remote
        // lines.
        String config = getConfig(context);
        if(config == null) return null;
        if (SettingsHelper.getFullPrivacy(context)) config = changeConfigForFullPrivacy(config);
        if (vpnStunnel) config = changeConfigForStunnel(config, context);
        // Unescaping happens after both rewrites because the stunnel branch without a remote line
        // searches for the escaped "&lt" form.
        config = config.replace("&lt;", "<").replace("&gt;", ">");
        // A fixed file in the cache directory, overwritten on each call.
        File configFile = new File(context.getCacheDir(), "zalrovex.ovpn");
        try (FileWriter out = new FileWriter(configFile)) {
            out.write(config);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return  Uri.fromFile(configFile);
    }

    private static String addCipherForConfig(String config) {
        int indexOfLineBreak = config.indexOf("\n",50);
        String firstPart = config.substring(0,indexOfLineBreak);
        String secondPart = config.substring(indexOfLineBreak);
        firstPart = firstPart.concat("\ncipher AES-256-CBC");
        return firstPart.concat(secondPart);
    }

    /**
     * Builds three lines: a route sending the real server host through net_gateway so it bypasses
     * the tunnel, a remote pointing at the local stunnel endpoint on 1194, and proto tcp. The host
     * comes from getCurrentLocationHost, which reads the stored config, not the rewritten one.
     */
    private static String changeConfigForStunnel(String config, Context context) {
        String newHost = String.format("route %s 255.255.255.255 net_gateway\n", getCurrentLocationHost(context));
        newHost = newHost.concat("remote 127.0.0.1 1194\n");
        newHost = newHost.concat("proto tcp\n");
        String partBeforeRemote;
        String partInclRemote;
        String newConfig;
        // The existing lines are cut out and the new block is spliced where the first "remote"
        // text began.
        if (config.contains("remote")) {
            partBeforeRemote = config.substring(0,config.indexOf("remote"));
            partInclRemote = config.substring(config.indexOf("remote"));
            // Each pass drops the leading line until the text "remote" no longer appears in the
            // rest. As a result, every line from the first match to the last line containing that
            // text goes, including any lines in between.
            while (partInclRemote.contains("remote")) {
                partInclRemote = deleteRemote(partInclRemote);
            }
            partBeforeRemote = partBeforeRemote.concat(newHost);
            newConfig = partBeforeRemote.concat(partInclRemote);
        } else {
            // With no "remote" line, the new lines go just before the first escaped "&lt". Without
            // one, indexOf returns -1 and substring throws.
            partBeforeRemote = config.substring(0,config.indexOf("&lt"));
            partBeforeRemote = partBeforeRemote.concat(newHost);
            partBeforeRemote = partBeforeRemote.concat("\n");
            partInclRemote = config.substring(config.indexOf("&lt"));
            newConfig = partBeforeRemote.concat(partInclRemote);
        }
        return newConfig;
    }

    /**
     * Reads the first line starting at the first "remote" text and splits it on spaces. It returns
     * the first token after the keyword that is longer than one character, which skips the empty
     * tokens left by doubled spaces. Example: "remote  host.test 443\n" gives "host.test". The
     * config must contain "remote" followed by a newline, otherwise the substring calls throw.
     */
    public static String getCurrentLocationHost(Context context) {
        String config = Session.getConfig(context);
        if(config == null) return null;
        String partInclRemote = config.substring(config.indexOf("remote"));
        String partHost = partInclRemote.substring(0,partInclRemote.indexOf("\n"));
        String[] arrayString = partHost.split(" ");
        for (int i = 1; i < arrayString.length ; i++) {
            if(arrayString[i].length() > 1) return arrayString[i];
        }
        return null;
    }

    /**
     * Cuts from the first newline, then drops that newline, leaving the text of the next line
     * onward. Input with no newline makes substring throw.
     */
    private static String deleteRemote(String partInclRemote) {
        String partWithoutRemote = partInclRemote.substring(partInclRemote.indexOf("\n"));
        return partWithoutRemote.substring(1,partWithoutRemote.length());
    }

    /**
     * Only text from the first "remote" onward is touched, and only exact " 443 tcp" matches.
     * Example: "remote H 443 tcp" becomes "remote H 1194 udp". The config must contain "remote".
     */
    private static String changeConfigForFullPrivacy(String config) {
        int indexOfRemote = config.indexOf("remote");
        String partBeforeRemote = config.substring(0,indexOfRemote);
        String partInclRemote = config.substring(indexOfRemote);
        String rewrittenPart = partInclRemote.replace(" 443 tcp"," 1194 udp");
        return partBeforeRemote.concat(rewrittenPart);
    }

    //    imports the stored config into mSelectedProfile and fills in the credentials;
    //    returns null if the profile or any credential is missing
    public static VpnProfile getSelectedProfile(Context context, boolean vpnStunnel) {
        // Every call rewrites the file and re-imports it, so changes to full privacy or stunnel
        // take effect on the next call.
        Uri configUri = Session.saveOpenVPNConfig(context, vpnStunnel);
        startConfigImport(context, configUri);
        if(mSelectedProfile == null) return null;
        String username;
        String password;
        // A user-added location has its own login and password, separate from the account email
        // and VPN password.
        if(getCurrentLocation() != null && getCurrentLocation().isUserLocation) {
            username = getUserLocationLogin(context);
            password = getUserLocationPassword(context);
        } else {
            username = getEmail(context);
            password = getVPNPassword(context);
        }
        // When a credential is missing, null is returned, although mSelectedProfile still holds
        // the imported profile without credentials.
        if (username == null || password == null)
            return null;
        mSelectedProfile.mUsername = username;
        mSelectedProfile.mPassword = password;
        // Saved again so the stored profile carries the credentials; the save during import had
        // none.
        getPM(context).saveProfile(context, mSelectedProfile);
        return mSelectedProfile;
    }

    private static String getUserLocationLogin(Context context) {
        return SettingsHelper.getUserLocationLogin(context);
    }

    public static void saveUserLocationLogin(Context context, String locationUsername) {
        SettingsHelper.saveUserLocationLogin(context, locationUsername);
    }

    public static String getUserLocationPassword(Context context) {
        return SettingsHelper.getUserLocationPassword(context);
    }

    public static void saveUserLocationPassword(Context context, String locationPassword) {
        SettingsHelper.saveUserLocationPassword(context, locationPassword);
    }

    private static ProfileManager getPM(Context context) {
        return ProfileManager.getInstance(context);
    }

    /**
     * Name and VPN password are stored only for a foreign subscription. Days, status and recurring
     * amount are stored in every case. A null subscription stores nothing.
     */
    public static void saveSubscription(Context context, SubscriptionMD subscription, boolean isForeignSub) {
        if(subscription != null) {
            if(isForeignSub) {
                saveSubscriptionName(context, subscription.name);
                saveVPNPassword(context, subscription.password);
            }
            saveRemainingDays(context, subscription.remaining_days);
            saveUserStatus(context, subscription.status);
            saveRecurringAmount(context, subscription.recurringamount);
        }
    }

    private static void saveRemainingDays(Context context, float remaining_days) {
        SettingsHelper.saveRemainingDays(context, remaining_days);
    }

    public static float getRemainingDays(Context context) {
        return SettingsHelper.getRemainingDays(context);
    }

    private static void saveSubscriptionName(Context context, String name) {
        SettingsHelper.saveSubscriptionName(context, name);
    }

    public static String getSubscriptionName(Context context) {
        return SettingsHelper.getSubscriptionName(context);
    }

    /**
     * Sets the in-memory location and its persisted fields together. Passing null clears both.
     */
    public static void setCurrentLocation(Context context, LocationMD currentLocation) {
        Session.currentLocation = currentLocation;
        saveLocation(context, currentLocation);
    }

    public static LocationMD getCurrentLocation() {
        return currentLocation;
    }

    /**
     * The stored email is what resetUser restores on logout.
     */
    public static void saveLastAutoUser(Context context, AutoUserInfoMD autoUserInfoMD) {
        SettingsHelper.saveLastAutoUserEmail(context, autoUserInfoMD.email);
        SettingsHelper.saveLastAutoUserPassword(context, autoUserInfoMD.password);
    }

    /**
     * Premium is checked first, so a paying autoregistered user counts as premium. Example:
     * recurring 9.99 gives PREMIUM. With 0 and a null email it gives FAKE, and with 0 and an
     * ordinary email it gives FREE.
     */
    public static int getUserType(Context context) {
        if (getRecurringAmount(context) > 0) return PREMIUM_USER_TYPE;
        else if (isAutoregisterUser(context)) return FAKE_USER_TYPE;
        return FREE_USER_TYPE;
    }

    /**
     * A null email also counts as autoregistered, as does any email containing the auto-user
     * domain.
     */
    public static boolean isAutoregisterUser(Context context) {
        String email = getEmail(context);
        return  (email == null || email.contains("@autouser.example"));
    }

    /**
     * Zeroing the recurring amount makes getUserType stop returning PREMIUM, and zero days marks
     * the subscription as ended.
     */
    public static void resetUser(Context context) {
        saveEmail(context, SettingsHelper.getLastAutoUserEmail(context));
        saveRecurringAmount(context, 0);
        saveRemainingDays(context, 0);
    }

    /**
     * An empty cache also triggers a reload, so an empty list always rereads the database.
     */
    public static List<UserLocationMD> getUserLocations() {
        if(userLocations == null || userLocations.size() == 0) {
            updateUserLocation();
        }
        return userLocations;
    }

    /**
     * Includes soft-deleted rows, since only a missing server update date is checked. Any
     * exception gives an empty list.
     */
    public static ArrayList<UserLocationMD> getNotUpdatedUserLocation(){
        try{
            ArrayList<UserLocationMD> notUpdatedUserLocations = new ArrayList<>();
            Iterator<UserLocationMD> iterator = UserLocationMD.findAll(UserLocationMD.class);
            while (iterator.hasNext()) {
                UserLocationMD location = iterator.next();
                if(location.getServerUpdateDate() == null)
                    notUpdatedUserLocations.add(location);
            }
            return notUpdatedUserLocations;
        }catch (Exception e){
            return new ArrayList<>();
        }
    }

    /**
     * Each item is stamped with the current date text and passed to addUserLocation, which saves
     * only names not already stored.
     */
    public static void updateUserLocationFromServer(ArrayList<UserLocationMD> notUpdatedUserLocations) {
        for (UserLocationMD item: notUpdatedUserLocations) {
            item.setServerUpdateDate(new Date().toString());
            Session.addUserLocation(item);
        }
    }

    /**
     * The soft path keeps the row flagged as deleted, so updateUserLocation skips it and
     * getDeletedLocations returns it. The other path removes the row. Both paths need
     * userLocations loaded.
     */
    public static void prepareDeletingLocation(UserLocationMD userLocation, boolean isSaveInBase) {
        if(isSaveInBase) {
            userLocation.setDeleted(true);
            userLocation.update();
            userLocations.remove(userLocation);
        } else {
            userLocations.remove(userLocation);
            userLocation.delete();
        }
    }

    public static UserLocationMD getUserLocationById(long id) {
        return UserLocationMD.findById(UserLocationMD.class, id);
    }

    /**
     * Queries the is_deleted column against the text "true". Any exception gives an empty list.
     */
    public static List<UserLocationMD> getDeletedLocations() {
        try{
            return UserLocationMD.find(UserLocationMD.class, "is_deleted = ?", "true");
        }catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static void deleteLocation(UserLocationMD deletedLocation) {
        deletedLocation.delete();
    }

    /**
     * Same pattern as getDeletedLocations, applied to the is_updated column.
     */
    public static List<UserLocationMD> getEditableLocation() {
        try{
            return UserLocationMD.find(UserLocationMD.class, "is_updated = ?", "true");
        }catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Writes the row, then replaces the first cached entry with the same name. When no entry
     * matches, the cache is left unchanged. The cache must be loaded.
     */
    public static void updateUserLocation(UserLocationMD location) {
        location.update();
        for (int i = 0; i < userLocations.size(); i++) {
            if(userLocations.get(i).getName().equals(location.getName())) {
                userLocations.set(i, location);
                break;
            }
        }
    }

    /**
     * The user is first switched back to the last auto-user and the premium state is dropped, then
     * all session data is cleared.
     */
    public static void logout(Context context) {
        SettingsHelper.setSplashShowed(context, false);
        resetUser(context);
        resetAllDataForReauthorize(context);
    }

    /**
     * clearTables empties the cached list, so other holders of that same list also see it empty,
     * before resetCacheData drops the reference.
     */
    public static void resetAllDataForReauthorize(Context context) {
        clearTables();
        resetToken(context);
        resetLocation(context);
        resetCacheData();
        saveUserLocationPassword(context, null);
        saveUserLocationLogin(context, null);
    }

    /**
     * Clearing the config makes saveOpenVPNConfig return null, so getSelectedProfile returns null
     * until a new config is saved.
     */
    public static void resetLocation(Context context) {
        saveFlagUrl(context, null);
        saveCityName(context, null);
        saveCountryName(context, null);
        saveConfig(context, null);
    }

    private static void resetToken(Context context) {
        saveToken(context, null);
    }

    private static void resetCacheData() {
        currentLocation = null;
        locations = null;
        userLocations = null;
        mSelectedProfile = null;

    }

    /**
     * A NullPointerException from deleteAll is only logged, and clearing continues.
     */
    private static void clearTables() {
        if(userLocations != null) userLocations.clear();
        try {
            UserLocationMD.deleteAll(UserLocationMD.class);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns the first row with that name, or null when none exists.
     */
    public static UserLocationMD getUserLocationByName(String name) {
        List<UserLocationMD> userLocationList = UserLocationMD.find(UserLocationMD.class, "name = ?", name);
        if(userLocationList.size() > 0) {
           return userLocationList.get(0);
        }
        return null;
    }

    public static String getLastAutoUserPassword(Context context) {
        return SettingsHelper.getLastAutoUserPassword(context);

    }

    public static String getLastAutoUserEmail(Context context) {
        return SettingsHelper.getLastAutoUserEmail(context);
    }

    public static boolean isPremiumAccount(Context context) {
        return Session.getUserType(context) == PREMIUM_USER_TYPE;
    }

    /**
     * Example: premium with 0.5 days left counts as ended. Non-premium users never count as ended.
     */
    public static boolean isSubscriptionEnded(Context context) {
        return isPremiumAccount(context) && Session.getRemainingDays(context) < 1;
    }
}
