package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;

/**
 * Stand-in for Google Drive, which can't be reached here: each player's Drive is a folder under
 * the folder that the system property "drive.folder" names (by default "drive" in the temporary
 * folder), so that two devices of one player share it.
 */
public class Drive {
    public static DriveResourceClient getDriveResourceClient(Context context, GoogleSignInAccount account) {
        File drive = new File(System.getProperty("drive.folder", new File(System.getProperty("java.io.tmpdir"), "drive").getPath()));
        return new DriveResourceClient(new File(drive, account.getEmail()), context.getPackageName());
    }
}
