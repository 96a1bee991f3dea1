/*
 * Extracts a zip file into a target directory, creating folders as needed. The constructor creates
 * the given location straight away. setActivity is optional, but if it is called before unzip, a
 * location containing "/cache/" is moved onto the app's cache directory. unzip then walks the
 * entries in order, skips any entry whose resolved path leaves the target directory, and copies
 * file contents in 1024-byte chunks.
 */
package com.privotec.publishingsdk.core.utils;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipDecompress {
    private final String mZipFile;
    private String mLocation;
    private static final String CACHE_DIR = "/cache/";
    private PublishingSDKAppInfo mAppInfo;

    public ZipDecompress(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
        dirChecker("");
    }

    public void setActivity(Activity activity){
        mAppInfo = new PublishingSDKAppInfo(activity);
    }

    public boolean unzip() {
        // The substring starts at the slash that ends the last "/cache/", so "/x/cache/games/a"
        // becomes getCacheDir() + "/games/a/". A missing trailing slash is added so entry names
        // can be appended directly. The location must not be empty, because charAt runs before the
        // try block.
        if (mAppInfo != null && mLocation.contains(CACHE_DIR)) {
            mLocation = mAppInfo.getCacheDir() + mLocation.substring(mLocation.lastIndexOf(CACHE_DIR) + CACHE_DIR.length() - 1) + ((mLocation.charAt(mLocation.length() - 1) != '/') ? "/" : "");
            dirChecker("");
        } else {
            mLocation = mLocation + ((mLocation.charAt(mLocation.length() - 1) != '/') ? "/" : "");
        }
        try {
            FileInputStream fin = new FileInputStream(mZipFile);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze;

            while ((ze = zin.getNextEntry()) != null) {
                Log.v("ZipDecompress", "Unzipping " + ze.getName());

                String name = ze.getName();
                // Both paths are made canonical, so an entry such as "../evil" under "/t/out/"
                // resolves to "/t/evil" and is skipped instead of written.
                if (!isInsideLocation(name)) {
                    Log.e("ZipDecompress", "Skipping entry outside target directory: " + name);
                    continue;
                }
                int lastIdx = name.lastIndexOf('/');
                // For "a/b/c.txt" the parent folders "a/b" are created first. An index of 0, from
                // a name starting with "/", creates nothing here.
                if (lastIdx > 0) {
                    String dirsName = name.substring(0, lastIdx);
                    dirChecker(dirsName);
                }

                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                } else {
                    FileOutputStream fout = new FileOutputStream(mLocation + ze.getName());
                    byte[] buffer = new byte[1024];
                    int n;

                    // read returns -1 at the end of the current entry, not at the end of the whole
                    // archive.
                    while ((n = zin.read(buffer, 0, 1024)) >= 0) {
                        fout.write(buffer, 0, n);
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
            return true;
        } catch (Exception e) {
            Log.e("ZipDecompress", "unzip", e);
            return false;
        }
    }

    private boolean isInsideLocation(String name) throws IOException {
        String base = new File(mLocation).getCanonicalPath();
        String target = new File(mLocation + name).getCanonicalPath();
        // Appending the separator stops a sibling such as "/t/outside" from matching the base
        // "/t/out".
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    private static final String TAG = ZipDecompress.class.getName();
    private void  dirChecker(String dir) {
        File f = new File(mLocation + dir);

        if(!f.isDirectory()) {
            boolean mkDirSuccess = f.mkdirs();
            if (!mkDirSuccess){
                Log.v(TAG, "mkdir of : " + dir + " failed!");
            }
        }
    }
}
