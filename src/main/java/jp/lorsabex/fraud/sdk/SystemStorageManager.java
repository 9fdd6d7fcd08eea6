/*
 * Measures storage and finds removable external storage directories. getAvailableSize and
 * getTotalSize multiply StatFs block size by a block count for a given path and return -1 for a
 * null path. getExternalMemoryMountedPath returns the app-specific external directories that sit
 * on removable volumes. A second lookup uses reflection on StorageManager volumes and confirms
 * each root against /proc/mounts, but the public entry point does not call it.
 */
package jp.lorsabex.fraud.sdk;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SystemStorageManager {

    private static final String TAG = "SystemStorageManager";

    /**
     * Free bytes come from block size times available blocks. For example, 4096 × 1000 =
     * 4,096,000. Long arithmetic avoids the int overflow that large volumes would cause.
     */
    public static long getAvailableSize(String path) {
        if (path != null) {
            StatFs targetPath = new StatFs(path);
            return targetPath.getBlockSizeLong() * targetPath.getAvailableBlocksLong();
        }
        return -1;
    }

    /**
     * getExternalFilesDirs(null) returns one app-specific directory per storage volume. Entries
     * can be null when a volume is unavailable, which is why they are skipped. The result holds
     * these per-app subdirectories, not volume roots, with duplicates removed.
     */
    private static List<String> getExternalSdPaths(Context context) {
        List<String> sdCardPathList = new ArrayList<>();

        File[] dirList = context.getExternalFilesDirs(null);
        for (File dir : dirList) {
            if (dir == null || !dir.exists()) {
                continue;
            }
            String path = dir.getAbsolutePath();
            if (Environment.isExternalStorageRemovable(dir) && !sdCardPathList.contains(path)) {
                sdCardPathList.add(path);
            }
        }

        return sdCardPathList;
    }

    /**
     * Calls the hidden methods getVolumeList, getPathFile and isRemovable on each StorageVolume by
     * reflection. A volume is kept only if it is removable and its path appears in /proc/mounts.
     * Any reflection failure is logged, and the paths collected up to that point are returned.
     */
    private static List<String> getExternalSdPathsLegacy(Context context) {
        List<String> sdCardPathList = new ArrayList<>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        try {
            Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList");
            Object[] storageVolumes = (Object[]) getVolumeList.invoke(storageManager);

            for (Object o : storageVolumes) {
                Method getPathFile = o.getClass().getDeclaredMethod("getPathFile");

                String path = ((File) getPathFile.invoke(o)).getAbsolutePath();

                Method isRemovable = o.getClass().getDeclaredMethod("isRemovable");
                // Unboxes the reflective result into a primitive boolean.
                boolean removable = (Boolean) isRemovable.invoke(o);

                if (removable && isMountedBasePath(path) && !sdCardPathList.contains(path)) {
                    sdCardPathList.add(path);
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            LogUtil.e(TAG, "getExternalSdPathsLegacy error: " + e.toString());
        }

        return sdCardPathList;
    }

    /**
     * Capacity uses the same multiplication as getAvailableSize but with the total block count.
     * The result is the volume size, not free space.
     */
    public static long getTotalSize(String path) {
        if (path != null) {
            StatFs targetPath = new StatFs(path);
            return targetPath.getBlockSizeLong() * targetPath.getBlockCountLong();
        }
        return -1;
    }

    /**
     * Scans each line of /proc/mounts for the path as a substring. Any line containing it counts,
     * including one where it is only part of a longer mount path. Returns false when the file is
     * absent or cannot be read.
     */
    private static boolean isMountedBasePath(String path) {
        File mountFile = new File("/proc/mounts");
        if (mountFile.exists()){
            try (BufferedReader br = new BufferedReader(new FileReader(mountFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.contains(path)) return true;
                }
            } catch (IOException e) {
                LogUtil.e(TAG, "isMountedBasePath error: " + e.toString());
            }
        }
        return false;
    }

    /**
     * Delegates to the getExternalFilesDirs-based lookup, not the reflective one.
     */
    public static List<String> getExternalMemoryMountedPath(Context context) {
        return getExternalSdPaths(context);
    }
}
