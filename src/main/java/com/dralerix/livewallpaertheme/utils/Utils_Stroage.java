package com.dralerix.livewallpaertheme.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Utils_Stroage {

    /**
     * Makes the folder in the app's own storage if needed and returns its path.
     */
    public static String createFolderInAppPackage(Context context, String folder) {
        File file = new File(context.getFilesDir(), folder);
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Makes <public directory of directoryType>/folder/subFolder if needed and returns its path.
     */
    public static String createFolderWithSubFolder(String folder, String subFolder, String directoryType) {
        File file = new File(Environment.getExternalStoragePublicDirectory(directoryType), folder + File.separator + subFolder);
        file.mkdirs();
        return file.getAbsolutePath();
    }
}
