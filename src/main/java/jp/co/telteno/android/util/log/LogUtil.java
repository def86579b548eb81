/*
 * Sends messages to android.util.Log at a level picked from an enum, using "unknown" for a null
 * tag and skipping null messages. Exceptions are logged at error level as class name, detail
 * message, one line per stack frame, and then the same block for each cause down the chain.
 */
package jp.co.telteno.android.util.log;

import android.util.Log;

public class LogUtil {


    public static final String NULL_MESSAGE = "message is null";


    /**
     * Both enums list their levels in the same order, because PrintLogMessage passes the ordinal
     * to printLog; reordering either enum changes which Log method is used.
     */
    public static enum Type {
        Error,
        Warning,
        Debug,
        Info,
        Verbose,
    }
    public static enum LogType {
        Error,
        Warning,
        Debug,
        Info,
        Verbose,
    }

    /**
     * These values must equal the ordinals of Type and LogType, since printLog switches on them;
     * for example Warning.ordinal() is 1, which maps to Log.w.
     */
    public static final int ERROR   = 0;

    public static final int WARNING = 1;

    public static final int DEBUG   = 2;

    public static final int INFO    = 3;

    public static final int VERBOSE = 4;


    public static void PrintExceptionLogMessage(String TAG, Throwable e) {
        if (TAG == null) {
            TAG = "unknown";
        }

        if (e != null) {
            Log.e(TAG, "Exception occur : " + e.getClass().getName());
            PrintExceptionLog(TAG, e);
        }
    }

    /**
     * Recurses once per link of the cause chain, so a wrapped exception and its cause are each
     * logged with their own header, message and stack frames.
     */
    private static void PrintExceptionLog(String TAG, Throwable e) {

        // exception message
        Log.e(TAG,
                  "detail message : "
                + ((e.getMessage() != null) ? e.getMessage() : NULL_MESSAGE));

        // stack trace
        Log.e(TAG, "Stack Trace :");

        for (StackTraceElement ste : e.getStackTrace()) {
            Log.e(TAG, ste.toString());
        }

        // cause
        Throwable causeException = e.getCause();

        if (causeException != null) {
            Log.e(TAG, "Cause exception : " + causeException.getClass().getName());

            PrintExceptionLog(TAG, causeException);
        }
    }

    public static void PrintLogMessage(LogType mode, String TAG, Object message) {

        printLog(mode.ordinal(), TAG, message);
    }

    public static void PrintLogMessage(Type mode, String TAG, Object message) {

        printLog(mode.ordinal(), TAG, message);
    }



    /**
     * A mode outside 0 to 4 matches no case and logs nothing; the public overloads only pass enum
     * ordinals, which stay in that range.
     */
    private static void printLog(int mode, String TAG, Object message) {
        if (TAG == null) {
            TAG = "unknown";
        }

        if (message != null) {
            switch (mode) {
            case ERROR :
                Log.e(TAG, message.toString());
                break;

            case WARNING :
                Log.w(TAG, message.toString());
                break;

            case DEBUG :
                Log.d(TAG, message.toString());
                break;

            case INFO :
                Log.i(TAG, message.toString());
                break;

            case VERBOSE :
                Log.v(TAG, message.toString());
                break;
            }

        }
    }
}
