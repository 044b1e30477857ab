/*
 * Writes log lines to the Android console, to a file, or both, deciding on each call from the
 * static CLOGGING and FLOGGING flags in GenericSettingsManager. Each message is prefixed with the
 * calling thread id and the caller's class and method, taken from the stack. File output is
 * decoupled: the first file-logged call creates the singleton, whose Producer puts timestamped
 * messages in a bounded queue of 10 and whose Consumer thread appends them to jlog in LOGDIR,
 * rotating to jlog.1 past 4 MiB. LOGDIR is read once when that singleton is built, so it must be
 * set before the first file-logged call.
 */
package com.lanvalio.appkit;

import android.annotation.SuppressLint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Android logging wrapper with the default {@link android.util.Log} signatures.
 *
 * Messages go to the android console when {@link GenericSettingsManager#CLOGGING} is set, and are written by a
 * background thread to a file in {@link GenericSettingsManager#LOGDIR} when {@link GenericSettingsManager#FLOGGING}
 * is set.
 */
@SuppressLint("SimpleDateFormat")
public final class Log {

    /**
     * Singleton instance.
     */
    private static Log instance;

    /**
     * Shared by every calling thread; produce waits while 10 messages are still waiting to be
     * written.
     */
    private Producer mLogProducer;

    /**
     * Log.<init>
     */
    private Log() {
        // With capacity 10, a writer that falls behind makes logging callers wait in put instead
        // of dropping their messages.
        BlockingQueue<LogMessage> queue = new ArrayBlockingQueue<Log.LogMessage>(
                10);
        mLogProducer = new Producer(queue);
        Consumer consumer = new Consumer(queue);
        // The consumer loops forever on its own thread; no handle to it is kept.
        new Thread(consumer).start();
    }

    private static void init() {
        instance = new Log();
    }

    /**
     * Synchronized so concurrent first calls create only one queue and one writer thread.
     */
    private synchronized static Log getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    /**
     * @see android.util.Log#wtf
     */
    public static void wtf(String tag, final String msg) {
        final String content = buildMessage(msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.wtf(tag, content);
        }
        if (GenericSettingsManager.FLOGGING) {
            // The timestamp is taken here on the calling thread, so the file shows when the call
            // was made rather than when the writer reached it.
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#wtf(String, String, Throwable)
     */
    public static void wtf(String tag, final String msg, final Throwable tr) {
        // content already holds the throwable's stack trace text, so the console shows it even
        // though tr itself isn't passed on.
        final String content = buildMessage(tr, msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.wtf(tag, content);
        }
        if (GenericSettingsManager.FLOGGING) {
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#d(String, String)
     */
    public static void d(String tag, final String msg) {
        final String content = buildMessage(msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.d(tag, content);
        }
        if (GenericSettingsManager.FLOGGING) {
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#i(String, String)
     */
    public static void i(String tag, final String msg) {
        final String content = buildMessage(msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.i(tag, content);
        }
        if (GenericSettingsManager.FLOGGING) {
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#e(String, String)
     */
    public static void e(String tag, final String msg) {
        final String content = buildMessage(msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.e(tag, content);
        }
        if (GenericSettingsManager.FLOGGING) {
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#e(String, String, Throwable)
     */
    public static void e(String tag, final String msg, final Throwable tr) {
        final String content = buildMessage(tr, msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.e(tag, content, tr);
        }
        if (GenericSettingsManager.FLOGGING) {
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#v(String, String)
     */
    public static void v(String tag, final String msg) {
        final String content = buildMessage(msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.v(tag, content);
        }
        if (GenericSettingsManager.FLOGGING) {
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#w(String, String)
     */
    public static void w(String tag, final String msg) {
        final String content = buildMessage(msg);
        if (GenericSettingsManager.CLOGGING) {
            android.util.Log.w(tag, content);
        }
        if (GenericSettingsManager.FLOGGING) {
            getInstance().mLogProducer.produce(new LogMessage(System.currentTimeMillis(), content));
        }
    }

    /**
     * @see android.util.Log#isLoggable(String, int)
     */
    public static boolean isLoggable(String tag, int level) {
        // Tag and level are ignored: everything counts as loggable whenever console logging is on.
        return GenericSettingsManager.CLOGGING;
    }

    /**
     * Returns "Class.method()" for the frame at index 3. Through buildMessage, frames 0 to 2 are
     * this method, buildMessage and the public Log method, so index 3 is the code that called Log;
     * through getCaller, index 3 is the caller of the method that called getCaller.
     */
    private static String getCallerInternal() {
        // Worse performance and possible problems when obfuscated
        StackTraceElement[] stackTraces = new Throwable().fillInStackTrace().getStackTrace();
        // Kept when the stack has fewer than four frames.
        String caller = "<unknown>";
        for (int i = 3; i < stackTraces.length; i++) {
            if (!stackTraces[i].getClass().equals(Log.class)) {
                String callerClassName = stackTraces[i].getClassName();
                // Example: "com.lanvalio.appkit.InCallSensorsManager$1" drops "$1", then
                // everything up to the last dot, and with method onSensorChanged gives
                // "InCallSensorsManager.onSensorChanged()".
                callerClassName = callerClassName.replaceAll("\\$\\d*$", "");
                String callerShortClassName = callerClassName.substring(callerClassName
                        .lastIndexOf('.') + 1);
                caller = callerShortClassName + "." + stackTraces[i].getMethodName() + "()";
                break;
            }
        }
        return caller;
    }

    /**
     * Get the caller of a function, using the stack.
     * @return a string with the caller name
     */
    public static String getCaller() {
        return getCallerInternal();
    }

    /**
     * Prefixes the message with the thread id and the caller.
     */
    private static String buildMessage(final String msg) {
        // Example: thread 1 logging "hi" from Foo.bar gives "[1] Foo.bar(): hi"; Locale.US keeps
        // the id in ASCII digits whatever the device locale.
        return String.format(Locale.US, "[%d] %s: %s", Thread.currentThread().getId(),
                getCallerInternal(), msg);
    }

    /**
     * Prefixes the message with the thread id and the caller, and appends the throwable's stack trace.
     */
    private static String buildMessage(final Throwable tr, final String msg) {
        String caller = getCallerInternal();
        String content = tr.toString();
        StackTraceElement[] arr = tr.getStackTrace();
        // Each frame adds a line "\tat Class.method(File.java:N)" after tr.toString(); only tr's
        // own frames are listed, not those of its cause.
        for (int i = 0; i < arr.length; i++) {
            content = content + "\n\tat " + arr[i].getClassName()
                    + "." + arr[i].getMethodName() + "(" + arr[i].getFileName() + ":"
                    + arr[i].getLineNumber() + ")";
        }
        // Result: "[id] Caller(): msg", a newline, then the throwable text with its frames.
        content = String.format(Locale.US, "[%d] %s: %s\n%s", Thread.currentThread().getId(), caller, msg, content);
        return content;
    }

    /**
     * Pairs the capture time with the formatted text; built on the logging thread and read only by
     * the Consumer.
     */
    private static final class LogMessage {
        final long mTimeMillis;
        final String mData;

        LogMessage(long timeMillis, String data) {
            mTimeMillis = timeMillis;
            mData = data;
        }

    }

    /**
     * Consumes messages and writes them to the <code>jlog</code> file in the log directory.
     */
    private static final class Consumer implements Runnable {

        private final BlockingQueue<LogMessage> queue;
        private File mFile;
        private BufferedWriter mWriter;
        private Date mDate;
        private SimpleDateFormat mFormatter;

        /**
         * LOGDIR is sampled once here; when it is null mFile stays null and run only drains the
         * queue, so producers never wait forever.
         */
        Consumer(BlockingQueue<LogMessage> q) {
            queue = q;
            // No log directory configured
            if (GenericSettingsManager.LOGDIR == null) {
                return;
            }
            mFile = new File(GenericSettingsManager.LOGDIR, "jlog");
            mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            mDate = new Date();
        }

        @Override
        public void run() {
            if (mFile == null) {
                discardAll();
                return;
            }
            try {
                // Append mode keeps the lines already in jlog.
                mWriter = new BufferedWriter(new FileWriter(mFile, true));
                while (true) {
                    boolean reopen = false;
                    LogMessage logMessage = queue.take();
                    consume(logMessage);
                    // length() is also 0 when jlog no longer exists, for example after it was
                    // deleted while open; reopening recreates the file, and the message is written
                    // again so it lands there.
                    if (mFile.length() == 0) {
                        mWriter.close();
                        mFile = null;
                        mWriter = null;
                        reopen = true;
                    } else if (mFile.length() > 4 * 1024 * 1024) {
                        // Rotate the log file
                        mWriter.close();
                        // Past 4 * 1024 * 1024 = 4,194,304 bytes the closed jlog is renamed to
                        // jlog.1; if that fails, jlog.1 is deleted instead and jlog is reopened
                        // under its own name, still large, until a later rename succeeds.
                        File file2 = new File(GenericSettingsManager.LOGDIR, "jlog.1");
                        if (!mFile.renameTo(file2)) {
                            android.util.Log.w("LOG", "Unable to rename old log file");
                            if (!file2.delete()) {
                                android.util.Log.w("LOG", "Unable to delete old log file");
                            }
                        }
                        mFile = null;
                        mWriter = null;
                        reopen = true;
                    }

                    // The message that triggered the reopen is written again to the fresh file, so
                    // after a rotation it appears both at the end of jlog.1 and at the start of
                    // the new jlog.
                    if (reopen) {
                        mFile = new File(GenericSettingsManager.LOGDIR, "jlog");
                        mWriter = new BufferedWriter(new FileWriter(mFile, true));
                        consume(logMessage);
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the writer thread. After an IO error the thread only discards
                // messages. Either way, no further messages reach the file.
                android.util.Log.e("Log", "InterruptedException exception", ex);
            } catch (IOException ex) {
                android.util.Log.e("Log", "IO exception", ex);
                discardAll();
            }
        }

        /**
         * Takes and drops messages until interrupted, so the bounded queue never fills and blocks
         * the callers of produce.
         */
        private void discardAll() {
            try {
                while (true) {
                    queue.take();
                }
            } catch (InterruptedException ex) {
                android.util.Log.e("Log", "InterruptedException exception", ex);
            }
        }

        void consume(LogMessage logMessage) {
            // mDate and mFormatter are reused and touched only by this consumer thread, since
            // SimpleDateFormat must not be shared between threads; each line reads "<time> -
            // <message>" with the time in the pattern yyyy/MM/dd HH:mm:ss.SSS.
            mDate.setTime(logMessage.mTimeMillis);
            String sDate = mFormatter.format(mDate);
            String content = sDate + " - " + logMessage.mData;
            try {
                mWriter.write(content);
                mWriter.newLine();
                // Flushing each line keeps mFile.length(), which run uses for the empty and
                // rotation checks, in step with what was written.
                mWriter.flush();
            } catch (IOException ex) {
                // A failed write is reported to the console and that message is lost; the loop
                // goes on with the next one.
                android.util.Log.e("Log", "write file IO exception", ex);
            }
        }
    }

    static final class Producer {
        private final BlockingQueue<LogMessage> queue;

        Producer(BlockingQueue<LogMessage> q) {
            queue = q;
        }

        /**
         * Runs on the logging thread; put waits while the queue is full, and an interrupt during
         * that wait drops the message.
         */
        public void produce(LogMessage msg) {
            try {
                queue.put(msg);
            } catch (InterruptedException ie) {
                /* Ignore */
            }
        }
    }
}
