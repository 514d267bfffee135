/*
 * Exposes Bluetooth printer control to uni-app JavaScript. Each JS method delegates to the
 * BlehUtils singleton and answers through handleRes with code 200 or -1, a message, a data slot
 * and the request params echoed back. printData parses a JSON array of PrintData items and renders
 * them either as ESC commands built with EscCommand or as CPCL text, then sends them over the
 * shared socket through PrinterHelper. When an Android permission prompt interrupts an operation,
 * the address, callback and response saved in fields let onRequestPermissionsResult repeat that
 * operation.
 */
package com.zentatro.uniplugin.print.pos;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.gprinter.command.EscCommand;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Vector;

/**
 * <p>
 * 描            述：打印模块
 */
public class PosPrintModule extends UniModule {

    private static final String TAG = "PrintModule";

    /**
     * 回调
     */
    private UniJSCallback mCallback;
    /**
     * 待连接蓝牙地址
     */
    private String mAddress;
    /**
     * 已配对设备返回数据
     */
    private JSONObject mDevicesData;


    /**
     * 初始化，获取蓝牙设备是否可用
     *
     * @param params   参数
     * @param callback 回调
     */
    @UniJSMethod
    public void init(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "init--" + params);
        // Without a callback nothing runs, not even BlehUtils.init, so later calls would find no
        // adapter.
        if (callback == null) {
            return;
        }

        // The SDK context is stored by BlehUtils and later cast to Activity when permissions are
        // requested.
        int ret = BlehUtils.getInstance().init(mUniSDKInstance.getContext());
        callback.invoke(handleRes(ret, ret == -1 ? "设备不支持蓝牙..." : "初始化蓝牙成功", params));
    }

    /**
     * 开启蓝牙
     *
     * @param params   参数
     * @param callback 回调
     */
    @UniJSMethod
    public void enable(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "enable--" + params);
        if (callback == null) {
            return;
        }
        boolean enable = BlehUtils.getInstance().enable();
        // false also covers a pending permission request. The JS caller then receives -1 even if
        // the adapter is turned on later from onRequestPermissionsResult.
        callback.invoke(handleRes(enable ? 200 : -1, enable ? "开启成功..." : "开启失败", params));
    }

    /**
     * 关闭蓝牙
     *
     * @param params   参数
     * @param callback 回调
     */
    @UniJSMethod
    public void disable(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "disable--" + params);
        if (callback == null) {
            return;
        }
        boolean disable = BlehUtils.getInstance().disable();
        callback.invoke(handleRes(disable ? 200 : -1, disable ? "关闭成功..." : "关闭失败", params));
    }

    /**
     * 连接蓝牙设备
     *
     * @param params   参数
     * @param callback 回调
     */
    @UniJSMethod
    public void connect(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "connect--" + params);
        if (callback == null) {
            return;
        }
        try {
            // Saved before validation so that the permission callback can retry the connection
            // with it. Null params throw here, which the catch turns into "连接失败".
            mAddress = params.getString("address");
            if (TextUtils.isEmpty(mAddress)) {
                callback.invoke(handleRes(-1, "蓝牙地址为空", params));
                return;
            }
            // Returns true at once if any socket is already connected, even to another address.
            boolean connect = BlehUtils.getInstance().connect(mAddress);
            callback.invoke(handleRes(connect ? 200 : -1, connect ? "连接成功..." : "连接失败", params));
        } catch (Exception e) {
            callback.invoke(handleRes(-1, "连接失败", params));
            Log.e(TAG, "connect异常--" + params, e);
        }
    }

    /**
     * 断开蓝牙设备
     */
    @UniJSMethod
    public void disconnect(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "disconnect--" + params);
        if (callback == null) {
            return;
        }

        // Always reports 200; errors while closing are only logged.
        BlehUtils.getInstance().disConnect();
        callback.invoke(handleRes(200, "断开成功", params));
    }

    @UniJSMethod
    public void bondedDevices(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "bondedDevices--" + params);
        if (callback == null) {
            return;
        }
        // Kept alive for onRequestPermissionsResult. On Android S and above without the permission,
        // the first reply carries an empty list.
        mCallback = callback;

        List<BleInfo> bondedDevices = BlehUtils.getInstance().getBondedDevices();
        // handleRes fills "data" with null; the next line replaces it with the device list. The
        // whole object is kept for the later reply after a permission grant.
        mDevicesData = handleRes(200, "成功", params);
        mDevicesData.put("data", bondedDevices);
        callback.invokeAndKeepAlive(mDevicesData);
    }

    /**
     * 根据传入数据打印，发送到蓝牙里面
     *
     * @param params   参数
     * @param callback 回调
     */
    @UniJSMethod
    public void printData(JSONObject params, UniJSCallback callback) {
        Log.d(TAG, "printData--" + params);

        if (callback == null) {
            return;
        }

        // Always answers once; every failure is turned into a -1 response inside handlePrint.
        callback.invoke(handlePrint(params));

    }

    /**
     * 处理打印内容
     *
     * @param params 参数
     * @return 回调数据
     */
    private JSONObject handlePrint(JSONObject params) {
        JSONObject resp;
        try {
            // getIntValue gives 0 when "command" is missing, which selects the ESC path.
            int printType = params.getIntValue("command");
            String dataString = params.getString("data");
            if (TextUtils.isEmpty(dataString)) {
                return handleRes(-1, "打印内容为空", params);
            }
            // The anonymous TypeReference keeps the generic List<PrintData> type for fastjson.
            // Malformed JSON throws and becomes a -1 response.
            List<PrintData> dataList = JSON.parseObject(dataString, new TypeReference<List<PrintData>>() {
            }.getType());

            if (dataList.isEmpty()) {
                return handleRes(-1, "打印内容为空", params);
            }

            // 1 为CPCL指令，其余为ESC指令
            if (printType == 1) {
                resp = printCPCL(dataList, params);
            } else {
                resp = printPos(dataList, params);
            }
        } catch (Exception e) {
            Log.e(TAG, "打印失败", e);
            resp = handleRes(-1, "打印失败", params);
            // Puts the exception object itself into the response under "error".
            resp.put("error", e);
        }
        return resp;
    }

    /**
     * 打印ESC数据
     *
     * @param dataList 打印的数据集合
     * @param params   参数
     * @return 返回数据
     */
    private JSONObject printPos(List<PrintData> dataList, JSONObject params) {
        PrinterHelper printerHelper = new PrinterHelper();
        EscCommand command = new EscCommand();
        // Resets the printer before any item is encoded.
        command.addInitializePrinter();
        for (PrintData data : dataList) {
            int align = data.getAlign();
            // Here 0 is left, 1 is center and any other value is right, while CPCLCommand.setAlign
            // maps values other than 1 and 2 to left. For example, align 3 prints right-aligned in
            // ESC but left-aligned in CPCL.
            if (align == 0) {
                command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            } else if (align == 1) {
                command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            } else {
                command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
            }
            if (data.isBold()) {
                command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON);
            } else {
                command.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF);
            }
            if (data.isEnlarge()) {
                // Enlarged text doubles only the width; the height stays normal.
                command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2, EscCommand.HEIGHT_ZOOM.MUL_1);
            } else {
                command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            }

            String content = data.getContent();
            if (data.isRqCode()) { // 进行二维码打印
                // A null bitmap drops the item silently, with no text printed in its place.
                Bitmap bitmap = QRCodeUtils.generateBitmap(content, 300, 300);
                if (bitmap != null) {
                    // Forces center for the QR image. This does not leak into later items, because
                    // each item sets its own justification at the top of the loop.
                    command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                    command.addRastBitImage(bitmap, 300, 0);
                }
            } else {
                command.addText(content + "\n");
            }

            int blankRow = data.getBlankRow();
            if (blankRow > 0) {
                // The byte cast wraps counts above 255; for example, 300 becomes 44.
                command.addPrintAndFeedLines((byte) blankRow);
            }
        }
        // Copies the boxed Vector<Byte> into a plain byte array for the socket write.
        Vector<Byte> datas = command.getCommand();
        byte[] bytes = new byte[datas.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = datas.get(i);
        }
        int result = printerHelper.sendData(bytes);
        // PrinterHelper returns 1 only when BlehUtils.writeData succeeded.
        return handleRes(result == 1 ? 200 : -1, result == 1 ? "打印成功" : "打印失败", params);
    }


    /**
     * 打印CPCL数据
     *
     * @param dataList 打印的数据集合
     * @param params   参数
     * @return 返回数据
     */
    private JSONObject printCPCL(List<PrintData> dataList, JSONObject params) {
        // The page height defaults to 1000 unless the params contain "maxHeight".
        int maxHeight = 1000;
        if (params.containsKey("maxHeight")) {
            maxHeight = params.getIntValue("maxHeight");
        }

        PrinterHelper printerHelper = new PrinterHelper();
        CPCLCommand command = new CPCLCommand();
        // The CPCL header must come first, so the builder starts with it.
        StringBuilder cpcl = new StringBuilder(command.setInit(maxHeight));
        for (PrintData data : dataList) {
            // Alignment and bold are repeated for every item, so no setting carries over from the
            // previous item.
            cpcl.append(command.setAlign(data.getAlign()));
            if (data.isBold()) {
                cpcl.append(command.setBold(1));
            } else {
                cpcl.append(command.setBold(0));
            }
            String content = data.getContent();
            // Each item gives its own absolute y position; x is always 0, so horizontal placement
            // comes only from alignment.
            int y = data.getY();

            if (data.isRqCode()) { // 进行二维码打印
                // Centers the QR code, then resets alignment to left for the following lines.
                cpcl.append(command.setAlign(1));
                cpcl.append(command.setQRCode(0, y, content));
                cpcl.append(command.setAlign(0));
            } else {
                if (data.isEnlarge()) {
                    // Enlarged items become setTitle lines, which use a different font and have no
                    // x value.
                    cpcl.append(command.setTitle(y, content));
                } else {
                    cpcl.append(command.setText(0, y, content));
                }
            }
        }

        // The FORM and PRINT lines must come last to close the page.
        cpcl.append(command.setPrint());
        // The string is encoded as GBK inside PrinterHelper before it is written.
        int result = printerHelper.sendData(cpcl.toString());
        return handleRes(result == 1 ? 200 : -1, result == 1 ? "打印成功" : "打印失败", params);
    }


    /**
     * 处理返回数据
     *
     * @param code   错误码
     * @param msg    提示消息
     * @param extend 扩展参数
     * @return 返回数据
     */
    private JSONObject handleRes(int code, String msg, Object extend) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("msg", msg);
        // "data" is always present, set to null; callers that return data overwrite it afterwards.
        data.put("data", null);
        // Echoes the caller's params back so the JS side can match the reply to its request.
        data.put("extend", extend);
        return data;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not checked. Each branch simply repeats the operation, which checks the
        // permission again and asks again if it is still missing.
        if (requestCode == BlehUtils.REQUEST_CODE_ENABLE) { // 获取权限后再请求蓝牙开启
            Log.d(TAG, "开启蓝牙：" + BlehUtils.getInstance().enable());
        } else if (requestCode == BlehUtils.REQUEST_CODE_DISABLE) {
            Log.d(TAG, "关闭蓝牙：" + BlehUtils.getInstance().disable());
        } else if (requestCode == BlehUtils.REQUEST_CODE_SCAN_START) {
            Log.d(TAG, "开始扫描：" + BlehUtils.getInstance().startDiscovery());
        } else if (requestCode == BlehUtils.REQUEST_CODE_SCAN_CANCEL) {
            Log.d(TAG, "取消扫描：" + BlehUtils.getInstance().cancelDiscovery());
        } else if (requestCode == BlehUtils.REQUEST_CODE_CONNECT) {
            // Runs only if connect already stored an address; the outcome is only logged, not sent
            // to JS.
            if (!TextUtils.isEmpty(mAddress)) {
                Log.d(TAG, "连接蓝牙：" + BlehUtils.getInstance().connect(mAddress));
            }
        } else if (requestCode == BlehUtils.REQUEST_CODE_DEVICES) {
            // Reads the list again now that the permission may have been granted.
            List<BleInfo> bondedDevices = BlehUtils.getInstance().getBondedDevices();
            Log.d(TAG, "已配对设备：" + bondedDevices);
            if (mCallback != null) {
                // Reuses the callback and response saved by bondedDevices, so that caller is
                // invoked a second time with the refreshed list, which releases the callback.
                mDevicesData.put("data", bondedDevices);
                mCallback.invoke(mDevicesData);
            }
        }
    }
}
