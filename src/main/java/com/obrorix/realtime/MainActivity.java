/*
 * Shows a live dashboard for a wearable sensor device: it scans for devices over Bluetooth, lets
 * the user pick one from a dialog, connects through the device manager, and then displays heart
 * rate, EDA, acceleration, battery level, session duration and upload progress. Data arrives as
 * local broadcasts, each kind handled by its own inner receiver that is registered in onResume and
 * unregistered in onPause. The shared status field, written only by StatusUpdateReceiver, gates
 * the sensor receivers so readings appear only while it is CONNECTED. As the status changes,
 * resetBarsAndLabels and prepareBarsAndLabelsForStatus rewire the three start-session areas
 * between starting a scan, disconnecting and opening the graph. A Handler runs the delayed scan
 * stop, the disconnect-confirmation timeout and the upload-area hide, while a Timer ticks the
 * session clock.
 */
package com.obrorix.realtime;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrorix.empalink.ConnectionNotAllowedException;
import com.obrorix.empalink.EmpaDeviceManager;
import com.obrorix.empalink.config.EmpaSessionEvent;
import com.obrorix.empalink.config.EmpaStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the dialog listener so that SelectDeviceDialogFragment can report the tapped row
 * index back through onDeviceSelected.
 */
public class MainActivity extends Activity implements SelectDeviceDialogFragment.SelectDeviceDialogListener {

    /**
     * Request code passed to startActivityForResult for the enable-Bluetooth prompt;
     * onActivityResult matches it so that a canceled prompt is ignored.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private TextView startSessionLabel;
    private TextView hrLabel;
    private TextView edaLabel;
    private TextView accLabel;
    private TextView sessionDurationLabel;
    private TextView batteryLabel;
    private TextView sessionUploadText;

    private LinearLayout infoPanel;
    private LinearLayout sessionUploadArea;
    private LinearLayout startSessionLeftArea;
    private LinearLayout startSessionMiddleArea;
    private LinearLayout startSessionRightArea;
    private LinearLayout startSessionGotoArea;
    private TextView infoBoxTitle;
    private TextView infoBoxText;

    private ImageView startSessionIcon;
    private ImageView playIcon;

    /**
     * Bars driven through setPercentage with a fraction: the smoothed heart rate, the scaled EDA
     * value, and one bar for each acceleration axis.
     */
    private CoolBar hrBar;
    private CoolBar edaBar;
    private CoolBar accxBar;
    private CoolBar accyBar;
    private CoolBar acczBar;

    private ProgressBar sessionUploadBar;

    /**
     * Created in onCreate with empaLinkManager passed as all three callback arguments; scanning,
     * connecting and disconnecting all go through this object.
     */
    private EmpaDeviceManager deviceManager;
    private EmpaLinkManager empaLinkManager;

    /**
     * Returns the screen to its idle look: restores both icons (clearing the pulse animation),
     * points all three start areas back at starting a scan, and sets every reading to "off" with
     * empty bars. The UI work is posted through runOnUiThread so the method can be called from any
     * thread.
     */
    private void resetBarsAndLabels() {
        // A canceled Timer cannot be rescheduled, so StatusUpdateReceiver creates a fresh one on
        // the next connection.
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startSessionIcon.setImageResource(R.drawable.main_new_sex_icon);
                startSessionIcon.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_new_sex_icon_h);
                startSessionIcon.requestLayout();

                playIcon.clearAnimation();
                playIcon.setImageResource(R.drawable.main_start_icon);
                playIcon.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.main_standard_icon_w);
                playIcon.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_standard_icon_w);
                playIcon.requestLayout();

                startSessionLeftArea.setOnClickListener(startNewSessionListener);
                startSessionMiddleArea.setOnClickListener(startNewSessionListener);
                startSessionRightArea.setOnClickListener(startNewSessionListener);

                hrLabel.setText(R.string.off);
                edaLabel.setText(R.string.off);
                accLabel.setText(R.string.off);
                // The "off" text uses 18sp, while the connected state switches the label to 16sp
                // for the clock digits.
                sessionDurationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                sessionDurationLabel.setText(R.string.off);
                batteryLabel.setText(R.string.off);
                hrBar.setPercentage(0f, false);
                edaBar.setPercentage(0f, false);
                accxBar.setPercentage(0f, false);
                accyBar.setPercentage(0f, false);
                acczBar.setPercentage(0f, false);
            }
        });
    }

    /**
     * Adjusts the start areas for a status. CONNECTED makes the left area disconnect and the
     * middle and right areas open the graph, and starts the pulsing icon. CONNECTING and
     * DISCOVERING block taps, and DISCONNECTED and READY allow them again. The idle listeners are
     * not restored here, which is why the DISCONNECTED path calls resetBarsAndLabels first. Any
     * other status changes nothing.
     */
    private void prepareBarsAndLabelsForStatus(final EmpaStatus status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status == EmpaStatus.CONNECTED) {
                    startSessionIcon.setImageResource(R.drawable.main_disc_icon);
                    startSessionIcon.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_standard_icon_w);
                    startSessionIcon.requestLayout();

                    startSessionLeftArea.setOnClickListener(disconnectListener);
                    startSessionMiddleArea.setOnClickListener(showGraphListener);
                    startSessionRightArea.setOnClickListener(showGraphListener);

                    hrLabel.setText(R.string.waiting_for_value);
                    edaLabel.setText(R.string.waiting_for_value);
                    accLabel.setText(R.string.waiting_for_value);
                    sessionDurationLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    sessionDurationLabel.setText(R.string.waiting_for_value);
                    batteryLabel.setText(R.string.waiting_for_value);

                    playIcon.setImageResource(R.drawable.main_throbbing_icon);
                    playIcon.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.main_throbbing_icon_size);
                    playIcon.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.main_throbbing_icon_size);
                    playIcon.requestLayout();
                    // Pivot type 1 with 0.5f centres the scale on the icon itself. It grows from
                    // 100% to 125% over 1000 ms and then reverses, forever, so one full pulse
                    // takes 2 s.
                    ScaleAnimation scale = new ScaleAnimation(1f, 1.25f, 1f, 1.25f, 1, 0.5f, 1, 0.5f);
                    scale.setFillAfter(true);
                    scale.setDuration(1000);
                    scale.setRepeatCount(Animation.INFINITE);
                    scale.setRepeatMode(Animation.REVERSE);
                    playIcon.startAnimation(scale);

                    showGoToGraphIcon(true);

                } else if (status == EmpaStatus.CONNECTING || status == EmpaStatus.DISCOVERING) {
                    // Blocking taps during a scan or connection keeps a second tap from calling
                    // discoverDevices again while the first scan is still pending.
                    startSessionLeftArea.setClickable(false);
                    startSessionMiddleArea.setClickable(false);
                    startSessionRightArea.setClickable(false);
                    showGoToGraphIcon(false);

                } else if (status == EmpaStatus.DISCONNECTED || status == EmpaStatus.READY) {
                    startSessionLeftArea.setClickable(true);
                    startSessionMiddleArea.setClickable(true);
                    startSessionRightArea.setClickable(true);
                    showGoToGraphIcon(false);
                }
            }
        });
    }

    /**
     * Moves layout weight between the go-to-graph area and the middle area. The pair sums to 2.2
     * in both cases (0.5 + 1.7 or 0 + 2.2), so the other areas keep their share of the width.
     * Fresh LayoutParams replace whatever params the layout gave these views.
     */
    private void showGoToGraphIcon(boolean show) {
        if (show) {
            startSessionGotoArea.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            startSessionMiddleArea.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.7f));
        } else {
            startSessionGotoArea.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f));
            startSessionMiddleArea.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.2f));
        }
    }

    /**
     * Scan results in arrival order. The index of each entry is the row index in the device
     * dialog, and onDeviceSelected uses it to look up the device. Both this list and the label map
     * are cleared at the start of every scan.
     */
    private ArrayList<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private HashMap<BluetoothDevice, String> deviceLabelMap = new HashMap<>();

    /**
     * Last status accepted by StatusUpdateReceiver. The sensor and battery receivers and the
     * disconnect timeout read it to decide whether to act.
     */
    private EmpaStatus status = EmpaStatus.READY;

    private StatusUpdateReceiver statusUpdateReceiver;
    /**
     * Each action string must match the action used by the sender of these broadcasts, or the
     * paired receiver never fires.
     */
    private IntentFilter statusUpdateFilter = new IntentFilter("com.obrorix.realtime.broadcast.status");
    private DidDiscoverDeviceReceiver didDiscoverDeviceReceiver;
    private IntentFilter didDiscoverDeviceFilter = new IntentFilter("com.obrorix.realtime.broadcast.discovered");
    private DidReceiveIbiReceiver didReceiveIbiReceiver;
    private IntentFilter didReceiveIbiFilter = new IntentFilter("com.obrorix.realtime.broadcast.ibi");
    private DidReceiveEdaReceiver didReceiveEdaReceiver;
    private IntentFilter didReceiveEdaFilter = new IntentFilter("com.obrorix.realtime.broadcast.eda");
    private DidReceiveAccReceiver didReceiveAccReceiver;
    private IntentFilter didReceiveAccFilter = new IntentFilter("com.obrorix.realtime.broadcast.acceleration");
    private DidReceiveBattReceiver didReceiveBattReceiver;
    private IntentFilter didReceiveBattFilter = new IntentFilter("com.obrorix.realtime.broadcast.battery");
    private DidReceiveSessionStatusReceiver didReceiveSessionStatusReceiver;
    private IntentFilter didReceiveSessionStatusFilter = new IntentFilter("com.obrorix.realtime.broadcast.session.status");
    private DidRequestBTReceiver didRequestBTReceiver;
    private IntentFilter didRequestEnableBTFilter = new IntentFilter("com.obrorix.realtime.broadcast.requestbt");

    /**
     * Created in onCreate on the main thread, so the runnables it holds run on that thread. The
     * disconnect confirmation clears everything queued on it.
     */
    private Handler mHandler;
    private Timer sessionTimer;
    /**
     * Wall-clock millisecond time at which the current connection began, used by the once-a-second
     * clock task.
     */
    private long sessionStartTime;

    private boolean infoPanelShown = false;
    /**
     * Seeded at 70 so the first heart-rate reading is blended rather than shown raw: a first value
     * of 80 bpm gives 0.75·70 + 0.25·80 = 72.5.
     */
    private float averageHR = 70;

    /**
     * Running sums of absolute axis values for the current batch of acceleration samples, zeroed
     * after each display update.
     */
    private float accXSum = 0;
    private float accYSum = 0;
    private float accZSum = 0;
    /**
     * Counts every acceleration sample and is never reset, so display updates fall on multiples of
     * 24.
     */
    private long accCount = 0;

    /**
     * Views must be bound before resetBarsAndLabels touches them. The receivers are only created
     * here; they start receiving once onResume registers them. The device manager is then built
     * around the shared link manager and asked to authenticate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startSessionLabel = (TextView) findViewById(R.id.start_session_label);
        hrLabel = (TextView) findViewById(R.id.hr_label);
        edaLabel = (TextView) findViewById(R.id.eda_label);
        accLabel = (TextView) findViewById(R.id.acc_label);
        sessionDurationLabel = (TextView) findViewById(R.id.sex_duration_label);
        batteryLabel = (TextView) findViewById(R.id.battery_label);
        infoBoxTitle = (TextView) findViewById(R.id.main_info_box_title);
        infoBoxText = (TextView) findViewById(R.id.main_info_box_text);
        infoPanel = (LinearLayout) findViewById(R.id.main_info_panel);
        sessionUploadArea = (LinearLayout) findViewById(R.id.session_upload_progress_area);
        sessionUploadText = (TextView) findViewById(R.id.session_upload_progress_text);
        sessionUploadBar = (ProgressBar) findViewById(R.id.session_upload_progress_bar);
        startSessionLeftArea = (LinearLayout) findViewById(R.id.start_session_left_area);
        startSessionMiddleArea = (LinearLayout) findViewById(R.id.start_session_middle_area);
        startSessionRightArea = (LinearLayout) findViewById(R.id.start_session_right_area);
        startSessionGotoArea = (LinearLayout) findViewById(R.id.start_session_goto_area);
        startSessionIcon = (ImageView) findViewById(R.id.start_session_icon);
        playIcon = (ImageView) findViewById(R.id.play_icon);
        hrBar = (CoolBar) findViewById(R.id.hr_bar);
        edaBar = (CoolBar) findViewById(R.id.eda_bar);
        accxBar = (CoolBar) findViewById(R.id.accx_bar);
        accyBar = (CoolBar) findViewById(R.id.accy_bar);
        acczBar = (CoolBar) findViewById(R.id.accz_bar);
        resetBarsAndLabels();

        statusUpdateReceiver = new StatusUpdateReceiver();
        didDiscoverDeviceReceiver = new DidDiscoverDeviceReceiver();
        didReceiveIbiReceiver = new DidReceiveIbiReceiver();
        didReceiveEdaReceiver = new DidReceiveEdaReceiver();
        didReceiveAccReceiver = new DidReceiveAccReceiver();
        didReceiveBattReceiver = new DidReceiveBattReceiver();
        didReceiveSessionStatusReceiver = new DidReceiveSessionStatusReceiver();
        didRequestBTReceiver = new DidRequestBTReceiver();

        mHandler = new Handler();

        empaLinkManager = EmpaLinkManager.getInstance(this.getApplicationContext());
        deviceManager = new EmpaDeviceManager(this.getApplicationContext(), empaLinkManager, empaLinkManager, empaLinkManager);
        deviceManager.authenticateWithConnectUser();
    }

    /**
     * Sends the task to the background instead of finishing, so the activity, its timer and its
     * connection state stay alive.
     */
    @Override
    public void onBackPressed() {
        //disable back button
        moveTaskToBack(true);
    }

    /**
     * Broadcasts are received only between onResume and onPause; any sent while the activity is
     * paused are not delivered to these receivers.
     */
    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(statusUpdateReceiver, statusUpdateFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didDiscoverDeviceReceiver, didDiscoverDeviceFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didReceiveIbiReceiver, didReceiveIbiFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didReceiveEdaReceiver, didReceiveEdaFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didReceiveAccReceiver, didReceiveAccFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didReceiveBattReceiver, didReceiveBattFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didReceiveSessionStatusReceiver, didReceiveSessionStatusFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(didRequestBTReceiver, didRequestEnableBTFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didDiscoverDeviceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didReceiveIbiReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didReceiveEdaReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didReceiveAccReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didReceiveBattReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didReceiveSessionStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didRequestBTReceiver);
    }

    /**
     * Receivers are already unregistered in onPause, so only the clock Timer, which runs on its
     * own thread, needs stopping here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
    }

    /**
     * A canceled enable-Bluetooth prompt is swallowed; the user must tap start again to scan.
     * Every other result goes to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // enabling Bluetooth was canceled, nothing to do
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Logs out through ObrorixHttpClient, opens LoginActivity, and finishes this activity so that
     * Back does not return to the dashboard.
     */
    public void logoutButtonClicked(View view) {
        ObrorixHttpClient.logout();
        Intent logoutIntent = new Intent(this, LoginActivity.class);
        this.startActivity(logoutIntent);
        finish();
    }

    /**
     * Toggles the info panel for the tapped info button.
     * @param view
     */
    public void infoButtonClicked(View view) {
        // Tapping the button that is already selected deselects it and fades the panel out.
        if (view.isSelected()) {
            view.setSelected(false);
            hideInfoPanel();
        } else {
            ViewGroup parent = (ViewGroup) view.getParent();
            // Deselects every child of the button's parent, so only the tapped button ends up
            // selected.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                child.setSelected(false);
            }
            view.setSelected(true);

            // An id not matched below leaves the panel showing blank title and text.
            String title = "";
            String text = "";
            if (view.getId() == R.id.main_info_temp_button) {
                title = getResources().getString(R.string.info_box_temp_title);
                text = getResources().getString(R.string.info_box_temp_text);
            } else if (view.getId() == R.id.main_info_acc_button) {
                title = getResources().getString(R.string.info_box_acc_title);
                text = getResources().getString(R.string.info_box_acc_text);
            } else if (view.getId() == R.id.main_info_eda_button) {
                title = getResources().getString(R.string.info_box_eda_title);
                text = getResources().getString(R.string.info_box_eda_text);
            } else if (view.getId() == R.id.main_info_bvp_button) {
                title = getResources().getString(R.string.info_box_bvp_title);
                text = getResources().getString(R.string.info_box_bvp_text);
            }
            infoBoxTitle.setText(title);
            infoBoxText.setText(text);

            showInfoPanel();
        }
    }

    /**
     * The flag keeps the fade-in from replaying when the user switches between info buttons while
     * the panel is already visible; only the text changes then.
     */
    private void showInfoPanel() {
        if (!infoPanelShown){
            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setFillAfter(true);
            fadeIn.setDuration(200);
            infoPanel.setVisibility(View.VISIBLE);
            infoPanel.startAnimation(fadeIn);

            infoPanelShown = true;
        }
    }

    private void hideInfoPanel() {
        if (infoPanelShown) {
            // The view stays VISIBLE after this; fillAfter holds it at zero alpha until
            // showInfoPanel fades it in again from 0.
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setFillAfter(true);
            fadeOut.setDuration(200);
            infoPanel.startAnimation(fadeOut);

            infoPanelShown = false;
        }
    }

    /**
     * Attached to all three start areas while idle, so a tap anywhere in the row starts a scan.
     */
    private View.OnClickListener startNewSessionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            /**
             * Show scan
             */
            discoverDevices();
        }
    };

    /**
     * First step of a two-tap disconnect. It swaps the left area to the confirming listener and
     * shows the OK icon. If the user does not confirm within 5000 ms and the device is still
     * CONNECTED, it switches back. If the status has changed in the meantime, no revert is made,
     * because the status handling has already reset the row.
     */
    private View.OnClickListener disconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startSessionLeftArea.setOnClickListener(disconnectOkListener);
            startSessionIcon.setImageResource(R.drawable.main_ok_icon);
            startSessionLabel.setText(R.string.disconnect);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (status == EmpaStatus.CONNECTED) {
                        startSessionLeftArea.setOnClickListener(disconnectListener);
                        startSessionIcon.setImageResource(R.drawable.main_disc_icon);
                        startSessionLabel.setText(R.string.connected);
                    }
                }
            }, 5000);
        }
    };

    private View.OnClickListener disconnectOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A null token clears every pending runnable on mHandler. That includes the
            // disconnect-revert, the scan stop and dialog, and the upload-area hide, which is
            // posted again.
            mHandler.removeCallbacksAndMessages(null);
            // Reposts the upload-area hide that the line above cancelled, so a visible progress
            // area still disappears 3 s later.
            mHandler.postDelayed(didReceiveSessionStatusReceiver.hideProgressAreaRunnable, 3000);
            deviceManager.disconnect();
        }
    };

    /**
     * Opens GraphActivity from either the middle or right area while connected.
     */
    private View.OnClickListener showGraphListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(MainActivity.this, GraphActivity.class);
            startActivity(i);
        }
    };

    /**
     * The index guard matters when no devices were found: the dialog then shows a single
     * placeholder row, discoveredDevices is empty, and index 0 fails the 0 < 0 check, so nothing
     * happens. A refused connection is only printed, and the screen does not change.
     */
    @Override
    public void onDeviceSelected(int whichDevice) {
        if (whichDevice < discoveredDevices.size()) {
            BluetoothDevice selectedDevice = discoveredDevices.get(whichDevice);
            try {
                deviceManager.connectDevice(selectedDevice);
            } catch (ConnectionNotAllowedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a scan. If Bluetooth is off or missing, it asks to enable it and returns without
     * scanning. Otherwise it clears the previous results, blocks taps, and scans for 3000 ms.
     * After that it stops scanning, unblocks the row, and shows the device dialog with whatever
     * DidDiscoverDeviceReceiver collected.
     */
    private void discoverDevices() {
        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (btManager == null) {
            Log.e("RT", "Unable to initialize BluetoothManager");
        } else {
            BluetoothAdapter btAdapter = btManager.getAdapter();
            if (btAdapter == null || !btAdapter.isEnabled()) {
                Log.e("RT", "Bluetooth NOT available!");
                requestEnableBT();
            } else {
                startSessionLabel.setText(R.string.discovering);
                prepareBarsAndLabelsForStatus(EmpaStatus.DISCOVERING);
                discoveredDevices.clear();
                deviceLabelMap.clear();
                deviceManager.startScanning();
                // scan for 3 seconds and then show dialog, if after 3 seconds no
                // devices have been discovered show the dialog and no worry
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        deviceManager.stopScanning();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // DISCONNECTED here only makes the row tappable again; the
                                // listeners are still the idle ones set before the scan.
                                prepareBarsAndLabelsForStatus(EmpaStatus.DISCONNECTED);
                                startSessionLabel.setText(R.string.start_session);

                                ArrayList<String> devices = new ArrayList<String>();
                                // Labels are added in the same order as discoveredDevices, so a
                                // row index in the dialog maps straight back to the device list.
                                for (BluetoothDevice device : discoveredDevices) {
                                    String deviceLabel = deviceLabelMap.get(device);
                                    devices.add(deviceLabel);
                                }
                                if (devices.size() == 0) {
                                    devices.add("No devices found!");
                                }
                                // Show dialog; from the background it shows once the activity
                                // returns.
                                DialogFragment dialog = SelectDeviceDialogFragment.newInstance(devices.toArray(new String[devices.size()]));
                                getFragmentManager().beginTransaction().add(dialog, "SelectDeviceDialogFragment").commitAllowingStateLoss();
                            }
                        });
                    }
                }, 3000);
            }
        }
    }

    /**
     * Shows the system prompt to turn Bluetooth on; the answer comes back to onActivityResult
     * under REQUEST_ENABLE_BT.
     */
    private void requestEnableBT() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    /**************************************************************************************
     * OBSERVERS
     **************************************************************************************/

    private class DidRequestBTReceiver extends BroadcastReceiver {
        /**
         * Lets another component ask the activity to show the enable-Bluetooth prompt by sending
         * the requestbt broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            requestEnableBT();
        }
    }

    /**
     * Shows upload progress. Each event makes the area visible and restarts a 3000 ms hide timer,
     * so the area stays up while events keep arriving less than 3 s apart.
     */
    private class DidReceiveSessionStatusReceiver extends BroadcastReceiver {

        private Runnable hideProgressAreaRunnable = new Runnable() {
            @Override
            public void run() {
                sessionUploadArea.setVisibility(View.INVISIBLE);
            }
        };

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent carries a "data" Bundle holding the "event" and "progress" values.
            Bundle data = intent.getParcelableExtra("data");
            EmpaSessionEvent sessionEvent = (EmpaSessionEvent) data.getSerializable("event");
            final float progress = data.getFloat("progress");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing the pending hide before posting a new one keeps only one hide
                    // queued, so an older post cannot hide the area early.
                    mHandler.removeCallbacks(hideProgressAreaRunnable);
                    // Progress is a fraction turned into a whole percentage: 0.426 gives 43 on the
                    // bar and "43%" as text.
                    int barProgress = Math.round(progress * 100);
                    sessionUploadBar.setProgress(barProgress);
                    sessionUploadText.setText(barProgress + "%");
                    sessionUploadArea.setVisibility(View.VISIBLE);

                    mHandler.postDelayed(hideProgressAreaRunnable, 3000);
                }
            });
        }
    }

    /**
     * Battery level arrives as a fraction and is shown as a whole percentage: 0.87 gives "87 %".
     * The doubled percent sign prints a literal "%".
     */
    private class DidReceiveBattReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (status == EmpaStatus.CONNECTED) {
                Bundle data = intent.getParcelableExtra("data");
                final float level = data.getFloat("level");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        batteryLabel.setText(String.format("%.0f %%", level*100f));
                    }
                });
            }
        }
    }

    /**
     * Sums the absolute value of each axis. When accCount is a multiple of 24 before the
     * increment, it updates the label and bars from the sums and zeroes them. The first sample
     * (count 0) therefore updates the display at once from a single sample; after that, each
     * update covers the next 24 samples.
     */
    private class DidReceiveAccReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (status == EmpaStatus.CONNECTED) {
                Bundle data = intent.getParcelableExtra("data");
                int x = data.getInt("x");
                int y = data.getInt("y");
                int z = data.getInt("z");

                accXSum += Math.abs(x);
                accYSum += Math.abs(y);
                accZSum += Math.abs(z);

                if (accCount++ % 24 == 0) {
                    // The label takes the three sums added together, divided by 24, scaled by the
                    // constant, divided by √2, and floored at 1.0. With each axis summing to 1200:
                    // 3600 / 24 = 150, times 0.015748 gives 2.362, and dividing by 1.414 gives
                    // 1.67, shown as "1.7g". It never reads below "1.0g".
                    final double accLabelValue = Math.max(1.0, 0.015748031496062992 * ((accXSum + accYSum + accZSum) / 24.0) / Math.sqrt(2));

                    final float maxBarValue = 3048.0f;
                    final float sensitivity = 1.5f;
                    accLabel.setText(String.format("%.1fg", accLabelValue));
                    // Each bar shows one axis sum over the batch scaled by 1 / 3048 / 1.5. An axis
                    // sum of 1200 gives 1200 / 3048 / 1.5 ≈ 0.26.
                    accxBar.setPercentage(accXSum / maxBarValue / sensitivity);
                    accyBar.setPercentage(accYSum / maxBarValue / sensitivity);
                    acczBar.setPercentage(accZSum / maxBarValue / sensitivity);

                    accXSum = 0;
                    accYSum = 0;
                    accZSum = 0;
                }
            }
        }
    }

    /**
     * EDA is divided by 20 and clamped to 0–1 for the bar, so 5 gives 0.25 and 25 gives 1.0. The
     * label shows the raw value to two decimals with the µS unit.
     */
    private class DidReceiveEdaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (status == EmpaStatus.CONNECTED) {
                Bundle data = intent.getParcelableExtra("data");
                final float eda = data.getFloat("eda");

                float x = eda / 20.0f;
                if (x < 0.0f) {
                    x = 0.0f;
                } else if (x > 1.0f) {
                    x = 1.0f;
                }
                final float percentage = x;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edaLabel.setText(String.format("%.2f", eda) + " \u00b5S");
                        edaBar.setPercentage(percentage);
                    }
                });
            }
        }
    }

    /**
     * Turns each inter-beat interval in seconds into beats per minute and smooths it, weighting
     * the new value by 0.25. An interval of 0.8 s gives 75 bpm, and from an average of 70 the
     * result is 71.25, shown as "71 bpm". The bar maps (average − 40) / 100, giving 0.3125 here.
     */
    private class DidReceiveIbiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (status == EmpaStatus.CONNECTED) {
                Bundle data = intent.getParcelableExtra("data");
                float ibi = data.getFloat("ibi");
                float hr = 60.0f/ibi;

                averageHR = 0.75f * averageHR + 0.25f * hr;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hrLabel.setText(Math.round(averageHR) + " bpm");
                        hrBar.setPercentage((averageHR - 40.0f) / 100.0f);
                    }
                });
            }
        }
    }

    /**
     * Adds each device once; BluetoothDevice equality compares hardware addresses, so repeated
     * sightings keep the first label. Devices are added whatever the status is.
     */
    private class DidDiscoverDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getParcelableExtra("data");
            BluetoothDevice device = data.getParcelable("device");
            if (!discoveredDevices.contains(device)) {
                discoveredDevices.add(device);
                String deviceLabel = data.getString("deviceLabel");
                deviceLabelMap.put(device, deviceLabel);
            }
        }
    }

    /**
     * Applies status changes. The check-and-set runs under a lock on MainActivity.class, and a
     * repeated status returns early so it does not restart the clock. CONNECTED starts the clock
     * from now. DISCONNECTED resets the screen before rewiring the row. READY and DISCOVERING only
     * record the status and leave the label unchanged.
     */
    private class StatusUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getParcelableExtra("data");
            final EmpaStatus newStatus = (EmpaStatus) data.getSerializable("status");

            synchronized (MainActivity.class) {
                if (status == newStatus) {
                    return;
                } else {
                    status = newStatus;
                }
            }

            // Starts from the current label text so that statuses without a branch below leave it
            // as it is.
            String startSessionLabelText = (String) startSessionLabel.getText();
            if (status == EmpaStatus.CONNECTED) {
                prepareBarsAndLabelsForStatus(status);
                startSessionLabelText = getResources().getString(R.string.connected);
                sessionStartTime = System.currentTimeMillis();
                if (sessionTimer != null) {
                    sessionTimer.cancel();
                }
                // Cancels any previous Timer before creating the new one, so only one clock task
                // runs at a time.
                sessionTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Elapsed time is split into hours, minutes and seconds: 3725 s gives 1
                        // hour, 62 % 60 = 2 minutes and 5 seconds, shown as "01:02:05". Hours are
                        // not wrapped, so they widen past 99.
                        final int elapsedSeconds = (int) ((System.currentTimeMillis() - sessionStartTime) / 1000);
                        final int minutes = (elapsedSeconds / 60) % 60;
                        final int hours = elapsedSeconds / 3600;
                        final int seconds = elapsedSeconds % 60;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sessionDurationLabel.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
                            }
                        });
                    }
                };
                // The zero delay shows "00:00:00" immediately, replacing the waiting text, and the
                // label then updates every 1000 ms.
                sessionTimer.schedule(timerTask, 0, 1000);
            } else if (status == EmpaStatus.DISCONNECTED) {
                resetBarsAndLabels();
                prepareBarsAndLabelsForStatus(status);
                startSessionLabelText = getResources().getString(R.string.start_session);
            } else if (status == EmpaStatus.CONNECTING) {
                prepareBarsAndLabelsForStatus(status);
                startSessionLabelText = getResources().getString(R.string.connecting);
            }

            final String text = startSessionLabelText;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startSessionLabel.setText(text);
                }
            });
        }
    }

}
