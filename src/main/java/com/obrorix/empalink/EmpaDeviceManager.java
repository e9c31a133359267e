/*
 * Connects a wearable through a bound Bluetooth service, records each streaming session through a
 * native library, and later uploads the recorded logs to a remote service. Status changes go
 * through setStatus to the status delegate: connectDevice moves from READY or DISCONNECTED to
 * CONNECTING, startStreaming sets CONNECTED, and endSession or disconnect set DISCONNECTED. In API
 * key mode, a background login saves the profile and signature it receives into the configuration
 * store, which connectDevice consults for allowed devices, and then starts uploads. In user mode,
 * uploads first pass an authentication check. Each log is zipped and chunked, its chunks are
 * posted one by one, and then a JSON post registers the session; success deletes the log and moves
 * on to the next. Both HTTP clients share one persistent cookie store, and the flags
 * uploadInProgress and zippingInProgress stop a second upload chain from starting.
 */
package com.obrorix.empalink;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSessionEvent;
import com.obrorix.empalink.config.EmpaStatus;
import com.obrorix.empalink.delegate.EmpaDataDelegate;
import com.obrorix.empalink.delegate.EmpaSessionManagerDelegate;
import com.obrorix.empalink.delegate.EmpaStatusDelegate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EmpaDeviceManager handles the logical interface with the wearable device. It provides method to discover and connect
 * to devices and receive data updates.
 */
public class EmpaDeviceManager implements Serializable {

    // Tag for logging purposes
    private final String logTag = "EmpaDeviceManager";

    /**
     * Socket factory for the async HTTP client whose sockets come from its own TLS context instead
     * of the parent class's.
     */
    public class TlsSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Default trust managers validate the server certificate chain
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over a socket that is already open to the given host and port; autoClose
            // decides whether closing the TLS socket also closes the underlying one.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected TLS socket, which the HTTP client connects afterwards.
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Delegate that receives data updates.
     */
    EmpaDataDelegate dataDelegate;

    /**
     * Delegate that receives status updates.
     */
    EmpaStatusDelegate statusDelegate;

    /**
     * Async client used for chunk uploads and the authentication check; each response handler
     * posts its callbacks to the main looper.
     */
    private AsyncHttpClient httpClient;

    /**
     * Persisted across app restarts and shared by httpClient and by every blocking client made in
     * postJson, so cookies set by a login are visible to chunk uploads and getSessionCookie.
     */
    private PersistentCookieStore cookieStore;

    /**
     * Last value passed to setStatus; connectDevice only proceeds from READY or DISCONNECTED, and
     * the timeout only disconnects while it is CONNECTED.
     */
    private EmpaStatus status;

    EmpaSessionManagerDelegate sessionDelegate;

    /**
     * Holds the API key and the stored profile, whose allowed device IDs and session length limit
     * apply in API key mode.
     */
    EmpaConfigStore configProfile;

    /**
     * True in API key mode and false after authenticateWithConnectUser; it selects endpoints, form
     * field names, the cookie looked up and how parseStatus reads replies. Only the constructor
     * sets it to true.
     */
    private boolean empalinkMode;

    /**
     * Carries message 0, which startStreaming schedules to end a session that reaches the
     * profile's maximum length.
     */
    private Handler timeoutHandler;

    private ServiceConnection serviceConnection;

    private Context context;
    /**
     * Set by authenticateWithAPIKey; while it is null, connecting in API key mode and
     * loginWithApiKey both throw.
     */
    private String apiKey;

    private boolean streamingActive;
    
    /**
     * Whole epoch seconds of the session start as text, set from startStreaming until endSession;
     * while it is set, log files whose names contain it are kept out of uploads.
     */
    private String sessionName;
    /**
     * Wall-clock session start in seconds since the epoch, keeping the milliseconds as a fraction.
     */
    private double sessionStartTime;

    /**
     * Session start on the monotonic clock in seconds; -1 until the first session streams.
     */
    private double sessionStartRealtime;

    /**
     * Null until onServiceConnected runs and again after the service disconnects, so scanning,
     * connecting and disconnecting need the binding to be established first.
     */
    private EmpaLinkBLE linkBle;

    private int sessionCount;

    private float jitterFactor;

    private float sampleOffset;

    private float batteryLevel;

    /**
     * Set when a log's chunks start uploading and cleared when the chain stops on an error or when
     * the session post returns; together with zippingInProgress it keeps startUploads and
     * uploadNextSession from starting a second chain.
     */
    private boolean uploadInProgress;
    private boolean zippingInProgress;
    /**
     * It and totalBytesToUpload start at 1 so the divisions in getUploadProgress have nonzero
     * denominators before prepareUploads first runs.
     */
    private int totalUploadCount;
    private int completedUploads;
    private float zipProgress;
    private long totalBytesToUpload;
    private long bytesUploaded;

    /**
     * Parallel lists: index i in each refers to the same received interval, holding the rate
     * 60/ibi, its absolute timestamp and its validity flag.
     */
    private List<Float> ibiList;
    private List<Double> ibiTimestamps;
    private List<Integer> ibiValidities;
    private EmpaSensorStatus ibiSensorStatus;

    private float lastSensorValue;
    private EmpaSensorStatus stepSensorStatus;
    private EmpaSensorStatus metSensorStatus;
    private EmpaSensorStatus tempSensorStatus;

    static {
        // Loads the native library once, when the class is first initialized; if it cannot be
        // found, UnsatisfiedLinkError is thrown and no manager can be created.
        System.loadLibrary("empac");
    }

    /**
     * Create a new EmpaDeviceManager instance with given delegates.
     * @param c Android context.
     * @param dataDelegate delegate for receiving streaming data from a connected device.
     * @param statusDelegate delegate for receiving updates on the status of the SDK.
     * @param sessionDelegate delegate for receiving updates on file uploads.
     */
    public EmpaDeviceManager(Context c, EmpaDataDelegate dataDelegate, EmpaStatusDelegate statusDelegate, EmpaSessionManagerDelegate sessionDelegate) {
        // API key mode is the default; authenticateWithConnectUser is the only switch away from
        // it.
        empalinkMode = true;
        // A Handler made without a looper binds to the looper of the thread running the
        // constructor, so construction needs a thread that has one, such as the main thread; the
        // timeout fires on that thread.
        timeoutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The status check keeps a late timeout from acting after the device has already
                // disconnected.
                if (status == EmpaStatus.CONNECTED) {
                    disconnect();
                }
            }
        };

        context = c;

        this.dataDelegate = dataDelegate;
        this.statusDelegate = statusDelegate;
        this.sessionDelegate = sessionDelegate;

        configProfile = new EmpaConfigStore(c);

        httpClient = new AsyncHttpClient();
        cookieStore = new PersistentCookieStore(c);
        httpClient.setCookieStore(cookieStore);

        // The empty key store only satisfies the factory constructor; if any step throws, the
        // stack trace is printed and the client keeps its default socket factory.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            final TlsSocketFactory sf = new TlsSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            httpClient.setSSLSocketFactory(sf);

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        // The status delegate already hears DISCONNECTED during construction, before any other
        // call.
        setStatus(EmpaStatus.DISCONNECTED);

        jitterFactor = 3 + (((float) (Math.random()*100.0)) + 1.0f) / 30.0f;
        sampleOffset = 0.0f;

        sessionCount = 0;
        streamingActive = false;
        sessionStartRealtime = -1;

        uploadInProgress = false;
        zippingInProgress = false;
        totalUploadCount = 1;
        completedUploads = 0;
        zipProgress = 0.0f;
        totalBytesToUpload = 1;
        bytesUploaded = 0;

        ibiList = new ArrayList<>();
        ibiTimestamps = new ArrayList<>();
        ibiValidities = new ArrayList<>();

        ibiSensorStatus = EmpaSensorStatus.NOT_ON_WRIST;

        stepSensorStatus = EmpaSensorStatus.NOT_ON_WRIST;
        metSensorStatus = EmpaSensorStatus.NOT_ON_WRIST;
        tempSensorStatus = EmpaSensorStatus.NOT_ON_WRIST;

        lastSensorValue = Float.NEGATIVE_INFINITY;

        // Creates the Sessions and Logs folders before any session or upload touches them.
        ensureDirectories();

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                linkBle = null;
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder rawBinder) {
                // The cast to the service's local binder works only because the service runs in
                // this process.
                linkBle = ((EmpaLinkBLE.LocalBinder) rawBinder).getService();

                if (linkBle != null) {
                    // Initializes the service with the context and this manager each time the
                    // binding is established.
                    linkBle.initialize(context, EmpaDeviceManager.this);
                }
            }
        };

        Intent empaIntent = new Intent(c, EmpaLinkBLE.class);
        // Binding is asynchronous, so the constructor returns before onServiceConnected runs;
        // BIND_AUTO_CREATE starts the service if needed.
        c.bindService(empaIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Create a new EmpaDeviceManager instance with given delegates.
     * <b>Note:</b> Use this constructor if you don't need to receive updates on file upload.
     * @param c Android context.
     * @param dataDelegate delegate for receiving streaming data from a connected device.
     * @param statusDelegate delegate for receiving updates on the status of the SDK.
     */
    public EmpaDeviceManager(Context c, EmpaDataDelegate dataDelegate, EmpaStatusDelegate statusDelegate) {
        // A null session delegate is fine because every session callback checks for null; upload
        // progress is then simply not reported.
        this(c, dataDelegate, statusDelegate, null);
    }

    /**
     * Unbinds the Bluetooth service.
     */
    public void cleanUp() {
        // Releases the binding made in the constructor; Android throws IllegalArgumentException
        // for a connection that is not bound, so call this once.
        context.unbindService(serviceConnection);
    }

    /**
     * mkdir creates only the last folder level, which is enough because the app's files directory
     * already exists; failures are ignored.
     */
    private void ensureDirectories() {
        File sessionDir = new File(getSessionsPath());
        if (!sessionDir.exists()) {
            sessionDir.mkdir();
        }

        File memoryDumpDir = new File(getLogsPath());
        if (!memoryDumpDir.exists()) {
            memoryDumpDir.mkdir();
        }
    }

    private String getSessionsPath() {
        String docsPath = context.getFilesDir().getAbsolutePath();
        return docsPath + "/Sessions";
    }

    private String getLogsPath() {
        String docsPath = context.getFilesDir().getAbsolutePath();
        return docsPath + "/Logs";
    }

    /**
     * Keeps the field and the delegate in step; handleLoginResult reports READY straight to the
     * delegate without passing through here, so the field keeps its old value.
     */
    private void setStatus(EmpaStatus status) {
        this.status = status;

        if (statusDelegate != null) {
            statusDelegate.didUpdateStatus(this.status);
        }
    }

    /**
     * Authenticate with API Key.
     * <p>Stores the key in the configuration profile and logs in with it in the background.
     * @param key a valid API Key.
     */
    public void authenticateWithAPIKey(String key) {
        // The key stays in memory for connectDevice and login and is also written to the
        // configuration store.
        this.apiKey = key;

        configProfile.setApiKey(key);
        // Runs asynchronously: success refreshes the profile and starts uploads, and if no valid
        // profile results, the login task throws on the main thread.
        loginWithApiKey();
    }

    /**
     * Authenticate with a connect user session.
     * <p>Leaves API key mode and starts uploading the stored sessions.
     */
    public void authenticateWithConnectUser() {
        // Leaves API key mode for the rest of this manager's life; uploads then go through
        // checkAuthentication, which posts with the cookies in the shared store.
        empalinkMode = false;

        startUploads();
    }

    boolean isEmpalinkMode() {
        return empalinkMode;
    }
    
    /**
     * Returns the currently active device object (if any)
     * @return The currently active device (null if none).
     */
    public BluetoothDevice getActiveDevice() {
        return linkBle != null ? linkBle.getDevice() : null;
    }

    /**
     * Start device discovery.
     */
    public void startScanning() {
        // Throws NullPointerException if the service has not connected yet; stopScanning behaves
        // the same.
        linkBle.startScan();
    }

    /**
     * Stop device discovery.
     */
    public void stopScanning() {
        linkBle.stopScan();
    }

    /**
     * Attempt a connection to the given device.
     * @param device Device to connect.
     * @throws ConnectionNotAllowedException if the configuration profile does not allow this device.
     */
    public void connectDevice(BluetoothDevice device) throws ConnectionNotAllowedException {
        // Calls made while CONNECTING or CONNECTED are ignored without error.
        if(status == EmpaStatus.READY || status == EmpaStatus.DISCONNECTED) {
            // Every failure below resets the status to DISCONNECTED before returning or throwing,
            // so a later call can pass the guard again.
            setStatus(EmpaStatus.CONNECTING);

            if(empalinkMode && apiKey == null) {
                setStatus(EmpaStatus.DISCONNECTED);
                // Unchecked, unlike the declared ConnectionNotAllowedException.
                throw new RuntimeException("API key not set");
            }

            // The service must already hold details for this address, or the attempt ends at
            // DISCONNECTED with only a log line.
            DeviceInfo deviceInfo = linkBle.getDeviceInfo(device.getAddress());

            if (deviceInfo == null) {
                setStatus(EmpaStatus.DISCONNECTED);
                Log.e(logTag, "Unknown device - can't connect");
                return;
            }

            if (empalinkMode) {
                HashSet<String> empaconfDevices = configProfile.getAllowedDeviceIds();

                // ConfigurationProfileException must be unchecked, since neither this method nor
                // handleLoginResult declares it.
                if (empaconfDevices == null) {
                    setStatus(EmpaStatus.DISCONNECTED);
                    throw new ConfigurationProfileException("Configuration data missing");
                }

                // A device whose ID is in the profile's set goes on to connect; any other ID
                // throws with that ID in the message.
                if (!empaconfDevices.contains(deviceInfo.deviceId)) {
                    setStatus(EmpaStatus.DISCONNECTED);
                    throw new ConnectionNotAllowedException("You are not allowed to connect to this device (ID: " + deviceInfo.deviceId + ")");
                }
            }

            // Hands the device details to the native side before the link opens; the status stays
            // CONNECTING until startStreaming sets CONNECTED.
            EmpaLinkCWrapper.setDeviceInfo(deviceInfo.deviceId, deviceInfo.type, deviceInfo.hardwareMajor, deviceInfo.hardwareMinor, deviceInfo.firmwareMajor, deviceInfo.firmwareMinor, deviceInfo.firmwareRevision, deviceInfo.firmwareBuild, deviceInfo.battery);

            linkBle.connect(device);
        }
    }

    /**
     * Disconnects the currently connected device.
     */
    public void disconnect() {
        // Cancels a pending session-length timeout so it cannot fire into a later session.
        if (timeoutHandler.hasMessages(0)) {
            timeoutHandler.removeMessages(0);
        }

        // Needs a bound service; the status becomes DISCONNECTED at once, without waiting for the
        // link to close.
        linkBle.disconnect();
        setStatus(EmpaStatus.DISCONNECTED);
    }

    /**
     * Order matters: the native side is prepared with the files directory before the status
     * becomes CONNECTED and the service streams, and it learns the session name and folders only
     * after the folder exists.
     */
    void startStreaming() {
        String docsDir = context.getFilesDir().getAbsolutePath();
        EmpaLinkCWrapper.beforeStreamingStarts(docsDir);

        setStatus(EmpaStatus.CONNECTED);

        linkBle.startStreaming();

        sessionStartTime = (new Date().getTime()) / 1000.0;
        sessionStartRealtime = SystemClock.elapsedRealtime() / 1000.0;

        // Example: a start 1234.567 s after the epoch gives sessionStartTime 1234.567 and
        // sessionName "1234".
        sessionName = String.format(Locale.US, "%.0f", Math.floor(sessionStartTime));
        String currentSessionPath = "Sessions/" + sessionName;
        String sessionDirPath = getSessionsPath() + "/" + sessionName;
        File sessionDirPathFile = new File(sessionDirPath);
        if (!sessionDirPathFile.exists()) {
            // A failed mkdir is only logged, and streaming goes on.
            if(!sessionDirPathFile.mkdir()) {
                Log.e(logTag, "Create new session dir failed");
            }
        }

        // The session folder is passed relative to the files directory and the Logs folder as an
        // absolute path; the upload code looks for log files in that Logs folder.
        EmpaLinkCWrapper.afterStreamingStarts(sessionStartTime, currentSessionPath, getLogsPath(), sessionName);

        if(empalinkMode) {
            // A negative limit disables the timeout; for example, 3600 schedules the disconnect
            // 3,600,000 ms later.
            long empaconfSessionMaxLength = configProfile.getSessionLength();
            if(empaconfSessionMaxLength >= 0) {
                timeoutHandler.sendEmptyMessageDelayed(0, empaconfSessionMaxLength * 1000L);
            }
        }
    }

    private void updateBattery(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    private void closeSessionFiles() {
        EmpaLinkCWrapper.closeFiles();
    }

    /**
     * Ends at DISCONNECTED in every case; if no session ever streamed, only a warning is logged
     * and no upload starts.
     */
    void endSession(boolean endOnRequest) {
        setStatus(EmpaStatus.DISCONNECTED);

        if(sessionName == null) {
            Log.w(logTag, "Device disconnected before starting a session");
        } else {

            closeSessionFiles();

            // Clearing the name before startUploads makes this session's log eligible, because
            // isCurrentSessionFile no longer matches it.
            sessionName = null;

            EmpaLinkCWrapper.obrorixDeviceManagerCoreDealloc();

            startUploads();
        }
    }

    /**
     * Compresses one log into a temporary zip with a single fixed-name entry, then has the native
     * side split it into chunks of chunkSize in the Logs folder.
     */
    private void zipAndChunkFile(String fileToZip, int chunkSize) {

        zippingInProgress = true;

        zipProgress = 0.0f;

        String logsDir = getLogsPath();

        String tmpFilePath = logsDir + "/" + fileToZip + "_tmp.zip";
        String zipFilePath = logsDir + "/" + fileToZip + ".zip";

        // If the final zip already exists, zipping and chunking are skipped; zipProgress stays at
        // 0 and totalBytesToUpload keeps its earlier value.
        if(!new File(zipFilePath).exists()) {
            try {
                String fileToZipPath = logsDir + "/" + fileToZip;
                // A missing source file skips the work silently as well.
                if (new File(fileToZipPath).exists()) {
                    FileOutputStream fos = new FileOutputStream(tmpFilePath);
                    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
                    byte data[] = new byte[2048];

                    FileInputStream fis = new FileInputStream(fileToZipPath);
                    BufferedInputStream bis = new BufferedInputStream(fis, 2048);
                    ZipEntry entry = new ZipEntry("E3Memory.dump");

                    zos.putNextEntry(entry);
                    int count;
                    // Copies in 2048-byte blocks until read returns -1 at the end of the file.
                    while((count = bis.read(data, 0, 2048)) != -1) {
                        zos.write(data, 0, count);
                    }
                    bis.close();
                    // Closing the zip stream writes the central directory, so the temporary file
                    // is complete only after this.
                    zos.close();

                    if(new File(tmpFilePath).exists()) {
                        // uploadNextSession passes 512 KiB, that is 524,288 bytes, as the chunk
                        // size.
                        EmpaLinkCWrapper.chunkZipFile(tmpFilePath, chunkSize, logsDir, fileToZip);

                        zipProgress = 1.0f;

                        // The total is taken from the files on disk after chunking, with the
                        // per-chunk overhead added in getDumpBytes.
                        totalBytesToUpload = getDumpBytes(fileToZip);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cleared on every path, including after the caught exceptions, so a later run can zip
        // again.
        zippingInProgress = false;
    }

    /**
     * The start time is the ten characters at indices 7 to 16 of the log's file name, so a name
     * shorter than 17 characters throws StringIndexOutOfBoundsException.
     */
    private void uploadChunk(String filePath, String apiSessionId, String dumpId, String memoryDumpSession) {
        String startTime = memoryDumpSession.substring(7, 17);
        String endpoint;

        final File file = new File(filePath);

        try {
            RequestParams params = new RequestParams();
            // Field names differ by mode: session_timestamp and api_session_id in API key mode,
            // timestamp and session otherwise.
            if(empalinkMode) {
                endpoint = "https://data.obrorix.com/obrorix/empalink_upload_session_chunk.php";
                params.put("session_timestamp", startTime);
                params.put("api_session_id", apiSessionId);
                params.put("dump_id", dumpId);
            } else {
                endpoint = "https://data.obrorix.com/obrorix/upload_session_chunk.php";
                params.put("timestamp", startTime);
                params.put("session", apiSessionId);
                params.put("dump_id", dumpId);
            }
            // A missing file throws FileNotFoundException here; it is caught below and no request
            // is sent.
            params.put("file", file);

            // Callbacks run on the main looper, whichever thread made the call.
            httpClient.post(serverUrl(endpoint), params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // The server replies with the MD5 of what it received, and only an exact match
                    // with the local file's digest counts as delivered.
                    String md5 = HashUtils.fileMd5(filePath);
                    String textResponse = new String(response);
                    if(textResponse.equals(md5)) {
                        boolean deleted = file.delete();
                        if(!deleted) {
                            Log.w(logTag, "Unable to delete file " + filePath);
                        }
                        // Going back through uploadDump sends the next chunk, or registers the
                        // session once none are left, so chunks go strictly one at a time.
                        uploadDump(memoryDumpSession);
                    } else if(textResponse.equals("-403")) {
                        uploadInProgress = false;

                        if(empalinkMode && apiKey != null) {
                            loginWithApiKey();
                        }
                    } else {
                        // Any other reply stops the chain; the chunk stays on disk and is sent
                        // again in the next run.
                        uploadInProgress = false;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // Network and HTTP errors stop the chain the same way.
                    uploadInProgress = false;

                    Log.w(logTag, "USMDC failed");
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void uploadDump(String memoryDumpSession) {
        // Stays "" when no matching session cookie is stored.
        String apiSessionId = "";
        Cookie apiSessionIdCookie = getSessionCookie();
        if (apiSessionIdCookie != null) {
            apiSessionId = apiSessionIdCookie.getValue();
        }

        boolean foundChunk = false;
        String dumpDir = getLogsPath();
        File dumpDirFile = new File(dumpDir);
        if (dumpDirFile.exists()) {
            String[] subFiles = dumpDirFile.list();
            // The device's Android ID is sent as the dump_id field of each chunk.
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            for (String filename : subFiles) {
                // File.list returns names in no guaranteed order, so chunks may go out in any
                // order; any name containing both ".z" and the log name counts as a chunk.
                if (filename.contains(".z") && filename.contains(memoryDumpSession)) {

                    foundChunk = true;

                    uploadChunk(dumpDir + "/" + filename, apiSessionId, androidId, memoryDumpSession);
                    break;
                }
            }
        }


        // Also reached when the Logs folder is missing, so the session is then registered with no
        // chunks sent.
        if (!foundChunk) {
            createRemoteSession(memoryDumpSession);
        }
    }

    /**
     * Never returns null. If the file is missing, short or unreadable, the fields stay at their
     * defaults, and deviceId stays empty.
     */
    private DeviceInfo readDumpInfo(String memoryDumpSession) {
        DeviceInfo info = new DeviceInfo();

        String sessionPath = getLogsPath() + "/" + memoryDumpSession;
        File sessionFile = new File(sessionPath);
        if (sessionFile.exists()) {
            try {
                byte fullPacket[] = new byte[21];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sessionFile));
                int readCount = bis.read(fullPacket, 0, fullPacket.length);
                bis.close();

                // One read call must return all 21 bytes; after that the first byte is dropped and
                // the other 20 form the packet body.
                if (readCount == fullPacket.length) {
                    byte packetBody[] = new byte[20];
                    System.arraycopy(fullPacket, 1, packetBody, 0, 20);

                    // Byte 19 of the body picks the layout: when it is 7, all version numbers are
                    // read as unsigned bytes from offsets 12 to 18; otherwise only the type and
                    // two version fields are derived.
                    if (packetBody[19] == 7) {
                        byte packetDeviceId[] = { packetBody[4], packetBody[5], packetBody[6] };
                        info.deviceId = HashUtils.bytesToHex(packetDeviceId);

                        info.type = packetBody[12];

                        info.hardwareMajor = packetBody[12] & 0xFF;
                        info.hardwareMinor = packetBody[13] & 0xFF;
                        info.firmwareMajor = packetBody[14] & 0xFF;
                        info.firmwareMinor = packetBody[15] & 0xFF;
                        info.firmwareRevision = packetBody[16] & 0xFF;
                        // The build number is little-endian over two bytes; for example, 16 at
                        // offset 17 and 2 at offset 18 give 16 + 512 = 528.
                        info.firmwareBuild = (packetBody[17] & 0xFF) + ((packetBody[18] & 0xFF) << 8);
                    } else {
                        byte packetDeviceId[] = { packetBody[4], packetBody[5], packetBody[6] };
                        info.deviceId = HashUtils.bytesToHex(packetDeviceId);

                        if (packetBody[16] == 0x34) {
                            info.type = 4;
                        } else if (packetBody[16] == 0x33) {
                            info.type = 3;
                        } else {
                            info.type = 2;
                        }

                        // Example: a byte value of 50 gives 2; in this layout hardwareMajor,
                        // firmwareMinor, firmwareRevision and firmwareBuild keep their defaults.
                        info.hardwareMinor = packetBody[17] - 48;
                        info.firmwareMajor = packetBody[18] - 48;
                    }
                } else {
                    Log.e(logTag, "Error getting info from file");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The lowercased ID is the one posted in the session JSON.
        if (info.deviceId != null) {
            info.deviceId = info.deviceId.toLowerCase();
        }

        return info;
    }

    private void createRemoteSession(String memoryDumpSession) {
        DeviceInfo info = readDumpInfo(memoryDumpSession);

        String sessionPath = getLogsPath() + "/" + memoryDumpSession;

        // The same ten-character slice of the log name that chunk uploads send is used as the
        // session's "when".
        String session = memoryDumpSession.substring(7, 17);
        String appID;
        if(empalinkMode) {
            appID = "APIAND_2.0.20150514";
        } else {
            appID = "RTAND_1.1.20150514";
        }

        // A JSONException from put is only printed, and whatever JSON was built is still sent.
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("when", session);
            jsonObject.put("duration", -37);
            jsonObject.put("session_type", 20);
            jsonObject.put("device_id", info.deviceId);
            jsonObject.put("device_hardware_version", info.hardwareMajor + "." + info.hardwareMinor);
            jsonObject.put("device_firmware_version", info.firmwareMajor + "." + info.firmwareMinor + "." + info.firmwareRevision + "." + info.firmwareBuild);
            jsonObject.put("uploaded_from", appID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String json = jsonObject.toString();

        String closeSessionUrl;
        if(empalinkMode) {
            closeSessionUrl = "https://www.obrorix.com/connect/empalink/api_new_session.php";
        } else {
            closeSessionUrl = "https://www.obrorix.com/obrorix_moodtracker/new_signal_session.php";
        }

        // The post blocks, so it runs on an AsyncTask worker; uploadInProgress stays true until
        // that task gets a reply.
        new CloseSessionTask().execute(new String[]{closeSessionUrl, json, sessionPath});
    }

    private float getUploadProgress() {
        // Each log counts as one unit, split into 10% for zipping and 90% for bytes sent; with
        // completedUploads 1, zipProgress 1, 500 of 1000 bytes sent and totalUploadCount 4, the
        // result is (1 + 0.1 + 0.45) / 4 = 0.3875.
        float progress = (float) ((completedUploads + zipProgress*0.1 + bytesUploaded*1.0/totalBytesToUpload*0.9) / totalUploadCount);
        if(progress > 1.0f) {
            progress = 1.0f;
        }
        return progress;
    }

    /**
     * Starts from every entry in Logs and subtracts empty files and any name without ".log", with
     * ".z", or belonging to the live session; for example, a 100-byte a.log, an a.log.zip and an
     * empty b.log give 3 - 1 - 1 = 1.
     */
    private int countUploadableFiles() {
        String dumpDir = getLogsPath();
        String[] contents = new File(dumpDir).list();
        int toUpload = contents.length;
        if (contents.length>0) {
            for (String c : contents) {
                String filePath = dumpDir + "/" + c;
                if (new File(filePath).length()==0) {
                    --toUpload;
                }
                else if(!c.contains(".log") || c.contains(".z") || isCurrentSessionFile(c)) {
                    --toUpload;
                }
            }
        }
        return toUpload;
    }

    private boolean isCurrentSessionFile(String fileName) {
        // Matches by substring, so with the session name "1234" a file named x12345.log also
        // counts as current.
        return (sessionName != null && fileName.contains(sessionName));
    }

    /**
     * Adds the size of every file whose name contains the log name followed by ".z", plus 550
     * bytes each; for example, chunks of 524,288 and 100,000 bytes give 624,288 + 1,100 = 625,388.
     */
    private long getDumpBytes(String memoryDumpSession) {
        String dumpDir = getLogsPath();
        long bytesToUpload = 0;
        if(new File(dumpDir).exists()) {
            File files[] = new File(dumpDir).listFiles();
            for (File f : files) {
                if (f.getName().contains(memoryDumpSession + ".z")) {
                    bytesToUpload += f.length();

                    // Estimated overhead per chunk
                    bytesToUpload += 550;
                }
            }
        }
        return bytesToUpload;
    }

    /**
     * Synchronized together with startUploads because it is entered both from the main thread and
     * from the session task's worker thread.
     */
    private synchronized void uploadNextSession() {
        if (!uploadInProgress && !zippingInProgress) {
            String dumpPath = getLogsPath();
            String[] sessions = new File(dumpPath).list();

            ArrayList<String> goodSessions = new ArrayList<String>();
            ArrayList<String> badSessions = new ArrayList<String>();
            for(String f : sessions) {
                if(f.contains(".log")) {
                    if(!f.contains(".z") && !isCurrentSessionFile(f)) {
                        goodSessions.add(f);
                    }
                }
            }

            for (String sessionFile : goodSessions) {
                File file = new File(getLogsPath() + "/" + sessionFile);
                // Zero-length logs are deleted here instead of being uploaded.
                if (file.length() == 0) {
                    Log.w(logTag, "Bad session removed");
                    file.delete();
                    badSessions.add(sessionFile);
                }
            }
            goodSessions.removeAll(badSessions);

            Log.d(logTag, "Good Sessions: " + goodSessions.size());

            // Only the first candidate is handled per call; the next one starts when
            // CloseSessionTask succeeds and calls back in.
            if (goodSessions.size() > 0) {
                if (sessionDelegate != null) {
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_PROGRESS_UPDATE, getUploadProgress());
                }

                // Zipping runs synchronously on the calling thread, which can be the main thread.
                zipAndChunkFile(goodSessions.get(0), 1024*512);

                // Set after zipping and before the first chunk, so that between them the two flags
                // cover the whole upload of this log.
                uploadInProgress = true;
                bytesUploaded = 0;

                uploadDump(goodSessions.get(0));

                goodSessions.remove(0);

            } else {
                if (sessionDelegate != null) {
                    // With nothing left to send, progress is reported as complete.
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_PROGRESS_UPDATE, 1.0f);
                }
            }
        } else {
            Log.i(logTag, "UBMDS: already in progress");
        }
    }

    /**
     * Resets progress and recounts the logs at the start of each upload run.
     */
    private void prepareUploads() {
        bytesUploaded = 0;
        zipProgress = 0.0f;
        completedUploads = 0;
        totalUploadCount = countUploadableFiles();
    }

    /**
     * Has no onPostExecute, so everything in sendSession, including delegate callbacks and
     * uploadNextSession, runs on the worker thread.
     */
    private class CloseSessionTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] os) {
            return sendSession((String[])os);
        }

        protected Boolean sendSession(String... params) {
            // Expects the URL, the JSON and the log path, in that order; anything else returns
            // false without posting.
            if(params.length != 3) {
                return false;
            }
            String closeSessionURL = params[0];
            String json = params[1];
            String sessionPath = params[2];

            String response = postJson(closeSessionURL, json);
            // Cleared before the reply is checked, so whatever the outcome a later run can start.
            uploadInProgress = false;
            if(response == null) {
                if(sessionDelegate != null) {
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_ERROR, 1.0f);
                }
                return false;
            }

            String status =  parseStatus(response);
            // "duplicate" is treated like "ok": the server already has the session, so the local
            // log is deleted and the run moves on.
            if("ok".equals(status) || "duplicate".equals(status)) {
                File sessionFile = new File(sessionPath);
                sessionFile.delete();

                bytesUploaded = 0;
                zipProgress = 0.0f;

                completedUploads++;

                if (sessionDelegate != null) {
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_PROGRESS_UPDATE, 1.0f);
                }

                // Moves on to the next log, which is zipped on this worker thread.
                uploadNextSession();
            } else if("unauthorized".equals(status)) {
                if(sessionDelegate != null) {
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UNAUTHORIZED_USER_ERROR, 1.0f);
                }

                if(empalinkMode && apiKey != null) {
                    loginWithApiKey();
                }
            }

            return true;
        }
    }

    private void checkAuthentication() {
        // Used only in user mode; posts with the shared cookies and starts uploading only when the
        // header status reads "authenticated", so any other reply, a parse error or a failure
        // leaves uploads idle.
        httpClient.post(serverUrl("https://www.obrorix.com/obrorix_moodtracker/check_authentication.php"), new AsyncHttpResponseHandler(Looper.getMainLooper()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                   String textResponse = new String(response);

                   String status = (new JSONObject(textResponse)).getJSONObject("header").getString("status");

                    if("authenticated".equals(status)) {
                        uploadNextSession();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Log.w(logTag, "Check authentication failed");
            }
        });
    }

    /**
     * Starts an upload run from login, endSession or authenticateWithConnectUser, and does nothing
     * while a run is zipping or uploading.
     */
    private synchronized void startUploads() {
        if (!uploadInProgress && !zippingInProgress) {

            prepareUploads();

            // With no uploadable logs, nothing is sent and no progress is reported.
            if (totalUploadCount == 0) {
                Log.d(logTag, "HnU - 0");
            } else {
                Log.d(logTag, "HnU - " + totalUploadCount);

                if (empalinkMode) {
                    uploadNextSession();
                } else {
                    checkAuthentication();
                }
            }

        } else {
            Log.d(logTag, "HnU already on");
        }
    }

    /**
     * Logs in on a worker thread; onPostExecute then handles the result on the main thread.
     */
    private class LoginTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] os) {
            return login((Void[])os);
        }

        @Override
        protected void onPostExecute(Object o) {
            onLoginResult((Boolean)o);
        }

        protected Boolean login(Void... voids) {
            JSONObject p = new JSONObject();

            try {
                p.put("api_key", apiKey);
                p.put("api_version", "2.0");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String json = p.toString();
            String response = postJson("https://www.obrorix.com/connect/empalink/api_login.php", json);
            boolean success;
            // parseStatus returns "" for a null response, so a network failure counts as a failed
            // login instead of throwing.
            if(parseStatus(response).equals("ok")) {
                Log.i(logTag, "Login ok");
                success = true;
                // A successful login also saves the new profile and signature before
                // handleLoginResult checks whether the profile is valid.
                storeConfigProfile(response);
            } else {
                success = false;
            }

            return success;
        }

        protected void onLoginResult(Boolean result) {
            handleLoginResult(result);

            // handleLoginResult may already have started a run, in which case this second call
            // only logs that one is in progress.
            if(result) {
                uploadNextSession();
            }
        }
    }

    private void loginWithApiKey() {
        // Throws when no key is set, for example after authenticateWithAPIKey was given null; the
        // other callers check for null first.
        if(apiKey == null) {
            throw new RuntimeException("API key not set");
        }

        new LoginTask().execute(new Void[0]);
    }

    private void handleLoginResult(boolean success) {
        // A valid local profile is enough even when the login failed: the delegate gets READY, and
        // only a successful login starts uploads. Without a valid profile it throws on the main
        // thread, with a message that tells a successful login from a failed one.
        if(configProfile.isProfileValid()) {
            if (statusDelegate != null) {
                statusDelegate.didUpdateStatus(EmpaStatus.READY);
            }
            if(success) {
                startUploads();
            }
        } else {
            if(success) {
                throw new ConfigurationProfileException("Configuration profile not valid");
            } else {
                throw new ConfigurationProfileException("Login failed and you don't have a valid local configuration profile");
            }
        }
    }

    private void didReceiveIBI(float ibi, double ts, int validity, double sessionStartTime) {
        // For example, ibi 0.8 and ts 10 with a start of 1000 store 75.0 at 1010.0, while the
        // delegate gets the raw 0.8 and 10; an ibi of 0 stores Infinity.
        ibiList.add((float) (60.0/ibi));
        ibiTimestamps.add(sessionStartTime + ts);
        ibiValidities.add(validity);

        if(dataDelegate != null) {
            dataDelegate.didReceiveIBI(ibi, ts);
        }
    }

    private void didReceiveStep(int stepType, double timestamp) {
        if(dataDelegate != null) {
        }
    }

    private void didReceiveMET(float met, int steps, float temperature, float duration, double timestamp) {
        if(dataDelegate != null) {
        }
    }

    private void logErrorPacketFromDevice(String message) {
        Log.e(logTag, "Error from device");
    }

    /**
     * Blocking JSON post used by the login and session tasks; it returns the body, or null on an
     * IO error or on any status of 300 and above, because BasicResponseHandler throws for those.
     */
    private String postJson(String url, String json) {
        String response = null;

        try {
            HttpPost httpPost = new HttpPost(serverUrl(url));
            StringEntity entity;

            entity = new StringEntity(json);

            httpPost.setEntity(entity);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            BasicResponseHandler handler = new BasicResponseHandler();

            // A new client for each call, sharing cookieStore so that login cookies persist and
            // reach the async client; it uses its default socket factory instead of
            // TlsSocketFactory.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);

            httpClient.setCookieStore(cookieStore);

            response = httpClient.execute(httpPost, handler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * The cloud URLs go to the base in the system property obrorix.server when it is set.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("obrorix.server");
        return server == null ? url : url.replaceFirst("^https://[^/]+/", server);
    }

    private String parseStatus(String response) {
        // Stays "" for a null reply, invalid JSON or a missing key; API key mode reads a top-level
        // status, user mode reads header.status.
        String status = "";
        if(response != null) {
            try {
                JSONObject obj = new JSONObject(response);
                if(empalinkMode) {
                    status = obj.getString("status");
                } else {
                    status = obj.getJSONObject("header").getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    private void storeConfigProfile(String response) {
        JSONObject jobject;
        try {
            jobject = new JSONObject(response);
            // Saves the Base64-decoded profile and then its signature only when the reply has both
            // fields; otherwise the stored pair is left as it was.
            if(jobject.has("empaconf") && jobject.has("empasign")) {
                Log.d(logTag, "Empaconf & Empasign ok");
                String empaconf = jobject.getString("empaconf");
                String empasign = jobject.getString("empasign");

                byte empaconfBytes[] = Base64.decode(empaconf, Base64.DEFAULT);
                byte empasignBytes[] = Base64.decode(empasign, Base64.DEFAULT);

                configProfile.saveProfile(empaconfBytes);
                configProfile.saveSignature(empasignBytes);
            } else {
                Log.w(logTag, "Empaconf & Empasign missing");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Cookie getSessionCookie() {
        Cookie apiSessionIdCookie = null;

        String cookieName;
        String cookiePathComponent;
        if(empalinkMode) {
            cookieName = "api_session_id";
            cookiePathComponent = "empalink";
        } else {
            cookieName = "session_id";
            cookiePathComponent = "obrorix_moodtracker";
        }

        // Returns the first stored cookie with the mode's name whose path contains the mode's path
        // component, or null if there is none.
        List<Cookie> cookies = cookieStore.getCookies();
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(cookieName)) {
                String path = cookie.getPath();
                if (path.contains(cookiePathComponent)) {
                    apiSessionIdCookie = cookie;
                    break;
                }
            }
        }

        return apiSessionIdCookie;
    }
}
