/*
 * Edits a config text and hands it back to the caller in CONFIG_TEXT_EXTRA. When the launch intent
 * carries that extra, the text is preloaded and the title reads change, otherwise it reads create.
 * OK returns RESULT_CANCELED when the text is unchanged and RESULT_OK with the new text otherwise.
 */
package com.zalrovex.vpn.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrovex.vpn.view.ImageButtonOnTouchListener;

import free.snowd.vpn.R;

public class ChangeConfigActivity extends ZalrovexActivity {
    public static final String CONFIG_TEXT_EXTRA = "config_text_extra";
    private View backButton;
    private EditText configET;
    private Button okButton;
    private TextView titleTV;
    /**
     * Text the screen opened with, kept to tell whether OK changed anything; null in create mode.
     */
    private String configText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_location);
        // initLayout and initActionBar must run before fillData, which writes into configET and
        // titleTV.
        initLayout();
        initActionBar();
        fillData();
    }

    private void fillData() {
        if(getIntent() != null
                && getIntent().hasExtra(CONFIG_TEXT_EXTRA)){
            configText = getIntent().getStringExtra(CONFIG_TEXT_EXTRA);
            configET.setText(configText);
            titleTV.setText(getString(R.string.change_config));
        } else {
            titleTV.setText(getString(R.string.create_config));
        }
    }

    private void initActionBar(){
        titleTV = findViewById(R.id.header_title);
        backButton = findViewById(R.id.header_left_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void initLayout(){
        configET = findViewById(R.id.config_edit_text);
        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okButtonPressed();
            }
        });
    }

    private void okButtonPressed() {
        Intent intent = new Intent();
        String newText = configET.getText().toString();
        // In create mode configText is null, so any text, even an empty one, comes back with
        // RESULT_OK.
        if(newText.equals(configText)){
            setResult(RESULT_CANCELED, intent);
        } else {
            intent.putExtra(CONFIG_TEXT_EXTRA, newText);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        initButtonPressedState();
    }

    private void initButtonPressedState() {
        // Added again on every onStart for the header back button.
        ImageButtonOnTouchListener.addListener(this, R.id.header_left_button);
    }
}
