/*
 * Stand-in for the Material File Picker builder (com.nbsp.materialfilepicker.MaterialFilePicker):
 * a small working replacement that opens the stand-in FilePickerActivity with the given options;
 * the chosen path comes back as the "result_file_path" extra.
 */
package com.nbsp.materialfilepicker;

import android.app.Activity;
import android.content.Intent;

import com.nbsp.materialfilepicker.ui.FilePickerActivity;

import java.util.regex.Pattern;

public class MaterialFilePicker {

    private Activity mActivity;
    private int mRequestCode;
    private boolean mFilterDirectories;
    private Pattern mFilter;
    private boolean mHiddenFiles;

    public MaterialFilePicker withActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public MaterialFilePicker withRequestCode(int requestCode) {
        mRequestCode = requestCode;
        return this;
    }

    /** Whether the filter also hides directories whose names do not match it. */
    public MaterialFilePicker withFilterDirectories(boolean filterDirectories) {
        mFilterDirectories = filterDirectories;
        return this;
    }

    /** Only files whose names match are listed. */
    public MaterialFilePicker withFilter(Pattern filter) {
        mFilter = filter;
        return this;
    }

    public MaterialFilePicker withHiddenFiles(boolean hiddenFiles) {
        mHiddenFiles = hiddenFiles;
        return this;
    }

    public void start() {
        Intent intent = new Intent(mActivity, FilePickerActivity.class);
        if (mFilter != null) {
            intent.putExtra(FilePickerActivity.EXTRA_FILTER, mFilter.pattern());
            intent.putExtra(FilePickerActivity.EXTRA_FILTER_FLAGS, mFilter.flags());
        }
        intent.putExtra(FilePickerActivity.EXTRA_FILTER_DIRECTORIES, mFilterDirectories);
        intent.putExtra(FilePickerActivity.EXTRA_SHOW_HIDDEN, mHiddenFiles);
        mActivity.startActivityForResult(intent, mRequestCode);
    }
}
