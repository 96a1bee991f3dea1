package com.google.android.gms.drive;

import java.io.File;

/**
 * Stand-in for a folder of the player's Drive.
 */
public class DriveFolder {
    final File mDir;

    DriveFolder(File dir) {
        mDir = dir;
    }
}
