import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zentatro.uniplugin.print.pos.BlehUtils;
import com.zentatro.uniplugin.print.pos.PosPrintModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The start: plays the app runtime that loads the plug-in, under Robolectric, whose Bluetooth
 * shadows stand in for the radio and the printer. It gives PosPrintModule its SDK instance, calls
 * the JavaScript-callable methods with the parameters that the JavaScript side passes, forwards the
 * permission answer, and prints each answer and then what the printer received.
 * <p>
 * mvn -q test -Dtest=PosPrintExample -Dparams=examples/receipt.json [-Daddress=DC:0D:30:00:00:01]
 */
@RunWith(RobolectricTestRunner.class)
public class PosPrintExample {

    private final PosPrintModule module = new PosPrintModule();

    @Test
    public void run() throws Exception {
        String address = System.getProperty("address", "DC:0D:30:00:00:01");
        JSONObject printParams = JSON.parseObject(new String(
                Files.readAllBytes(Paths.get(System.getProperty("params", "examples/receipt.json"))), StandardCharsets.UTF_8));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniSDKInstance(activity);

        // The radio, off at first, paired with two printers and a device that is not one.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(pairedDevice(adapter, address, "POS-58", BlehUtils.BT_PRINT_TYPE));
        paired.add(pairedDevice(adapter, "DC:0D:30:00:00:02", null, BlehUtils.BT_PRINT_TYPE));
        paired.add(pairedDevice(adapter, "00:1A:7D:00:00:03", "Headset", BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
        shadowOf(adapter).setBondedDevices(paired);

        call("init", new JSONObject());
        call("bondedDevices", new JSONObject());
        // The user grants the permission and the runtime forwards the Activity's answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        call("enable", new JSONObject());
        JSONObject connectParams = new JSONObject();
        connectParams.put("address", address);
        call("connect", connectParams);

        // The printer: what the plug-in writes to the socket is drained while it prints.
        BluetoothSocket socket = adapter.getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString(BlehUtils.UUID_SERIAL_PORT));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread printer = new Thread(() -> drain(shadowOf(socket).getOutputStreamSink(), printed));
        printer.start();
        call("printData", printParams);
        call("disconnect", new JSONObject());
        printer.join();

        System.out.println("printer received " + printed.size() + " bytes:");
        if (printParams.getIntValue("command") == 1) {
            System.out.println(new String(printed.toByteArray(), Charset.forName("GBK")));
        } else {
            StringBuilder hex = new StringBuilder();
            byte[] bytes = printed.toByteArray();
            for (int i = 0; i < bytes.length; i++) {
                hex.append(String.format("%02X", bytes[i])).append(i % 32 == 31 ? "\n" : " ");
            }
            System.out.println(hex);
        }
    }

    /**
     * Calls a method that the module marks as callable from JavaScript, as the runtime does, and
     * prints each answer that reaches its callback, which, as in the runtime, answers once unless kept
     * alive.
     */
    private void call(String name, JSONObject params) throws Exception {
        Method method = PosPrintModule.class.getMethod(name, JSONObject.class, UniJSCallback.class);
        if (!method.isAnnotationPresent(UniJSMethod.class)) {
            throw new IllegalStateException(name + " is not callable from JavaScript");
        }
        UniJSCallback callback = new UniJSCallback() {
            private boolean released;

            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                System.out.println(name + (released ? " (released callback, answer lost): " : ": ") + JSON.toJSONString(data));
            }
        };
        method.invoke(module, params, callback);
    }

    private static BluetoothDevice pairedDevice(BluetoothAdapter adapter, String address, String name, int deviceClass) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    private static void drain(InputStream sink, ByteArrayOutputStream printed) {
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = sink.read(buffer)) != -1; ) {
                printed.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
