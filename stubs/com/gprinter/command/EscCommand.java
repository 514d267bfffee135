package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Stand-in for the printer maker's ESC/POS SDK, which no registry serves: it builds the ESC/POS
 * bytes of the commands that the plug-in calls and returns them from getCommand().
 */
public class EscCommand {

    /**
     * The printer's Chinese code page.
     */
    private static final Charset CHARSET = Charset.forName("GBK");

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);

        private final int value;

        JUSTIFICATION(int value) {
            this.value = value;
        }
    }

    public enum ENABLE {
        OFF(0), ON(1);

        private final int value;

        ENABLE(int value) {
            this.value = value;
        }
    }

    /**
     * Width magnification, in the high nibble of GS !.
     */
    public enum WIDTH_ZOOM {
        MUL_1(0x00), MUL_2(0x10);

        private final int value;

        WIDTH_ZOOM(int value) {
            this.value = value;
        }
    }

    /**
     * Height magnification, in the low nibble of GS !.
     */
    public enum HEIGHT_ZOOM {
        MUL_1(0x00);

        private final int value;

        HEIGHT_ZOOM(int value) {
            this.value = value;
        }
    }

    private final Vector<Byte> mCommand = new Vector<>();

    /**
     * ESC @
     */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /**
     * ESC a n
     */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.value);
    }

    /**
     * ESC E n
     */
    public void addTurnEmphasizedModeOnOrOff(ENABLE enable) {
        add(0x1B, 0x45, enable.value);
    }

    /**
     * GS ! n
     */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1D, 0x21, width.value | height.value);
    }

    public void addText(String text) {
        for (byte b : text.getBytes(CHARSET)) {
            mCommand.add(b);
        }
    }

    /**
     * GS v 0 m xL xH yL yH d1...dk: the bitmap scaled to width dots, one bit a dot, set where the
     * pixel is dark.
     */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        int bytesPerRow = (width + 7) / 8;
        add(0x1D, 0x76, 0x30, mode, bytesPerRow, bytesPerRow >> 8, height, height >> 8);
        for (int y = 0; y < height; y++) {
            int sourceY = y * bitmap.getHeight() / height;
            for (int column = 0; column < bytesPerRow; column++) {
                int dots = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = column * 8 + bit;
                    if (x < width && isDark(bitmap.getPixel(x * bitmap.getWidth() / width, sourceY))) {
                        dots |= 0x80 >> bit;
                    }
                }
                mCommand.add((byte) dots);
            }
        }
    }

    /**
     * ESC d n
     */
    public void addPrintAndFeedLines(byte lines) {
        add(0x1B, 0x64, lines);
    }

    public Vector<Byte> getCommand() {
        return mCommand;
    }

    private static boolean isDark(int color) {
        int alpha = color >>> 24;
        int luminance = (((color >> 16) & 0xFF) * 299 + ((color >> 8) & 0xFF) * 587 + (color & 0xFF) * 114) / 1000;
        return alpha >= 128 && luminance < 128;
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            mCommand.add((byte) b);
        }
    }
}
