package com.google.android.gms.drive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the Drive calls of one signed-in player: files by title in the player's app folder
 * (one per app) or root folder.
 */
public class DriveResourceClient {
    private final File mAccountDir;
    private final String mPackageName;

    DriveResourceClient(File accountDir, String packageName) {
        mAccountDir = accountDir;
        mPackageName = packageName;
    }

    public DriveFolder getAppFolder() {
        return new DriveFolder(new File(mAccountDir, "appDataFolder/" + mPackageName));
    }

    public DriveFolder getRootFolder() {
        return new DriveFolder(new File(mAccountDir, "root"));
    }

    /**
     * The file's contents, or null when the folder has no file of that title.
     */
    public String readFile(DriveFolder folder, String title) throws IOException {
        File file = new File(folder.mDir, title);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    public void writeFile(DriveFolder folder, String title, String contents) throws IOException {
        Files.createDirectories(folder.mDir.toPath());
        File part = new File(folder.mDir, title + ".part");
        Files.write(part.toPath(), contents.getBytes(StandardCharsets.UTF_8));
        // Real Drive allows several files of one title; here a write replaces the one file of that
        // title.
        Files.move(part.toPath(), new File(folder.mDir, title).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
