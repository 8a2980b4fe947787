/*
 * Stand-in for the ZigBee coordinator dongle (a device): a Robolectric shadow of
 * UsbDeviceConnection, installed for every Robolectric run by robolectric.properties, that plays
 * the far end of the USB cable. It keeps a table of nodes, reads the frames the app writes to the
 * bulk OUT endpoint and queues its answers, computed from each frame and the table, for the bulk
 * IN endpoint. Frame layout: see com.renvolix.ipc.poc.utils.NetworkUtil. See README.md.
 */
package zigbee;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class DongleShadow extends ShadowUsbDeviceConnection {

    /** One lighting node in the dongle's network. */
    public static class Node {
        public final byte[] address;
        public final int channel;
        public int zone = -1;
        public int verMajor = 1;
        public int verMinor = 0;
        public String remarks;
        public int lqi = 100;
        public int mode = 4;
        public int enable;
        public int on = 20;
        public int off = 50;
        public int sensor = 30;
        public int dimming;
        public int blinks;
        boolean confirmed;

        /** address as "01.02.03.04.05.06"; remarks 15 characters */
        public Node(String address, int channel, String remarks) {
            String[] octets = address.split("\\.");
            this.address = new byte[6];
            for (int i = 0; i < 6; i++) {
                this.address[i] = (byte) Integer.parseInt(octets[i], 16);
            }
            this.channel = channel;
            this.remarks = remarks;
        }
    }

    private static final Object LOCK = new Object();
    private static final List<Node> nodes = new ArrayList<>();
    /** every frame the app wrote, in order */
    private static final List<byte[]> frames = new ArrayList<>();
    private static final ByteArrayOutputStream toApp = new ByteArrayOutputStream();
    private static byte[] fromApp = new byte[0];
    private static int channel;
    private static String line;
    private static boolean claimed;
    /** most bytes one bulk IN transfer returns */
    private static int maxTransfer;
    private static long activity;

    /** Forgets all state and takes a new node table. */
    public static void reset(Node... table) {
        synchronized (LOCK) {
            nodes.clear();
            nodes.addAll(Arrays.asList(table));
            frames.clear();
            toApp.reset();
            fromApp = new byte[0];
            channel = 0;
            line = null;
            claimed = false;
            maxTransfer = Integer.MAX_VALUE;
        }
    }

    public static List<byte[]> frames() {
        synchronized (LOCK) {
            return new ArrayList<>(frames);
        }
    }

    /** channel set by the last channel frame */
    public static int channel() {
        synchronized (LOCK) {
            return channel;
        }
    }

    /** "115200 8N1" once the app has set the line */
    public static String line() {
        synchronized (LOCK) {
            return line;
        }
    }

    /** true while the app holds the data interface */
    public static boolean claimed() {
        synchronized (LOCK) {
            return claimed;
        }
    }

    public static void setMaxTransfer(int bytes) {
        synchronized (LOCK) {
            maxTransfer = bytes;
        }
    }

    /** grows with every frame read and every answer sent */
    public static long activity() {
        synchronized (LOCK) {
            return activity + toApp.size();
        }
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        synchronized (LOCK) {
            claimed = true;
        }
        // Always reports success and ignores intf and force in this stub; Android's claimInterface
        // returns false when the interface cannot be claimed.
        return true;
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface intf) {
        synchronized (LOCK) {
            claimed = false;
        }
        return true;
    }

    /** CDC SET_LINE_CODING */
    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (request == 0x20 && length >= 7) {
            synchronized (LOCK) {
                int baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
                line = baudRate + " " + buffer[6] + "NOE".charAt(buffer[5]) + (buffer[4] == 2 ? 2 : 1);
            }
        }
        // Returns length for every request, including requests other than 0x20 and ones with a
        // buffer shorter than 7; Android returns the number of bytes transferred or a negative
        // value on failure.
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (LOCK) {
            // An OUT transfer here takes all bytes at once, ignores timeout and never fails; on
            // Android bulkTransfer can return a negative value when the transfer fails.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                receive(Arrays.copyOfRange(buffer, offset, offset + length));
                LOCK.notifyAll();
                return length;
            }
            if (toApp.size() == 0) {
                try {
                    LOCK.wait(timeout);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (toApp.size() == 0) {
                return -1; // timeout
            }
            byte[] pending = toApp.toByteArray();
            int n = Math.min(Math.min(length, maxTransfer), pending.length);
            System.arraycopy(pending, 0, buffer, offset, n);
            toApp.reset();
            toApp.write(pending, n, pending.length - n);
            activity += n;
            return n;
        }
    }

    /** Joins the bytes to what came before and handles each whole frame. */
    private static void receive(byte[] data) {
        byte[] all = Arrays.copyOf(fromApp, fromApp.length + data.length);
        System.arraycopy(data, 0, all, fromApp.length, data.length);
        int start = 0;
        while (all.length - start >= 4) {
            int length = all[start] == (byte) 0xAA ? (all[start + 1] & 0xFF) + 4 : (all[start + 3] & 0xFF) + 8;
            if (all.length - start < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(all, start, start + length);
            frames.add(frame);
            activity++;
            handle(frame);
            start += length;
        }
        fromApp = Arrays.copyOfRange(all, start, all.length);
    }

    private static void handle(byte[] f) {
        if (f[0] == (byte) 0xAA) {
            if (f[4] == (byte) 0x80) { // ping
                for (Node node : nodes) {
                    if (node.channel == channel) {
                        send(pingReply(node));
                    }
                }
            }
            return;
        }
        int code = f[18] & 0xFF;
        int channelByte = f[23] & 0xFF;
        send(ack());
        switch (code) {
            case 0x05: // channel
                channel = channelByte - 149;
                break;
            case 0x01: // scan clear
                for (Node node : nodes) {
                    node.confirmed = false;
                }
                break;
            case 0x02: // scan start
                for (Node node : nodes) {
                    if (node.channel == channelByte - 229 && !node.confirmed) {
                        send(announce(node, f[23]));
                    }
                }
                break;
            case 0x03: // scan set: [24] count, then two address tails each
                for (int i = 0; i < f[24]; i++) {
                    for (Node node : nodes) {
                        if (node.channel == channelByte - 213 && node.address[4] == f[25 + 2 * i] && node.address[5] == f[26 + 2 * i]) {
                            node.confirmed = true;
                        }
                    }
                }
                break;
            case 0x1E: { // blink
                Node node = find(f, -1);
                if (node != null) {
                    node.blinks++;
                }
                break;
            }
            default: {
                Node node = find(f, channelByte - 149);
                if (node != null) {
                    answer(node, code, f);
                }
                break;
            }
        }
    }

    /** The node addressed by [5..10]; with channel >= 0 only if it is on that channel. */
    private static Node find(byte[] f, int channel) {
        for (Node node : nodes) {
            if (Arrays.equals(node.address, Arrays.copyOfRange(f, 5, 11)) && (channel < 0 || node.channel == channel)) {
                return node;
            }
        }
        return null;
    }

    private static void answer(Node node, int code, byte[] f) {
        switch (code) {
            case 0x13: // mode
                node.mode = f[25];
                send(reply(node, 0x93, f[23], 0, node.mode));
                break;
            case 0x23: // sensor enable or sensor set
                if (f[24] == 0x25) {
                    node.enable = f[25];
                    send(reply(node, 0xA3, f[23], 0xA5, node.enable, 0, 0));
                } else {
                    node.on = f[25] & 0xFF;
                    node.off = f[26] & 0xFF;
                    send(reply(node, 0xA3, f[23], 0, node.on, node.off, node.sensor));
                }
                break;
            case 0x22: // sensor get
                send(reply(node, 0xA2, f[23], 0, node.on, node.off, node.sensor));
                break;
            case 0x1F: // dimming
                node.dimming = f[25] & 0xFF;
                send(reply(node, 0x9F, f[23], 0, node.dimming));
                break;
            default:
                break;
        }
    }

    private static byte[] reply(Node node, int code, byte channelByte, int... args) {
        byte[] r = new byte[24 + args.length];
        r[0] = 0x55;
        r[3] = (byte) (r.length - 8);
        System.arraycopy(node.address, 0, r, 5, 6);
        r[18] = (byte) code;
        r[22] = (byte) node.zone;
        r[23] = channelByte;
        for (int i = 0; i < args.length; i++) {
            r[24 + i] = (byte) args[i];
        }
        return r;
    }

    private static byte[] announce(Node node, byte channelByte) {
        byte[] r = Arrays.copyOf(reply(node, 0xA4, channelByte), 50);
        r[3] = (byte) (r.length - 8);
        r[33] = (byte) node.verMajor;
        r[34] = (byte) node.verMinor;
        putRemarks(node, r, 35);
        return r;
    }

    private static byte[] pingReply(Node node) {
        byte[] r = new byte[58];
        r[0] = (byte) 0xAA;
        r[1] = (byte) (r.length - 4);
        r[4] = (byte) 0x80;
        r[29] = (byte) node.lqi;
        r[32] = (byte) 0x80;
        for (int i = 0; i < 6; i++) {
            r[33 + i] = node.address[5 - i];
        }
        r[41] = (byte) node.verMajor;
        r[42] = (byte) node.verMinor;
        putRemarks(node, r, 43);
        return r;
    }

    private static byte[] ack() {
        byte[] r = new byte[10];
        r[0] = (byte) 0xAA;
        r[1] = (byte) (r.length - 4);
        r[4] = 0x11;
        return r;
    }

    private static void putRemarks(Node node, byte[] r, int at) {
        for (int i = 0; i < 15; i++) {
            r[at + i] = (byte) (i < node.remarks.length() ? node.remarks.charAt(i) : ' ');
        }
    }

    private static void send(byte[] frame) {
        toApp.write(frame, 0, frame.length);
    }
}
