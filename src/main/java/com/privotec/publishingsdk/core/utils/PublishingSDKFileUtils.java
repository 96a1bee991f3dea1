/*
 * Helper methods for the file system: reading and writing text files, creating, deleting and
 * copying files and directory trees, and computing CRC32 and MD5 checksums. The class keeps no
 * per-instance state; each method builds its own File from the given path. Most methods catch I/O
 * failures, print or log them, and report them as false, null, 0 or an empty string. copy is the
 * only one that throws its IOException, and copyDirContent turns that into false. removeDir and
 * copyDirContent recurse depth-first through subdirectories.
 */
package com.privotec.publishingsdk.core.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.zip.CRC32;

public class PublishingSDKFileUtils {
    /**
     * The fully qualified class name serves as the Android log tag for the makeDir, removeFile and
     * removeDir messages.
     */
    private static final String TAG = PublishingSDKFileUtils.class.getName();

    public boolean isFileExist(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
	public String getStringFromFile(String filePath) {
        File file = new File(filePath);
        FileInputStream fin;
        String ret="";

        try {
	        fin = new FileInputStream(file);
	        ret = convertStreamToString(fin);
            fin.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return  ret;
    }

    /**
     * FileWriter without the append flag truncates an existing file, so the file ends up holding
     * exactly text.
     */
    public boolean saveStringToFile(String filePath, String text) {
        boolean isSucceeded = false;
        try {
            File file = new File(filePath);
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(text);
            out.close();
            isSucceeded = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSucceeded;
    }

    /**
     * Also returns true when the path exists as a directory, because only exists() is checked.
     */
    public boolean createNewFileIfNotExist(String filePath) {
        boolean isSucceeded = false;
        File file = new File(filePath);
        if (file.exists()) {
            isSucceeded = true;
        }
        else {
            try {
                isSucceeded = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return isSucceeded;
    }

    public boolean appendLine(String filePath, String text) {
        boolean isSucceeded = false;
        try
        {
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)));
            out.println(text);
            out.close();
            // PrintWriter keeps its write errors to itself until asked.
            isSucceeded = !out.checkError();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return isSucceeded;
    }

    /**
     * File.length() gives 0 for a missing path, so this cannot tell a missing file from an empty
     * one.
     */
    public long getFileSize(String filePath) {
        File file = new File(filePath);
        return file.length();
    }

    public void makeDir(String dir) {
        makeDir(new File(dir));
    }

    /**
     * mkdirs also creates missing parents. If the path is an existing plain file, mkdirs fails and
     * only a log line records it.
     */
    public void makeDir(File dir) {
        if (!dir.isDirectory()) {
            boolean mkDirSuccess = dir.mkdirs();
            if (!mkDirSuccess) {
                Log.v(TAG, "mkdir of : " + dir.toString() + " failed!");
            }
        }
    }

    /**
     * File.delete removes a directory only when it is empty. A failure is logged and not reported
     * to the caller.
     */
    public void removeFile(String filePath) {
        File fl = new File(filePath);
        if (fl.exists()) {
            boolean deleteSuccess = fl.delete();
            if (!deleteSuccess) {
                Log.v(TAG, "deletion of : " + fl.toString() + " failed!");
            }
        }
    }

    public void removeDir(String dir) {
        removeDir(new File(dir));
    }

    /**
     * Children are deleted before the directory itself because File.delete cannot remove a
     * non-empty directory. A path that is missing or not a directory is left untouched.
     */
    private void removeDir(File dir) {
        if (dir == null || !dir.isDirectory()) return;

        String[] children = dir.list();
        if (children != null) {
            for (String aChildren : children) {
                File fl = new File(dir, aChildren);
                if (fl.isDirectory()) {
                    removeDir(fl);
                } else {
                    boolean deleteSuccess = fl.delete();
                    if (!deleteSuccess) {
                        Log.e(TAG, "deletion of : " + fl.toString() + " failed!");
                    }
                }
            }
        }
        boolean deleteSuccess = dir.delete();
        if (!deleteSuccess) {
            Log.e(TAG, "deletion of : " + dir.toString() + " failed!");
        }
    }

    /**
     * Leaves an empty directory at dir, whether or not it existed before.
     */
    public void clearDir(String dir) {
        File f = new File(dir);
        removeDir(f);
        makeDir(f);
    }

    public boolean rename(String oldName, String newName) {
        return new File(oldName).renameTo(new File(newName));
    }

    /**
     * A missing file yields 0 rather than an error.
     */
    public long calcFileCRC(String file) {
        BufferedInputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(new File(file)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        return calcCRC(stream);
    }

    public long calcCRC(String data) {
        // getBytes() uses the platform default charset, so the checksum depends on that encoding.
        InputStream stream = new ByteArrayInputStream(data.getBytes());
        return calcCRC(stream);
    }

    /**
     * Reads in 64 KiB chunks until read returns -1. The stream is closed in the finally block. If
     * that close throws, its return 0 replaces the checksum already computed.
     */
    public long calcCRC(InputStream stream) {
        CRC32 crc = new CRC32();
        int gByte;
        byte[] buf = new byte[64 * 1024];

        try {
            while ((gByte = stream.read(buf)) > 0) {
                crc.update(buf, 0, gByte);
            }
            return crc.getValue();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }
        }

        return 0;
    }

    /**
     * An empty stream leaves sb empty, so deleteCharAt(-1) throws and the method returns null.
     * Otherwise the trailing "\n" added after the last line is removed.
     */
    public String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            sb.deleteCharAt(sb.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    @SuppressLint("DefaultLocale")
	public String calcMD5(InputStream input) {
        StringBuilder returnVal = new StringBuilder();
        byte[] buffer = new byte[4096];
        int numRead;
        MessageDigest md5Hash;

        try {
            md5Hash = MessageDigest.getInstance("MD5");
            numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0) {
                    md5Hash.update(buffer, 0, numRead);
                }
            }
            input.close();

            byte [] md5Bytes  = md5Hash.digest();

            for (byte md5Byte : md5Bytes) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, which
                // keeps leading zeros. For example, byte 0x0A gives 10 + 256 = 266, which is "10a"
                // and becomes "0a". The 16 bytes give 32 characters, uppercased at the end.
                returnVal.append(Integer.toString((md5Byte & 0xff) + 0x100, 16).substring(1));
            }
        }
		catch (Throwable t) {
            t.printStackTrace();
        }
        return returnVal.toString().toUpperCase();
    }

    /**
     * Returns null if the file cannot be opened, and otherwise whatever calcMD5 returns.
     */
    public String calcFileMD5(File filePath) {
        String md5 = null;
        try {
            md5 = calcMD5(new FileInputStream(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return md5;
    }

    /**
     * Returns false on the first IOException or failed subdirectory copy. Files copied before that
     * point stay in targetDir. Paths are joined with "/".
     */
    public boolean copyDirContent(String srcDir, String targetDir) {
        File src = new File(srcDir);
        boolean isSucceeded = true;

        if (!isFileExist(targetDir)) {
            this.makeDir(targetDir);
        }

        // listFiles returns null when src is missing or not a directory; nothing is copied then.
        File[] files = src.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            try {
                if (f.isDirectory()) {
                    this.makeDir(targetDir + "/" + f.getName());
                    // A failure inside a subdirectory stops the copy, as one here does.
                    if (!this.copyDirContent(f.getAbsolutePath(), targetDir + "/" + f.getName())) {
                        return false;
                    }
                }
                // This is a separate test rather than an else. A subdirectory was already handled
                // above, so it is not copied as a file.
                if (!f.isDirectory()) {
                    copy(f.getAbsoluteFile(), new File(targetDir + "/" + f.getName()));
                }
            } catch (IOException e) {
                isSucceeded = false;
                e.printStackTrace();
                return isSucceeded;
            }
        }
        return isSucceeded;
    }

    /**
     * Overwrites dst and copies in 1 KiB chunks until read returns -1. An IOException goes to the
     * caller.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Returns null when dir is missing or not a directory.
     */
    public File[] listFiles(String dir) {
        return new File(dir).listFiles();
    }
}
