/*
 * Catches uncaught exceptions process-wide, saves the stack trace, shows a short toast and then
 * passes the crash on. install stores the application context in a static field that all the
 * static helpers read, so mark and the file writers do nothing before install has run. A crash is
 * written to crash.txt in app-specific storage and, from Android 10, to a new Downloads file. A
 * toast and a pause follow, then the previous handler runs, or the process exits with status 10.
 */
package com.alrelor.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

public final class CrashHook implements Thread.UncaughtExceptionHandler {
    private final Context ctx;
    private final Thread.UncaughtExceptionHandler prev;
    private static Context appCtx;
    public CrashHook(Context ctx, Thread.UncaughtExceptionHandler prev) { this.ctx = ctx; this.prev = prev; }
    public static void install(Context ctx) {
        appCtx = ctx.getApplicationContext();
        Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
        // Installing twice keeps the existing hook instead of chaining a hook to itself, though
        // appCtx above is still refreshed.
        if (cur instanceof CrashHook) return;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHook(ctx.getApplicationContext(), cur));
    }
    /** Append any string to the crash/trace log (app-specific external storage). */
    public static void mark(String msg) {
        try { appendFile("===== MARK " + System.currentTimeMillis() + " " + msg + "\n"); } catch (Throwable ignored) {}
    }
    /**
     * Append mode lets marks and crashes accumulate in one file, and the method skips silently
     * before install or when external storage is unavailable.
     */
    private static void appendFile(String trace) throws IOException {
        if (appCtx == null) return;
        File dir = appCtx.getExternalFilesDir(null);
        if (dir == null) return;
        File f = new File(dir, "crash.txt");
        try (FileWriter fw = new FileWriter(f, true)) {
            fw.write(trace);
        }
    }
    private static String shortText(Thread t, Throwable e) {
        String msg = e.toString();
        int cut = msg.indexOf(": ");
        // A Throwable with no message has no ': ' in its toString, so the index is -1 and the full
        // class name is returned.
        if (cut <= 0) return msg;
        String cls = msg.substring(0, msg.indexOf(": "));
        String rest = msg.substring(cut + 2);
        if (rest.length() > 55) rest = rest.substring(rest.length() - 55);
        // Strips the package, so java.lang.IllegalStateException: boom ends up as the prefix
        // followed by IllegalStateException | boom.
        cls = cls.substring(cls.lastIndexOf('.') + 1);
        return "[52] " + cls + " | " + rest;
    }
    private static void showToast(final String msg) {
        try {
            // The crashing thread may lack the Looper that Toast needs; prepare throws if one
            // already exists, and that is ignored.
            Looper.prepare();
        } catch (Throwable ignored) {}
        try {
            if (appCtx != null) {
                Toast.makeText(appCtx, msg, Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ignored) {}
    }
    private static void writeDownloads(String trace) {
        try {
            // MediaStore.Downloads exists only from API 29, so older devices get just the
            // crash.txt copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && appCtx != null) {
                ContentResolver cr = appCtx.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME,
                        "alrelor-crash-" + System.currentTimeMillis() + ".txt");
                cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                cv.put(MediaStore.Downloads.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_DOWNLOADS + "/");
                Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u != null) {
                    try (OutputStream os = cr.openOutputStream(u)) {
                        os.write(trace.getBytes());
                    }
                }
            }
        } catch (Throwable ignored) {}
    }
    @Override public void uncaughtException(Thread t, Throwable e) {
        // Persisting comes first, and each stage has its own try, so a failing write or toast
        // cannot stop the crash reaching the previous handler.
        try {
            String trace = "\n===== CRASH v1.3.56 " + System.currentTimeMillis()
                + " thread=" + t.getName() + "\n" + Log.getStackTraceString(e);
            appendFile(trace);
            writeDownloads(trace);
        } catch (Throwable ignored) {}
        try { showToast(shortText(t, e)); } catch (Throwable ignored) {}
        // give the toast a moment to display before the process dies
        try { Thread.sleep(4500); } catch (Throwable ignored) {}
        try {
            if (prev != null) prev.uncaughtException(t, e);
            else Runtime.getRuntime().exit(10);
        } catch (Throwable ignored) {}
    }
}
