/*
 * Tests the user's own VPN locations end to end by clicking through Robolectric activities. Child
 * screens are caught with AppHost.next(), and their results are passed back by returnResult, since
 * the caller does not receive them here on its own. Each outcome is checked in three places: the
 * visible list, the server's copy read with API.loadUserLocation, and the local Sugar database
 * read through Session. SugarContext is terminated and re-initialised to reopen the database as a
 * restart would. setUp clears session data and signs in an auto user, so each test starts with no
 * stored locations.
 */
package com.zalrovex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.SugarContext;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.model.UserLocationMD;
import com.zalrovex.vpn.model.UserLocationsMD;
import com.zalrovex.vpn.screens.AddNewLocationActivity;
import com.zalrovex.vpn.screens.LocationsActivity;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.testsupport.AppHost;

import free.snowd.vpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

/** Job 28: own locations added, edited and deleted through the screens. */
@RunWith(RobolectricTestRunner.class)
public class OwnLocationsTest {

    /**
     * Application installed fresh for each test in setUp and shared by the helpers.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppHost.install();
        Session.resetAllDataForReauthorize(app);
        VpnSteps.autoUser(app);
    }

    /** An .ovpn whose certificate line holds the characters Base64 and query strings treat specially. */
    private static String config(String extra) {
        // The extra text goes right after the remote line, so config("") and config("verb 3\n")
        // differ by one line and tell the two stored configs apart. The '+', '/', '=', '&' and '%'
        // in the certificate line show up any encoding step that changes them on the way to the
        // server or the database.
        return "client\ndev tun\nproto tcp\nremote vpn.home.example 1194\n" + extra
                + "auth-user-pass\n<ca>\n-----BEGIN CERTIFICATE-----\nMIIB+a/b=&c%d\n-----END CERTIFICATE-----\n</ca>\n";
    }

    @Test
    public void addTypedAndFromFileListedAndKeptOverRestart() throws Exception {
        LocationsActivity locations = openLocations();

        // Typed, synced across devices.
        AddNewLocationActivity add = openAdd(locations);
        fill(add, "Home", "alice", "secret");
        // Only this location is synced; the Office location below leaves the switch off, which is
        // why the server lookup for it later returns null.
        add.findViewById(R.id.sync_across_devices).performClick();
        typeConfig(add);
        save(add, locations);

        // From an .ovpn file through the file picker, kept on this device only.
        File dir = Environment.getExternalStorageDirectory();
        // Creates the external storage directory if needed, so the file write below has somewhere
        // to go.
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "office.ovpn"))) {
            out.write(config("verb 3\n"));
        }
        add = openAdd(locations);
        fill(add, "Office", "bob", "pass2");
        // The picker lists the external storage directory, so the read permission is granted
        // before the upload button is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        add.findViewById(R.id.upload_config_button).performClick();
        Activity picker = AppHost.next();
        // The picker's list is the first child of the content view; rows are matched by their
        // file-name string, so only the office.ovpn row gets clicked.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("office.ovpn".equals(files.getAdapter().getItem(i))) {
                shadowOf(files).performItemClick(i);
            }
        }
        // The picker finishes with the chosen file; passing its result to the add screen is what
        // loads the file's text into the form.
        returnResult(picker, add);
        save(add, locations);

        String shown = AppHost.visibleTexts(locations);
        assertTrue(shown, shown.contains("Home") && shown.contains("Office"));
        // The server keeps the synced one with the config as typed (sent and read back as Base64).
        UserLocationMD onServer = serverLocation("Home");
        // Equality with config("") shows the config survived the Base64 round trip character for
        // character.
        assertEquals(config(""), onServer.getConfig());
        assertEquals("alice", onServer.getLogin());
        assertNull(serverLocation("Office"));

        // Restart: screens closed, the database reopened, the rows read back through Sugar.
        locations.finish();
        // Dropping and reopening Sugar's database means the reads below come from stored rows, not
        // from anything held in memory.
        SugarContext.terminate();
        SugarContext.init(app);
        assertEquals(config(""), Session.getUserLocationByName("Home").getConfig());
        assertEquals(config("verb 3\n"), Session.getUserLocationByName("Office").getConfig());
        assertEquals("bob", Session.getUserLocationByName("Office").getLogin());
    }

    @Test
    public void syncedLocationEditedThenDeleted() {
        // Added on another device: the list syncs it from get_own_location.php.
        String token = Session.getToken(app);
        // Saving straight through the API puts on the server a location this device has never
        // stored, as another device would; the list must pull it in when it opens.
        assertEquals(200, API.saveUserLocation(token, "Lab", "openvpn", "carol", "pw1", config(""), 1).responseCode);
        LocationsActivity locations = openLocations();
        // The row appears only after the list's background sync finishes, so the test polls for it
        // for up to ten seconds.
        assertTrue(AppHost.waitFor(() -> row(locations, "Lab") != null, 10000));
        assertEquals(config(""), Session.getUserLocationByName("Lab").getConfig());

        row(locations, "Lab").findViewById(R.id.edit_location_button).performClick();
        AddNewLocationActivity edit = AppHost.next();
        // The edit form is prefilled from the stored location, password included.
        assertEquals("Lab", ((TextView) edit.findViewById(R.id.name_edit_text)).getText().toString());
        assertEquals("pw1", ((TextView) edit.findViewById(R.id.password_edit_text)).getText().toString());
        ((TextView) edit.findViewById(R.id.login_edit_text)).setText("dave");
        edit.findViewById(R.id.create_config_button).performClick();
        Activity editor = AppHost.next();
        assertEquals(config(""), ((TextView) editor.findViewById(R.id.config_edit_text)).getText().toString());
        ((TextView) editor.findViewById(R.id.config_edit_text)).setText(config("verb 4\n"));
        editor.findViewById(R.id.ok_button).performClick();
        // The edited text goes back to the edit form; the second editor opening below shows the
        // form keeps that text rather than the stored original.
        returnResult(editor, edit);
        // a second edit starts from the text just made
        edit.findViewById(R.id.create_config_button).performClick();
        Activity again = AppHost.next();
        assertEquals(config("verb 4\n"), ((TextView) again.findViewById(R.id.config_edit_text)).getText().toString());
        again.findViewById(R.id.ok_button).performClick();
        returnResult(again, edit);
        save(edit, locations);
        assertEquals("dave", serverLocation("Lab").getLogin());
        assertEquals(config("verb 4\n"), serverLocation("Lab").getConfig());
        assertEquals("dave", Session.getUserLocationByName("Lab").getLogin());

        // Deleted (after the edit above) from the list, the server and the database.
        row(locations, "Lab").findViewById(R.id.delete_location_button).performClick();
        // The row disappears only after the delete round trip, so the test polls for its absence.
        assertTrue(AppHost.waitFor(() -> row(locations, "Lab") == null, 10000));
        assertNull(serverLocation("Lab"));
        SugarContext.terminate();
        SugarContext.init(app);
        // After the reopen, the row must be gone from the database too, not just hidden from the
        // list.
        assertNull(Session.getUserLocationByName("Lab"));
    }

    @Test
    public void incompleteOrTakenNameRefused() {
        Activity add = AppHost.start(new Intent(app, AddNewLocationActivity.class));
        // Saving with every field empty must flag the name, the password and the missing config,
        // and keep the screen open.
        add.findViewById(R.id.add_location_button).performClick();
        AppHost.settle(300);
        assertNotNull(((TextView) add.findViewById(R.id.name_edit_text)).getError());
        assertNotNull(((TextView) add.findViewById(R.id.password_edit_text)).getError());
        assertEquals(View.VISIBLE, add.findViewById(R.id.config_error_message).getVisibility());
        assertFalse(add.isFinishing());

        // A name the server already holds is refused (403) and nothing is kept on the device.
        API.saveUserLocation(Session.getToken(app), "Taken", "openvpn", "x", "y", config(""), 0);
        fill(add, "Taken", "erin", "pw");
        add.findViewById(R.id.sync_across_devices).performClick();
        typeConfig(add);
        add.findViewById(R.id.add_location_button).performClick();
        TextView name = add.findViewById(R.id.name_edit_text);
        // The error is set only after the server's reply arrives, so the test polls until the name
        // field shows the name-taken string.
        assertTrue(AppHost.waitFor(() -> name.getError() != null
                && app.getString(R.string.name_already_exist).equals(name.getError().toString()), 10000));
        assertFalse(add.isFinishing());
        // The refused save must leave nothing in the local database.
        assertNull(Session.getUserLocationByName("Taken"));
    }

    private LocationsActivity openLocations() {
        LocationsActivity locations = AppHost.start(new Intent(app, LocationsActivity.class));
        // Own locations live on a separate tab; the list and its add button are reachable only
        // after switching to it.
        locations.findViewById(R.id.user_locations_tab).performClick();
        AppHost.settle(300);
        return locations;
    }

    private AddNewLocationActivity openAdd(LocationsActivity locations) {
        locations.findViewById(R.id.add_own_location_button).performClick();
        // AppHost.next() returns the activity that the click just started.
        return AppHost.next();
    }

    private static void fill(Activity add, String name, String login, String password) {
        ((TextView) add.findViewById(R.id.name_edit_text)).setText(name);
        ((TextView) add.findViewById(R.id.login_edit_text)).setText(login);
        ((TextView) add.findViewById(R.id.password_edit_text)).setText(password);
    }

    /** Saves the form; it closes, and the list screen it returns to reloads. */
    private void save(Activity form, LocationsActivity locations) {
        form.findViewById(R.id.add_location_button).performClick();
        // The form finishes only after its save completes, which can take a server round trip, so
        // the test polls for that.
        assertTrue(AppHost.waitFor(form::isFinishing, 10000));
        // Passing the result back makes the list reload; the settle lets it redraw before row()
        // searches it.
        returnResult(form, locations);
        AppHost.settle(300);
    }

    /** What Android does when a screen started for a result finishes: hands its result back. */
    /** Types the config in ChangeConfigActivity and hands it back to the add screen. */
    private void typeConfig(Activity add) {
        add.findViewById(R.id.create_config_button).performClick();
        Activity editor = AppHost.next();
        ((TextView) editor.findViewById(R.id.config_edit_text)).setText(config(""));
        editor.findViewById(R.id.ok_button).performClick();
        returnResult(editor, add);
    }

    /**
     * Copies the finished activity's result code and data to the caller, as the system would
     * deliver them. The assert stops a screen that never finished from being passed back, since it
     * would carry no result.
     */
    private void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static View row(LocationsActivity locations, String name) {
        // Only rows currently laid out as children are searched, so a location scrolled out of
        // view also reads as absent.
        ExpandableListView list = locations.findViewById(R.id.user_locations_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row shows the location name in serverCityName; children without that view are
            // skipped.
            TextView title = list.getChildAt(i).findViewById(R.id.serverCityName);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null means no laid-out row carries that name.
        return null;
    }

    private UserLocationMD serverLocation(String name) {
        // Fetches the server's full list on every call, so the result reflects the latest save or
        // delete; returns null when no entry has that name.
        ServerAnswer answer = API.loadUserLocation(Session.getToken(app));
        for (UserLocationMD location : ((UserLocationsMD) answer.responseServerAnswer).getData()) {
            if (name.equals(location.getName())) {
                return location;
            }
        }
        return null;
    }
}
