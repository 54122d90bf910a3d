/*
 * Stand-in for the Material File Picker screen (com.nbsp.materialfilepicker.ui.FilePickerActivity):
 * a small working replacement. A plain list built in code (no layout resources) browses external
 * storage, honouring the filter and hidden-file options; a tapped file is returned as the
 * "result_file_path" extra with RESULT_OK. Back goes up a level, and from the start folder cancels.
 */
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class FilePickerActivity extends Activity {

    public static final String RESULT_FILE_PATH = "result_file_path";
    public static final String EXTRA_FILTER = "com.nbsp.materialfilepicker.FILTER";
    public static final String EXTRA_FILTER_FLAGS = "com.nbsp.materialfilepicker.FILTER_FLAGS";
    public static final String EXTRA_FILTER_DIRECTORIES = "com.nbsp.materialfilepicker.FILTER_DIRECTORIES";
    public static final String EXTRA_SHOW_HIDDEN = "com.nbsp.materialfilepicker.SHOW_HIDDEN";

    private Pattern mFilter;
    private boolean mFilterDirectories;
    private boolean mShowHidden;
    private File mStart;
    private File mCurrent;
    /** The files behind the list rows, in the same order. */
    private final List<File> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String filter = intent.getStringExtra(EXTRA_FILTER);
        mFilter = filter == null ? null : Pattern.compile(filter, intent.getIntExtra(EXTRA_FILTER_FLAGS, 0));
        mFilterDirectories = intent.getBooleanExtra(EXTRA_FILTER_DIRECTORIES, false);
        mShowHidden = intent.getBooleanExtra(EXTRA_SHOW_HIDDEN, false);
        // Always opens at the external storage root, whereas the library's picker can be given a
        // chosen start or root path.
        mStart = Environment.getExternalStorageDirectory();

        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(mEntries.get(position)));
        setContentView(list);
        show(mStart);
    }

    @Override
    public void onBackPressed() {
        if (mCurrent.equals(mStart)) {
            super.onBackPressed();
        } else {
            show(mCurrent.getParentFile());
        }
    }

    private void open(File file) {
        if (file.isDirectory()) {
            show(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE_PATH, file.getPath()));
            finish();
        }
    }

    private void show(File dir) {
        mCurrent = dir;
        setTitle(dir.getPath());
        mEntries.clear();
        List<String> labels = new ArrayList<>();
        if (!dir.equals(mStart)) {
            mEntries.add(dir.getParentFile());
            labels.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory())
                    .thenComparing(f -> f.getName().toLowerCase()));
            for (File file : files) {
                if (isListed(file)) {
                    mEntries.add(file);
                    labels.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        mAdapter.clear();
        mAdapter.addAll(labels);
    }

    private boolean isListed(File file) {
        if (file.isHidden() && !mShowHidden) {
            return false;
        }
        if (mFilter == null || (file.isDirectory() && !mFilterDirectories)) {
            return true;
        }
        return mFilter.matcher(file.getName()).matches();
    }
}
