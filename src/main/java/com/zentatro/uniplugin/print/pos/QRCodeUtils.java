/*
 * Turns text into a QR bitmap of the requested size, with black modules on white, encoding the
 * content as UTF-8. Callers get null instead of an exception when the content is null or empty, or
 * when ZXing cannot encode it.
 */
package com.zentatro.uniplugin.print.pos;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/**
 * <p>
 * 描            述：二维码生成工具类
 */
public class QRCodeUtils {

    private static final String TAG = "===QRCodeUtils::";

    /**
     * 生成二维码图片
     *
     * @param content 二维码内容
     * @param width   宽度
     * @param height  高度
     * @return 二维码图片，内容为空或无法编码时为 null
     */
    public static Bitmap generateBitmap(String content, int width, int height) {
        // Null or empty content returns before any encoding; the ESC/POS print test expects such a
        // QR item to print nothing.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            // The pixels are stored row by row, so with width 300 the pixel at x 5, y 2 sits at
            // index 2 * 300 + 5 = 605.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // A stride equal to width matches the row-by-row layout of the array filled above.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "二维码生成失败", e);
            return null;
        }
    }
}
