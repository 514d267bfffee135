package com.zentatro.uniplugin.print.pos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class PrinterHelper {
    private static final String LAN_ENCODE = "GBK";

    private static final String TAG = "===PrinterHelp::";


    /**
     * 发送字节码到打印机中
     *
     * @param data 打印指令
     * @return 是否发送成功
     */
    public int sendData(String data) {
        // CPCL text is encoded as GBK before sending, so Chinese characters go out as two bytes
        // each.
        byte[] bytes = data.getBytes(Charset.forName(LAN_ENCODE));
        return sendData(bytes);
    }

    /**
     * 发送字节码到打印机中
     *
     * @param data 打印指令
     * @return 是否发送成功
     */
    public int sendData(byte[] data) {
        boolean success = BlehUtils.getInstance().writeData(data);
        // 1 on success and -1 otherwise. Callers turn this into 200/-1.
        return success ? 1 : -1;
    }


    public int sendData(String cmd, String id, String logoBase64, int width) throws Exception {
        // 图片解码处理
        Bitmap bitmap = getBitmap(logoBase64);
        return sendData(cmd, id, bitmap, width);
    }


    /**
     * 预留接口，当前不发送数据，直接返回成功
     *
     * @param cmd      打印指令
     * @param id       标识
     * @param logoBmap logo
     * @return 固定返回1
     */
    public int sendData(String cmd, String id, Bitmap logoBmap, int width) throws Exception {

        // Sends nothing and always returns 1, so the logo overloads report success for any input.
        return 1;
    }

    /**
     * 将输入流转化为字节数组
     *
     * @param ins 资源
     * @return 字节数组
     * @throws IOException 流异常
     */
    public byte[] insToByte(InputStream ins) throws IOException {
        try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream()) {
            int num;
            // Reads one byte at a time until -1. ins is left open for the caller.
            while ((num = ins.read()) != -1) {
                byteOut.write(num);
            }
            return byteOut.toByteArray();
        }
    }


    /**
     * base64转化为Bitmap
     *
     * @param base64 二进制
     * @return Bitmap对象
     */
    private Bitmap getBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
