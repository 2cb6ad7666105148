/*
 * Initializes the blankj utility library with this application context when the process starts, so
 * later NetworkUtils and file helper calls can use it.
 */
package com.melnevel.filemanagerserver;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public class FileManagerApplication extends Application {
    @Override
    public void onCreate() {
        Utils.init(this);
        super.onCreate();
    }
}
