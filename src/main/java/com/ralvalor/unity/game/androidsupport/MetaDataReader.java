package com.ralvalor.unity.game.androidsupport;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaDataReader {

    /**
     * Returns the manifest meta-data string for key. It is null when the package is not found, the
     * manifest has no meta-data or the key is absent. Only NameNotFoundException is caught.
     */
    public static String getMetaData(Application app, String key) {
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
