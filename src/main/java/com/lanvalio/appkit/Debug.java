/*
 * Sets up crash reporting and sends user feedback, with the app's log files attached, for an
 * Android app. One process-wide instance is built on the first init or getInstance call. In
 * release builds it starts Crashlytics and tags reports with country, language, whole-hour
 * time-zone offset and install ID; in debug builds the reporting methods return early.
 * sendFeedback bundles the caller's text and a JSON snapshot of device settings into a
 * UserFeedback and hands it to a UserFeedbackSender on a new thread. That thread zips the log
 * directory and either posts it to a given URL or mails it over SMTP, and a static main-looper
 * dispatcher delivers the outcome to registered listeners.
 */
package com.lanvalio.appkit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.support.annotation.Keep;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.lanvalio.appkit.http.GsonHttpRequest;
import com.lanvalio.appkit.http.HttpRequestManager;
import com.sun.mail.util.MailConnectException;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

/**
 * The lint suppression covers the static singleton holding a Context; internalInit stores only the
 * application context in it.
 */
@SuppressLint("StaticFieldLeak")
@Keep
public final class Debug {

    private static final String DTAG = Debug.class.getSimpleName();

    /**
     * Static so the static reportException can check it without an instance. internalInit sets it
     * from settings, and the reporting methods read it to skip all Crashlytics work in debug
     * builds.
     */
    private static boolean isRelease = true;

    private Context mContext;
    private GenericSettings mSettings;
    private RequestQueue mRequestQueue;

    /**
     * Passed to CrashlyticsCore only in release builds; when Crashlytics detects a crash from the
     * previous run, it writes one log line.
     */
    private final CrashlyticsListener mCrashlyticsListener = new CrashlyticsListener() {
        @Override
        public void crashlyticsDidDetectCrashDuringPreviousExecution() {
            Log.i(DTAG, "Crash during previous execution - Automatically send log report");
        }
    };

    /**
     * Created lazily under the class lock by the private getInstance and never replaced
     * afterwards.
     */
    private static Debug instance;

    /**
     * Static and bound to the main looper, so listeners can register before init. Results posted
     * from the sender thread or from Volley callbacks reach listeners on the main thread.
     */
    @Keep
    private static final DebugEventDispatcher mEventDispatcher = new DebugEventDispatcher(Looper.getMainLooper());

    private Debug(Context context, String from) {
        internalInit(context, from);
    }

    private void internalInit(Context context, String from) {

        // Only the application context is kept, so the long-lived singleton does not pin whatever
        // Context the caller passed in.
        mContext = context.getApplicationContext();
        mSettings = GenericSettingsManager.getInstance(context).getSettings();
        mRequestQueue = HttpRequestManager.getInstance(mContext).getRequestQueue();

        // Must be read before the logging flags and the Crashlytics branch below, because both
        // depend on it.
        isRelease = mSettings.isReleaseVersion();

        // C traces only in DEBUG builds, F traces always
        mSettings.setCLogging(!isRelease);
        mSettings.setFLogging(true);

        Log.i(DTAG, "Initializing from " + from + "...");

        if (isRelease) {

            Log.i(DTAG, "Initializing Crashlytics");

            final CrashlyticsCore core = new CrashlyticsCore.Builder()
                    .listener(mCrashlyticsListener)
                    .build();
            final Crashlytics crashlyticsKit = new Crashlytics.Builder()
                    .core(core)
                    .build();

            // Crashlytics is started with the NDK kit as well, so native crashes are also
            // captured; the keys set below need this to run first.
            Fabric.with(new Fabric.Builder(mContext).kits(crashlyticsKit, new CrashlyticsNdk()).build());

            // Converts the zone's current offset to whole hours by integer division. For UTC+5:30,
            // 19,800,000 ms / 3,600,000 gives 5, so the half hour is dropped.
            int currOffset = DateTimeZone.getDefault().getOffset(DateTime.now().getMillis())/DateTimeConstants.MILLIS_PER_HOUR;
            Locale current = Locale.getDefault();
            String countryCode = current.getCountry();
            String language = current.getLanguage();

            Crashlytics.setString("country_code", countryCode);
            Crashlytics.setInt("GMT", currOffset);
            Crashlytics.setString("language_tag", language);

            // Tags every report with the install ID from settings, under the key "android_id".
            Crashlytics.setString("android_id", mSettings.installID());

        } else {
            Log.i(DTAG, "Crashlytics not initialized - Debug version");
        }

        Log.i(DTAG, "Initialization from " + from +" End...");
    }

    /**
     * The first call builds the instance with its context and caller label. Later calls ignore
     * both arguments and return the same object.
     */
    private static synchronized Debug getInstance(Context context, String from) {
        if (instance == null) {
            instance = new Debug(context, from);
        }
        return instance;
    }

    /**
     * Passes Log.getCaller() as the label that internalInit writes into its start and end log
     * lines.
     */
    public static synchronized void init(Context context) {
        getInstance(context, Log.getCaller());
    }

    public static synchronized Debug getInstance(Context context) {
        return getInstance(context, Log.getCaller());
    }

    /**
     * Does nothing in debug builds; in release it records a non-fatal exception with Crashlytics.
     */
    public static void reportException(Throwable throwable) {
        if(!isRelease)
            return;

        Crashlytics.logException(throwable);
    }

    /**
     * The dispatcher ignores null, and the set stores an already registered listener only once.
     */
    public static void registerFeedbackEventListener(DebugFeedbackEventListener listener) {
        mEventDispatcher.register(listener);
    }

    public static void unregisterFeedbackEventListener(DebugFeedbackEventListener listener) {
        mEventDispatcher.unregister(listener);
    }

    /**
     * Both key and value must be non-null and non-empty; otherwise the pair is logged and dropped.
     * Debug builds return before this check.
     */
    public void setAccessoryKey(String key, String value) {
        if(!isRelease)
            return;

        if(key == null || key.isEmpty() || value == null || value.isEmpty()) {
            Log.i(DTAG, "Invalid IOT values -  Key: " + key + " Value: " + value);
            return;
        }
        Crashlytics.setString(key, value);
    }


    /**
     * Returns at once; the outcome arrives later through listener callbacks. The device argument
     * is stored as the feedback's name and also becomes the device info's name. autoMode becomes
     * isLogsReport, and when it is true the email path skips the support mail.
     */
    public void sendFeedback(String url, String type, String device, String email, String subject, String description, boolean autoMode) {

        Log.i(DTAG, "--- Request to send feedback - Auto Report: " + autoMode + " ---");
        Log.i(DTAG, "Phone ROOTED           : " + mSettings.isRooted());
        Log.i(DTAG, "Battery Optimized      : " + mSettings.isBatteryOptimized());
        Log.i(DTAG, "Background Data Blocked: " + mSettings.isInDataSaverMode());
        Log.i(DTAG, "Wifi Sleep Policy      : " + mSettings.getWifiSleepPolicy());
        Log.i(DTAG, "Type   : " + type);
        Log.i(DTAG, "Email  : " + email);
        Log.i(DTAG, "Subject: " + subject);

        String version = mSettings.getVersion();

        MajorSettings currSettings = new MajorSettings(mSettings);
        String settings_json = GsonUtils.mGson.toJson(currSettings);

        // The settings JSON is appended only to a non-empty description. With a null or empty
        // description, sendByUrl also leaves out the feedback JSON part.
        if (description != null && !description.isEmpty())
            description = String.format("%s\n\n\n* Settings: %s", description, settings_json);

        UserFeedback feedback = new UserFeedback(version, url, type, device, email, subject, description, autoMode);

        // Each call starts a new thread. Concurrent sends queue up on UserFeedbackSender's
        // ZIP_LOCK because all of them write the same archive path.
        Thread sender = new Thread(new UserFeedbackSender(
                mContext,
                mSettings,
                mRequestQueue,
                mEventDispatcher,
                feedback
        ));
        sender.start();
    }

    /**
     * Serialized by Gson, so the field names become JSON keys. type is always "Android".
     */
    @Keep
    private static class UserDeviceInfo {
        final String type;
        final String os_version;
        final String hw_model;
        final String language;
        final String name;

        UserDeviceInfo(String OsVersion, String HwModel, String Language, String ProductName) {
            type = "Android";

            os_version = OsVersion;
            hw_model = HwModel;
            language = Language;
            name = ProductName;
        }

        /**
         * Reads the OS release, model and default-locale language at the moment it is called.
         */
        static UserDeviceInfo Allocate(String name) {
            return new UserDeviceInfo(
                    android.os.Build.VERSION.RELEASE,
                    android.os.Build.MODEL,
                    Locale.getDefault().getLanguage(),
                    name
            );
        }
    }

    /**
     * Gson skips transient fields by default, so url and isLogsReport drive sending but stay out
     * of the JSON that sendByUrl uploads.
     */
    @Keep
    private static class UserFeedback {
        private final transient String url;
        private final String version;
        private final String name;
        private final String type;
        private final String email;
        private final String subject;
        private final String description;
        private final transient boolean isLogsReport;
        private final UserDeviceInfo device;

        UserFeedback(String version_str, String urlStr,String typeStr, String nameStr, String emailStr, String subjectStr, String descriptionStr, boolean logsOnly) {
            url = urlStr;
            version = version_str;
            name = nameStr;
            type = typeStr;
            email = emailStr;
            subject = subjectStr;
            description = descriptionStr;
            isLogsReport = logsOnly;

            device = UserDeviceInfo.Allocate(nameStr);
        }
    }

    /**
     * A snapshot of device-state settings whose Gson JSON is appended to a non-empty feedback
     * description.
     */
    @Keep
    private static class MajorSettings {
        final boolean device_rooted;
        final String wifi_sleep_policy;
        final boolean battery_optimized;
        final boolean background_data_blocked;
        final boolean battery_optimized_warned;

        MajorSettings(GenericSettings settings) {
            device_rooted = settings.isRooted();
            wifi_sleep_policy = settings.getWifiSleepPolicyRaw();
            battery_optimized = settings.isBatteryOptimized();
            background_data_blocked = settings.isInDataSaverMode();
            battery_optimized_warned = settings.batteryOptimizedAck();
        }
    }

    @Keep
    private static class DebugEventDispatcher extends GenericEventDispatcher<GenericEventListener> {

        private DebugEventDispatcher(Looper looper) {
            super(looper);
        }

        private static final int MSG_FEEDBACK_MAIL_SENT = 0;
        private static final int MSG_FEEDBACK_MAIL_ERROR = 1;

        /**
         * Runs on the main looper. Message ids other than the two below are ignored.
         */
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_FEEDBACK_MAIL_SENT:
                    onFeedbackMailSent();
                    break;
                case MSG_FEEDBACK_MAIL_ERROR:
                    onFeedbackMailError(msg.obj);
                    break;
            }
        }

        private void postFeedbackMailSent() {
            postEvent(MSG_FEEDBACK_MAIL_SENT);
        }

        /**
         * The exception travels in msg.obj, and onFeedbackMailError reads its type to pick which
         * callback to call.
         */
        private void postFeedbackMailError(Exception e) {
            postEvent(MSG_FEEDBACK_MAIL_ERROR, e);
        }

        /**
         * Iteration holds the set's own lock, which a Collections.synchronizedSet requires while
         * iterating, so register or unregister calls from other threads cannot change the set
         * mid-loop.
         */
        private void onFeedbackMailSent() {
            synchronized (mListeners) {
                for (GenericEventListener debugEventListener : mListeners) {
                    if (debugEventListener instanceof DebugFeedbackErrorListener) {
                        ((DebugFeedbackEventListener) debugEventListener).onFeedbackMailSent();
                    }
                }
            }
        }

        /**
         * A MailConnectException from SMTP or any VolleyError from the URL path is reported as a
         * connect timeout; every other exception goes to onFeedbackMailError.
         */
        private void onFeedbackMailError(Object obj) {
            Log.i(DTAG, "Feedback send Error: " + obj);
            if (obj instanceof MailConnectException || obj instanceof VolleyError) {
                notifyFeedbackMailConnectError();
            } else {
                notifyFeedbackMailError();
            }
        }

        private void notifyFeedbackMailConnectError() {
            synchronized (mListeners) {
                for (GenericEventListener debugEventListener : mListeners) {
                    if (debugEventListener instanceof DebugFeedbackErrorListener) {
                        ((DebugFeedbackErrorListener) debugEventListener).onFeedbackMailConnectTimeout();
                    }
                }
            }
        }

        private void notifyFeedbackMailError() {
            synchronized (mListeners) {
                for (GenericEventListener debugEventListener : mListeners) {
                    if (debugEventListener instanceof DebugFeedbackErrorListener) {
                        ((DebugFeedbackErrorListener) debugEventListener).onFeedbackMailError();
                    }
                }
            }
        }
    }

    /**
     * Extends Authenticator so that the mail Session it builds can call getPasswordAuthentication
     * for the stored credentials.
     */
    @Keep
    private static class MailSender extends Authenticator {

        private final String username;
        private final String password;
        private final DebugEventDispatcher mDispatcher;
        private final Session session;

        MailSender(DebugEventDispatcher dispatcher, String smtp, String port, String user, String pass) {
            username = user;
            password = pass;

            mDispatcher = dispatcher;

            // SMTP authentication is turned on only when a non-empty password is given; null or ""
            // sends without login.
            boolean smtpAuth = true;
            if(password == null || password.isEmpty())
                smtpAuth = false;

            Properties properties = new Properties();
            // An 8-second connection timeout; a failed connect surfaces as an exception inside
            // send and is posted as an error.
            properties.setProperty("mail.smtp.connectiontimeout", "8000");
            properties.setProperty("mail.transport.protocol", "smtp");
            properties.setProperty("mail.host", smtp);
            properties.put("mail.smtp.auth", String.valueOf(smtpAuth));
            properties.put("mail.smtp.port", port);
            // Port 587 uses STARTTLS, port 465 uses an SSL socket from the start, and any other
            // port gets neither. port must not be null, because equals is called on it.
            if(port.equals("587")) {
                properties.put("mail.smtp.starttls.enable", "true");
            }
            else if(port.equals("465")) {
                properties.put("mail.smtp.socketFactory.port", port);
                properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }
            // Closes the connection without waiting for the server's reply to QUIT.
            properties.setProperty("mail.smtp.quitwait", "false");

            // Passing this as the authenticator lets the Session pull the username and password
            // when auth is enabled.
            session = Session.getInstance(properties, this);
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password);
        }

        /**
         * An in-memory, read-only DataSource: reads come from the byte array, the type defaults to
         * application/octet-stream, and getOutputStream returns null.
         */
        private class MailDataSource implements DataSource {
            private byte[] data;
            private String type;

            public MailDataSource(byte[] data, String type) {
                this.data = data;
                this.type = type;
            }

            public MailDataSource(byte[] data) {
                this.data = data;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getContentType() {
                if (type == null)
                    return "application/octet-stream";
                else
                    return type;
            }

            public InputStream getInputStream() throws IOException {
                return new ByteArrayInputStream(data);
            }

            public String getName() {
                return "MailDataSource";
            }

            public OutputStream getOutputStream() {
                return null;
            }
        }

        /**
         * Builds a multipart message: a UTF-8 plain-text body, plus the file as an attachment only
         * when it is non-null and exists. Each call posts exactly one event, either sent or error,
         * and returns true only on success.
         */
        public boolean send(String subject, String body, File file, String sender, String recipients, String replyTo) {

            MimeMessage message = new MimeMessage(session);
            DataHandler handler;

            Multipart multipart = new MimeMultipart();
            handler = new DataHandler(new ByteArrayDataSource(body.getBytes(), "text/plain; charset=utf-8"));
            DataHandler handler2 = null;
            if (file != null && file.exists()) {
                handler2 = new DataHandler(new FileDataSource(file));
            }

            try {
                message.setFrom(new InternetAddress(sender));
                // The recipients string is given to setRecipients as text, so it may hold several
                // addresses separated by commas.
                message.setRecipients(MimeMessage.RecipientType.TO, recipients);
                // Reply-To is set only when a non-empty address is given, so the default reply
                // target stays the sender.
                if(replyTo != null && !replyTo.isEmpty())
                    message.setReplyTo(InternetAddress.parse(replyTo));
                message.setSubject(subject, "utf-8");

                BodyPart bodyPart = new MimeBodyPart();
                bodyPart.setDataHandler(handler);
                multipart.addBodyPart(bodyPart);

                if (handler2 != null) {
                    bodyPart = new MimeBodyPart();
                    bodyPart.setFileName(file.getName());
                    bodyPart.setDataHandler(handler2);
                    multipart.addBodyPart(bodyPart);
                }

                message.setContent(multipart);
                Transport.send(message);
            } catch (Exception e) {
                Log.e(DTAG, "Exception while trying to send message", e);
                mDispatcher.postFeedbackMailError(e);
                return false;
            }

            mDispatcher.postFeedbackMailSent();
            return true;
        }

        /**
         * Shortcut overloads that send without an attachment; the first one also sends without a
         * Reply-To.
         */
        public void send(String subject, String body, String sender, String recipients) {
            send(subject, body, null, sender, recipients, null);
        }

        public void send(String subject, String body, String sender, String recipients, String replyTo) {
            send(subject, body, null, sender, recipients, replyTo);
        }
    }

    @Keep
    private static class UserFeedbackSender implements Runnable {

        private static final String DTAG = "UserFeedbackSender";

        /**
         * Static so that every sender instance shares it. All of them delete, write and send the
         * same logs.zip, so whole runs must not overlap.
         */
        private static final Object ZIP_LOCK = new Object();

        private final Context mContext;
        private final UserFeedback feedback;

        private final GenericSettings mSettings;
        private final RequestQueue mRequestQueue;
        private final DebugEventDispatcher mDispatcher;

        UserFeedbackSender(Context context, GenericSettings settings, RequestQueue requestQueue, DebugEventDispatcher dispatcher, UserFeedback feedback) {
            mContext       = context;
            mSettings      = settings;
            this.feedback  = feedback;

            mRequestQueue = requestQueue;
            mDispatcher = dispatcher;
        }

        @Override
        public void run() {
          synchronized (ZIP_LOCK) {

            // The archive sits in the app's private files directory, and any previous copy is
            // removed before a new one is built.
            File zipFile = new File(mContext.getFilesDir(), "logs.zip");
            if(zipFile.exists()) {
                zipFile.delete();
            }

            FileOutputStream os;
            try {
                os = new FileOutputStream(zipFile);
            } catch (FileNotFoundException e) {
                Log.e(DTAG, "Unable to create output stream log file", e);
                return;
            }

            ZipOutputStream zos = new ZipOutputStream(os);
            byte[] bytes;

            FileInputStream fis;
            ZipEntry zipEntry;
            String zipEntryName;
            File srcFile;

            File logDirectory = new File(GenericSettingsManager.LOGDIR);
            // listFiles returns null when the directory is missing or unreadable. An empty array
            // then leads to an archive with no entries.
            File[] logfilesList = logDirectory.listFiles();
            if (logfilesList == null) {
                logfilesList = new File[0];
            }

            for(File srcLogfile : logfilesList) {
                zipEntryName = srcLogfile.getName();

                zipEntry = new ZipEntry(zipEntryName);

                // Each log file is read whole into a buffer sized from its length, so the file's
                // full contents go into the zip entry.
                bytes = new byte[(int) srcLogfile.length()];

                srcFile = srcLogfile;
                try {
                    fis = new FileInputStream(srcFile);
                    fis.read(bytes);
                    fis.close();

                    zos.putNextEntry(zipEntry);
                    zos.write(bytes);
                    zos.closeEntry();

                } catch (IOException e) {
                    Log.e(DTAG, "Exception while collecting log files", e);
                }
            }

            try {
                zos.close();
            } catch (IOException e) {
                Log.e(DTAG, "Unable to close created zip log file", e);
                return;
            }

            // Stops without notifying listeners when the archive is missing or has zero length.
            if(!zipFile.exists() || zipFile.length() <= 0) {
                Log.i(DTAG, "No log file to send");
                return;
            }

            // This text body is used only by the email path; the URL path uploads the feedback
            // JSON instead.
            String body = String.format("* Type: %s\n\n* Description:\n\n%s\n\n* Device: %s\n\n* App: %s\n\n* Email: %s\n",
                    feedback.type,
                    feedback.description,
                    GsonUtils.mGson.toJson(feedback.device),
                    feedback.version,
                    feedback.email
            );

            boolean haveUrl = (feedback.url != null && !feedback.url.isEmpty());
            boolean noUrl = (feedback.url == null || feedback.url.isEmpty());
            // A non-empty URL takes priority and skips email completely. That is why noUrl is
            // always true when sendByEmail is called below.
            if(haveUrl) {

                sendByUrl(zipFile);
                return;
            }

            boolean validDeveloperChannel = mSettings.isDevSMTPValid();
            boolean validSupportChannel = mSettings.isSupportSMTPValid();

            // Email needs both the developer and the support SMTP settings to be valid. If either
            // is not, the archive is deleted and nothing is posted to listeners.
            if(!(validDeveloperChannel && validSupportChannel)) {
                Log.i(DTAG, "No Valid log report channel available");
                zipFile.delete();
                return;
            }

            sendByEmail(body, zipFile, noUrl);
          }
        }

        /**
         * Both mails go through the support SMTP account. For a user report (not a logs report),
         * the first mail goes to the support address with Reply-To set to the user's email; if it
         * fails, the method stops after that error event. A second mail then goes from support to
         * the developer address, so a user report that fully succeeds posts two sent events.
         */
        private void sendByEmail(String message, File logfile, boolean withLogfile) {

            String supportSmtpHost = mSettings.getSupportSMTP();
            String supportSmtpPort = mSettings.getSupportSMTPPort();
            String supportSmtpUser = mSettings.getSupportSMTPUsername();
            String supportSmtpPassword = mSettings.getSupportSMTPPassword();

            MailSender mail = new MailSender(
                    mDispatcher,
                    supportSmtpHost,
                    supportSmtpPort,
                    supportSmtpUser,
                    supportSmtpPassword
            );

            if(!feedback.isLogsReport) {
                boolean result = mail.send(
                        feedback.subject,
                        message,
                        null,
                        mSettings.getSupportEmail(),
                        mSettings.getSupportEmail(),
                        feedback.email
                );
                if(!result)
                    return;
            }

            if(withLogfile) {
                mail.send(
                        feedback.subject,
                        message,
                        logfile,
                        mSettings.getSupportEmail(),
                        mSettings.getDevEmail(),
                        null
                );
            } else {
                mail.send(
                        feedback.subject,
                        message,
                        mSettings.getSupportEmail(),
                        mSettings.getDevEmail()
                );
            }
        }

        /**
         * Static, so it calls the static Debug dispatcher directly; that is the same object
         * sendFeedback passes in as mDispatcher. The response body is ignored.
         */
        private static final Response.Listener<String> mSendByUrlListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Debug.mEventDispatcher.postFeedbackMailSent();
            }
        };

        /**
         * A VolleyError posted here is reported by onFeedbackMailError as a connect timeout, not
         * as a generic mail error.
         */
        private final Response.ErrorListener mSendByUrlErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mDispatcher.postFeedbackMailError(error);
            }
        };

        /**
         * Builds a POST with the archive as the "logfile" part and, only for a non-empty
         * description, the feedback JSON as the "feedback" part. Success and failure arrive
         * asynchronously through the two listeners above.
         */
        private void sendByUrl(File logfile) {

            SendByUrlReq sendByUrlRequest = new SendByUrlReq(
                    mRequestQueue,
                    feedback.url,
                    null
            );
            sendByUrlRequest.addZipFilePart("logfile", logfile, logfile.getName());

            if(feedback.description != null && !feedback.description.isEmpty()) {

                String feedback_as_json_str = GsonUtils.mGson.toJson(feedback);
                sendByUrlRequest.addJsonPart("feedback", feedback_as_json_str);
            }
            sendByUrlRequest.send();
        }

        /**
         * An inner class (not static) so its constructor can reach this sender's instance error
         * listener.
         */
        private class SendByUrlReq extends GsonHttpRequest<String> {

            private static final String HTTP_REQ_TAG = "com.lanvalio.appkit.Debug.feedback";

            SendByUrlReq(RequestQueue queue, String url, String data) {
                super(HTTP_REQ_TAG, queue, String.class, Request.Method.POST, url, data, mSendByUrlListener, mSendByUrlErrorListener);
            }

            /**
             * Ignores the response body: every successful HTTP response becomes a null result with
             * cache headers taken from the response.
             */
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
        }
    }
}
