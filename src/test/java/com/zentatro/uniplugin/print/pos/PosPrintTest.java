/*
 * Drives PosPrintModule through its JavaScript-facing methods and checks each answer's code and
 * msg, the adapter's state and the exact bytes that reach the printer's socket. Each test starts
 * from setUp: a fresh Activity wrapped in the SDK instance, both Bluetooth permissions granted,
 * three bonded devices and one init call. Answer 0 is therefore always the init answer, and a
 * test's own answers follow in call order from index 1. Printed bytes are captured by draining the
 * socket's output sink on a helper thread while the job runs, then disconnecting so that the drain
 * ends. tearDown disconnects the instance that getInstance returns, so each test starts without an
 * open socket.
 */
package com.zentatro.uniplugin.print.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The plug-in as the runtime joins it: a PosPrintModule whose SDK instance holds an Activity, with
 * Robolectric's Bluetooth shadows as the radio and the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PosPrintTest {

    /**
     * This is the only address the tests connect to. socket() looks up its RFCOMM socket again
     * from this address and the serial-port UUID.
     */
    private static final String PRINTER = "DC:0D:30:00:00:01";
    /**
     * The tests expect Chinese text to be sent in this encoding, so 中 goes out as D6 D0.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Every answer that reaches a callback before it is released, in arrival order. assertAnswer
     * reads it by index.
     */
    private final List<JSONObject> answers = new ArrayList<>();
    private final PosPrintModule module = new PosPrintModule();
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // Permissions are granted before init, so the default path of each test runs without a
        // permission request.
        grant(true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The second device has an empty name and is only bonding, and the headset belongs to
        // another device class. The device-list test expects the first two devices to be listed
        // and the headset to be left out.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device(PRINTER, "POS-58", 1664), device("DC:0D:30:00:00:02", "", 1664),
                device("00:1A:7D:00:00:03", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES))));
        module.init(new JSONObject(), callback());
    }

    @After
    public void tearDown() {
        BlehUtils.getInstance().disConnect();
    }

    @Test
    public void initFindsTheAdapterOrAnswersThatThereIsNone() {
        assertAnswer(200, "初始化蓝牙成功", 0);
        // When the adapter reports no Bluetooth support, a second init is expected to answer -1.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        module.init(new JSONObject(), callback());
        assertAnswer(-1, "设备不支持蓝牙...", 1);
    }

    @Test
    public void enableTurnsBluetoothOn() {
        // Each test starts from the opposite state, so the assertion shows that the call changed
        // it.
        shadowOf(adapter).setEnabled(false);
        module.enable(new JSONObject(), callback());
        assertAnswer(200, "开启成功...", 1);
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void disableTurnsBluetoothOff() {
        shadowOf(adapter).setEnabled(true);
        module.disable(new JSONObject(), callback());
        assertAnswer(200, "关闭成功...", 1);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void connectOpensTheSocketToTheAddress() {
        // Empty params carry no address, so connect is expected to refuse. The later connect to
        // PRINTER then succeeds as answer 2.
        module.connect(new JSONObject(), callback());
        assertAnswer(-1, "蓝牙地址为空", 1);
        connect();
        assertAnswer(200, "连接成功...", 2);
        assertTrue(socket().isConnected());
    }

    @Test
    public void disconnectClosesTheSocket() {
        connect();
        module.disconnect(new JSONObject(), callback());
        assertAnswer(200, "断开成功", 2);
        assertFalse(socket().isConnected());
    }

    @Test
    public void bondedDevicesListsThePairedPrinters() {
        module.bondedDevices(new JSONObject(), callback());
        assertAnswer(200, "成功", 1);
        // The data array holds the bonded printer with connect true, and the bonding one with
        // connect false and its empty name shown as 未知.
        assertEquals("[{\"address\":\"DC:0D:30:00:00:01\",\"connect\":true,\"name\":\"POS-58\"},"
                        + "{\"address\":\"DC:0D:30:00:00:02\",\"connect\":false,\"name\":\"未知\"}]",
                JSONObject.toJSONString(answers.get(1).get("data")));
    }

    @Test
    public void permissionAnswersReRunTheActionThatAsked() {
        // Both permissions are denied, so enable and bondedDevices are each expected to answer
        // right away: enable with a failure and bondedDevices with an empty list.
        grant(false);
        shadowOf(adapter).setEnabled(false);
        module.enable(new JSONObject(), callback());
        module.bondedDevices(new JSONObject(), callback());
        assertAnswer(-1, "开启失败", 1);
        assertEquals(0, ((List<?>) answers.get(2).get("data")).size());
        // The latest permission request carries the code of the last action that asked, which is
        // bondedDevices.
        assertEquals(BlehUtils.REQUEST_CODE_DEVICES, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(true);
        // Null permission and result arrays are passed, so the test expects the module to act on
        // the request code and on the permissions now granted, not on the arrays.
        module.onRequestPermissionsResult(BlehUtils.REQUEST_CODE_ENABLE, null, null);
        assertTrue(adapter.isEnabled());
        module.onRequestPermissionsResult(BlehUtils.REQUEST_CODE_DEVICES, null, null);
        // The re-run is expected to list both printers, where the denied run gave an empty list.
        assertEquals(2, ((List<?>) answers.get(3).get("data")).size());
    }

    @Test
    public void printDataSendsEscPosForEachItem() throws Exception {
        connect();
        // Three items: bold text with align 5 and two blank rows after it, an empty QR code, and
        // an enlarged QR code.
        byte[] printed = printed(() -> module.printData(print(0, "[{\"content\":\"合计\",\"align\":5,\"bold\":true,"
                + "\"blankRow\":2},{\"content\":\"\",\"rqCode\":true},{\"content\":\"1001\",\"rqCode\":true,\"enlarge\":true}]"), callback()));
        assertAnswer(200, "打印成功", 2);
        // The expected prefix, traced per item: ESC @ is sent once; each item then sets ESC a, ESC
        // E and GS ! before its content. The text ends with a newline and ESC d 2 from blankRow 2.
        // The enlarged item sets GS ! 0x10. The raster header declares 38 bytes a row and 44 + 1 *
        // 256 = 300 rows.
        byte[] text = concat(new byte[]{0x1B, 0x40, 0x1B, 0x61, 2, 0x1B, 0x45, 1, 0x1D, 0x21, 0},
                "合计\n".getBytes(GBK), new byte[]{0x1B, 0x64, 2},
                // an empty QR code prints nothing; a QR code is centred whatever align says
                new byte[]{0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0},
                new byte[]{0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0x10, 0x1B, 0x61, 1},
                new byte[]{0x1D, 0x76, 0x30, 0, 38, 0, 44, 1});
        assertArrayEquals(text, Arrays.copyOf(printed, text.length));
        // After the header come exactly 38 * 300 = 11400 raster bytes and nothing more.
        assertEquals(text.length + 38 * 300, printed.length);
        // Byte 9 of row 80 holds dots 72 to 79 of that row, and all of them are expected to be
        // dark.
        assertEquals((byte) 0xFF, printed[text.length + 38 * 80 + 9]); // inside the top-left finder pattern
    }

    @Test
    public void printDataSendsOneCpclLabel() throws Exception {
        connect();
        byte[] printed = printed(() -> {
            // The y values 10, 60 and 100 are expected as the last coordinate of each item's line.
            JSONObject params = print(1, "[{\"content\":\"标题\",\"align\":1,\"bold\":true,\"enlarge\":true,\"y\":10},"
                    + "{\"content\":\"正文\",\"align\":2,\"y\":60},{\"content\":\"A1\",\"rqCode\":true,\"y\":100}]");
            // maxHeight is expected as the fourth number of the ! header line.
            params.put("maxHeight", 500);
            module.printData(params, callback());
        });
        assertAnswer(200, "打印成功", 2);
        // Every line ends with CRLF. The QR item is centred and alignment then returns to LEFT,
        // and FORM and PRINT close the single label.
        assertEquals("! 5 200 200 500 1\r\nPAGE-WIDTH 560\r\n"
                + "CENTER\r\nSETBOLD 1\r\nT 55 3 0 10 标题\r\n"
                + "RIGHT\r\nSETBOLD 0\r\nT 8 0 0 60 正文\r\n"
                + "LEFT\r\nSETBOLD 0\r\nCENTER\r\nB QR 0 100 M 2 U 4\r\nMA,A1\r\nENDQR\r\nLEFT\r\n"
                + "FORM\r\nPRINT\r\n", new String(printed, GBK));
    }

    @Test
    public void printDataAnswersMinusOneOnBadDataOrAFailedSend() {
        // This test never connects. Empty data and an empty array count as no content, unparseable
        // JSON fails with an error field, and well-formed CPCL data fails when it is sent.
        module.printData(print(0, ""), callback());
        module.printData(print(0, "[]"), callback());
        module.printData(print(0, "{not json"), callback());
        module.printData(print(1, "[{\"content\":\"x\"}]"), callback());
        assertAnswer(-1, "打印内容为空", 1);
        assertAnswer(-1, "打印内容为空", 2);
        assertAnswer(-1, "打印失败", 3);
        assertNotNull(answers.get(3).get("error"));
        assertAnswer(-1, "打印失败", 4);
    }

    @Test
    public void blehUtilsScansBondsReadsAndWrites() throws Exception {
        BlehUtils bleh = BlehUtils.getInstance();
        // Discovery runs on the adapter from setUp, whose isDiscovering follows each start and
        // cancel.
        assertTrue(bleh.startDiscovery());
        assertTrue(adapter.isDiscovering());
        assertTrue(bleh.cancelDiscovery());
        assertFalse(adapter.isDiscovering());

        List<String> heard = new ArrayList<>();
        bleh.registerSearchReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        });
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND));
        // The broadcast reaches the registered receiver only after the main looper runs its queue.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(BluetoothDevice.ACTION_FOUND), heard);

        BluetoothDevice device = adapter.getRemoteDevice("DC:0D:30:00:00:02");
        // setCreatedBond makes createBond report success, so bond is expected to return true and
        // the device to read as bonded.
        shadowOf(device).setCreatedBond(true);
        assertTrue(bleh.bond("DC:0D:30:00:00:02"));
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        assertTrue(bleh.cancelBond(device));
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());

        // Before any connection, reading is expected to give null and writing null to give false.
        assertNull(bleh.readData());
        assertFalse(bleh.writeData(null));
        connect();
        OutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        // Bytes written to the feeder appear on the socket's input stream, which readData reads.
        feeder.write("AB".getBytes());
        byte[] buff = new byte[8];
        assertTrue(bleh.readData(buff));
        assertEquals('A', buff[0]);
        // the printer stays connected and says nothing: the read gives up after its timeout
        assertEquals("", Executors.newSingleThreadExecutor().submit(() -> bleh.readData(50)).get(10, TimeUnit.SECONDS));
        feeder.write("CD".getBytes());
        // With data waiting, readData with a timeout is expected to return the bytes as text.
        assertEquals("CD", bleh.readData(1000));
    }

    @Test
    public void printerHelperSendsGbkAndBytes() throws Exception {
        PrinterHelper helper = new PrinterHelper();
        assertEquals(-1, helper.sendData("中"));
        connect();
        int[] results = new int[3];
        byte[] printed = printed(() -> {
            results[0] = helper.sendData("中");
            results[1] = helper.sendData(new byte[]{0x1B, 0x40});
            // This four-argument send is expected to report 1 while adding nothing to the stream:
            // the captured bytes hold only the first two sends.
            results[2] = helper.sendData("cmd", "id", "", 384);
        });
        assertArrayEquals(new int[]{1, 1, 1}, results);
        assertArrayEquals(new byte[]{(byte) 0xD6, (byte) 0xD0, 0x1B, 0x40}, printed);
        // insToByte reads a stream to its end into an array.
        assertArrayEquals("ab".getBytes(), helper.insToByte(new ByteArrayInputStream("ab".getBytes())));
    }

    /**
     * A callback as the runtime hands one to each call: released after invoke, so later answers are
     * lost unless it was kept alive.
     */
    private UniJSCallback callback() {
        return new UniJSCallback() {
            private boolean released;

            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                // The callback is marked released only after the answer is recorded, so the first
                // invoke still counts.
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (!released) {
                    answers.add((JSONObject) data);
                }
            }
        };
    }

    private void grant(boolean granted) {
        // Both permissions are set together, so no test runs with only one of them granted.
        String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(permissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(permissions);
        }
    }

    private BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        // An empty name also marks the device as bonding, which setUp uses for the second printer.
        shadowOf(device).setBondState(name.isEmpty() ? BluetoothDevice.BOND_BONDING : BluetoothDevice.BOND_BONDED);
        return device;
    }

    private void connect() {
        JSONObject params = new JSONObject();
        params.put("address", PRINTER);
        module.connect(params, callback());
    }

    private static JSONObject print(int command, String data) {
        JSONObject params = new JSONObject();
        params.put("command", command);
        params.put("data", data);
        return params;
    }

    private BluetoothSocket socket() {
        try {
            // The tests use this socket's input feeder and output sink as the printer's side of
            // the link. Its checked exception is wrapped so that callers need no throws clause.
            return adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(
                    UUID.fromString(BlehUtils.UUID_SERIAL_PORT));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the printer receives while the job runs: the socket's sink is drained on another thread,
     * as it holds only 1024 bytes, until disconnecting closes it.
     */
    private byte[] printed(Job job) throws Exception {
        // The sink is fetched and drained before the job starts, so the module's writes never wait
        // on a full sink.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread printer = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = sink.read(buffer)) != -1; ) {
                    printed.write(buffer, 0, n);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        printer.start();
        job.run();
        // Disconnecting closes the socket, which ends the sink with -1 and lets the drain loop
        // finish; without it, join would never return.
        BlehUtils.getInstance().disConnect();
        printer.join();
        return printed.toByteArray();
    }

    /**
     * Like Runnable, but it may throw, so a job can call methods that declare checked exceptions.
     */
    private interface Job {
        void run() throws Exception;
    }

    private void assertAnswer(int code, String msg, int index) {
        // getIntValue gives 0 for a missing code, so an answer without a code fails the check
        // unless 0 was expected.
        assertEquals(code, answers.get(index).getIntValue("code"));
        assertEquals(msg, answers.get(index).getString("msg"));
    }

    /**
     * Joins the byte arrays in order; the ESC/POS test builds its expected sequence from parts
     * this way.
     */
    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
