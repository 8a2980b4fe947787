/*
 * Serializable bean describing one node: its name and address, channel and zone, link quality,
 * version, remarks, mode, sensor and dimming settings, plus two UI flags. NodeListAdapter reads it
 * to draw a list row, showing an lqi of -1 as the lowest signal icon and a zone of -1 as "*", and
 * colouring the mode button differently when mode and chanedMode disagree. Every field has a plain
 * getter and setter with no validation, so any int value is accepted.
 */
package com.renvolix.ipc.poc.data;

import java.io.Serializable;

public class Node implements Serializable
{
    /**
     * Values compared against mode and chanedMode; the adapter labels a row "Disable" only when
     * chanedMode equals MODE_ON.
     */
    public static final int MODE_ON = 4;
    public static final int MODE_SENSOR = 6;

    public static final int SENSOR_DISABLE = 0;
    public static final int SENSOR_ENABLE = 1;

    private String  name;
    private String  address;
    private int  channel;
    private int  zone;
    /**
     * -1 is the unset default; the adapter maps it, and any value up to 40, to the lowest signal
     * icon.
     */
    private int     lqi = -1;
    private String  ver;
    private String  remarks;
    /**
     * mode and chanedMode both start at MODE_ON, so a fresh node shows in the list with the
     * matching colour; the adapter compares the two on every redraw.
     */
    private int     mode = MODE_ON;
    private int     chanedMode = MODE_ON;
    private int     sensorEnable = SENSOR_DISABLE; //0: Disable, 1:Enable

    private int     dimming;
    private int     on;
    /**
     * on_set and off_set start true while on and off start at 0.
     */
    private boolean  on_set = true;
    private int     off;
    private boolean  off_set = true;

    /**
     * -1 is the default until a sensor value is assigned.
     */
    private int     sensor = -1;

    /**
     * selected drives the highlighted row background in NodeListAdapter; settled starts false.
     */
    private boolean selected;
    private boolean settled = false;

    public Node()
    {
    }
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public int getLqi() {
        return lqi;
    }

    public void setLqi(int lqi) {
        this.lqi = lqi;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getChanedMode() { return chanedMode; }

    public void setChanedMode(int chanedMode) { this.chanedMode = chanedMode; }

    public int getSensorEnable() {
        return sensorEnable;
    }

    public void setSensorEnable(int sensorEnable) {
        this.sensorEnable = sensorEnable;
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

    public boolean isOn_set() {
        return on_set;
    }

    public void setOn_set(boolean on_set) {
        this.on_set = on_set;
    }

    public int getOff() {
        return off;
    }

    public void setOff(int off) {
        this.off = off;
    }

    public boolean isOff_set() {
        return off_set;
    }

    public void setOff_set(boolean off_set) {
        this.off_set = off_set;
    }

    public int getSensor() {
        return sensor;
    }

    public void setSensor(int sensor) {
        this.sensor = sensor;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    @Override
    public String toString() {
        // Omits name, channel, chanedMode, on_set, off_set and settled, so two nodes differing
        // only in those print identically; lqi is quoted even though it is an int.
        return "Node{" +
                "address='" + address + '\'' +
                ", lqi='" + lqi + '\'' +
                ", ver='" + ver + '\'' +
                ", remarks='" + remarks + '\'' +
                ", zone=" + zone +
                ", mode=" + mode +
                ", sensorEnable=" + sensorEnable +
                ", dimming=" + dimming +
                ", on=" + on +
                ", off=" + off +
                ", sensor=" + sensor +
                ", selected=" + selected +
                '}';
    }
}
