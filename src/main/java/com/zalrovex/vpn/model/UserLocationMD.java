/*
 * Holds an own location's connection data together with its sync state. setNeedSavePassword keeps
 * the boolean and its integer server form in step, and updatePasswordSettings goes the other way
 * for copies read from the server. encodeConfig and decodeConfig convert config in place, so each
 * must run once per direction: encoding twice gives Base64 of Base64. Deletion works by name
 * rather than by row id.
 */
package com.zalrovex.vpn.model;

import android.util.Base64;

import com.orm.SugarRecord;
import com.orm.dsl.Unique;

/**
 * A VPN location the user added, kept by Sugar ORM (table USER_LOCATION_MD) and, with sync on,
 * on the server (get_own_location.php gives the same field names). Sugar names the columns after
 * the fields: isDeleted is IS_DELETED, isUpdated is IS_UPDATED.
 */
public class UserLocationMD extends SugarRecord {
    /**
     * Unique, so update() finds the row by name.
     */
    @Unique
    private String name;
    /**
     * login and password are kept as plain strings; nothing in this class encodes them.
     */
    private String login;
    private String password;
    private String config;
    private String type;
    /**
     * Date.toString() of the last server save; null until the server has it.
     */
    private String serverUpdateDate;
    /**
     * Paired with save_locally. Only setNeedSavePassword and updatePasswordSettings keep the two
     * in agreement.
     */
    private boolean needSavePassword;
    private boolean needSyncAcrossDevices;
    /**
     * The server's copy of needSavePassword: 1 or 0.
     */
    private int save_locally;
    /**
     * Held as the text "true" or "false", since Session looks rows up with is_deleted = 'true'
     * and is_updated = 'true'.
     */
    private String isDeleted = "false";
    private String isUpdated = "false";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServerUpdateDate() {
        return serverUpdateDate;
    }

    public void setServerUpdateDate(String serverUpdateDate) {
        this.serverUpdateDate = serverUpdateDate;
    }

    public boolean isNeedSavePassword() {
        return needSavePassword;
    }

    public void setNeedSavePassword(boolean needSavePassword) {
        this.needSavePassword = needSavePassword;
        // For example, true gives save_locally 1 and false gives 0, so the server copy always
        // matches the local switch.
        this.save_locally = needSavePassword ? 1 : 0;
    }

    public boolean isNeedSyncAcrossDevices() {
        return needSyncAcrossDevices;
    }

    public void setNeedSyncAcrossDevices(boolean needSyncAcrossDevices) {
        this.needSyncAcrossDevices = needSyncAcrossDevices;
    }

    /**
     * 1 when the password is to be saved, as the server takes it.
     */
    public int isSave_locally() {
        // Returns an int despite the "is" prefix, in the form the server uses.
        return save_locally;
    }

    public boolean isDeleted() {
        // Any other text, including null, reads as not deleted.
        return "true".equals(isDeleted);
    }

    public void setDeleted(boolean deleted) {
        // String.valueOf(true) gives "true", the exact text that isDeleted() and the string-based
        // lookups compare with.
        this.isDeleted = String.valueOf(deleted);
    }

    public void setUpdated(boolean updated) {
        this.isUpdated = String.valueOf(updated);
    }

    /**
     * By name, as update() finds the row: an edited copy (AddNewLocationActivity) has no row id.
     */
    @Override
    public boolean delete() {
        // deleteAll returns the number of rows it removed. The result is true when at least one
        // row had this name, and false when none did.
        return deleteAll(UserLocationMD.class, "name = ?", name) > 0;
    }

    /**
     * The server keeps the config as Base64 text; a null config stays null.
     */
    public void encodeConfig() {
        if (config != null) {
            // NO_WRAP keeps the Base64 output on one line. getBytes() uses the platform default
            // charset, which on Android is UTF-8.
            config = Base64.encodeToString(config.getBytes(), Base64.NO_WRAP);
        }
    }

    public void decodeConfig() {
        if (config != null) {
            // DEFAULT decoding also accepts NO_WRAP output, so encodeConfig followed by
            // decodeConfig gives back the original text.
            config = new String(Base64.decode(config, Base64.DEFAULT));
        }
    }

    /**
     * For a location read from the server: it is synced, and the password switch follows the
     * server's save_locally.
     */
    public void updatePasswordSettings() {
        needSavePassword = save_locally == 1;
        // Every location that comes from the server counts as synced, whatever its save_locally
        // value.
        needSyncAcrossDevices = true;
    }
}
