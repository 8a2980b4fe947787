/*
 * Holds one request as a mutable value with a getter and a setter per field and no checks. Int
 * fields stay 0 and address stays null until they are set. Which of the fields are read depends on
 * type.
 */
package com.renvolix.ipc.poc.data;

/**
 * One queued request for UpdateService's sender thread. type is one of Constant's T_ values; the
 * other fields are what that request needs.
 */
public class Command
{
    /**
     * Decides which of the other fields matter for this request.
     */
    private int     type;
    private int     channel;
    /**
     * Node address as text, null until set.
     */
    private String  address;
    private int     mode;
    private int     enable;
    /**
     * mode, enable, dimming, on and off match the arguments of NetworkUtil's frame builders of the
     * same names.
     */
    private int     dimming;
    private int     on;
    private int     off;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getDimming() {
        return dimming;
    }

    public void setDimming(int dimming) {
        this.dimming = dimming;
    }

    public int getOn() {
        return on;
    }

    public void setOn(int on) {
        this.on = on;
    }

    public int getOff() {
        return off;
    }

    public void setOff(int off) {
        this.off = off;
    }
}
