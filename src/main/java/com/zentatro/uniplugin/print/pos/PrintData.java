/*
 * Holds one item of a print job, parsed from the data array of printData. The same fields serve
 * both print commands. The tests fill y only for a CPCL label, where it becomes the item's
 * vertical coordinate. blankRow is the number of lines fed after an ESC/POS item, so blankRow 2
 * ends the item with ESC d 2.
 */
package com.zentatro.uniplugin.print.pos;

/**
 * <p>
 * 描            述：打印内容，由 printData 的 data（JSON 数组）逐项解析而来
 */
public class PrintData {

    /**
     * 打印文本，二维码时为二维码内容
     */
    private String content;
    /**
     * 对齐方式
     */
    private int align;
    /**
     * 是否加粗
     */
    private boolean bold;
    /**
     * 是否放大
     */
    private boolean enlarge;
    /**
     * 是否打印二维码
     */
    private boolean rqCode;
    /**
     * 之后走纸的空行数
     */
    private int blankRow;
    /**
     * CPCL 纵坐标
     */
    private int y;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The tests expect align 1 to give CENTER and align 2 to give RIGHT in a CPCL label, and align
     * 5 to send ESC/POS justification byte 2.
     */
    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isEnlarge() {
        return enlarge;
    }

    public void setEnlarge(boolean enlarge) {
        this.enlarge = enlarge;
    }

    public boolean isRqCode() {
        return rqCode;
    }

    public void setRqCode(boolean rqCode) {
        this.rqCode = rqCode;
    }

    public int getBlankRow() {
        return blankRow;
    }

    public void setBlankRow(int blankRow) {
        this.blankRow = blankRow;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
