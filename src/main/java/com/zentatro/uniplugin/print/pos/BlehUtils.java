/*
 * Wraps Android Bluetooth for a single classic RFCOMM link to a printer, shared as one lazily
 * created instance. init stores the context and default adapter, and every other method depends on
 * them. The operations need Android 12+ runtime permissions, which are requested through
 * checkPermission under a distinct request code, so the module can repeat the blocked operation
 * when the result arrives. connect opens the socket and keeps its input and output streams;
 * readData and writeData use those streams until disConnect closes them.
 */
package com.zentatro.uniplugin.print.pos;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * <p>
 * 描            述：蓝牙通信工具类
 */
public class BlehUtils {

    /**
     * Device class of a printer, compared in getBondedDevices against
     * BluetoothClass.getDeviceClass().
     */
    public static final int BT_PRINT_TYPE = 1664;


    /**
     * 串口服务UUID
     */
    public static final String UUID_SERIAL_PORT = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Parsed once from the string above; every socket created by handleSocket uses it.
     */
    private static final UUID SPP_UUID = UUID.fromString(UUID_SERIAL_PORT);
    private static final String TAG = "===BluetoothUtils::";

    /**
     * Request codes that checkPermission passes to requestPermissions.
     * PosPrintModule.onRequestPermissionsResult switches on them to repeat the matching operation,
     * so each value must stay distinct.
     */
    public static final int REQUEST_CODE_ENABLE = 100;
    public static final int REQUEST_CODE_DISABLE = 101;
    public static final int REQUEST_CODE_SCAN_START = 102;
    public static final int REQUEST_CODE_SCAN_CANCEL = 103;
    public static final int REQUEST_CODE_CONNECT = 104;
    public static final int REQUEST_CODE_DEVICES = 105;

    /**
     * 蓝牙socket对象
     */
    private BluetoothSocket mClientSocket = null;

    /**
     * Taken from mClientSocket after a successful connect. The read and write methods treat null
     * as not connected. disConnect closes these streams but does not set them back to null.
     */
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Holds the context weakly. It is set by init and read with get() by enable,
     * registerSearchReceiver and checkPermission, none of which check for null.
     */
    private WeakReference<Context> mReference;
    /**
     * Stays null until init runs, and also stays null on hardware without Bluetooth. enable checks
     * for that case; the other methods use the adapter directly.
     */
    private BluetoothAdapter mAdapter;


    private BlehUtils() {
    }

    private static BlehUtils instance;

    /**
     * Creates the shared instance on the first call. The module and PrinterHelper share one socket
     * and one pair of streams through it.
     */
    public static BlehUtils getInstance() {
        if (instance == null) {
            instance = new BlehUtils();
        }
        return instance;
    }

    /**
     * 初始化蓝牙适配器，获取本机适配器信息
     *
     * @param context 上下文
     */
    public int init(Context context) {
        // Must run before any other method, because they all read mReference and mAdapter. Calling
        // it again replaces the stored context.
        mReference = new WeakReference<>(context);
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // The values -1 and 200 are passed unchanged to the JS caller as the response code.
        if (mAdapter == null) {
            return -1;
        } else {
            return 200;
        }
    }

    /**
     * 请求蓝牙开启
     *
     * @return 是否成功启动
     */
    public boolean enable() {
        Context context = mReference.get();
        if (mAdapter == null) {
            Toast.makeText(context, "此设备不支持蓝牙...", Toast.LENGTH_SHORT).show();
            return false;
        }
        // If the adapter is already on, this returns success without checking any permission.
        if (mAdapter.isEnabled()) {
            return true;
        }
        // On Android 12 (S) and above, a missing permission starts a request and returns false at
        // once. The module calls enable again when the permission result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_CODE_ENABLE)) {
                return false;
            }
        }
        // Returns whether turning the adapter on was started; the adapter may still be off when
        // this returns.
        return mAdapter.enable();
    }

    /**
     * 请求蓝牙关闭
     *
     * @return 是否成功关闭
     */
    public boolean disable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_CODE_DISABLE)) {
                return false;
            }
        }
        // Uses the same permission pattern as enable, but mAdapter is used without a null check.
        return mAdapter.disable();
    }

    /**
     * 开始扫描蓝牙
     *
     * @return 是否成功
     */
    public boolean startDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkPermission(Manifest.permission.BLUETOOTH_SCAN, REQUEST_CODE_SCAN_START)) {
                return false;
            }
        }
        // true means a scan began. Results arrive as broadcasts to the receiver registered through
        // registerSearchReceiver.
        return mAdapter.startDiscovery();
    }

    /**
     * 取消扫描蓝牙
     *
     * @return 是否成功
     */
    public boolean cancelDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkPermission(Manifest.permission.BLUETOOTH_SCAN, REQUEST_CODE_SCAN_CANCEL)) {
                return false;
            }
        }
        return mAdapter.cancelDiscovery();
    }

    /**
     * 注册搜索过滤广播
     *
     * @param receiver 广播接收器
     */
    public void registerSearchReceiver(BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.setPriority(Integer.MAX_VALUE);
        // Registers on the context stored by init, so that context must still be alive.
        mReference.get().registerReceiver(receiver, intentFilter);
    }

    /**
     * 与指定设备配对
     *
     * @param address 设备地址
     * @return 是否成功
     */
    public boolean bond(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and this method
        // does not catch it.
        return bond(mAdapter.getRemoteDevice(address));
    }

    /**
     * 与指定设备配对
     *
     * @param device 蓝牙设备
     * @return 是否成功
     */
    public boolean bond(BluetoothDevice device) {
        try {
            // createBond is called through reflection and its return value is ignored. true
            // therefore only means the call did not throw, not that pairing finished; the outcome
            // arrives as an ACTION_BOND_STATE_CHANGED broadcast.
            Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
            Log.e(TAG, "开始配对");
            createBondMethod.invoke(device);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "蓝牙配对失败");
            return false;
        }
    }

    /**
     * 取消与指定设备配对
     *
     * @param address 设备地址
     * @return 是否成功
     */
    public boolean cancelBond(String address) {
        return cancelBond(mAdapter.getRemoteDevice(address));
    }

    /**
     * 取消与指定设备配对
     *
     * @param device 蓝牙设备
     * @return 是否成功
     */
    public boolean cancelBond(BluetoothDevice device) {
        try {
            // Uses the same reflection pattern as bond, here with removeBond; true only means the
            // invocation did not throw.
            Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
            Log.e(TAG, "开始配对");
            removeBondMethod.invoke(device);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "蓝牙配对失败");
            return false;
        }
    }

    /**
     * 连接远程设备
     *
     * @param address 设备地址
     * @return 是否连接成功
     */
    public boolean connect(String address) {
        // Any socket that is still connected is reused and true is returned, whatever address is
        // passed. Switching printers therefore needs disConnect first.
        if (mClientSocket != null && mClientSocket.isConnected()) {
            return true;
        }
        BluetoothDevice remoteDevice = mAdapter.getRemoteDevice(address);
        if (remoteDevice != null) {
            return handleSocket(remoteDevice);
        } else {
            Log.e(TAG, "==远程蓝牙设备为空==");
        }
        return false;
    }

    /**
     * 关闭socket资源
     */
    public void disConnect() {
        try {
            // Closes the output stream, then the input stream, then the socket. If one close
            // throws, the remaining ones are skipped and the error is only logged.
            if (null != mOutputStream) {
                mOutputStream.close();
            }
            if (null != mInputStream) {
                mInputStream.close();
            }
            if (null != mClientSocket) {
                mClientSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "==socket关闭失败==", e);
        }
    }

    /**
     * 处理socket
     */
    private boolean handleSocket(BluetoothDevice device) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_CODE_CONNECT)) {
                    return false;
                }
            }
            //获取bluetoothsocket对象
            mClientSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link is made or fails.
            mClientSocket.connect();
            mOutputStream = mClientSocket.getOutputStream();
            mInputStream = mClientSocket.getInputStream();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "==socket连接失败==", e);
            disConnect();
            return false;
        }
    }

    /**
     * 从蓝牙中读数据
     */
    public String readData(int timeOut) {
        String result = "";
        // Polls every 5 ms for timeOut/5 attempts. For example, timeOut 1000 gives 200 attempts,
        // about one second plus read time; a timeOut under 5 makes no attempt and returns the
        // empty string.
        for (int i = 0; i < timeOut / 5; i++) {
            result = readData();
            // A null from readData() also counts as empty, so polling continues and the method may
            // end up returning null.
            if (!TextUtils.isEmpty(result)) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and polling carries on.
                Log.e(TAG, "==读文件休眠异==", e);
            }
        }
        return result;
    }

    public String readData() {
        if (mInputStream == null) {
            Log.e(TAG, "==mInputStream为空==");
            return null;
        }

        // Each chunk holds at most 1024 bytes and is decoded with the platform default charset.
        int len = 1024;
        int num;
        byte[] data = new byte[len];
        try {
            StringBuilder result = new StringBuilder();
            // Reads only what has already arrived, so it returns "" at once when the printer has
            // sent nothing. Returns null on failure or when not connected.
            while (mInputStream.available() > 0 && (num = mInputStream.read(data)) != -1) {
                result.append(new String(data, 0, num));
            }
            return result.toString();

        } catch (IOException e) {
            Log.e(TAG, "==读文件失败==", e);
            return null;
        }
    }

    /**
     * 从蓝牙中读取指定字节内容
     *
     * @param buff 接收缓冲区
     * @return 是否成功
     */
    public boolean readData(byte[] buff) {
        if (mInputStream == null) {
            Log.e(TAG, "==mInputStream为空==");
            return false;
        }
        try {
            // Blocks until at least one byte arrives. Only success is reported, not how many bytes
            // were filled; end of stream (-1) gives false.
            int num = mInputStream.read(buff);
            return num > 0;

        } catch (IOException e) {
            Log.e(TAG, "==读文件失败==", e);
            return false;
        }

    }

    /**
     * 发送字节数组到输出流中
     *
     * @param data 字节数组
     * @return 是否写入成功
     */
    public boolean writeData(byte[] data) {
        if (data == null) {
            Log.e(TAG, "==字节数组data为空==");
            return false;
        }
        if (mOutputStream == null) {
            Log.e(TAG, "==mOutputStream为空==");
            return false;
        }
        try {
            mOutputStream.write(data);
            // flush pushes the bytes into the socket. The fixed 300 ms sleep then blocks the
            // caller after every write, so each print call takes at least that long.
            mOutputStream.flush();
            SystemClock.sleep(300); // 等待0.3s
            return true;
        } catch (IOException e) {
            Log.e(TAG, "==写入文件失败==", e);
            return false;
        }
    }

    /**
     * 获取已配对设备
     *
     * @return 已配对设备列表
     */
    public List<BleInfo> getBondedDevices() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!checkPermission(Manifest.permission.BLUETOOTH_CONNECT, REQUEST_CODE_DEVICES)) {
                // Without the permission on S and above, an empty list is returned while the
                // request is pending. PosPrintModule sends the real list after the permission is
                // granted.
                return Collections.emptyList();
            }
        }
        Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
        if (bondedDevices == null || bondedDevices.isEmpty()) {
            return Collections.emptyList();
        }
        List<BleInfo> list = new ArrayList<>();
        for (BluetoothDevice device : bondedDevices) {
            // A device without a class cannot match the printer class, so it is skipped.
            if (device.getBluetoothClass() == null) {
                continue;
            }
            int deviceClass = device.getBluetoothClass().getDeviceClass();
            // Only devices whose class equals BT_PRINT_TYPE are listed; all other bonded devices
            // are left out.
            if (deviceClass == BT_PRINT_TYPE) {
                String name = device.getName();

                BleInfo bleInfo = new BleInfo();
                if (TextUtils.isEmpty(name)) {
                    name = "未知";
                }
                bleInfo.setName(name);
                bleInfo.setAddress(device.getAddress());
                // This flag reflects bond state, not an open socket. Because the devices come from
                // the bonded set, it is normally true.
                bleInfo.setConnect(device.getBondState() == BluetoothDevice.BOND_BONDED);
                list.add(bleInfo);
            }
        }
        return list;

    }

    /**
     * The context from init must be an Activity, because it is cast in order to request
     * permissions. The method returns false right after making the request, and the result arrives
     * later in onRequestPermissionsResult with requestCode.
     */
    private boolean checkPermission(String permission, int requestCode) {
        Context context = mReference.get();
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            Activity activity = (Activity) context;
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return false;
        }
        return true;
    }

}
