/*
 * Lets the user create or edit an OpenVPN location made of a name, login, password and a config
 * text, which comes either from a picked .ovpn file or from ChangeConfigActivity. On Android M and
 * later, picking a file first goes through a storage-permission check, with retry and app-settings
 * dialogs when it is denied. Saving validates the fields, builds a fresh UserLocationMD and, on a
 * worker thread, sends it to the server when sync is on before storing it in Session. An expired
 * token triggers reauthorization and a rerun of the same save, and the EDIT_LOCATION_ID intent
 * extra switches the screen into edit mode.
 */
package com.zalrovex.vpn.screens;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nbsp.materialfilepicker.MaterialFilePicker;
import com.zalrovex.vpn.api.API;
import com.zalrovex.vpn.api.ServerAnswer;
import com.zalrovex.vpn.helper.ReauthorizeHelper;
import com.zalrovex.vpn.model.UserLocationMD;
import com.zalrovex.vpn.session.Session;
import com.zalrovex.vpn.view.ImageButtonOnTouchListener;

import free.snowd.vpn.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class AddNewLocationActivity extends LoadingScreenActivity {
    /**
     * Intent extra holding the name of the location to edit; its presence selects edit mode in
     * onCreate.
     */
    public static final String EDIT_LOCATION_ID = "edit_location_id";
    private static final String[] ARRAY_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final int REQUEST_CODE_PERMISSION = 99;
    /**
     * Chunk size in chars used by readConfigFromFile; it limits each read call, not the size of
     * the file.
     */
    private static final int READ_BLOCK_SIZE = 100;
    /**
     * Request code for ChangeConfigActivity; the file picker uses the literal 1, which keeps the
     * two results apart in onActivityResult.
     */
    private static final int CHANGE_CONFIG_REQUEST_CODE = 0;
    private static final String TAG = "AddNewLocationActivity";
    TextView nameTV;
    TextView loginTV;
    TextView passwordTV;
    Button addLocationButton;
    private Button uploadConfigButton;
    private View backButton;
    private Button createConfigButton;
    private Switch syncAcrossDevicesSwitch;
    private Switch savePasswordSwitch;
    /**
     * Reset to true by tryAddNewLocation and cleared by any failing check, so it reflects only the
     * latest submit.
     */
    private boolean isAllDataCorrect;
    /**
     * Set once edit data is loaded; on submit it picks editLocation over loadLocationToServer.
     */
    private boolean isEditTask;
    private UserLocationMD userLocationMD;
    /**
     * Config text to save; null means none has been chosen yet and blocks submitting. It is set
     * from a picked file, from ChangeConfigActivity, or from the location being edited.
     */
    private String currentConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add_new_location);
        initLayout();
        // Layout must be set up first, because fillEditLocationData writes into the views and
        // replaces the create-config listener set in initButtonAction.
        if(getIntent() != null && getIntent().hasExtra(EDIT_LOCATION_ID)){
            fillEditLocationData();
            isEditTask = true;
        }
    }

    private void fillEditLocationData(){
        // Locations are looked up by name, which is why the name field is then disabled so the
        // edited record keeps its name. If no match is found the fields stay empty, but the
        // buttons still switch to edit mode.
        userLocationMD =  Session.getUserLocationByName(getIntent().getStringExtra(EDIT_LOCATION_ID));
        if (userLocationMD != null) {
            nameTV.setText(userLocationMD.getName());
            nameTV.setEnabled(false);
            nameTV.setTextColor(ContextCompat.getColor(this, R.color.tw__light_gray));
            loginTV.setText(userLocationMD.getLogin());
            // The password is shown only when it was saved; otherwise the field stays empty and
            // the empty-field check forces the user to type it again before saving.
            if (userLocationMD.isNeedSavePassword()) {
                passwordTV.setText(userLocationMD.getPassword());
            }
            currentConfig = userLocationMD.getConfig();
            syncAcrossDevicesSwitch.setChecked(userLocationMD.isNeedSyncAcrossDevices());
            savePasswordSwitch.setChecked(userLocationMD.isNeedSavePassword());
        }
        updateButtonWithLocationData();
    }

    private void updateButtonWithLocationData(){
        addLocationButton.setText(getString(R.string.save));
        createConfigButton.setText(getString(R.string.edit));
        // Replaces the listener from initButtonAction so the existing config is passed to
        // ChangeConfigActivity instead of opening it blank.
        createConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editConfigButtonPressed();
            }
        });
    }

    private void initLayout() {
        TextView titleText = findViewById(R.id.header_title);
        titleText.setText(R.string.activity_add_location_header_title);
        nameTV = findViewById(R.id.name_edit_text);
        loginTV = findViewById(R.id.login_edit_text);
        passwordTV = findViewById(R.id.password_edit_text);
        addLocationButton = findViewById(R.id.add_location_button);
        uploadConfigButton = findViewById(R.id.upload_config_button);
        createConfigButton = findViewById(R.id.create_config_button);
        backButton = findViewById(R.id.header_left_button);
        syncAcrossDevicesSwitch = findViewById(R.id.sync_across_devices);
        savePasswordSwitch = findViewById(R.id.save_password);
        initButtonAction();
    }

    private void initButtonAction() {
        addLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryAddNewLocation();
            }
        });

        uploadConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the missing-config error left by a previous failed submit.
                findViewById(R.id.config_error_message).setVisibility(View.INVISIBLE);
                onUploadConfigButtonPressed();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        createConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createConfigButtonPressed();
            }
        });
    }

    private void onUploadConfigButtonPressed() {
        // Before M, storage permission is granted at install time, so the picker opens at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showFilePicker();
        } else {
            updatePermissionState();
        }
    }

    private void updatePermissionState() {
        List<String> wantPermission = getDeniedPermissionForAndroidM();
        if (wantPermission.size() != 0) {
            String[] permissionArray = new String[wantPermission.size()];
            requestPermissions(wantPermission.toArray(permissionArray), REQUEST_CODE_PERMISSION);
        } else {
            // if all permission granted show file picker
            showFilePicker();
        }
    }

    /**
     * Handles only REQUEST_CODE_PERMISSION: any denied permission leads to a rationale dialog,
     * otherwise the picker opens. Example: READ_EXTERNAL_STORAGE denied gives a deniedPermissions
     * list of size 1 and takes the dialog path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                List<String> deniedPermissions = new ArrayList<>();
                for (int i = 0; i < permissions.length; i++) {
                    Log.d(TAG, "Permission receive" + permissions[i]);
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Permission Granted: " + permissions[i]);
                    } else {
                        Log.d(TAG, "Permission Denied: " + permissions[i]);
                        deniedPermissions.add(permissions[i]);
                    }
                }
                if (deniedPermissions.size() != 0) {
                    showPermissionRationale(deniedPermissions);
                } else {
                    showFilePicker();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionRationale(final List<String> deniedPermissions) {
        // If at least one denied permission can still be asked for, offer a retry that requests
        // them again; when all are marked never ask again, only the settings screen can grant
        // them.
        if (deniedPermissions.size() != getNeverAskAgainPermission(deniedPermissions).size()) {
            new MaterialDialog.Builder(this)
                    .content(getString(R.string.message_permission_rationale))
                    .positiveText(getString(R.string.retry_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // reask
                            requestPermissions(
                                    deniedPermissions.toArray(new String[deniedPermissions.size()]),
                                    REQUEST_CODE_PERMISSION);
                        }
                    })
                    .negativeText(getString(R.string.im_sure_button))
                    .build()
                    .show();

        } else {
            showStoragePermissionRationale(deniedPermissions);
        }
    }

    private void showStoragePermissionRationale(List<String> perms) {
        // Recomputed here, and an empty list shows no dialog.
        final List<String> neverAskAgainPermission = getNeverAskAgainPermission(perms);
        if(neverAskAgainPermission.size() == 0) return;

        new MaterialDialog.Builder(this)
                .content(getString(R.string.message_permission_storage_rationale))
                .positiveText(getString(R.string.allow_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI for this app opens its details page in system settings,
                        // where the permission can be switched on by hand.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                })
                .negativeText(getString(R.string.i_dont_want_button))
                .build()
                .show();
    }

    /**
     * Collects permissions for which shouldShowRequestPermissionRationale is false, which after a
     * denial means the user chose not to be asked again.
     */
    private List<String> getNeverAskAgainPermission(List<String> perms) {
        List<String> responseList = new ArrayList<>();
        for (String perm : perms) {
            if (!shouldShowRequestPermissionRationale(perm)) {
                responseList.add(perm);
            }
        }
        return responseList;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private List<String> getDeniedPermissionForAndroidM() {
        // Checks each entry of ARRAY_PERMISSIONS and returns those not yet granted; an empty list
        // lets the picker open.
        List<String> deniedPermissionList = new ArrayList<>();
        for (int i = 0; i < ARRAY_PERMISSIONS.length; i++) {
            if (ContextCompat.checkSelfPermission(this, ARRAY_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissionList.add(ARRAY_PERMISSIONS[i]);
            }
        }
        return deniedPermissionList;
    }

    @Override
    protected void onStart() {
        super.onStart();
        initButtonPressedState();
    }

    private void initButtonPressedState() {
        // Runs on every onStart and attaches the touch listener to the header back button.
        ImageButtonOnTouchListener.addListener(this, R.id.header_left_button);
    }

    private void editConfigButtonPressed() {
        Intent intent = new Intent(this, ChangeConfigActivity.class);
        // Without a config the editor opens blank, as in create mode.
        if(currentConfig != null){
            intent.putExtra(ChangeConfigActivity.CONFIG_TEXT_EXTRA, currentConfig);
        }
        startActivityForResult(intent, CHANGE_CONFIG_REQUEST_CODE);
    }

    private void createConfigButtonPressed() {
        Intent intent = new Intent(this, ChangeConfigActivity.class);
        startActivityForResult(intent, CHANGE_CONFIG_REQUEST_CODE);
    }

    private void tryAddNewLocation() {
        // Each submit starts as valid and the checks below may clear the flag.
        isAllDataCorrect = true;
        checkCorrectData();
        if (!isAllDataCorrect) return;

        // The loading layout stays until a save path hides it; each early return in the worker
        // threads below either hides it through showErrorWithNotUniqueName or hands off to
        // reauthorization, whose rerun hides it.
        showLoadingLayout();

        final String name = nameTV.getText().toString();
        final String login = loginTV.getText().toString();
        final String password = passwordTV.getText().toString();
        // A new object is built even in edit mode, so fields of the loaded location that are not
        // set here are not carried over.
        userLocationMD = new UserLocationMD();
        userLocationMD.setName(name);
        userLocationMD.setLogin(login);
        userLocationMD.setPassword(password);
        userLocationMD.setConfig(currentConfig);
        userLocationMD.setNeedSavePassword(savePasswordSwitch.isChecked());
        userLocationMD.setNeedSyncAcrossDevices(syncAcrossDevicesSwitch.isChecked());
        // The type is fixed here, and the API calls below also pass "openvpn" directly.
        userLocationMD.setType("openvpn");
        if(!isEditTask){
            loadLocationToServer();
        } else {
            editLocation();
        }
    }

    private void editLocation() {
        // Runs on a worker thread because the API call blocks; the view changes go through
        // runOnUiThread helpers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only synced locations contact the server; local-only ones go straight to the
                // Session update.
                if (userLocationMD.isNeedSyncAcrossDevices()) {
                    ServerAnswer answer = API.editUserLocation(Session.getToken(AddNewLocationActivity.this),
                            userLocationMD.getName(),
                            "openvpn",
                            userLocationMD.getLogin(),
                            userLocationMD.getPassword(),
                            userLocationMD.getConfig(),
                            userLocationMD.isSave_locally());

                    if (answer.responseCode == 200) {
                        userLocationMD.setServerUpdateDate(new Date().toString());
                    } else if (answer.responseCode == 401) {
                        ReauthorizeHelper.startReauthorize(AddNewLocationActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                            @Override
                            public void finishUpdateTokenForAutoUser() {
                                editLocation();
                            }
                        });
                        return;
                    } else {
                        // Any other server answer still saves locally, with the updated flag set
                        // on the record.
                        userLocationMD.setUpdated(true);
                    }
                }
                Session.updateUserLocation(userLocationMD);
                closeActivityAfterSaving();
                hideLoadingLayout();
            }
        }).start();
    }

    private void loadLocationToServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (userLocationMD.isNeedSyncAcrossDevices()) {
                    ServerAnswer answer = API.saveUserLocation(
                            Session.getToken(AddNewLocationActivity.this),
                            userLocationMD.getName(),
                            "openvpn",
                            userLocationMD.getLogin(),
                            userLocationMD.getPassword(),
                            userLocationMD.getConfig(),
                            userLocationMD.isSave_locally());
                    if (answer.responseCode == 200) {
                        userLocationMD.setServerUpdateDate(new Date().toString());
                    } else if (answer.responseCode == 403) {
                        showErrorWithNotUniqueName();
                        return;
                    } else if (answer.responseCode == 401) {
                        ReauthorizeHelper.startReauthorize(AddNewLocationActivity.this, new ReauthorizeHelper.UpdateTokenListener() {
                            @Override
                            public void finishUpdateTokenForAutoUser() {
                                loadLocationToServer();
                            }
                        });
                        return;
                    }
                }
                // Reached after a 200, after any other unhandled server code, or when sync is off;
                // Session refusing the add is shown as a duplicate name.
                boolean addedSuccessfully = Session.addUserLocation(userLocationMD);
                if (!addedSuccessfully) {
                    showErrorWithNotUniqueName();
                    return;
                }
                hideLoadingLayout();
                closeActivityAfterSaving();
            }
        }).start();
    }

    /**
     * Callable from the worker thread, so the field error is posted to the UI thread.
     */
    private void showErrorWithNotUniqueName() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nameTV.setError(getString(R.string.name_already_exist));
            }
        });
        hideLoadingLayout();
    }

    /**
     * onBackPressed has to run on the UI thread, so it is posted there from the worker thread.
     */
    private void closeActivityAfterSaving() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });
    }

    private void checkCorrectData() {
        // Every check runs even after one fails, so all empty fields show their error at once.
        checkCorrectDataFromTextView(loginTV);
        checkCorrectDataFromTextView(passwordTV);
        checkCorrectDataFromTextView(nameTV);
        checkCorrectConfigValue();
    }

    private void checkCorrectConfigValue() {
        // Only null counts as missing; an empty config string passes.
        if (currentConfig == null) {
            isAllDataCorrect = false;
            findViewById(R.id.config_error_message).setVisibility(View.VISIBLE);
        }
    }

    private void checkCorrectDataFromTextView(TextView textView) {
        if (textView.getText().length() == 0) {
            showErrorWithEmptyField(textView);
            isAllDataCorrect = false;
        }
    }

    private void showErrorWithEmptyField(TextView textView) {
        textView.setError(getString(R.string.please_input_correct_data));
    }

    private void showFilePicker() {
        // Lists only files ending in .ovpn, hidden ones included, and returns the chosen path
        // under request code 1.
        new MaterialFilePicker()
                .withActivity(this)
                .withRequestCode(1)
                .withFilterDirectories(false)
                .withFilter(Pattern.compile(".*\\.ovpn$"))
                .withHiddenFiles(true)
                .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns the chosen path in the result_file_path extra; the file text replaces
        // currentConfig, or sets it to null if the file cannot be opened.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            String filePath = data.getStringExtra("result_file_path");
            currentConfig = readConfigFromFile(filePath);
            Log.d("File", String.valueOf(data.getStringExtra("result_file_path")));
        } else if (requestCode == CHANGE_CONFIG_REQUEST_CODE && resultCode == RESULT_OK){
            // A RESULT_CANCELED from ChangeConfigActivity, sent when the text is unchanged, leaves
            // currentConfig as it is.
            if(data != null && data.hasExtra(ChangeConfigActivity.CONFIG_TEXT_EXTRA)){
                currentConfig = data.getStringExtra(ChangeConfigActivity.CONFIG_TEXT_EXTRA);
            }
        }
    }

    /**
     * Reads the whole file as text in chunks using the platform default charset. Returns null if
     * the file cannot be opened; if a read fails later, the text read so far is returned.
     */
    private String readConfigFromFile(String filePath) {
        String result = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(new File(filePath));
            InputStreamReader inputStreamReader =
                    new InputStreamReader(fileInputStream);
            char[] inputBuffer = new char[READ_BLOCK_SIZE];
            int charRead;
            result = "";
            // read returns -1 at end of stream, which ends the loop, and only the first charRead
            // chars of the buffer are new.
            while ((charRead = inputStreamReader.read(inputBuffer))>0) {
                // char to string conversion
                String readString =
                        String.copyValueOf(inputBuffer, 0, charRead);
                result += readString;
                inputBuffer = new char[READ_BLOCK_SIZE];
            }
            Log.d("File ", result);
            fileInputStream.close();
            inputStreamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
