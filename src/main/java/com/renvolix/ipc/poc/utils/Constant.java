package com.renvolix.ipc.poc.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

/**
 * Constant variables
 */
public class Constant {

    /**
     * IntentService broadcast actions. Senders and receivers must use identical strings.
     **/
    public static final String ACTION_STARTED = "Action_Service_Started";
    public static final String ACTION_STOPPED = "Action_Service_Stopped";
    public static final String ACTION_RECV_MSG = "Action_Service_Receive_Message";
    public static final String ACTION_STATE = "Action_Notify_Service_State";

    /**
     * intent option
     **/
    public static final String EXT_OPT = "service_execute_option";

    /**
     * service execute options. Each option value is sent under EXT_OPT and must stay distinct
     * from the others in this group. The service's replies carry the same values as INTENT_TYPE.
     **/
    public static final int OPT_START = 0x00;
    public static final int OPT_SCAN = 0x01;
    public static final int OPT_MODE = 0x02;
    public static final int OPT_ENABLE = 0x03;
    public static final int OPT_DIMMING = 0x04;
    public static final int OPT_SENSOR_GET = 0x05;
    public static final int OPT_SENSOR_SET = 0x06;
    public static final int OPT_SCAN_END = 0x07;
    public static final int OPT_CLOSE = 0x08;
    public static final int OPT_CHANNEL = 0x09;
    public static final int OPT_PING = 0x0A;
    public static final int OPT_BLINK = 0x0B;

    /**
     * intent extra keys. Changing one breaks every reader that still uses the old key.
     **/
    public static final String EXT_ADDR = "service_command_address";
    public static final String EXT_NODE = "intent_extra_node";
    public static final String EXT_MSG = "Intent_Message";
    public static final String EXT_ENABLE = "service_command_sensor_enable";
    public static final String EXT_SENSOR = "service_command_sensor_sensor_value";
    public static final String EXT_ON = "service_command_sensor_on_value";
    public static final String EXT_OFF = "service_command_sensor_off_value";
    public static final String EXT_MODE = "service_command_mode";
    public static final String EXT_DIMMING = "service_command_dimming";
    public static final String EXT_CHANNEL = "service_command_channel";

    /**
     * Intent type
     **/
    public static final String INTENT_TYPE = "Intent_message_type";

    /**
     * GUI test flag
     **/
    public static final boolean isGUITest = false;

    /**
     * waiting response time
     **/
    public static int WAITING_TIME = 1000;

    /**
     * message loop type. These are numbered separately from OPT_ values. 0x05 is a sensor get in
     * both groups, but 0x07 is OPT_SCAN_END and T_DIMMING.
     **/
    public static final int T_SCAN_CLEAR = 0x00;
    public static final int T_SCAN_START = 0x01;
    public static final int T_SCAN_SET = 0x02;
    public static final int T_CHANGE_MODE = 0x03;
    public static final int T_SENSOR_ENABLE = 0x04;
    public static final int T_SENSOR_GET = 0x05;
    public static final int T_SENSOR_SET = 0x06;
    public static final int T_DIMMING = 0x07;
    public static final int T_CHANNEL = 0x08;
    public static final int T_PING = 0x09;
    public static final int T_BLINK = 0x0A;

    /**
     * get the external cache directory of the application
     *
     * @param context context
     * @return external cache directory path ending with "/"
     */
    public static String getRootPath(Context context) {
        // The path starts empty, so the cache directory is always looked up.
        String path = "";
        if (TextUtils.isEmpty(path)) {
            // A trailing "/" is added so callers can append file names directly. Without external
            // storage the internal cache directory is used.
            File dir = context.getExternalCacheDir();
            path = (dir != null ? dir : context.getCacheDir()).getPath() + "/";
        }
        return path;
    }
}
