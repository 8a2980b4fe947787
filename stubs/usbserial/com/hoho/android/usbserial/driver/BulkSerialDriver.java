/*
 * Stand-in for the USB serial library (not served by any registry here): only the members the
 * app calls, written for this project. See README.md.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A device with one serial port on a bulk IN/OUT interface. The line is set with the CDC
 * SET_LINE_CODING control request.
 */
public class BulkSerialDriver implements UsbSerialDriver {

    private static final int SET_LINE_CODING = 0x20;
    private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
    private static final int CONTROL_TIMEOUT = 1000;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new Port();

    public BulkSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    /** The first interface with both a bulk IN and a bulk OUT endpoint, or null. */
    static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (findBulk(intf, UsbConstants.USB_DIR_IN) != null && findBulk(intf, UsbConstants.USB_DIR_OUT) != null) {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulk(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    private class Port implements UsbSerialPort {

        private UsbDeviceConnection mConnection;
        private UsbInterface mInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public UsbSerialDriver getDriver() {
            return BulkSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already opened");
            }
            UsbInterface intf = findDataInterface(mDevice);
            if (intf == null || !connection.claimInterface(intf, true)) {
                throw new IOException("Could not claim data interface");
            }
            mConnection = connection;
            mInterface = intf;
            mReadEndpoint = findBulk(intf, UsbConstants.USB_DIR_IN);
            mWriteEndpoint = findBulk(intf, UsbConstants.USB_DIR_OUT);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            // baud rate (little-endian), stop bits (0: 1, 1: 1.5, 2: 2), parity, data bits
            byte stopBitsCode = (byte) (stopBits == 2 ? 2 : 0);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stopBitsCode, (byte) parity, (byte) dataBits};
            int result = mConnection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
                    mInterface.getId(), coding, coding.length, CONTROL_TIMEOUT);
            if (result < 0) {
                throw new IOException("Setting line coding failed: " + result);
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            checkOpen();
            int n = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
            // A negative transfer result, whether from a timeout or a failure, becomes 0 here; the
            // library's port can instead throw IOException when the connection is lost.
            return Math.max(n, 0);
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            checkOpen();
            int offset = 0;
            while (offset < src.length) {
                int n = mConnection.bulkTransfer(mWriteEndpoint, src, offset, src.length - offset, timeout);
                if (n <= 0) {
                    throw new IOException("Write failed at " + offset + " of " + src.length);
                }
                offset += n;
            }
        }

        @Override
        public void close() throws IOException {
            checkOpen();
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
        }
    }
}
