package com.evletor.floathead;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception into the log folder that CoreService empties
 * each day, then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void initCrashHandler(Context context) {
        this.context = context.getApplicationContext();
        // Each start of the floating head calls this again: keep the handler found first.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        File logDir = new File(MenuActivity.filePath(context, "/SipAppLog") + "/log");
        logDir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(logDir, "crash_" + System.currentTimeMillis() + ".txt")))) {
            ex.printStackTrace(writer);
        } catch (IOException e) {
            Log.e("CrashHandler", "cannot write the crash log", e);
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
