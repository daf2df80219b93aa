package com.we.cjwords.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.we.cjwords.base.FileCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

/**
 * The app's folders on external storage and the file work on them: relative paths are taken from
 * ROOT_PATH.
 */
public class AppPaths {
    /**
     * The folder that holds everything the app downloads and saves.
     */
    public static final String ROOT_PATH = new File(Environment.getExternalStorageDirectory(), "cjwords").getPath();
    /**
     * What the settings screen measures and clears as the cache: all the app's files.
     */
    public static final String CACHE_PATH = ROOT_PATH;

    /**
     * downloadFile's callbacks are posted here so they run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean exists(String relPath) {
        return new File(ROOT_PATH, relPath).exists();
    }

    /**
     * Writes a streamed body to ROOT_PATH/relDir/name on a worker thread, then reports the file, or
     * what went wrong, on the main thread; the callback may be null.
     */
    public static void downloadFile(final ResponseBody body, final String name, final String relDir, final FileCallback<File> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is built before the try so that a failed write can delete the partial
                // file.
                final File file = new File(new File(ROOT_PATH, relDir), name);
                try {
                    file.getParentFile().mkdirs();
                    // Both streams are closed before the success post, so the callback sees the
                    // whole file on disk.
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                    post(callback, file, null);
                } catch (final IOException e) {
                    file.delete();
                    post(callback, null, e);
                } finally {
                    // The body is closed on every path, whether the write succeeds or fails.
                    body.close();
                }
            }
        }).start();
    }

    /**
     * A null callback means nothing is posted, on success or on failure.
     */
    private static void post(final FileCallback<File> callback, final File file, final Throwable error) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(file);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Extracts the zip's files, without their folders, into ROOT_PATH/relDir.
     */
    public static void unzip(String zipPath, String relDir) {
        File dir = new File(ROOT_PATH, relDir);
        dir.mkdirs();
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new java.io.FileInputStream(zipPath)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last path element of the entry's name is kept. Entries with the same
                // name in different zip folders therefore overwrite one another in dir.
                try (OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()))) {
                    // copy stops at the end of the current entry, because the zip stream reads -1
                    // there.
                    copy(zip, out);
                }
            }
        } catch (IOException e) {
            // A failure stops the extraction. Files already written stay on disk, and the caller
            // is not told.
            e.printStackTrace();
        }
    }

    /**
     * Deletes what the folder holds, and the folder itself when deleteSelf is true.
     */
    public static void deleteFolder(String path, boolean deleteSelf) {
        File folder = new File(path);
        // listFiles is null for a plain file or a missing path, so recursion ends there.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children are always removed. deleteSelf only decides whether the top folder goes
                // too.
                deleteFolder(file.getPath(), true);
            }
        }
        if (deleteSelf) {
            folder.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Folder, under a course's folder, of the free study (s1) audio: one subfolder per key.
     */
    public static final String S1_DIR = "s1";
    /**
     * Folder, under a course's folder, of the stage-3 review audio.
     */
    public static final String S3_DIR = "s3";
    /**
     * Folder, under a course's folder, of the small-cycle and review audio zips and what they unpack to.
     */
    public static final String RESOURCE_DIR = "resource";

    /**
     * The folder, under ROOT_PATH, that holds the study plan's stage files. In it, stage 1's word
     * audio is in S1_DIR, 2A's unpacked resource zip in RESOURCE_DIR, and 2B's, 3A's and 3B's
     * files in the folders below.
     */
    public static final String PLAN_DIR = "plan";
    public static final String S2B_DIR = "s2b";
    public static final String S3A_DIR = "s3a";
    public static final String S3B_DIR = "s3b";

    /**
     * The bytes of all files under the folder (0 when it doesn't exist).
     */
    public static long getFolderSize(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            // A plain file also lists as null, so it is told apart from a missing path here.
            return folder.isFile() ? folder.length() : 0;
        }
        long size = 0;
        for (File file : files) {
            size += getFolderSize(file);
        }
        return size;
    }

    /**
     * The picture at path, scaled down by powers of two until its longer side is at most 1024.
     */
    public static Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // For example, a 4000×3000 picture stops at sample 4, since 4000/4 = 1000 ≤ 1024. It then
        // decodes at about 1000×750.
        while (Math.max(options.outWidth, options.outHeight) / sample > 1024) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static String lastSavedPath;

    /**
     * Saves the picture as CACHE_PATH/images/name.jpg; getLastSavedPath then gives its path.
     */
    public static void saveBitmap(Bitmap bitmap, String name) throws IOException {
        // A null picture throws instead of leaving an empty file behind.
        if (bitmap == null) {
            throw new IOException("no picture to save as " + name);
        }
        // Saving under the same name overwrites the previous picture.
        File file = new File(new File(CACHE_PATH, "images"), name + ".jpg");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The path is set only after a successful write, so a thrown IOException leaves the
        // previous path in place.
        lastSavedPath = file.getPath();
    }

    public static String getLastSavedPath() {
        return lastSavedPath;
    }
}
