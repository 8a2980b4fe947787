/*
 * Discovers and configures wireless nodes through a USB serial dongle. User actions become Intents
 * carrying a "service_execute_option" code and are passed to UpdateService, and its replies come
 * back as broadcasts that MainBroadcastReceiver applies to arrayNodes and the views. The listed
 * nodes are merged by address into arrayBackupNodes, which is saved as JSON on pause and reloaded
 * on resume, so names, modes, dimming and sensor thresholds can be put back onto nodes found by
 * later scans. A progress dialog covers pending requests and is closed by the matching reply or by
 * a handler timeout. With the "All" channel, a scan walks channels 11 to 25, driven by scan-end
 * broadcasts.
 */
package com.renvolix.ipc.poc.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.data.BackUp;
import com.renvolix.ipc.poc.data.Node;
import com.renvolix.ipc.poc.service.UpdateService;
import com.renvolix.ipc.poc.ui.adapter.NodeListAdapter;
import com.renvolix.ipc.poc.ui.dialog.EditNameDialog;
import com.renvolix.ipc.poc.utils.Constant;
import com.renvolix.ipc.poc.utils.DropdownView;
import com.renvolix.ipc.poc.utils.PrefUtil;
import com.renvolix.ipc.poc.utils.StringUtil;
import com.renvolix.ipc.poc.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
	private String TAG = MainActivity.class.getSimpleName();
	@BindView(R.id.list_node) ListView list_node;
	@BindView(R.id.seekbar_dimming) SeekBar seekbar_dimming;
	@BindView(R.id.layout_sensor) LinearLayout layout_sensor;
	@BindView(R.id.layout_channel) RelativeLayout layout_channel;
	@BindView(R.id.tv_channel) TextView tv_channel;
	@BindView(R.id.tv_sensor_enable) TextView tv_sensor_enable;
	@BindView(R.id.tv_sensor_on) TextView tv_sensor_on;
	@BindView(R.id.tv_sensor_off) TextView tv_sensor_off;
	@BindView(R.id.txt_sensor) TextView txt_sensor;
	@BindView(R.id.layout_sensor_select) LinearLayout layout_sensor_select;
	@BindView(R.id.btn_mode_apply) TextView btn_mode_apply;
	@BindView(R.id.txt_dimming) TextView txt_dimming;
	@BindView(R.id.txt_mode) TextView txt_mode;

	private Context mContext;
	private ProgressDialog mProgressDialog;
	private BroadcastReceiver mainBroadcastReceiver;
	/**
	 * Message codes for mHandler; they share its switch with USB_CLOSE_APP, so the three values
	 * must stay distinct.
	 */
	private final int HANDLER_PROGRESS      = 2000;
	private final int HANDLER_PING_DELAY		= 2001;
	private NodeListAdapter nodeListAdapter;
	/**
	 * Index into arrayNodes of the highlighted node, -1 until one is picked; changeListSelected
	 * sets it, and the sensor, dimming and reply handlers read it.
	 */
	private int mSelectedPos = -1;
	/**
	 * Nodes found by the current scan, shown by nodeListAdapter; emptied on each channel change
	 * and each new scan.
	 */
	private List<Node> arrayNodes = new ArrayList<>();
	/**
	 * Nodes seen so far, one per address, saved to poc.pti; after a merge in backupSetting it
	 * holds the same Node objects as arrayNodes.
	 */
	private List<Node> arrayBackupNodes = new ArrayList<>();
	/**
	 * Dropdown labels: index 0 is "All" and indices 1..15 are channels 11..25, so index k > 0 maps
	 * to channel 11 + k - 1.
	 */
	private ArrayList<String> arrChannelString = new ArrayList<>();
	/**
	 * Position in arrChannelString, persisted through PrefUtil.
	 */
	private int mChannelPos = 0;
	private PopupWindow mPopupWindow;
	/**
	 * Channel in use; with "All" it is advanced from 11 to 25 during a scan.
	 */
	private int mCurrChannel = 11;
	/**
	 * Sorted map from a 1-based index to a value, filled by readLuxFile.
	 */
	private TreeMap<Integer, Integer> luxMap = new TreeMap<>();

	private final static int USB_CLOSE_APP = 1;
	/**
	 * Static so setSerialPort works without an instance; the same port is handed to UpdateService.
	 */
	private static UsbSerialPort sPort = null;

	/**
	 * Reacts to any USB device detach by showing a toast and posting USB_CLOSE_APP 2 s later;
	 * mHandler then stops the service and finishes the activity.
	 */
	BroadcastReceiver mUsbDetachReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Toast.makeText(mContext, "Detached USB Dongle. Application will close.....", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(USB_CLOSE_APP, 2000);
			}
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_main);

		mContext = this;
		ButterKnife.bind(this);

		// Registered here and unregistered in onDestroy; the two calls must stay paired in these
		// callbacks.
		IntentFilter usbfilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mUsbDetachReceiver, usbfilter);

		// Receives UpdateService replies; only the four actions added to the filter reach
		// onReceive.
		if (mainBroadcastReceiver == null) {
			IntentFilter filter = new IntentFilter();
			mainBroadcastReceiver = new MainBroadcastReceiver();
			filter.addAction("Action_Notify_Service_State");
			filter.addAction("Action_Service_Started");
			filter.addAction("Action_Service_Stopped");
			filter.addAction("Action_Service_Receive_Message");
			registerReceiver(mainBroadcastReceiver, filter);
		}

		// Only the first port of the first detected driver is used; with no driver, null is stored
		// and passed on to UpdateService.
		List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers((UsbManager) getSystemService(Context.USB_SERVICE));
		setSerialPort(drivers.isEmpty() ? null : drivers.get(0).getPorts().get(0));

		// OPT_START is sent before any other command; setPackage limits the intent to this app.
		Intent service = new Intent(this, UpdateService.class);
		service.setPackage(getPackageName());
		service.putExtra("service_execute_option", Constant.OPT_START);
		startService(service);
		
		// Builds the 16 channel labels; they must exist before initView, which looks up the saved
		// position in them.
		arrChannelString.add("All");
		for (int i = 11; i <= 25; i++) arrChannelString.add(i + "");

		readLuxFile();
		initView();
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG, "Resumed, port=" + sPort);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Reloads arrayBackupNodes from poc.pti, replacing the list that onPause merged and saved;
		// on a read or parse error the list is left as it was.
		restoreSetting();
	}

	@Override protected void onPause() {
		super.onPause();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Merges the visible nodes into the backup list and writes the file, so settings survive
		// the activity being stopped.
		backupSetting(true);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUsbDetachReceiver);
		unregisterReceiver(mainBroadcastReceiver);

	}

	/**
	 * Double-press exit state: keypressCount becomes 1 on the first press and duration holds that
	 * press's time.
	 */
	private int keypressCount = 0;
	private long duration;
	/**
	 * A second press within 2000 ms sends OPT_CLOSE and leaves; a later press restarts the window.
	 * Example: presses at t=0 and t=1500 exit, presses at t=0 and t=2500 only show the toast
	 * again.
	 */
	public void onBackPressed() {
		if (keypressCount == 0) {
			Toast.makeText(this, "If you push the button again,\nthis app will be turned off", Toast.LENGTH_SHORT).show();
			keypressCount = 1;
			duration = System.currentTimeMillis();
		}
		else
		if ((int)(System.currentTimeMillis() - duration) > 2000) {
			keypressCount = 1;
			duration = System.currentTimeMillis();
			Toast.makeText(this, "If you push the button again,\nthis app will be turned off", Toast.LENGTH_SHORT).show();
		}
		else {
			Intent service = new Intent(this, UpdateService.class);
			service.putExtra("service_execute_option", Constant.OPT_CLOSE);
			startService(service);

			super.onBackPressed();
		}
	}

	/**
	 * Saves the chosen position, sends the new channel to the service and empties the list, since
	 * the shown nodes were found on the old channel.
	 */
	@OnClick(R.id.layout_channel) public void onClickChannel(View v)
	{
		mPopupWindow = new DropdownView(mContext
			,mChannelPos
			,arrChannelString
			,v.getWidth(), ListPopupWindow.WRAP_CONTENT);
		mPopupWindow.showAsDropDown(v);
		((DropdownView) mPopupWindow).setOnDropdownItemListener(new DropdownView.onDropdownItemListener() {
			@Override public void onClickedItem(int pos, String title) {
				PrefUtil.setChannelPos(mContext, pos);
				mChannelPos = pos;
				tv_channel.setText(arrChannelString.get(pos));
				// Example: pos 0 ("All") starts at 11, pos 3 gives 11 + 3 - 1 = 13.
				if (pos == 0) {
					mCurrChannel = 11;
				} else {
					mCurrChannel = 11 + pos - 1;
				}
				sendChannelMessage(mCurrChannel);
				clearList();
			}
		});
		Utils.setPopupWindowDimming(mPopupWindow, 0.5f);
	}

	/**
	 * Works on the node at mSelectedPos, so a node must have been picked from the list first.
	 */
	@OnClick({R.id.tv_sensor_set, R.id.tv_sensor_get, R.id.tv_sensor_enable}) public void onClickSensor(View v)
	{
		final Node node = arrayNodes.get(mSelectedPos);
		
		switch (v.getId()) {
			case R.id.tv_sensor_get:
				sendSensorGetMessage(node.getAddress(), node.getChannel());
				break;
			case R.id.tv_sensor_set:
				String strOn = tv_sensor_on.getText().toString();
				String strOff = tv_sensor_off.getText().toString();
				if (StringUtil.isEmpty(strOn) || StringUtil.isEmpty(strOff)) {
					Toast.makeText(mContext, "Input On, Off Value", Toast.LENGTH_SHORT).show();
				}
				else {
					// Shown values are twice the node's stored values, so they are halved before
					// sending: On "100" and Off "300" send 50 and 150. Integer.valueOf throws on
					// non-numeric text.
					int on = Integer.valueOf(strOn)/2;
					int off = Integer.valueOf(strOff)/2;
					sendSensorSetMessage(node.getAddress(), node.getChannel(), on, off);
				}
				break;
			case R.id.tv_sensor_enable:
				String msg = "";
				// The prompt offers to flip the current state; the Yes handler checks the node's
				// state again when clicked.
				if (node.getSensorEnable() == Node.SENSOR_DISABLE)
					msg = "Do you want to enable sensor?";	
				else
					msg = "Do you want to disable sensor?";
				Utils.showPopupDialog(mContext
					,"Sensor",msg
					, "Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								if (node.getSensorEnable() == Node.SENSOR_DISABLE)
									sendSensorEnableMessage(node.getAddress(), node.getChannel(), Node.SENSOR_ENABLE);
								else
									sendSensorEnableMessage(node.getAddress(), node.getChannel(), Node.SENSOR_DISABLE);
							}
						}
					, "No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						});
				break;
		}
	}

	@OnClick({R.id.btn_scan_channel, R.id.btn_mode_apply}) public void onClickScanChannel(View v)
	{
		// Merges the list into the backup list in memory only, so names and settings of nodes
		// about to be cleared are kept.
		backupSetting(false);
		
		switch (v.getId()) {
			case R.id.btn_scan_channel:
				clearList();
				// With "All" the scan restarts at channel 11, and the scan-end replies walk it up
				// to 25.
				if (mChannelPos == 0) mCurrChannel = 11;
				sendScanMessage(mCurrChannel);
				checkModeApplyBtnState();
				break;
			case R.id.btn_mode_apply:
				// Each node whose pending mode differs from its confirmed mode sends its own mode
				// and sensor-enable requests.
				for (Node node : arrayNodes) {
					if (node.getMode() != node.getChanedMode()) {
						onApplyChangeMode(node);
					}
				}
				break;
		}
	}

	/**
	 * Offers fixed On or Off thresholds; a choice is kept only when On stays at least 60 below
	 * Off.
	 */
	@OnClick({R.id.layout_sensor_on, R.id.layout_sensor_off}) public void onClickSensorOnOff(final View v) {
		ArrayList<String> arrString = new ArrayList<>();
		if (v.getId() == R.id.layout_sensor_on) {
			arrString.add("40");
			arrString.add("100");
			arrString.add("200");
		}
		else {
			arrString.add("100");
			arrString.add("200");
			arrString.add("300");
		}
		// The current text is parsed to find the preselected row; indexOf gives -1 when the value
		// is not a choice, which becomes 0 after the +1.
		int defValue = 0;
		if (v.getId() == R.id.layout_sensor_on) {
			defValue = Integer.parseInt(tv_sensor_on.getText().toString());
		}
		else {
			defValue = Integer.parseInt(tv_sensor_off.getText().toString());
		}
		// Horizontal popup offset: the sensor panel's left edge plus the selector row's left edge
		// inside it.
		final int p = layout_sensor.getLeft() + layout_sensor_select.getLeft();
		mPopupWindow = new DropdownView(mContext
			,arrString.indexOf(String.valueOf(defValue)) + 1
			,arrString
			,v.getWidth(), ListPopupWindow.WRAP_CONTENT);

		if (v.getId() == R.id.layout_sensor_on)
			mPopupWindow.showAtLocation(v, Gravity.LEFT, p, 280);
		else
			mPopupWindow.showAtLocation(v, Gravity.LEFT, p, 350);

		((DropdownView) mPopupWindow).setOnDropdownItemListener(new DropdownView.onDropdownItemListener() {
			@Override public void onClickedItem(int pos, String title) {
				final Node node = arrayNodes.get(mSelectedPos);
				String selectedValue = arrString.get(pos);
				int modifyValue = Integer.parseInt(selectedValue);
				switch (v.getId()) {
					case R.id.layout_sensor_on:
						int offValue = Integer.parseInt(tv_sensor_off.getText().toString());
						// Example: with Off 200, On 100 passes (160 ≤ 200) but On 200 is rejected
						// (260 > 200).
						if (modifyValue + 60 > offValue) {
							Toast.makeText(mContext, "On must be 60 lower than Off.", Toast.LENGTH_SHORT).show();
							return;
						}
						
						tv_sensor_on.setText(selectedValue);
						// Black text means the value equals what the node reported (stored value
						// times 2); the other color marks an edit not yet sent.
						if (node.getOn()*2 == modifyValue) {
							tv_sensor_on.setTextColor(mContext.getResources().getColor(R.color.c_000000));
						}
						else {
							tv_sensor_on.setTextColor(mContext.getResources().getColor(R.color.c_ff6000));
						}
						break;
					case R.id.layout_sensor_off:
						int onValue = Integer.parseInt(tv_sensor_on.getText().toString());
						// Example: with On 200, Off 200 is rejected (200 < 260) and Off 300 is
						// accepted.
						if (modifyValue < onValue + 60) {
							Toast.makeText(mContext, "Off must be 60 higher than On.", Toast.LENGTH_SHORT).show();
							return;
						}
						
						tv_sensor_off.setText(selectedValue);
						if (node.getOff()*2 == modifyValue)
							tv_sensor_off.setTextColor(mContext.getResources().getColor(R.color.c_000000));
						else
							tv_sensor_off.setTextColor(mContext.getResources().getColor(R.color.c_ff6000));
						break;
				}
			}
		});
		Utils.setPopupWindowDimming(mPopupWindow, 0.5f);
	}

	private int getReadValue(int value) {
		Iterator<Map.Entry<Integer, Integer>> iter = luxMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, Integer> entry = iter.next();
			if (entry.getValue() == value) {
				return entry.getKey();
			}
		}
		return 0;
	}

	/**
	 * Only the label changes while dragging; the value is sent once, in onStopTrackingTouch.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		txt_dimming.setText(progress + "%");
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Stores the final percentage on the selected node, so the backup keeps it, and sends it
	 * without a progress dialog.
	 */
	@Override public void onStopTrackingTouch(SeekBar seekBar) {
		final Node node = arrayNodes.get(mSelectedPos);
		node.setDimming(seekBar.getProgress());
		sendDimmingMessage(node.getAddress(), node.getChannel(), seekBar.getProgress());
	}

	/**
	 * A tap makes the node blink, loads its dimming into the seek bar, shows its sensor panel when
	 * that applies and marks it selected.
	 */
	@OnItemClick({R.id.list_node}) public void onItemClickNode(int position)
	{
		final Node node = arrayNodes.get(position);

		sendBlinkMessage(node.getAddress());
		changeDimmingValue(node);
		setSensorVisible(node);
		changeListSelected(node);
	}

	/**
	 * Sets only the pending mode (row 0 "Disable" gives MODE_ON, row 1 gives MODE_SENSOR); nothing
	 * is sent until the apply button, whose state is rechecked here.
	 */
	public void onChangeMode(final Node node, View v, int position) {
		ArrayList<String> arrString = new ArrayList<>();
		arrString.add("Disable");
		arrString.add("Enable");
		mPopupWindow = new DropdownView(mContext
			,arrString
			,v.getWidth(), ListPopupWindow.WRAP_CONTENT);
		mPopupWindow.showAsDropDown(v);
		((DropdownView) mPopupWindow).setOnDropdownItemListener(new DropdownView.onDropdownItemListener() {
			@Override public void onClickedItem(int pos, String title) {
				if (pos == 0)
					node.setChanedMode(Node.MODE_ON);
				else
					node.setChanedMode(Node.MODE_SENSOR);

				changeListSelected(node);
				checkModeApplyBtnState();
			}
		});
		Utils.setPopupWindowDimming(mPopupWindow, 0.5f);
	}

	/**
	 * Sends the pending mode, then a matching sensor-enable request: enabled for MODE_SENSOR,
	 * disabled otherwise. The confirmed mode changes only when the OPT_MODE reply arrives.
	 */
	public void onApplyChangeMode(final Node node) {
		sendChangeModeMessage(node.getAddress(), node.getChannel(), node.getChanedMode());
		
		if (node.getChanedMode() == Node.MODE_SENSOR) {
			sendSensorEnableMessage(node.getAddress(), node.getChannel(), Node.SENSOR_ENABLE);
		}
		else {
			sendSensorEnableMessage(node.getAddress(), node.getChannel(), Node.SENSOR_DISABLE);
		}
	}

	/**
	 * Renames the node in memory only; the name reaches poc.pti with the next backupSetting(true).
	 */
	public void onChangeNodeName(final Node node) {
		final EditNameDialog dialog = new EditNameDialog(mContext, StringUtil.isEmpty(node.getName()) ? "" : node.getName());
		dialog.setOkClickListener(new View.OnClickListener(){
			@Override public void onClick(View view) {
				node.setName(dialog.getName());  
				nodeListAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Also hides the sensor panel and resets and disables the dimming control.
	 */
	private void clearList()
	{
		arrayNodes.clear();
		nodeListAdapter.setList(arrayNodes);
		setSensorVisible(null);
	}

	/**
	 * Apply stays enabled while any node has a pending mode that differs from its confirmed one.
	 */
	private void checkModeApplyBtnState()
	{
		boolean isChanged = false;
		for (Node node : arrayNodes) {
			if (node.getMode() != node.getChanedMode()) {
				isChanged = true;
				break;
			}
		}
		btn_mode_apply.setEnabled(isChanged);
	}

	/**
	 * Counts listed nodes on a channel; the scan-end logic uses it to decide whether to ping that
	 * channel.
	 */
	private int getChannelNodeCount(int channel)
	{
		int count = 0;
		for (Node node : arrayNodes) {
			if (node.getChannel() == channel) count++;
		}
		return count;
	}
	/**
	 * public method area
	 */
	public static void setSerialPort(UsbSerialPort port) {
		// Keeps the activity's and the service's port references in step.
		sPort = port;
		UpdateService.setSerialPort(port);
	}
	
	public void sendScanMessage(int channel) {
		// A scan ends with a scan-end reply rather than a single answer, so autoHide false gives
		// the longer 15 s timeout.
		showProgress("Process...", false);
		
		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_SCAN);
		service.putExtra("service_command_channel", channel);
		startService(service);
	}

	public void sendChangeModeMessage(String address, int channel, int mode) {
		// 5 s timeout; the OPT_MODE reply closes the dialog sooner.
		showProgress("Process...", true);

		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_MODE);
		service.putExtra("service_command_address", address);
		service.putExtra("service_command_channel", channel);
		service.putExtra("service_command_mode", mode);
		startService(service);
	}

	public void sendSensorEnableMessage(String address, int channel, int enable) {
		showProgress("Process...", true);

		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_ENABLE);
		service.putExtra("service_command_address", address);
		service.putExtra("service_command_channel", channel);
		service.putExtra("service_command_sensor_enable", enable);
		startService(service);
	}

	public void sendSensorGetMessage(String address, int channel ) {
		showProgress("Process...", true);

		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_SENSOR_GET);
		service.putExtra("service_command_address", address);
		service.putExtra("service_command_channel", channel);
		startService(service);
	}

	public void sendSensorSetMessage(String address, int channel, int on, int off) {
		showProgress("Process...", true);

		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_SENSOR_SET);
		service.putExtra("service_command_address", address);
		service.putExtra("service_command_channel", channel);
		service.putExtra("service_command_sensor_on_value", on);
		service.putExtra("service_command_sensor_off_value", off);
		startService(service);
	}

	/**
	 * Dimming, blink and channel requests show no progress dialog.
	 */
	public void sendDimmingMessage(String address, int channel, int dimming) {
		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_DIMMING);
		service.putExtra("service_command_address", address);
		service.putExtra("service_command_channel", channel);
		service.putExtra("service_command_dimming", dimming);
		startService(service);
	}

	public void sendBlinkMessage(String address) {
		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_BLINK);
		service.putExtra("service_command_address", address);
		startService(service);
	}

	public void sendChannelMessage(int channel) {
		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_CHANNEL);
		service.putExtra("service_command_channel", channel);
		startService(service);
	}

	public void sendPingMessage() {
		// Pings the channel last sent with sendChannelMessage; OPT_PING replies add nodes or
		// refresh their link quality.
		showProgress("Process...", true);

		Intent service = new Intent(MainActivity.this, UpdateService.class);
		service.putExtra("service_execute_option", Constant.OPT_PING);
		startService(service);
	}

	/**
	 * private method area
	 */
	private void initView() {
		// The sensor panel stays hidden and the seek bar disabled until a node is picked.
		txt_mode.setVisibility(View.VISIBLE);
		layout_sensor.setVisibility(View.GONE);

		// The adapter is created once; a long press on a row opens the rename dialog.
		if (nodeListAdapter == null) {
			nodeListAdapter = new NodeListAdapter(mContext, arrayNodes);
			list_node.setAdapter(nodeListAdapter);
			list_node.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					onChangeNodeName(arrayNodes.get(position));
					return true;
				}
			});
		}
		else {
			nodeListAdapter.setList(arrayNodes);
		}

		// Restores the saved position and sends its channel to the service, with "All" mapped to
		// 11.
		mChannelPos = PrefUtil.getChannelPos(mContext);
		tv_channel.setText(arrChannelString.get(mChannelPos));
		if (mChannelPos == 0) {
			mCurrChannel = 11;
		}
		else {
			mCurrChannel = 11 + mChannelPos - 1;
		}

		sendChannelMessage(mCurrChannel);
		seekbar_dimming.setEnabled(false);
		seekbar_dimming.setOnSeekBarChangeListener(this);
	}

	private void changeDimmingValue(final Node node) {
		int value = 0;
		// A null node resets the label and seek bar to 0%.
		if (node != null) {
			value = node.getDimming();
		}
		txt_dimming.setText(value + "%");
		seekbar_dimming.setProgress(value);
	}

	/**
	 * The panel shows only for a node not in MODE_ON whose confirmed and pending modes agree; with
	 * no node or a pending change it is hidden. Values are shown doubled, and a sensor reading of
	 * -1 is shown as "-".
	 */
	private void setSensorVisible(final Node node) {
		if (node == null) {
			layout_sensor.setVisibility(View.GONE);
			changeDimmingValue(null);
			seekbar_dimming.setEnabled(false);
		}
		else if (node.getMode() == Node.MODE_ON) {
			layout_sensor.setVisibility(View.GONE);
		}
		else if (node.getMode() == node.getChanedMode()) {
			layout_sensor.setVisibility(View.VISIBLE);
			if (node.getSensorEnable() == Node.SENSOR_DISABLE) {
				tv_sensor_enable.setText("disabled");
				tv_sensor_enable.setBackgroundResource(R.drawable.selector_dropdown);
			}
			else {
				tv_sensor_enable.setText("enabled");
				tv_sensor_enable.setBackgroundResource(R.drawable.selector_btn_apply);
			}
			if (node.getSensor() == -1)
				txt_sensor.setText("-");
			else {
				txt_sensor.setText((node.getSensor()*2) + "     ");
			}
			tv_sensor_on.setText(""+node.getOn()*2);
			tv_sensor_off.setText(""+node.getOff()*2);
		}
		else 
			layout_sensor.setVisibility(View.GONE);
		
	}

	private void changeListSelected(Node node)
	{
		// Enables the seek bar, sets mSelectedPos to the index whose address matches, clears the
		// flag on the other items and redraws the list.
		seekbar_dimming.setEnabled(true);
		for (int i = 0; i < arrayNodes.size(); i++) {
			Node item = arrayNodes.get(i);
			if(node.getAddress().equals(item.getAddress())) {
				node.setSelected(true);
				this.mSelectedPos = i;
			}
			else {
				item.setSelected(false);
			}
		}

		nodeListAdapter.notifyDataSetChanged();
	}

	/**
	 * The dialog is built once and reused, so later calls keep the first message. Each call
	 * cancels the pending timeout and starts a new one: 5 s with autoHide, 15 s without.
	 */
	public void showProgress(String msg, boolean autoHide ) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage(Html.fromHtml("<font color='black'><big>"+msg+"</big></font>"));
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		
		mHandler.removeMessages(HANDLER_PROGRESS);
		if (autoHide)
			mHandler.sendEmptyMessageDelayed(HANDLER_PROGRESS, 5000);
		else
			mHandler.sendEmptyMessageDelayed(HANDLER_PROGRESS, 15000);//15s
	}

	public void hideProgress() {
		if(mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Merges arrayNodes into arrayBackupNodes by address: a known address is replaced by the
	 * current Node, an unknown one is appended, and nodes not on screen are kept. With isSave
	 * false it returns false after merging; with isSave true it writes the whole list as JSON to
	 * poc.pti and returns true only if the write succeeded.
	 */
	private boolean backupSetting(boolean isSave)
	{
		boolean bResult = false;
		for (Node node : arrayNodes) {
			boolean isduplicated = false;
			for (int i = 0; i < arrayBackupNodes.size(); i++) {
				Node item = arrayBackupNodes.get(i);
				if (node.getAddress().equals(item.getAddress())) {
					isduplicated = true;
					arrayBackupNodes.set(i, node);
					break;
				}
			}

			if (!isduplicated) {
				arrayBackupNodes.add(node);
			}
		}

		if (!isSave) return bResult;

		String fileName = Constant.getRootPath(mContext) + "/poc.pti";
		BackUp backup = new BackUp();
		backup.setArrNode(arrayBackupNodes);
		Gson gson = new Gson();
		String json = gson.toJson(backup);

		Writer output = null;
		try {
			File file = new File(fileName);

			output = new BufferedWriter(new FileWriter(file));
			output.write(json);
			output.close();

			bResult = true;
		} catch (Exception e) {
			Log.e(TAG, "error:" + e.getLocalizedMessage());
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
		}

		return bResult;
	}

	private boolean restoreSetting() {
		// Returns true when the file is absent or read without error, and false on an I/O or JSON
		// error; a null result from Gson leaves the list untouched.
		boolean bResult = true;

		String fileName = Constant.getRootPath(mContext) + "/poc.pti";
		File file = new File(fileName);
		if (file.exists()) {
			Gson gson = new Gson();

			try (Reader reader = new FileReader(fileName)) {
				BackUp backup = gson.fromJson(reader, BackUp.class);
				if ( backup != null) {
					arrayBackupNodes.clear();
					arrayBackupNodes.addAll(backup.getArrNode());
				}
			} catch (IOException | JsonParseException e) {
				Log.e(TAG, "error:" + e.getLocalizedMessage());
				bResult = false;
			}
		}
		return bResult;
	}

	private void readLuxFile() {
		// Puts resource values under keys 1..n, then lets "key,value" lines from lux.txt in the
		// public Downloads folder add or replace entries. Lines without exactly two fields are
		// skipped; a non-numeric field or read error ends reading and keeps the entries read so
		// far.
		int[] result = getResources().getIntArray(R.array.lux);
		for(int i = 0; i < result.length; i++){
			luxMap.put(i+1, result[i]);
		}

		File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(sdcard,"lux.txt");
		if(file.exists()){
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
			    String line;
			    while ((line = br.readLine()) != null) {
			        String[] splt = line.split(",");
			        if (splt.length == 2) {
			        	int key = Integer.valueOf(splt[0].trim());
		        		int value = Integer.valueOf(splt[1].trim());
		        		Log.e(TAG, "key: " + key+ ", value: " + value);
		        		luxMap.put(key, value);
	        		}
			    }
			}
			catch (IOException | NumberFormatException e) { }
		}
	}

	/**********************************************************************************************/
	/**
	 * Custom handler area
	 */
	public Handler mHandler = new Handler() {
		// HANDLER_PROGRESS closes the dialog on timeout, HANDLER_PING_DELAY scans the next channel
		// after a ping, and USB_CLOSE_APP stops the service and closes the activity.
		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case HANDLER_PROGRESS:
					hideProgress();
					break;
				case HANDLER_PING_DELAY:
					sendScanMessage(mCurrChannel);
					break;
				case USB_CLOSE_APP:
					Intent service = new Intent(MainActivity.this, UpdateService.class);
					service.putExtra("service_execute_option", Constant.OPT_CLOSE);
					startService(service);

					finish();
					break;
			}
		}
	};

	/**********************************************************************************************/
	/**
	 * Custom broadcast receiver area
	 */
	private class MainBroadcastReceiver extends BroadcastReceiver 
	{
		/**
		 * Replies arrive as Action_Service_Receive_Message with the request code in
		 * Intent_message_type; codes without their own case only close the progress dialog.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			if ("Action_Notify_Service_State".equals(intent.getAction())) {
				Toast.makeText(mContext, intent.getStringExtra("Intent_Message"), Toast.LENGTH_SHORT).show();
			}
			else if ("Action_Service_Started".equals(intent.getAction())) {

			}
			else if ("Action_Service_Stopped".equals(intent.getAction())) {

			}
			else if ("Action_Service_Receive_Message".equals(intent.getAction())) {
				int msgType = intent.getIntExtra("Intent_message_type", -1);
				boolean duplicated = false;

				switch (msgType) {
					// An unlisted node takes its saved name, mode, dimming, thresholds and last
					// reading from the backup list. Its pending mode is set equal to its mode so
					// nothing shows as pending, and it is tagged with the current channel.
					case Constant.OPT_SCAN: {
						Node node = (Node) intent.getSerializableExtra("intent_extra_node");
						duplicated = false;
						for (Node item : arrayNodes) {
							if(node.getAddress().equals(item.getAddress())) {
								duplicated = true;
								break;
							}
						}

						if (!duplicated) {
							for (Node item : arrayBackupNodes) {
								if(node.getAddress().equals(item.getAddress())) {
									node.setName(item.getName());
									node.setLqi(item.getLqi());
									node.setMode(item.getMode());
									node.setChanedMode(item.getMode());
									node.setDimming(item.getDimming());
									node.setOn(item.getOn());
									node.setOff(item.getOff());
									node.setSensor(item.getSensor());
									break;
								}
							}

							node.setChannel(mCurrChannel);
							arrayNodes.add(node);

							nodeListAdapter.setList(arrayNodes);
						}
						break;
					}
					case Constant.OPT_MODE:
						// Confirms the new mode for the node with this address; after a switch to
						// MODE_SENSOR its thresholds and reading are requested.
						hideProgress();
						String address = intent.getStringExtra("service_command_address");
						int mode = intent.getIntExtra("service_command_mode", Node.MODE_ON);
						Log.e(TAG, "receive sensor mode : " + address + ", mode : " + mode);
						for (Node node : arrayNodes) {
							if (address.equals(node.getAddress())) {
								node.setMode(mode);
								node.setChanedMode(mode);

								setSensorVisible(node);
								changeListSelected(node);
								if (mode == Node.MODE_SENSOR) { //sensor enable
									sendSensorGetMessage(node.getAddress(), node.getChannel());
								}
								break;
							}
						}
						checkModeApplyBtnState();
						break;
					case Constant.OPT_ENABLE:
						// Applied only when the reply is for the selected node; replies for other
						// nodes are dropped.
						hideProgress();
						address = intent.getStringExtra("service_command_address");
						int sensor_enable = intent.getIntExtra("service_command_sensor_enable", Node.SENSOR_DISABLE);
						{
							final Node node = arrayNodes.get(mSelectedPos);
							if (address.equals(node.getAddress())) {
								node.setSensorEnable(sensor_enable);
								setSensorVisible(node);
							}
						}
						break;
					case Constant.OPT_SENSOR_GET:
						// Stores the raw On, Off and reading for the selected node;
						// setSensorVisible shows them doubled, and the colors are reset because
						// nothing is left unsent.
						hideProgress();
						address = intent.getStringExtra("service_command_address");
						int on =  intent.getIntExtra("service_command_sensor_on_value", 0);
						int off = intent.getIntExtra("service_command_sensor_off_value", 0);
						int sensor = intent.getIntExtra("service_command_sensor_sensor_value", 0);
						Log.e(TAG, String.format("Sensor Get => on:%d, off:%d, sensor:%d", on, off, sensor));
						{
							final Node node = arrayNodes.get(mSelectedPos);
							if (address.equals(node.getAddress())) {
								node.setOn(on);
								node.setOff(off);
								node.setSensor(sensor);

								setSensorVisible(node);
								tv_sensor_on.setTextColor(mContext.getResources().getColor(R.color.c_000000));
								tv_sensor_off.setTextColor(mContext.getResources().getColor(R.color.c_000000));
							}
						}
						break;
					case Constant.OPT_DIMMING:
						hideProgress();
						break;
					case Constant.OPT_BLINK:
						hideProgress();
						break;
					case Constant.OPT_PING:
						// For a listed node only the link quality is refreshed; an unlisted one is
						// added with backup values, as in the scan case.
						Node node = (Node) intent.getSerializableExtra("intent_extra_node");
						duplicated = false;
						for (Node item : arrayNodes) {
							if(node.getAddress().equals(item.getAddress())) {
								duplicated = true;
								item.setLqi(node.getLqi());
								break;
							}
						}
						
						if (!duplicated) {
							for (Node item : arrayBackupNodes) {
								if(node.getAddress().equals(item.getAddress())) {
									node.setName(item.getName());
									node.setLqi(item.getLqi());
									node.setMode(item.getMode());
									node.setChanedMode(item.getMode());
									node.setDimming(item.getDimming());
									node.setOn(item.getOn());
									node.setOff(item.getOff());
									node.setSensor(item.getSensor());
									break;
								}
							}
							
							node.setChannel(mCurrChannel);
							arrayNodes.add(node);
							
							nodeListAdapter.setList(arrayNodes);
						} else {
							nodeListAdapter.notifyDataSetChanged();
						}
						
						break;
					case Constant.OPT_SCAN_END:
						// With "All", each scan end moves on: if nodes were found, the channel is
						// selected and pinged and the next channel is scanned 3 s later through
						// HANDLER_PING_DELAY (nodes on 11: ping 11, mCurrChannel becomes 12, scan
						// 12 after 3 s); otherwise the next channel is scanned at once. From
						// channel 25 the dialog is closed. With a single channel, found nodes are
						// pinged, or else the dialog is closed.
						if (mChannelPos == 0) {
							if (mCurrChannel < 25) {
								if (getChannelNodeCount(mCurrChannel) > 0) {
									sendChannelMessage(mCurrChannel);
									sendPingMessage();
									mCurrChannel++;
									mHandler.removeMessages(HANDLER_PING_DELAY);
									mHandler.sendEmptyMessageDelayed(HANDLER_PING_DELAY, 3000);
								} else {
									mCurrChannel++;
									sendScanMessage(mCurrChannel);
								}
							} else
								hideProgress();
						}
						else { // current channel
							if (getChannelNodeCount(mCurrChannel) > 0) {
								sendChannelMessage(mCurrChannel);
								sendPingMessage();
							}
							else {
								hideProgress();
							}
						}
						break;
					default:
						hideProgress();
						break;
				}
			}
		}
	}
}
