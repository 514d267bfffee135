/*
 * Builds CPCL label commands as text lines ending in CRLF, which the caller concatenates. setInit
 * must come first, carrying the page height, then the alignment, bold, text and QR lines, and
 * finally setPrint.
 */
package com.zentatro.uniplugin.print.pos;

/**
 * <p>
 * 描            述：CPCL打印指令
 */
public class CPCLCommand {

    private static final String LAN_ENCODE = "gb2312";

    public String setInit(int pageHeight) {
        String cmd = "! 5 200 200 " + pageHeight + " 1\r\n";
        // The page width is fixed here; it does not come from the caller.
        cmd += "PAGE-WIDTH 560\r\n";
        return cmd;
    }

    public String setBold(int width) {
        return "SETBOLD " + width + "\r\n";
    }

    public String setAlign(int align) {
        String cmd;
        // Maps 1 to center and 2 to right; every other value, including 0 and 3, gives left.
        if (align == 1) {
            cmd = "CENTER";
        } else if (align == 2) {
            cmd = "RIGHT";
        } else {
            cmd = "LEFT";
        }
        return cmd + "\r\n";
    }


    public String setTitle(int y, String content) {
        // Takes no x value, so the title's horizontal position comes only from the current
        // alignment.
        return "T 55 3 0 " + y + " " + content + "\r\n";
    }

    public String setText(int x, int y, String content) {
        return "T 8 0 " + x + " " + y + " " + content + "\r\n";
    }


    public String setQRCode(int x, int y, String content) {
        // Places the content after "MA," and closes the QR block with ENDQR.
        return "B QR " + x + " " + y + " M 2 U 4\r\n" + "MA," + content + "\r\n" + "ENDQR\r\n";
    }

    public String setPrint() {
        // Closes the label and prints it; nothing after this belongs to the page.
        return "FORM\r\n" +
                "PRINT\r\n";
    }


}
