package com.renvolix.ipc.poc.utils;

/**
 * Builds the command frames that UpdateService writes to the dongle.
 *
 * Command frame, requests and the replies that UpdateService.ReceiveTask parses:
 *   [0] 0x55 (never 0xAA), [1], [2] 0, [3] frame length - 8, [4] 0,
 *   [5..10] node address, first octet first (0 for frames to the dongle itself), [11..17] 0,
 *   [18] code, [19..21] 0, [22] zone (replies), [23] channel byte as UpdateService gives it,
 *   [24..] arguments.
 *   code  request                                   reply
 *   0x01  scan clear                                 ACK
 *   0x02  scan start                                 0xA4 for each node: [22] zone, [33], [34] version, [35..49] remarks
 *   0x03  scan set: [24] count, [25..] count address tails (the last two octets)   ACK
 *   0x05  channel                                    ACK
 *   0x1E  blink                                      ACK
 *   0x13  mode: [24] 0, [25] mode                    0x93: [25] mode
 *   0x23  sensor enable: [24] 0x25, [25] enable      0xA3: [24] 0xA5, [25] enable
 *   0x23  sensor set: [24] 0, [25] on, [26] off      0xA3: [24] 0, [25] on, [26] off, [27] sensor
 *   0x22  sensor get                                 0xA2: [25] on, [26] off, [27] sensor
 *   0x1F  dimming: [24] 0, [25] dimming              0x9F: [25] dimming
 * Short frame: [0] 0xAA, [1] frame length - 4, [2], [3] 0, [4] code.
 *   0x80  ping, 10 bytes                             for each node of the channel, 58 bytes: [4] 0x80, [29] LQI,
 *                                                    [32] 0x80, [33..38] address last octet first,
 *                                                    [41], [42] version, [43..57] remarks
 *   0x11  ACK, 10 bytes
 */
public class NetworkUtil {

    private static final byte START = (byte) 0x55;
    private static final byte START_SHORT = (byte) 0xAA;

    private static final byte CODE_SCAN_CLEAR = 0x01;
    private static final byte CODE_SCAN_START = 0x02;
    private static final byte CODE_SCAN_SET = 0x03;
    private static final byte CODE_CHANNEL = 0x05;
    private static final byte CODE_MODE = 0x13;
    private static final byte CODE_BLINK = 0x1E;
    private static final byte CODE_DIMMING = 0x1F;
    private static final byte CODE_SENSOR_GET = 0x22;
    private static final byte CODE_SENSOR = 0x23;
    private static final byte SUB_SENSOR_ENABLE = 0x25;
    private static final byte CODE_PING = (byte) 0x80;

    public static byte[] convertChannelScanClear(byte channel) {
        return frame(CODE_SCAN_CLEAR, null, channel);
    }

    public static byte[] convertChannelScanStart(byte channel) {
        return frame(CODE_SCAN_START, null, channel);
    }

    /** addresses holds count address tails, two bytes each */
    public static byte[] convertChannelScanSet(byte count, byte[] addresses, byte channel) {
        byte[] args = new byte[1 + addresses.length];
        args[0] = count;
        System.arraycopy(addresses, 0, args, 1, addresses.length);
        return frame(CODE_SCAN_SET, null, channel, args);
    }

    public static byte[] convertChangeMode(byte[] address, byte channel, byte mode) {
        return frame(CODE_MODE, address, channel, (byte) 0, mode);
    }

    public static byte[] convertSensorEnable(byte[] address, byte channel, byte enable) {
        return frame(CODE_SENSOR, address, channel, SUB_SENSOR_ENABLE, enable);
    }

    public static byte[] convertSensorGet(byte[] address, byte channel) {
        return frame(CODE_SENSOR_GET, address, channel);
    }

    public static byte[] convertSensorSet(byte[] address, byte channel, byte on, byte off) {
        return frame(CODE_SENSOR, address, channel, (byte) 0, on, off);
    }

    public static byte[] convertDimming(byte[] address, byte channel, byte dimming) {
        return frame(CODE_DIMMING, address, channel, (byte) 0, dimming);
    }

    public static byte[] convertBlink(byte[] address) {
        return frame(CODE_BLINK, address, (byte) 0);
    }

    public static byte[] convertChannel(byte channel) {
        return frame(CODE_CHANNEL, null, channel);
    }

    public static byte[] convertPing() {
        byte[] msg = new byte[10];
        msg[0] = START_SHORT;
        msg[1] = (byte) (msg.length - 4);
        msg[4] = CODE_PING;
        return msg;
    }

    private static byte[] frame(byte code, byte[] address, byte channel, byte... args) {
        byte[] msg = new byte[24 + args.length];
        msg[0] = START;
        msg[3] = (byte) (msg.length - 8);
        if (address != null) {
            System.arraycopy(address, 0, msg, 5, 6);
        }
        msg[18] = code;
        msg[23] = channel;
        System.arraycopy(args, 0, msg, 24, args.length);
        return msg;
    }
}
