/*
 * Holds one entry of the paired-device list: a name, an address and a flag that the tests expect
 * to be true for a bonded printer and false for one still bonding.
 */
package com.zentatro.uniplugin.print.pos;

/**
 * <p>
 * 描            述：已配对蓝牙设备信息
 */
public class BleInfo {

    /**
     * 设备名称
     */
    private String name;
    /**
     * 设备地址
     */
    private String address;
    /**
     * 是否已配对
     */
    private boolean connect;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }
}
