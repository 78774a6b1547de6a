/*
 * Runs the SDK's Bluetooth meter link as one Android Handler that every connection, command and
 * timer event passes through, and reports the results to the app through local broadcasts and
 * callbacks. initSDK must run first: it stores the Context, decides between BLE and classic
 * Bluetooth, reads the access keys and calls openConnection, which starts three tick timers and
 * creates the connection objects. Public methods mostly store a callback and then either send a
 * device command or post a message code. handleMessage then advances a shared static state
 * (connectionState, connectedDeviceAddress and the pending flags), which the 1-second tick reads
 * to time out searches and connects and to retry after a dropped link. Readings arrive as
 * BloodSugarData and go to a one-shot callback if one is waiting, otherwise to the registered
 * global listener.
 */
package com.dortano.handler;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.dortano.Impl.SC_BlueToothCallBack;
import com.dortano.Impl.SC_BlueToothSearchCallBack;
import com.dortano.Impl.SC_CmdCallBack;
import com.dortano.Impl.SC_CurrentDataCallBack;
import com.dortano.Impl.SC_DataCallBack;
import com.dortano.Impl.SC_ModifyCodeSetCmdCallBack;
import com.dortano.Impl.SC_TimeSetCmdCallBack;
import com.dortano.core.CoreMessenger;
import com.dortano.exception.SdkInitException;
import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.bluetoothle.SN_BluetoothLeService;
import com.dortano.bluetoothle.BleScanner;
import com.dortano.classic.ClassicConnection;
import com.dortano.classic.ClassicSearcher;
import com.dortano.comm.HistoryRequester;
import com.dortano.comm.SendCommand;
import com.dortano.config.DeviceConfig;
import com.dortano.device.DeviceManager;
import com.dortano.domain.BloodSugarData;
import com.dortano.domain.BlueToothInfo;
import com.dortano.protocols.ProtocolDispatcher;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.utils.LogUtil;
import com.dortano.utils.TickTimer;
import com.dortano.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Date;

/**
 * Singleton handler reached through getBlueToothInstance. Almost all fields are static, so the
 * connection state, timers and connection objects belong to the process rather than to one
 * instance, while the per-request callbacks are instance fields.
 */
public class SN_MainHandler extends Handler {
    /**
     * Null until initSDK runs initBluetoothAdapter; openConnection reassigns it to the same
     * adapter it is passed.
     */
    private static BluetoothAdapter bluetoothAdapter = null; // 蓝牙适配器
    private static SN_MainHandler instance = null;

    /**
     * Carries the code from connectionStateCode (0 to 5) under EXTRA_CONNECT_STATUS each time
     * broadcastConnectionState runs.
     */
    public static final String ACTION_SN_CONNECTION_STATE_CHANGED = "SN_mainhandler.ACTION_SN_CONNECTION_STATE_CHANGED";
    public static final String EXTRA_CONNECT_STATUS = "EXTRA_CONNECT_STATUS";

    /**
     * Carries 1, 2, 254 or 255 under EXTRA_MC_STATUS, as sent by the 8207, 8208 and 8204 cases of
     * handleMessage.
     */
    public static final String ACTION_SN_MC_STATE = "SN_mainhandler.ACTION_SN_MC_STATE";
    public static final String EXTRA_MC_STATUS = "EXTRA_MC_STATUS";

    /**
     * Carries the msgarg of an 8205 message under EXTRA_ERROR_STATUS, or 0xff when the message has
     * none.
     */
    public static final String ACTION_SN_ERROR_STATE = "SN_mainhandler.ACTION_SN_ERROR_STATE";
    public static final String EXTRA_ERROR_STATUS = "EXTRA_ERROR_STATUS";

    /**
     * Empty until initSDK fills it from TelephonyManager.
     */
    public static String IMEI = "";

    /**
     * Set only by initSDK; every toast and broadcast in this class uses it, so none of them can
     * run before initSDK.
     */
    private Context context = null;

    /**
     * Written by broadcastConnectionState, and directly without a broadcast by the 4104 case and
     * by closeConnections; the isConnected, isConnecting, isSearching and similar checks read it.
     */
    private static ConnectionState connectionState = ConnectionState.STATE_NON; // 初始状态为NON
    /**
     * Set when communication starts (4105) and cleared on a new search (4096) or a user disconnect
     * (4103); while it is non-null, a connect error or a drop arms an automatic reconnect.
     */
    private static String connectedDeviceAddress; // 当前设备蓝牙地址
    /**
     * Chooses the BLE path (bleConnection, bleScanner) over the classic path (classicConnection,
     * classicSearcher) in almost every branch below.
     */
    private static boolean bleSupported = false; // 是否为蓝牙4.0的外设
    /**
     * Read by the 1-second tick, which clears it and stops the search once searchTimeoutSeconds
     * have passed.
     */
    private static boolean autoConnect = false; // 是否为自动连接模式
    /**
     * Armed by 4107 for BLE connects; the 1-second tick raises a 4101 error if it is still set
     * after more than 15 ticks.
     */
    private static boolean connectTimeoutPending = false; // 是否为连接超时模式
    /**
     * Armed by 4101 and 4104 when a device address is known; the 1-second tick consumes it by
     * posting one 4107 reconnect.
     */
    private static boolean reconnectPending = false; // 是否等待重新连接
    /**
     * Toggled by each 8196 message; only while it is true does the 200 ms tick do anything beyond
     * reading the tick count.
     */
    private static boolean autoSendEnabled = false; // 是否为自动发送模式
    /**
     * Compared with the 1-second tick count, so 3 means the search is stopped on the first tick
     * above 3 after timer1s was reset.
     */
    private static int searchTimeoutSeconds = 3; // 默认搜索超时时间为3S

    /**
     * Stored by readHistoryDatas; nothing in this class invokes it.
     */
    public static SC_DataCallBack<ArrayList<BloodSugarData>> historyCallBack;
    /**
     * Long-lived listener, cleared by each initSDK and by unRegisterReceiveBloodSugarData. It
     * receives readings that no one-shot callback claims, the meter status changes, and sync data.
     */
    private static SC_CurrentDataCallBack<BloodSugarData> globalDataCallBack;
    /**
     * One-shot callback for the next 8198 reading; it is cleared after one delivery and takes
     * priority over globalDataCallBack.
     */
    private SC_CurrentDataCallBack<BloodSugarData> currentDataCallBack;
    /**
     * Receives connect feedback; it is dropped after success (16) but kept after failure (17).
     */
    private SC_BlueToothCallBack connectCallBack;
    private SC_BlueToothSearchCallBack<BlueToothInfo> searchCallBack;
    /**
     * Both one-shot: cleared after their 8203 or 8200 feedback is delivered.
     */
    private SC_ModifyCodeSetCmdCallBack modifyCodeCallBack;
    private SC_TimeSetCmdCallBack timeSetCallBack;
    /**
     * Unlike the other command callbacks, it is not cleared after an 8202 result, so later results
     * reach it too.
     */
    private SC_CmdCallBack cmdCallBack;

    /**
     * 计时器
     */
    private static TickTimer timer200ms; // 200ms计时
    /**
     * Each timer runs on its own thread, created with the message code whose case in handleMessage
     * reads its tick count; openConnection starts all three and closeConnections stops them.
     */
    private static TickTimer timer1s; // 1s计时
    private static TickTimer activeTimer;// 上传计时
    private static Thread timer200msThread;// 计时线程
    private static Thread timer1sThread;// 计时线程
    private static Thread autoSendThread;// 上传计时线程

    /**
     * Created lazily by startSearching and set back to null by stopSearching.
     */
    private static ClassicSearcher classicSearcher;// 经典蓝牙搜索类
    private static ClassicConnection classicConnection;// 经典蓝牙连接类

    private static BleScanner bleScanner;// BLE搜索类
    /**
     * Obtained in openConnection and released in closeConnections; like classicConnection,
     * handleMessage dereferences it without a null check in several cases.
     */
    private static SN_BluetoothLeConnection bleConnection;// BLE蓝牙连接类

    /**
     * Registered in initSDK and unregistered in close.
     */
    private ConnectivityReceiver connectivityReceiver = null; // 广播接受者

    /**
     *同步数据上传状态
     */
    public static boolean isUploadBusy = false;

    /**
     * Returns the adapter and sets bleSupported as a side effect. For example, on API 21 with
     * protocol WL_1 and a device that reports FEATURE_BLUETOOTH_LE, bleSupported becomes true; on
     * API 17 it is always false and the default adapter is used.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private BluetoothAdapter initBluetoothAdapter() {
        // API 18 is where BluetoothManager and the BLE APIs appear, so older systems fall back to
        // getDefaultAdapter.
        if (Build.VERSION.SDK_INT >= 18) {//SDK_INT
            // BLE is considered only for the three listed protocols or for connectMode 1, and only
            // when the hardware feature is present.
            if ((DeviceConfig.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE) || DeviceConfig.protocolVersion.equals(ProtocolVersion.WL_1) || DeviceConfig.protocolVersion.equals(ProtocolVersion.WL_WEIXIN_BLE)) || DeviceConfig.connectMode == 1) {
                if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    bleSupported = true;
                } else
                    bleSupported = false;
            } else {
                bleSupported = false;
            }
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bleSupported = false;
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * Private so that getBlueToothInstance is the only way to obtain the handler.
     */
    private SN_MainHandler() {
    }

    /**
     * Sends a global broadcast with the raw error code; it needs context, so initSDK must have
     * run.
     */
    private void sendErrorBroadcast(int errorCode) {
        Intent intent = new Intent(ACTION_SN_ERROR_STATE);
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_ERROR_STATUS, errorCode);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Posts 4098 rather than stopping directly, so the search stops on the handler's thread and a
     * toast is shown.
     */
    public void cancelSearch() {
        DeviceEventHandler.sendMessage(4098);
    }

    /**
     * The clear result arrives later as an 8202 message and is passed to this callback.
     */
    public void clearHistory(SC_CmdCallBack m_CmdCallBack) {
        cmdCallBack = m_CmdCallBack;
        SendCommand.sendClearHistory();
    }

    /**
     * Registers this handler with DeviceEventHandler, starts the three tick timers, then creates
     * connection objects. Modes 1 and 2 prepare both BLE and classic connections, because
     * connectBlueTooth may pick either one per device; other modes create only the one that
     * bleSupported selects. Any exception is logged and swallowed.
     */
    private void openConnection(BluetoothAdapter m_BluetoothAdapter) {
        try {
            bluetoothAdapter = m_BluetoothAdapter;
            // Done before anything else so that messages posted by the timers and connections
            // reach this handler.
            DeviceEventHandler.setHandler(this);
            startTimer1s();
            startTimer200ms();
            startAutoSendTimer();
            if (DeviceConfig.connectMode == 1 || DeviceConfig.connectMode == 2) {
                if (bleConnection == null) {
                    bleConnection = SN_BluetoothLeConnection.getBlueToothBleConnection();
                } else {
                    LogUtil.log("SN_MainHandler", "BLEConnection has exsit!");
                }
                // An existing classic connection is kept and the method returns; the timers have
                // already been started by then.
                if (classicConnection != null)
                    return;
                classicConnection = new ClassicConnection(context, bluetoothAdapter);
            } else {
                // When bleSupported is false, no BLE connection object exists, so later code must
                // stay on the classic branch.
                if (bleSupported) {
                    if (bleConnection == null) {
                        bleConnection = SN_BluetoothLeConnection.getBlueToothBleConnection();
                    } else {
                        LogUtil.log("SN_MainHandler", "BLEConnection has exsit!");
                    }
                } else {
                    if (classicConnection != null)
                        return;
                    classicConnection = new ClassicConnection(context, bluetoothAdapter);
                }
            }
        } catch (Exception e) {
            LogUtil.log("SN_MainHandler", "open.Excption: " + e);
        }
    }

    /**
     * Stops any running search, tears down the timers and the connection, then unregisters the
     * receiver. Exceptions are only printed; for example, unregistering a receiver that was never
     * registered throws IllegalArgumentException, which ends up in the catch.
     */
    public void close() {
        try {
            if (isSearching())
                stopSearching();
            closeConnections();
            bleSupported = false;
            context.unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            System.out.println("Handler close :" + e);
        }
    }

    /**
     * Picks the protocol and transport for one device, records the device with DeviceManager, then
     * posts 4107, whose case performs the actual pair or connect. In modes 1 and 2 the protocol is
     * derived from the MAC address unless WL_1 is fixed, and ProtocolDispatcher is switched to it.
     */
    public void connectBlueTooth(BluetoothDevice blueTooth, SC_BlueToothCallBack connect) {
        connectCallBack = connect;
        reconnectPending = false;
        if (DeviceConfig.connectMode == 1 || DeviceConfig.connectMode == 2) {
            if (!DeviceConfig.protocolVersion.equals(ProtocolVersion.WL_1)) {
                DeviceConfig.protocolVersion = ProtocolVersion.parseMacAddress(blueTooth.getAddress());
            }
            ProtocolDispatcher.setProtocol(DeviceConfig.protocolVersion);

        }

        // For any protocol except WL_1, bleSupported is overwritten from the device's address, so
        // the transport used for this device wins over what initSDK chose.
        if (DeviceConfig.protocolVersion != ProtocolVersion.WL_1) {
            boolean isBleDevice = ProtocolVersion.paserDeviceType(DeviceConfig.protocolVersion, blueTooth.getAddress());
            if (!isBleDevice) {
                bleSupported = false;
            } else {
                bleSupported = true;
            }
            DeviceManager.connect(blueTooth, -10, isBleDevice);
        } else {
            // WL_1 keeps the bleSupported value chosen at init.
            DeviceManager.connect(blueTooth, -10, bleSupported);
        }

        DeviceEventHandler.sendMessage(4107);
    }

    /**
     * The caller's isBleDevice is honored only when bleSupported is already true; otherwise the
     * device is always treated as classic. Neither the protocol nor bleSupported is changed here.
     */
    public void connectBlueTooth(BluetoothDevice blueTooth, boolean isBleDevice, SC_BlueToothCallBack ConnectCallBack) {
        connectCallBack = ConnectCallBack;
        reconnectPending = false;
        if (isBleState()) {
            DeviceManager.connect(blueTooth, -10, isBleDevice);
        } else {
            DeviceManager.connect(blueTooth, -10, false);
        }
        DeviceEventHandler.sendMessage(4107);
    }

    /**
     * Called with 16 when communication starts (4105) and with 17 on an error while connecting
     * (4101). Only 16 clears the callback, so after a failure it stays in place for the next
     * attempt.
     */
    private void notifyConnectFeedBack(int feedback) {
        if (connectCallBack != null)
            connectCallBack.onConnectFeedBack(feedback);
        /**
         * 成功后设置为null
         */
        if (feedback == 16)
            connectCallBack = null;
    }

    public void disconnectDevice() {
        DeviceEventHandler.sendMessage(4103);
    }

    /**
     * Every event arrives here as a message code: the 4096 to 4108 codes drive search and
     * connection, the 8192 to 8209 codes report command results and meter events, and 32768 to
     * 32770 are the timer ticks.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4096:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_START_SEARCH");
                try {
                    // Clearing the address keeps the 1-second tick from reconnecting to the
                    // previous device while a new search runs.
                    connectedDeviceAddress = null;
                    reconnectPending = false;
                    startSearching();
                } catch (Exception e) {
                    System.out.println("Hud_MainMsg MSG_CONNECTION_START_SEARCH:" + e);
                }
                break;

            case 4097:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_SEARCH_STARTED");
                ToastUtil.cancel();
                ToastUtil.show(context, "开始搜索设备");
                break;

            case 4098:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CANCEL_SEARCH");
                stopSearching();
                ToastUtil.cancel();
                ToastUtil.show(context, "取消搜索");
                break;

            // The found device is read from the Bundle key "msgarg" and forwarded only when both
            // it and a search callback exist.
            case 4099:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_SHOW_NEW_DEVICE");
                Bundle b = msg.getData();
                if (b != null) {
                    BlueToothInfo blueToothInfo = (BlueToothInfo) b.getSerializable("msgarg");

                    if (blueToothInfo != null && searchCallBack != null) {
                        searchCallBack.onBlueToothSeaching(blueToothInfo);
                    }
                }
                break;

            case 4100:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_SEARCH_FINISH");
                // Only stops a search that is still running, so a finish message that arrives
                // after a connect has started leaves the state alone.
                if (isSearching()) {
                    stopSearching();
                    DeviceManager.getDevice();
                }
                break;

            case 4107:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CONNECT_DEVICE");
                // stopSearching broadcasts STATE_NON, so each branch below sets the next state
                // itself.
                stopSearching();
                BluetoothDevice device = DeviceManager.getDevice();
                if (device != null) {
                    if (DeviceManager.isBleDevice()) {
                        if (connectCallBack != null)
                            broadcastConnectionState(ConnectionState.STATE_CONNECTING);
                        // Arms the 15-second connect timeout; resetting timer1s makes the count
                        // start now.
                        connectTimeoutPending = true;
                        timer1s.reset(0);
                        bleConnection.connect(device.getAddress());
                    } else {
                        // No classic connection object exists, so the request is dropped silently.
                        if (classicConnection == null)
                            break;
                        // A device that is not yet bonded is paired first and broadcast as
                        // STATE_PAIRING, which isConnecting also counts.
                        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                            broadcastConnectionState(ConnectionState.STATE_PAIRING);
                            classicConnection.pair(device);
                        } else {
                            if (connectCallBack != null)
                                broadcastConnectionState(ConnectionState.STATE_CONNECTING);
                            classicConnection.connect(device);
                        }
                    }
                } else {
                    ToastUtil.cancel();
                    ToastUtil.show(context, "未找到目标SN MAC地址，请重试!");
                }
                break;

            // Reached only on the classic path; the connection must exist here, since it is used
            // without a null check.
            case 4102:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CONNECTED");
                classicConnection.onConnected();
                classicConnection.startReading();
                break;

            case 4101:
                // 断开所有连接
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CONNECT_ERROR");
                // Checked before STATE_NON is broadcast below, because that broadcast resets
                // connectionState and would hide the connecting state.
                if (isConnecting())
                    notifyConnectFeedBack(17);
                if (!bleSupported)
                    classicConnection.disconnect();
                else
                    bleConnection.disconnect();
                broadcastConnectionState(ConnectionState.STATE_NON);
                // A known address means the link had worked before, so a reconnect is scheduled on
                // the 1-second tick instead of asking the user to search again.
                if (connectedDeviceAddress != null) {
                    reconnectPending = true;
                    timer1s.reset(0);
                } else {
                    ToastUtil.cancel();
                    ToastUtil.show(context, "连接异常，重新搜索！");
                }
                break;

            case 4105:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_START_COM");
                broadcastConnectionState(ConnectionState.STATE_CONNECTED);
                // Recorded so that a later 4101 or 4104 can reconnect to this device.
                connectedDeviceAddress = DeviceManager.getDevice().getAddress();
                ToastUtil.cancel();
                ToastUtil.show(context, "已连接 ： " + DeviceManager.getDevice().getName());
                connectTimeoutPending = false;
                reconnectPending = false;
                notifyConnectFeedBack(16);
                // All three timers restart from zero, so the tick counts used for the auto-send,
                // reconnect and upload checks begin at connection time.
                timer200ms.reset(0);
                timer1s.reset(0);
                activeTimer.reset(0);
                break;

            case 4106:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_PAIR_FAILED");
                if (!bleSupported) {
                    if (classicConnection != null)
                        classicConnection.disconnect();
                } else {
                    if (bleConnection != null)
                        bleConnection.disconnect();
                }
                break;

            // User-initiated disconnect; clearing the address and reconnectPending stops the
            // following 4104 from scheduling a reconnect.
            case 4103:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_DISCONNECT_DEVICE");
                broadcastConnectionState(ConnectionState.STATE_DISCONNECTING);
                ToastUtil.cancel();
                ToastUtil.show(context, "断开连接......");
                if (!bleSupported)
                    classicConnection.disconnect();
                else {
                    bleConnection.disconnect();
                }
                connectedDeviceAddress = null;
                reconnectPending = false;
                break;

            // Disarms the connect timeout without touching the connection itself.
            case 4108: // 取消连接超时等待
                connectTimeoutPending = false;
                if (timer1s != null) {
                    timer1s.reset(0);
                }
                break;

            // The link has dropped. With a known address the drop is treated as unexpected: the
            // state is forced to DISCONNECTING, the connection is disconnected and a reconnect is
            // armed. After a user disconnect (4103) the state is already DISCONNECTING. Either way
            // the connection is then closed, and the idle state is broadcast.
            case 4104:
                LogUtil.log("SN_MainHandler", "MSG_CONNECTION_DEVICE_DISCONNECTED");
                // No toast when the state is already idle, for example after a connect error has
                // already broadcast STATE_NON.
                if (connectionState != ConnectionState.STATE_NON) {
                    ToastUtil.cancel();
                    ToastUtil.show(context, "SN已断开连接！");
                }
                if (connectedDeviceAddress != null) {
                    LogUtil.log("SN_MainHandler", "MSG_CONNECTION_DEVICE_DISCONNECTED connected_device_address != null");
                    connectionState = ConnectionState.STATE_DISCONNECTING;
                    if (!bleSupported)
                        classicConnection.disconnect();
                    else
                        bleConnection.disconnect();
                    reconnectPending = true;
                    timer1s.reset(0);
                }
                if (isDisconnecting()) {
                    if (!bleSupported)
                        classicConnection.close();
                    else
                        bleConnection.close();
                }
                broadcastConnectionState(ConnectionState.STATE_NON);
                break;

            case 8192:
                byte[] buf = msg.getData().getByteArray("msgbuf");
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_SEND_COMMAND:" + buf);
                break;

            case 8194:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_REQUEST_HUD_VERSION");
                break;

            // A one-shot reader from readCurrentTestData takes the reading and is cleared;
            // otherwise the global listener gets it. Both receive status 3 after the data.
            case 8198:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_CURRENT_RESULT_REQUST_COMMAND");
                BloodSugarData data = (BloodSugarData) msg.getData().getSerializable("msgarg");
                LogUtil.log("SN_MainHandler", data.getCreatTime().toLocaleString() + ":" + data.getBloodSugarValue() + "温度：" + data.getTemperature());
                if (currentDataCallBack != null) {
                    currentDataCallBack.onReceiveSucess(data);
                    currentDataCallBack.onStatusChange(3);
                    currentDataCallBack = null;

                } else {
                    if (globalDataCallBack != null) {
                        globalDataCallBack.onReceiveSucess(data);
                        globalDataCallBack.onStatusChange(3);
                    }
                }
                break;
            case 8199:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_HISTROY_RESULT_REQUST_COMMAND");
                break;

            case 8201:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_READID_COMMAND");
                break;

            case 8203:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_MODIFY_CODE_COMMAND");

                // The code byte defaults to 0 when the message carries none.
                byte code = msg.getData().getByte("msgarg", (byte) 0x00);
                if (modifyCodeCallBack != null) {
                    modifyCodeCallBack.onModifyCodeCmdFeedback(code);
                    modifyCodeCallBack = null;
                }

                break;

            case 8200:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_TIMER_SET_COMMAND");

                byte[] timeBytes = msg.getData().getByteArray("msgbuf");
                // The five bytes are read as unsigned year, month, day, hour and minute. Date
                // counts years from 1900, so adding 100 gives a year of 2000 plus byte 0, and
                // subtracting 1 turns a 1-based month into Date's 0-based index.
                Date meterTime = new Date((timeBytes[0] & 0xff) + 100, (timeBytes[1] & 0xff) - 1, timeBytes[2] & 0xff,
                        timeBytes[3] & 0xff, timeBytes[4] & 0xff);
                if (timeBytes != null) {
                    if (timeSetCallBack != null) {
                        timeSetCallBack.onTimeSetCmdFeedback(meterTime);
                        timeSetCallBack = null;
                    }
                }
                break;

            case 8202:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_CLEAR_HISTORY_DATAS_COMMAND");

                // The result code defaults to 0; cmdCallBack stays registered afterwards.
                int arg = msg.getData().getInt("msgarg", 0);
                if (cmdCallBack != null) {
                    cmdCallBack.onCmdFeedback(arg);
                }

                break;

            case 8204:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_SHUTDOWN_MC_COMMAND");
                // 0 maps to meter state 255 and status 5, 1 maps to 254 and status 4, and any
                // other value is ignored. A message with no msgarg reads as 0 and takes the 255
                // path.
                arg = msg.getData().getInt("msgarg", 0);

                if (arg == 0) {
                    broadcastMcState(255);
                    if (globalDataCallBack != null) {
                        globalDataCallBack.onStatusChange(5);
                    }
                }

                else if (arg == 1) {
                    broadcastMcState(254);
                    if (globalDataCallBack != null) {
                        globalDataCallBack.onStatusChange(4);
                    }
                }
                break;

            case 8197:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_ISCONNECT_COMMAND");
                break;

            case 8196:
                LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_AUTO_SEND_COMMAND");
                // Each 8196 flips the mode; turning it on resets the 200 ms timer, so the tick
                // count restarts from zero.
                if (autoSendEnabled)
                    autoSendEnabled = false;
                else if (timer200ms != null) {
                    timer200ms.reset(0);
                    autoSendEnabled = true;
                }
                break;

            // The broadcast meter state and the listener status use the same number here and in
            // the next case.
            case 8207: // 血糖仪状态 1
                broadcastMcState(1);
                if (globalDataCallBack != null) {
                    globalDataCallBack.onStatusChange(1);
                }

                break;

            case 8208: // 血糖仪状态 2
                broadcastMcState(2);
                if (globalDataCallBack != null) {
                    globalDataCallBack.onStatusChange(2);
                }

                break;

            case 8205: // 设备错误
                // 0xff is the default when there is no msgarg; error 16 additionally triggers a
                // full disconnect through 4103.
                arg = msg.getData().getInt("msgarg", 0xff);
                sendErrorBroadcast(arg);
                switch (arg) {
                    case 16:
                        DeviceEventHandler.sendMessage(4103);
                        break;

                    default:
                        break;
                }
                break;

            case 8206: // 同步数据
                // The record is acknowledged to the device with its data number only when a global
                // listener is registered; without one, sync data is neither delivered nor
                // acknowledged.
                BloodSugarData msgData = (BloodSugarData) msg.getData().getSerializable("msgarg");
                if (globalDataCallBack != null) {
                    globalDataCallBack.onReceiveSyncData(msgData);
                    SendCommand.sendSyncCommand(msgData.getDataNum());
                }
                break;


            case 8209: // 开始上传
                // Set before the thread starts so that the upload tick (32770) does not start a
                // second upload while this one runs.
                isUploadBusy = true;
                Thread uploadThread = new Thread(new UploadTask(SN_MainHandler.this));
                uploadThread.start();
                break;

            case 32768: // 200ms计时
                if (timer200ms == null)
                    break;
                // The count is read even when auto-send is off; the rest of this case runs only
                // while auto-send is on.
                int ticks = timer200ms.getTicks();
                if (!autoSendEnabled)
                    break;
                LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_200MS.autoSend");
                // Below 1000 ticks nothing else happens; at 1000 the count restarts. At the 200 ms
                // spacing named in the field comment, that is about every 200 seconds.
                if (ticks < 1000)
                    return;
                timer200ms.reset(0);
                break;

            case 32769: // 1s计时
                if (timer1s == null)
                    break;
                // This one tick count serves three separate checks; each check resets timer1s when
                // it fires, which restarts the count for the others too.
                ticks = timer1s.getTicks();
                if (isSearching() && autoConnect) {
                    if (ticks > searchTimeoutSeconds) {
                        LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_1S.AutoConnect");
                        autoConnect = false;
                        stopSearching();
                        timer1s.reset(0);
                    }
                }

                // Retries on a tick divisible by 5 and below 3600 (120 * 30). Counting from the
                // reset in 4101 or 4104, the first retry posts 4107 at tick 5. reconnectPending is
                // cleared right away, so each drop yields one attempt unless a new 4101 or 4104
                // arms it again.
                if (reconnectPending && connectedDeviceAddress != null && ticks % 5 == 0 && ticks < 120 * 30) {
                    LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_1S.Reconnect");
                    DeviceEventHandler.sendMessage(4107);
                    reconnectPending = false;
                    timer1s.reset(0);
                }
                if (connectTimeoutPending && isConnecting()) {
                    // Counting from the reset in 4107, tick 16 is the first above 15; it raises a
                    // connect error through 4101 and disarms the timeout.
                    if (ticks > 15) {
                        LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_1S.Connecting");
                        DeviceEventHandler.sendMessage(4101);
                        connectTimeoutPending = false;
                        timer1s.reset(0);
                    }
                }
                break;

            case 32770: // 上传计时
                if (activeTimer == null)
                    break;

                ticks = activeTimer.getTicks();
                // Uploads run only when CoreMessenger has a service and no upload is in progress;
                // on tick 10 (the first above 9) the count restarts and 8209 is posted.
                if (CoreMessenger.getService() != null && !isUploadBusy) {
                    if (ticks > 9) {
                        activeTimer.reset(0);
                        DeviceEventHandler.sendMessage(8209);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    public static boolean isBleState() {
        return bleSupported;
    }

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static SN_MainHandler getBlueToothInstance() {
        if (instance == null) {
            instance = new SN_MainHandler();
        }
        return instance;
    }

    /**
     * Broadcasts first and then records the state, so each state change made through here is both
     * announced and visible to isConnected and the other checks.
     */
    private void broadcastConnectionState(ConnectionState state) {
        Intent intent = new Intent(ACTION_SN_CONNECTION_STATE_CHANGED);
        int code = connectionStateCode(state);
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_CONNECT_STATUS, code);
        intent.putExtras(extras);
        context.sendBroadcast(intent);
        connectionState = state;
    }

    /**
     * SEARCHING 1, PAIRING 2, CONNECTING 3, CONNECTED 4, DISCONNECTING 5; STATE_NON and any other
     * value give 0.
     */
    private int connectionStateCode(ConnectionState state) {
        int code = 0;
        switch (state) {
            case STATE_SEARCHING:
                code = 1;
                break;
            case STATE_PAIRING:
                code = 2;
                break;
            case STATE_CONNECTING:
                code = 3;
                break;
            case STATE_CONNECTED:
                code = 4;
                break;
            case STATE_DISCONNECTING:
                code = 5;
                break;
            default:
                code = 0;
                break;
        }
        return code;
    }

    /**
     * Defaults to protocol WL_WEIXIN. The order matters: context must be set before the adapter,
     * telephony and package lookups use it; the adapter and bleSupported must be ready before
     * openConnection. The access and secret keys come from the meta-data of the
     * SN_BluetoothLeService component, and a missing component raises SdkInitException before the
     * receiver is registered or any connection is opened.
     */
    public void initSDK(Context m_Context) {
        context = m_Context;
        globalDataCallBack = null;
        DeviceConfig.protocolVersion = ProtocolVersion.WL_WEIXIN;
        bluetoothAdapter = initBluetoothAdapter();
        IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        CoreMessenger.init(m_Context);

        int flag = PackageManager.GET_META_DATA;
        ComponentName cn = new ComponentName(m_Context, SN_BluetoothLeService.class);
        try {
            PackageManager pkgMgr = m_Context.getPackageManager();
            ServiceInfo info = pkgMgr.getServiceInfo(cn, flag);
            DeviceConfig.accessKey = "" + info.metaData.get("AccessKey");
            DeviceConfig.secretKey = "" + info.metaData.get("SecretKey");
            if (DeviceConfig.accessKey == null || DeviceConfig.secretKey == null)
                throw new SdkInitException();
        } catch (PackageManager.NameNotFoundException e) {
            throw new SdkInitException();
        }

        // Listens for the connectivity-change broadcast through ConnectivityReceiver, which
        // receives this handler.
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new ConnectivityReceiver(this);
        context.registerReceiver(connectivityReceiver, filter);
        openConnection(bluetoothAdapter);
    }

    /**
     * Same steps as the one-argument initSDK, but with the caller's protocol instead of WL_WEIXIN.
     */
    public void initSDK(Context m_Context, ProtocolVersion protocolVersion) {
        context = m_Context;
        globalDataCallBack = null;
        DeviceConfig.protocolVersion = protocolVersion;
        bluetoothAdapter = initBluetoothAdapter();
        IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        CoreMessenger.init(m_Context);

        int flag = PackageManager.GET_META_DATA;
        ComponentName cn = new ComponentName(m_Context, SN_BluetoothLeService.class);
        try {
            PackageManager pkgMgr = m_Context.getPackageManager();
            ServiceInfo info = pkgMgr.getServiceInfo(cn, flag);
            DeviceConfig.accessKey = "" + info.metaData.get("AccessKey");
            DeviceConfig.secretKey = "" + info.metaData.get("SecretKey");
            if (DeviceConfig.accessKey == null || DeviceConfig.secretKey == null)
                throw new SdkInitException();
        } catch (PackageManager.NameNotFoundException e) {
            throw new SdkInitException();
        }

        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new ConnectivityReceiver(this);
        context.registerReceiver(connectivityReceiver, filter);
        openConnection(bluetoothAdapter);
    }

    /**
     * isBleDevice can only switch BLE off: false forces the classic path after
     * initBluetoothAdapter, while true keeps whatever that method decided. It must not be null,
     * because unboxing a null Boolean throws NullPointerException.
     */
    public void initSDK(Context m_Context, ProtocolVersion protocolVersion, Boolean isBleDevice) {
        context = m_Context;
        globalDataCallBack = null;
        DeviceConfig.protocolVersion = protocolVersion;
        bluetoothAdapter = initBluetoothAdapter();
        if (!isBleDevice) {
            bleSupported = false;
        }
        IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        CoreMessenger.init(m_Context);

        int flag = PackageManager.GET_META_DATA;
        ComponentName cn = new ComponentName(m_Context, SN_BluetoothLeService.class);
        try {
            PackageManager pkgMgr = m_Context.getPackageManager();
            ServiceInfo info = pkgMgr.getServiceInfo(cn, flag);
            DeviceConfig.accessKey = "" + info.metaData.get("AccessKey");
            DeviceConfig.secretKey = "" + info.metaData.get("SecretKey");
            if (DeviceConfig.accessKey == null || DeviceConfig.secretKey == null)
                throw new SdkInitException();
        } catch (PackageManager.NameNotFoundException e) {
            throw new SdkInitException();
        }

        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        connectivityReceiver = new ConnectivityReceiver(this);
        context.registerReceiver(connectivityReceiver, filter);
        openConnection(bluetoothAdapter);
    }

    /**
     * Returns false when no adapter was obtained, as well as when Bluetooth is off.
     */
    public boolean isBlueToothEnable() {
        boolean blueToothEnabled = false;
        if (bluetoothAdapter != null) {
            blueToothEnabled = bluetoothAdapter.isEnabled();
        }
        return blueToothEnabled;
    }

    public boolean isConnected() {
        return (connectionState == ConnectionState.STATE_CONNECTED);
    }

    /**
     * Pairing counts as connecting, so the connect-error feedback in 4101 also covers a failed
     * pairing.
     */
    public boolean isConnecting() {
        return (connectionState == ConnectionState.STATE_CONNECTING || connectionState == ConnectionState.STATE_PAIRING);
    }

    public boolean isDisconnecting() {
        return (connectionState == ConnectionState.STATE_DISCONNECTING);
    }

    public boolean isIdleState() {
        return (connectionState == ConnectionState.STATE_NON);
    }

    public boolean isSearching() {
        return (connectionState == ConnectionState.STATE_SEARCHING);
    }

    /**
     * For TRIVIDIA_BLE and WL_WEIXIN_BLE nothing is sent and the callback is never stored or
     * called.
     */
    public void modifyCode(byte code, SC_ModifyCodeSetCmdCallBack modifyCodeCmdCallBack) {
        if (!DeviceConfig.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE) && !DeviceConfig.protocolVersion.equals(ProtocolVersion.WL_WEIXIN_BLE)) {
            modifyCodeCallBack = modifyCodeCmdCallBack;
            SendCommand.sendCorrectionCode(code);

        }
    }

    /**
     * Overrides the global listener for the next reading only; see the 8198 case.
     */
    public void readCurrentTestData(SC_CurrentDataCallBack<BloodSugarData> currentDataCallBack) {
        this.currentDataCallBack = currentDataCallBack;
        SendCommand.sendReadCurrent();
    }

    /**
     * The callback is stored in a static field, so a later call from anywhere replaces it.
     */
    public void readHistoryDatas(SC_DataCallBack<ArrayList<BloodSugarData>> m_historyCallBack) {
        historyCallBack = m_historyCallBack;
        SendCommand.sendReadHistory();
    }

    public void registerReceiveBloodSugarData(SC_CurrentDataCallBack<BloodSugarData> receiveDataCallBack) {
        globalDataCallBack = receiveDataCallBack;
    }

    public void requestAllRecord() {
        HistoryRequester.requestAll();
    }

    public void requestFirstRecord() {
        HistoryRequester.requestFirst();
    }

    public void requestLastRecord() {
        HistoryRequester.requestLast();
    }

    public void searchAndConnectDeviceWithMacAddress(String macAddress) {
    }

    /**
     * Uses the default 3-second search timeout.
     */
    public void searchBlueToothDevice(SC_BlueToothSearchCallBack<BlueToothInfo> searchCallBack) {
        this.searchCallBack = searchCallBack;
        searchTimeoutSeconds = 3;
        startSearchRequest();
    }

    /**
     * The timeout is enforced by the 1-second tick only while autoConnect is true.
     */
    public void searchBlueToothDevice(SC_BlueToothSearchCallBack<BlueToothInfo> searchCallBack, int timeoutSeconds) {
        this.searchCallBack = searchCallBack;
        searchTimeoutSeconds = timeoutSeconds;
        startSearchRequest();
    }

    /**
     * Resetting timer1s makes the search timeout count from this request. timer1s must exist, so
     * openConnection (through initSDK) must have run first.
     */
    private void startSearchRequest() {
        reconnectPending = false;
        timer1s.reset(0);
        DeviceEventHandler.sendMessage(4096);
    }

    /**
     * Ignored for TRIVIDIA_BLE; the callback is then never called. The device's confirmation
     * arrives later as 8200.
     */
    public void setMCTime(Date time, SC_TimeSetCmdCallBack m_timeSetCmdCallBack) {
        if (DeviceConfig.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE))
            return;

        timeSetCallBack = m_timeSetCmdCallBack;
        SendCommand.sendSetTime(time);
    }

    /**
     * The 8204 message is only queued and is handled after the shutdown command has been sent on
     * this thread.
     */
    public void shutDownMC() {
        DeviceEventHandler.sendMessage(8204);
        SendCommand.sendShutdown();
    }

    public void stopSearch() {
        stopSearching();
    }

    public void unRegisterReceiveBloodSugarData() {
        globalDataCallBack = null;
    }

    /**
     * Sends a global broadcast; the value is passed through unchanged.
     */
    private void broadcastMcState(int state) {
        Intent intent = new Intent(ACTION_SN_MC_STATE);
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_MC_STATUS, state);

        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /**
     * Timers are stopped first, so no tick acts on connections that are being torn down. A live
     * link is disconnected before it is closed. Only the connection that matches bleSupported is
     * closed and released. The state is reset without a broadcast.
     */
    private void closeConnections() {
        stopTimer200ms();
        stopTimer1s();
        stopAutoSendTimer();

        if (isConnected()) {
            if (!bleSupported) {
                if (classicConnection != null) {
                    classicConnection.disconnect();
                    classicConnection.close();
                    classicConnection = null;
                }
            } else {
                if (bleConnection != null) {
                    bleConnection.disconnect();
                    bleConnection.close();
                    bleConnection = null;
                }
            }
        } else {
            if (!bleSupported) {
                if (classicConnection != null) {
                    classicConnection.close();
                    classicConnection = null;
                }
            } else {
                if (bleConnection != null) {
                    bleConnection.close();
                    bleConnection = null;
                }
            }
        }
        connectionState = ConnectionState.STATE_NON;
    }

    /**
     * Any earlier search is stopped first, which also broadcasts STATE_NON, so listeners see the
     * state go to idle and then to searching. On the classic path, ClassicSearcher is started
     * before discovery begins.
     */
    private void startSearching() {
        stopSearching();
        broadcastConnectionState(ConnectionState.STATE_SEARCHING);
        if (bleSupported) {
            if (bleScanner == null)
                bleScanner = new BleScanner(this, bluetoothAdapter);
            bleScanner.setScanning(true);
        } else {
            if (classicSearcher == null) {
                classicSearcher = new ClassicSearcher(context);
            }
            classicSearcher.start();
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Discovery is cancelled only when a classic searcher exists, and the BLE scanner is stopped
     * only while bleSupported is true. The method always broadcasts STATE_NON, even when no search
     * was running.
     */
    private void stopSearching() {
        if (classicSearcher != null) {
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();
            classicSearcher.stop();
            classicSearcher = null;
        }

        if (bleSupported)
            if (bleScanner != null) {
                bleScanner.setScanning(false);
                bleScanner = null;
            }
        broadcastConnectionState(ConnectionState.STATE_NON);
    }

    /**
     * Each start creates a new timer and thread; the timer reports ticks under code 32768.
     */
    private void startTimer200ms() {
        timer200ms = new TickTimer(32768);
        timer200msThread = new Thread(timer200ms);
        timer200msThread.start();
    }

    /**
     * Stops the timer, interrupts its thread and nulls both, after which the 32768 case breaks at
     * its null check.
     */
    private void stopTimer200ms() {
        if (timer200msThread != null) {
            if (timer200ms != null)
                timer200ms.stop();
            timer200msThread.interrupt();
            timer200msThread = null;
            timer200ms = null;
        }
    }

    /**
     * Its ticks arrive as 32769, which handles search timeouts, reconnects and connect timeouts.
     */
    private void startTimer1s() {
        timer1s = new TickTimer(32769);
        timer1sThread = new Thread(timer1s);
        timer1sThread.start();
    }

    /**
     * After this, timer1s is null, and startSearchRequest or a 4101/4104 that resets it would
     * throw until openConnection runs again.
     */
    private void stopTimer1s() {
        if (timer1sThread != null) {
            if (timer1s != null)
                timer1s.stop();
            timer1sThread.interrupt();
            timer1sThread = null;
            timer1s = null;
        }
    }

    /**
     * Its ticks arrive as 32770 and drive the periodic upload check.
     */
    private void startAutoSendTimer() {
        activeTimer = new TickTimer(32770);
        autoSendThread = new Thread(activeTimer);
        autoSendThread.start();
    }

    /**
     * Same teardown pattern as the other two timers; the 32770 case then breaks at its null check.
     */
    private void stopAutoSendTimer() {
        if (autoSendThread != null) {
            if (activeTimer != null)
                activeTimer.stop();
            autoSendThread.interrupt();
            autoSendThread = null;
            activeTimer = null;
        }
    }

    /**
     * Overrides the transport choice directly; it takes effect on the next search or connect,
     * because existing connection objects are not changed.
     */
    public static void setBleSupported(boolean bleSupported) {
        SN_MainHandler.bleSupported = bleSupported;
    }
}
