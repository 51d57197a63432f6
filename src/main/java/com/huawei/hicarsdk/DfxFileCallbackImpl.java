/*
 * Writes data files handed over by the management SDK into the app's private storage and reports
 * success as a boolean.
 */
package com.huawei.hicarsdk;

import android.content.Context;

import com.huawei.managementsdk.api.DfxFileCallbackMethods;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DFX files of the management SDK, written into the given context's private files.
 */
class DfxFileCallbackImpl implements DfxFileCallbackMethods {
    private static final String TAG = "DfxFileCallbackImpl";

    @Override
    public boolean onWriteFile(Context context, String fileName, byte[] data) {
        // MODE_PRIVATE replaces any existing file of that name; try-with-resources closes the
        // stream even when the write fails, and an open failure is caught as an IOException too.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            fos.write(data);
            return true;
        } catch (IOException e) {
            HwLog.e(TAG, "write dfx file failed");
            return false;
        }
    }
}
