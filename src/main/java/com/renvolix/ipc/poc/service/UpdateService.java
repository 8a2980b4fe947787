/*
 * Bridges app intents to a USB serial dongle and turns the dongle's replies back into broadcasts.
 * onStartCommand turns each option into one or more Command objects in sendCommandPools, and
 * MessageSendTask drains that queue, encodes each command with NetworkUtil and writes it through a
 * SerialInputOutputManager. Incoming bytes reach updateReceivedData through mListener, which cuts
 * them into whole packets in receivePackets; ReceiveTask parses those and broadcasts the results.
 * Scan replies also fill a shared node list whose unsettled entries are sent back in batches,
 * driven by replies and by a polling Handler. START opens a port only if setSerialPort supplied
 * one first.
 */
package com.renvolix.ipc.poc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.renvolix.ipc.poc.data.Command;
import com.renvolix.ipc.poc.data.Node;
import com.renvolix.ipc.poc.utils.Constant;
import com.renvolix.ipc.poc.utils.NetworkUtil;
import com.renvolix.ipc.poc.utils.StringUtil;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateService extends Service
{
	/**
	 * Static, so a caller can set it before the service starts; it is cleared on CLOSE and when
	 * port setup fails with an error other than "Already opened".
	 */
	private static UsbSerialPort sPort = null;
	/**
	 * Null means no writer: every send method checks it and broadcasts "No connection serial
	 * manager." instead of writing.
	 */
	private SerialInputOutputManager mSerialIoManager;
	private static final String TAG = UpdateService.class.getSimpleName();
	private int mAction = 0;

	/**
	 * One thread that runs the io manager's read loop; onDeviceStateChange stops the old manager
	 * before a new one is submitted here.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Holds bytes of a frame that is not yet complete; recv_length counts the valid bytes at its
	 * front.
	 */
	private static byte[] recv_packet = new byte[1024];
	/**
	 * Scratch space used when the bytes after an extracted frame are moved to the front of
	 * recv_packet.
	 */
	private static byte[] back_packet = new byte[1024];
	private static int recv_length = 0;
	/**
	 * Set by OPT_SCAN and reused by the Handler's rescans and by every scan-set batch.
	 */
	private static int mCurrentChannel;
	/**
	 * Nodes found by scans, unique by address; emptied by clearPacket when a scan-clear is sent.
	 */
	private static List<Node> arrNodes = new CopyOnWriteArrayList<Node>();
	/**
	 * Counts empty polls in a row; reset by a scan-clear and by each poll that finds unsettled
	 * nodes.
	 */
	private static int retryScanCount = 0;
	/**
	 * Filled on the main thread by onStartCommand and the Handler and drained by MessageSendTask,
	 * so it must tolerate use from two threads at once.
	 */
	List<Command> sendCommandPools = new CopyOnWriteArrayList<Command>();
	/**
	 * Filled by updateReceivedData on the io thread and read by ReceiveTask in arrival order.
	 */
	List<byte[]> receivePackets = new CopyOnWriteArrayList<byte[]>();
	/**
	 * Upper bound on addresses per scan-set message, and the count of unsettled nodes that makes a
	 * reply trigger a batch at once.
	 */
	private final int SCAN_SET_COUNT = 20;
	@Override
	public void onCreate()
	{
		Log.d(TAG, " &&   UpdateService.onCreate()");
		super.onCreate();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		Log.d(TAG, " &&   UpdateService.onStartCommand() ");

		if (intent != null)
		{
			// A missing extra falls back to OPT_START.
			mAction = intent.getIntExtra("service_execute_option", Constant.OPT_START);

			// Only START and CLOSE act here; every other option just queues a command, which the
			// send thread writes later with a 200 ms pause after each.
			switch (mAction)
			{
				case Constant.OPT_START:
				{
					Log.d(TAG, " &&   StartCommand : START");
					onServiceStart();
					break;
				}

				case Constant.OPT_SCAN:
				{
					Log.d(TAG, " &&   StartCommand : OPT_SCAN");
					// A missing channel gives -1, which is passed on unchanged and shifted like
					// any other channel value.
					int channel = intent.getIntExtra("service_command_channel", -1);
					mCurrentChannel = channel;
					// Three clears are queued before the start; if one pass takes all four, the
					// start is written about 600 ms after the first clear.
					for(int i=0; i<3; i++){
						Command command = new Command();
						command.setType(Constant.T_SCAN_CLEAR);
						command.setChannel(channel);
						sendCommandPools.add(command);
					}
					Command command = new Command();
					command.setType(Constant.T_SCAN_START);
					command.setChannel(channel);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_MODE:
				{
					Log.d(TAG, " &&   StartCommand : OPT_MODE");
					// The address must be present and in the form "XX.XX.XX.XX.XX.XX", since the
					// send methods split it on dots and read two hex digits from each group.
					String address = intent.getStringExtra("service_command_address");
					int channel = intent.getIntExtra("service_command_channel", -1);
					int mode = intent.getIntExtra("service_command_mode", -1);
					Command command = new Command();
					command.setType(Constant.T_CHANGE_MODE);
					command.setChannel(channel);
					command.setMode(mode);
					command.setAddress(address);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_ENABLE:
				{
					Log.d(TAG, " &&   StartCommand : OPT_ENABLE");
					String address = intent.getStringExtra("service_command_address");
					int channel = intent.getIntExtra("service_command_channel", -1);
					int enable = intent.getIntExtra("service_command_sensor_enable", -1);
					Command command = new Command();
					command.setType(Constant.T_SENSOR_ENABLE);
					command.setChannel(channel);
					command.setEnable(enable);
					command.setAddress(address);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_DIMMING:
				{
					Log.d(TAG, " &&   StartCommand : OPT_DIMMING");
					String address = intent.getStringExtra("service_command_address");
					int channel = intent.getIntExtra("service_command_channel", -1);
					int dimming = intent.getIntExtra("service_command_dimming", -1);
					Command command = new Command();
					command.setType(Constant.T_DIMMING);
					command.setChannel(channel);
					command.setAddress(address);
					command.setDimming(dimming);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_SENSOR_GET:
				{
					Log.d(TAG, " &&   StartCommand : OPT_SENSOR_GET");
					String address = intent.getStringExtra("service_command_address");
					int channel = intent.getIntExtra("service_command_channel", -1);
					Command command = new Command();
					command.setType(Constant.T_SENSOR_GET);
					command.setChannel(channel);
					command.setAddress(address);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_SENSOR_SET:
				{
					Log.d(TAG, " &&   StartCommand : OPT_SENSOR_SET");
					String address = intent.getStringExtra("service_command_address");
					int channel = intent.getIntExtra("service_command_channel", -1);
					int on = intent.getIntExtra("service_command_sensor_on_value", -1);
					int off = intent.getIntExtra("service_command_sensor_off_value", -1);
					Command command = new Command();
					command.setType(Constant.T_SENSOR_SET);
					command.setChannel(channel);
					command.setAddress(address);
					command.setOn(on);
					command.setOff(off);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_CHANNEL:
				{
					Log.d(TAG, " &&   StartCommand : OPT_CHANNEL");
					int channel = intent.getIntExtra("service_command_channel", -1);
					Command command = new Command();
					command.setType(Constant.T_CHANNEL);
					command.setChannel(channel);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_PING:
				{
					Log.d(TAG, " &&   StartCommand : OPT_PING");
					Command command = new Command();
					command.setType(Constant.T_PING);
					sendCommandPools.add(command);
					break;
				}

				case Constant.OPT_BLINK:
				{
					Log.d(TAG, " &&   StartCommand : OPT_BLINK");
					String address = intent.getStringExtra("service_command_address");
					Command command = new Command();
					command.setType(Constant.T_BLINK);
					command.setAddress(address);
					sendCommandPools.add(command);
					break;
				}

				// Closes the port and calls stopSelf; the worker threads end when onDestroy
				// interrupts them.
				case Constant.OPT_CLOSE:
				{
					Log.d(TAG, " &&   StartCommand : CLOSE");
					onServiceStop();
					break;
				}
				default:
					break;
			}
		}
		// The default result lets the system restart the service with a null intent, which the
		// null check above ignores.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		Log.d( TAG, " &&   UpdateService.onBind()" );
		return null;
	}

	@Override
	public void onDestroy()
	{
		// Interrupted threads leave their loops at their next sleep. recv_length is static, so it
		// is reset here so that a later instance does not resume a partial frame.
		Log.d( TAG, " &&   UpdateService.onDestroy()" );
		super.onDestroy();
		if(mMessageThread != null){
			mMessageThread.interrupt();
		}
		if(mReceiveThread != null){
			mReceiveThread.interrupt();
		}
		recv_length = 0;
		mExecutor.shutdown();
	}

	/**
	 * Only stores the port; it is opened on the next START.
	 */
	public static void setSerialPort(UsbSerialPort port)
	{
		sPort = port;
	}

	/**
	 * "Action_Service_Started" is sent only when zbdongleConnect returns true.
	 */
	private void onServiceStart()
	{
		if(zbdongleConnect()){
			Intent intent = new Intent( "Action_Service_Started" );
			sendBroadcast( intent );
		}
		// The threads start even if connecting failed. Queued commands then report "No connection
		// serial manager." rather than being written. A repeated START ends the previous threads.
		if(mMessageThread != null){
			mMessageThread.interrupt();
		}
		if(mReceiveThread != null){
			mReceiveThread.interrupt();
		}
		mMessageThread = new Thread(new MessageSendTask());
		mMessageThread.start();
		mReceiveThread = new Thread(new ReceiveTask());
		mReceiveThread.start();
	}

	/**
	 * The io manager is stopped before the port is closed, and errors from close are ignored.
	 */
	private void onServiceStop()
	{
		stopIoManager();
		if (sPort != null)
		{
			try
			{
				sPort.close();
			}
			catch( IOException e )
			{
			}
			sPort = null;
		}
		Intent intent = new Intent( "Action_Service_Stopped" );
		sendBroadcast( intent );
		stopSelf(); // close Service
	}

	/**
	 * Returns true whenever openDevice gives a connection, including after a setup error; in that
	 * case sPort is null, no io manager starts, and later sends broadcast the no-connection error.
	 */
	private boolean zbdongleConnect()
	{
		boolean bRet = false;
		if (sPort == null)
		{
			Intent intent = new Intent( "Action_Notify_Service_State" );
			intent.putExtra("Intent_Message", "No serial device." );
			sendBroadcast( intent );
		}
		else
		{
			final UsbManager usbManager = (UsbManager)getSystemService( Context.USB_SERVICE );

			UsbDeviceConnection connection = usbManager.openDevice( sPort.getDriver().getDevice() );
			if (connection == null)
			{
				Intent intent = new Intent( "Action_Notify_Service_State" );
				intent.putExtra("Intent_Message", "Opening device failed." );
				sendBroadcast( intent );
			}
			else
			{
				try
				{
					sPort.open( connection );
					// 115200 baud, 8 data bits, 1 stop bit and parity value 0.
					sPort.setParameters( 115200, 8, 1, 0 );

				}
				catch (IOException e)
				{
					Log.e(TAG, e.getLocalizedMessage());
					// A port that is already open is kept and reused, and the new connection is
					// closed; any other error drops the port.
					if(!e.getLocalizedMessage().contains("Already opened")){
						Intent intent = new Intent( "Action_Notify_Service_State" );
						intent.putExtra("Intent_Message", "Error setting up device:" + e.getMessage() );
						sendBroadcast( intent );

						Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
						try
						{
							sPort.close();
						}catch (IOException e2) {}
						sPort = null;
					}else{
						connection.close();
					}
				}
				// Replaces any running io manager so that only one reads the current port.
				onDeviceStateChange();
				bRet = true;
			}
		}
		return bRet;
	}

	private Thread mMessageThread;
	private Thread mReceiveThread;

	/**
	 * Created without a looper argument, so it binds to the looper of the creating thread, the
	 * service's main thread; sendScanStartMessage posts message 0 here from the send thread. A
	 * poll runs 3 s after each scan start and then every 2 s while unsettled nodes remain.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				List<Node> arrSendNodes = getSendNodeList();
				// With nothing unsettled, the scan is restarted once. The second empty poll in a
				// row broadcasts OPT_SCAN_END and ends polling.
				if(arrSendNodes.size() == 0){
					retryScanCount++;
					if(retryScanCount < 2){
						Command command = new Command();
						command.setType(Constant.T_SCAN_START);
						command.setChannel(mCurrentChannel);
						sendCommandPools.add(command);
					}else{
						Intent intent = new Intent("Action_Service_Receive_Message");
						intent.putExtra("Intent_message_type", Constant.OPT_SCAN_END);
						sendBroadcast(intent);
					}
				}else{
					// Sent directly on the main thread, outside the queue and its 200 ms spacing;
					// resetting the count gives a later empty poll another rescan before the scan
					// ends.
					sendScanSetMessage(mCurrentChannel, arrSendNodes);
					retryScanCount = 0;
					mHandler.sendEmptyMessageDelayed(0, 2000);
				} 
				break;
			default:
				break;
			}
		}
	};


    /**
     * Polls the queue every 100 ms when it is empty. An interrupt during any sleep ends the loop,
     * and commands already taken in that pass but not yet sent are discarded.
     */
    class MessageSendTask implements Runnable {
		public void run()
		{
    		boolean isLoop = true;
    		while(isLoop){
    			if(sendCommandPools.size() > 0){
    				List<Command> sendCommands = new ArrayList<Command>();
    				// Takes a snapshot and removes just those commands, so commands added meanwhile
    				// wait for the next pass.
    				sendCommands.addAll(sendCommandPools);
    				sendCommandPools.removeAll(sendCommands);
    				int count = sendCommands.size();
    				for(int i=0; i<count; i++){
    					Command command = sendCommands.get(i);
    					// A command of an unlisted type is skipped but still followed by the 200
    					// ms pause.
    					if(command.getType() == Constant.T_DIMMING){
							sendDimmingMessage(command.getAddress(), command.getChannel(), command.getDimming());
						}
    					else if(command.getType() == Constant.T_SCAN_CLEAR){
    						sendScanClearMessage(command.getChannel());
    					}else if(command.getType() == Constant.T_SCAN_START){
    						sendScanStartMessage(command.getChannel());
    					}else if(command.getType() == Constant.T_CHANGE_MODE){
    						sendModeMessage(command.getAddress(), command.getChannel(), command.getMode());
    					}else if(command.getType() == Constant.T_SENSOR_ENABLE){
    						sendSensorEnableMessage(command.getAddress(), command.getChannel(), command.getEnable());
    					}else if(command.getType() == Constant.T_SENSOR_GET){
    						sendSensorGetMessage(command.getAddress(), command.getChannel());
    					}else if(command.getType() == Constant.T_SENSOR_SET){
    						sendSensorSetMessage(command.getAddress(), command.getChannel(), command.getOn(), command.getOff());
    					}else if(command.getType() == Constant.T_CHANNEL){
    						sendSetChannelMessage(command.getChannel());
    					}else if(command.getType() == Constant.T_PING){
    						sendPingMessage();
    					}else if(command.getType() == Constant.T_BLINK){
    						sendBlinkMessage(command.getAddress());
    					}

    					try
    					{
    						Thread.sleep(200);
    					}
    					catch( InterruptedException e1 )
    					{
    						Log.w(TAG, "interrupt~~~~~~~~~~~~~~~CLOSE THREAD" );
    						isLoop = false;
    						break;
    					}
    				}
    			}else{
    				try
    				{
    					Thread.sleep(100);
    				}
    				catch( InterruptedException e1 )
    				{
    					Log.w(TAG, "interrupt~~~~~~~~~~~~~~~CLOSE THREAD" );
    					isLoop = false;
    				}
    			}
    		}
   			Log.e(TAG, "--------Stopped Send Message THREAD");
		}
    }


    /**
     * Sleeps 5 ms while nothing is queued, otherwise handles one packet per pass. Packets that
     * match no branch are dropped after logging.
     */
    class ReceiveTask implements Runnable {
		public void run()
		{
			boolean isLoop = true;
    		while(isLoop){
    			if(receivePackets.size() > 0){
    				// This thread is the only reader, so the head it reads is the one it removes.
    				byte[] recvPacket = receivePackets.get(0);
    				receivePackets.remove(0);
    				
					Log.w(TAG,"====receive get  : " + StringUtil.byteToHexString(recvPacket,recvPacket.length) + ", length : "+recvPacket.length);
					// Packets are sorted first by a leading 0xAA byte, then by the byte at [18].
					if((byte)0xAA == recvPacket[0]){
						// A 10-byte packet is what the framer makes from [1] = 6 (6 + 4).
						if(recvPacket.length == 10 && 0x11 == recvPacket[4]){
							Log.e(TAG, "-------------receive ACK packet 10 ---------------");
							continue;
						}
						// A packet of 58 or more bytes with 0x80 at [32] and a [1] other than 0x06
						// yields a node that is broadcast as OPT_PING.
						if(recvPacket.length >= 58 && recvPacket[32] == (byte)0x80 && 0x06 != recvPacket[1]){
							Node node = new Node();
							// The address bytes are read from [38] down to [33]. %02x prints a
							// negative byte as its unsigned form, so (byte)0xAB gives "ab", which
							// is then uppercased.
							String address = String.format("%02x.%02x.%02x.%02x.%02x.%02x", recvPacket[38], recvPacket[37], recvPacket[36], recvPacket[35], recvPacket[34], recvPacket[33]).toUpperCase();
							node.setAddress(address);
							node.setZone(-1);
							String remarks = "";
							// Fifteen bytes, [43] to [57], each cast straight to a char.
							for( int k = 43; k < 58; k++ )
							{
								remarks += Character.toString((char)recvPacket[k]);
							}
							node.setRemarks(remarks);
							// trim drops leading and trailing chars at or below a space, so zero
							// padding shortens the text and the node is not reported.
							if(remarks.trim().length() == 15){
								// Signed bytes: [41] = 1 and [42] = 2 give "1.2".
								node.setVer(String.format("%d.%d", recvPacket[41], recvPacket[42]));
								// Made unsigned: a byte of -56 becomes 200.
								int lqi = recvPacket[29];
								if(lqi<0){
									lqi+=256;
								}
								node.setLqi(lqi);
								Intent intent = new Intent("Action_Service_Receive_Message");
								intent.putExtra("Intent_message_type", Constant.OPT_PING);
								intent.putExtra("intent_extra_node", node);
								sendBroadcast(intent);
							}
						}
						// Every 0xAA packet ends here and never reaches the [18] checks below.
						continue;
					}else if(recvPacket.length >= 50 && (byte)0xA4 == recvPacket[18]){
						Node node = new Node();
						String address = String.format("%02x.%02x.%02x.%02x.%02x.%02x", recvPacket[5], recvPacket[6], recvPacket[7], recvPacket[8], recvPacket[9], recvPacket[10]).toUpperCase();
						node.setAddress(address);
						node.setZone(recvPacket[22]);
						String remarks = "";
						for( int i = 35; i < 50; i++ )
						{
							remarks += Character.toString((char)recvPacket[i]);
						}
						node.setRemarks(remarks);
						if(remarks.trim().length() == 15){
							node.setVer(String.format("%d.%d", recvPacket[33], recvPacket[34]));
							// A duplicate address is not stored again but is still broadcast
							// below.
							addNodes(node);
							List<Node> arrSendNodes = getSendNodeList();
							// Once 20 unsettled nodes gather, a batch is sent from this thread at
							// once instead of waiting for the next poll.
							if(arrSendNodes.size() >= SCAN_SET_COUNT){
								sendScanSetMessage(mCurrentChannel, arrSendNodes);
							}
							Intent intent = new Intent( "Action_Service_Receive_Message" );
							intent.putExtra("Intent_message_type", Constant.OPT_SCAN);
							intent.putExtra("intent_extra_node", node);
							sendBroadcast( intent );
						}
						continue;
					}else if(recvPacket.length >= 26 && (byte)0x93 == recvPacket[18]){
						String address = String.format("%02x.%02x.%02x.%02x.%02x.%02x", recvPacket[5], recvPacket[6], recvPacket[7], recvPacket[8], recvPacket[9], recvPacket[10]).toUpperCase();
						// Kept signed, unlike the sensor values below.
						int mode = recvPacket[25];
						Intent intent = new Intent( "Action_Service_Receive_Message" );
						intent.putExtra("Intent_message_type", Constant.OPT_MODE);
						intent.putExtra("service_command_address", address);
						intent.putExtra("service_command_mode", mode);
						sendBroadcast( intent );
						continue;
					}else if(recvPacket.length >= 28 && (byte)0xA3 == recvPacket[18]){
						String address = String.format("%02x.%02x.%02x.%02x.%02x.%02x", recvPacket[5], recvPacket[6], recvPacket[7], recvPacket[8], recvPacket[9], recvPacket[10]).toUpperCase();
						int enable = recvPacket[25];
						// At [24], 0xA5 marks an enable reply. Any other value is read as
						// on/off/sensor values, as in the 0xA2 branch.
						if((byte)0xA5 == recvPacket[24]){
							Intent intent = new Intent( "Action_Service_Receive_Message" );
							intent.putExtra("Intent_message_type", Constant.OPT_ENABLE);
							intent.putExtra("service_command_address", address);
							intent.putExtra("service_command_sensor_enable", enable);
							sendBroadcast( intent );
						}else{
							// Each value is converted to 0..255, so a byte of -1 is reported as
							// 255.
							int on = recvPacket[25];
							int off = recvPacket[26];
							int sensor = recvPacket[27];
							Intent intent = new Intent( "Action_Service_Receive_Message" );
							intent.putExtra("Intent_message_type", Constant.OPT_SENSOR_GET);
							intent.putExtra("service_command_address", address);
							if(on < 0){
								on += 256;
							}
							intent.putExtra("service_command_sensor_on_value", on);
							if(off < 0){
								off += 256;
							}
							intent.putExtra("service_command_sensor_off_value", off);
							if(sensor < 0){
								sensor += 256;
							}
							intent.putExtra("service_command_sensor_sensor_value", sensor);
							sendBroadcast( intent );
						}
						continue;
					}else if(recvPacket.length >= 28 && (byte)0xA2 == recvPacket[18]){
						String address = String.format("%02x.%02x.%02x.%02x.%02x.%02x", recvPacket[5], recvPacket[6], recvPacket[7], recvPacket[8], recvPacket[9], recvPacket[10]).toUpperCase();
						int on = recvPacket[25];
						int off = recvPacket[26];
						int sensor = recvPacket[27];
						Intent intent = new Intent( "Action_Service_Receive_Message" );
						intent.putExtra("Intent_message_type", Constant.OPT_SENSOR_GET);
						intent.putExtra("service_command_address", address);
						if(on < 0){
							on += 256;
						}
						intent.putExtra("service_command_sensor_on_value", on);
						if(off < 0){
							off += 256;
						}
						intent.putExtra("service_command_sensor_off_value", off);
						if(sensor < 0){
							sensor += 256;
						}
						intent.putExtra("service_command_sensor_sensor_value", sensor);
						sendBroadcast( intent );
						continue;
					}else if(recvPacket.length >= 19 && (byte)0x9F == recvPacket[18]){
						Intent intent = new Intent( "Action_Service_Receive_Message" );
						intent.putExtra("Intent_message_type", Constant.OPT_DIMMING);
						sendBroadcast( intent );
						continue;
					}
    			}else{
    				try
    				{
    					Thread.sleep(5);
    				}
    				catch( InterruptedException e1 )
    				{
    					Log.w(TAG, "interrupt~~~~~~~~~~~~~~~CLOSE THREAD" );
    					isLoop = false;
    				}
    			}
    		}
   			Log.e(TAG, "--------Stopped Receive THREAD");
		}
    }

	/**
	 * Setting the field to null makes the send methods report no connection from then on.
	 */
	private void stopIoManager()
	{
		if( mSerialIoManager != null )
		{
			Log.i( TAG, "Stopping io manager .." );
			mSerialIoManager.stop();
			mSerialIoManager = null;
		}
	}

	private void startIoManager()
	{
		if (sPort != null)
		{
			Log.i( TAG, "Starting io manager .." );
			// The listener receives both data and run errors from the executor thread.
			mSerialIoManager = new SerialInputOutputManager( sPort, mListener );
			mExecutor.submit( mSerialIoManager );
		}
	}

	private void onDeviceStateChange()
	{
		stopIoManager();
		startIoManager();
	}

	/**
	 * clearPacket empties the node list and drops any partial frame before the clear is written.
	 * The channel is shifted by 229 and cast to a byte: channel 3 gives 232, which is stored as
	 * -24.
	 */
	private void sendScanClearMessage(int channel){
		clearPacket();
		Log.w(TAG, "sendScanClearMessage = channel: "+channel);
		byte[] msg = NetworkUtil.convertChannelScanClear((byte)(229+channel));
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
		// A new scan gets the full rescan allowance again.
		retryScanCount = 0;
	}

	private void sendScanStartMessage(int channel){
		Log.w(TAG, "sendScanStartMessage = channel: "+channel);
		byte[] msg = NetworkUtil.convertChannelScanStart((byte)(229+channel));
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
		// The poll is scheduled even when the write could not be made.
		mHandler.sendEmptyMessageDelayed(0, 3000);
	}

	/**
	 * Sends at most the first 20 of the given nodes, two bytes each taken from the last two
	 * address groups: "00.11.22.33.4A.5B" gives 0x4A, 0x5B. It returns the number of nodes sent.
	 */
	private int sendScanSetMessage(int channel, List<Node> sendNodes){
		Log.w(TAG, "sendScanSetMessage = channel: "+channel);
		int set_channel = 213+channel;
		int addr_count = sendNodes.size() > SCAN_SET_COUNT ? SCAN_SET_COUNT : sendNodes.size();
        byte[] byteaddr = new byte[addr_count*2];
	    for (int i=0; i<addr_count; i++){
			String[] splt = sendNodes.get(i).getAddress().split("\\.");
			byteaddr[i*2] = (byte) ( (Character.digit(splt[4].charAt(0),16)<<4) + Character.digit(splt[4].charAt(1),16) );
			byteaddr[i*2+1] = (byte) ( (Character.digit(splt[5].charAt(0),16)<<4) + Character.digit(splt[5].charAt(1),16) );
			// Marked settled whether or not the write succeeds, so getSendNodeList no longer
			// returns the node and the next batch takes the following nodes.
			sendNodes.get(i).setSettled(true);
	    }
		byte[] msg = NetworkUtil.convertChannelScanSet((byte) addr_count, byteaddr, (byte)set_channel);
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
		return addr_count;
	}

	/**
	 * Each dot-separated group becomes one byte by combining the high and low hex digits ("4A"
	 * gives 0x4A); more than six groups overflow byteaddr. The channel is shifted by 149 before
	 * the byte cast.
	 */
	private void sendModeMessage(String address, int channel, int mode){
		Log.w(TAG, "sendModeMessage = address : "+address+", channel : "+channel + ", mode : "+mode);
        byte[] byteaddr = new byte[6];
        String[] splt = address.split("\\.");
        for (int i=0; i<splt.length; i++){
            byteaddr[i] = (byte) ( (Character.digit(splt[i].charAt(0),16)<<4) + Character.digit(splt[i].charAt(1),16) );
        }
		byte[] msg = NetworkUtil.convertChangeMode(byteaddr, (byte)(149+channel), (byte)mode);
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	/**
	 * Same address parsing and 149 channel shift as sendModeMessage, with the enable value
	 * narrowed to a byte.
	 */
	private void sendSensorEnableMessage(String address, int channel, int enable){
		Log.w(TAG, "sendSensorEnableMessage = address : "+address+", channel : "+channel + ", enable : "+enable);
        byte[] byteaddr = new byte[6];
        String[] splt = address.split("\\.");
        for (int i=0; i<splt.length; i++){
            byteaddr[i] = (byte) ( (Character.digit(splt[i].charAt(0),16)<<4) + Character.digit(splt[i].charAt(1),16) );
        }
		byte[] msg = NetworkUtil.convertSensorEnable(byteaddr, (byte)(149+channel), (byte)enable);
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	private void sendSensorGetMessage(String address, int channel){
		Log.w(TAG, "sendSensorGetMessage = address : "+address+", channel : "+channel);
        byte[] byteaddr = new byte[6];
        String[] splt = address.split("\\.");
        for (int i=0; i<splt.length; i++){
            byteaddr[i] = (byte) ( (Character.digit(splt[i].charAt(0),16)<<4) + Character.digit(splt[i].charAt(1),16) );
        }
		byte[] msg = NetworkUtil.convertSensorGet(byteaddr, (byte)(149+channel));
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	/**
	 * The on and off values are narrowed to bytes, so 200 is sent as -56, the same bits as 0xC8.
	 */
	private void sendSensorSetMessage(String address, int channel, int on, int off){
		Log.w(TAG, "sendSensorSetMessage = address : "+address+", channel : "+channel + ", on : "+on + ", off : "+off);
        byte[] byteaddr = new byte[6];
        String[] splt = address.split("\\.");
        for (int i=0; i<splt.length; i++){
            byteaddr[i] = (byte) ( (Character.digit(splt[i].charAt(0),16)<<4) + Character.digit(splt[i].charAt(1),16) );
        }
		byte[] msg = NetworkUtil.convertSensorSet(byteaddr, (byte)(149+channel), (byte)on, (byte)off);
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	private void sendDimmingMessage(String address, int channel, int dimming){
		Log.w(TAG, "send Dimming = address : "+address+", channel: "+channel+", dimming: "+dimming);
		byte[] byteaddr = new byte[6];
		String[] splt = address.split("\\.");
		for (int i=0; i<splt.length; i++){
			byteaddr[i] = (byte) ( (Character.digit(splt[i].charAt(0),16)<<4) + Character.digit(splt[i].charAt(1),16) );
		}
		byte[] msg = NetworkUtil.convertDimming(byteaddr, (byte)(149+channel), (byte)dimming);
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	/**
	 * Carries only the address, with no channel byte.
	 */
	private void sendBlinkMessage(String address){
		Log.w(TAG, "send Blink = address : "+address);
		byte[] byteaddr = new byte[6];
		String[] splt = address.split("\\.");
		for (int i=0; i<splt.length; i++){
			byteaddr[i] = (byte) ( (Character.digit(splt[i].charAt(0),16)<<4) + Character.digit(splt[i].charAt(1),16) );
		}
		byte[] msg = NetworkUtil.convertBlink(byteaddr);
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	/**
	 * Uses the same 149 shift as the addressed commands rather than the 229 or 213 shifts used for
	 * scans.
	 */
	private void sendSetChannelMessage(int channel){
		Log.w(TAG, "sendSetChannelMessage = channel: "+channel);
		byte[] msg = NetworkUtil.convertChannel((byte)(149+channel));
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	private void sendPingMessage(){
		Log.w(TAG, "sendPingMessage");
		byte[] msg = NetworkUtil.convertPing();
		if (mSerialIoManager != null){
			mSerialIoManager.writeAsync(msg);
		}else{
			sendBroadcastError("No connection serial manager.");
		}
	}

	/**
	 * Uses the same action and extra as the connection errors in zbdongleConnect, so receivers
	 * handle both alike.
	 */
	private void sendBroadcastError(String msg){
		Intent intent = new Intent( "Action_Notify_Service_State" );
		intent.putExtra("Intent_Message", msg);
		sendBroadcast( intent );
	}

	/**
	 * Synchronized together with updateReceivedData, so a reset from the send thread cannot run in
	 * the middle of framing on the io thread.
	 */
	private synchronized void clearPacket(){
		recv_length = 0;
		arrNodes.clear();
	}

	/**
	 * Builds a new list on each call, in arrival order, from the nodes not yet sent in a scan-set.
	 */
	private List<Node> getSendNodeList(){
		List<Node> sendNodes = new ArrayList<Node>();
		for(Node node : arrNodes){
			if(!node.isSettled()){
				sendNodes.add(node);
			}
		}
		return sendNodes;
	}

	/**
	 * Linear search by address; both sides come from the same uppercased format, so equal
	 * addresses match.
	 */
	private void addNodes(Node node){
		for(Node item : arrNodes ){
			if(node.getAddress().equals(item.getAddress())){
				return;
			}
		}
		arrNodes.add(node);
	}

	/**
	 * Appends the chunk to recv_packet and extracts every complete frame. An 0xAA frame is [1] + 4
	 * bytes long and any other frame is [3] + 8, so no frame is longer than 263 bytes and always
	 * fits the 1024-byte buffer. After the inner loop the buffer is never full, so each outer pass
	 * copies at least one byte.
	 */
	private synchronized void updateReceivedData(byte[] recvdata){

		int offset = 0;
		while(offset < recvdata.length){
			int count = Math.min(recvdata.length - offset, recv_packet.length - recv_length);
			System.arraycopy(recvdata, offset, recv_packet, recv_length, count);
			recv_length += count;
			offset += count;

			while(true){
				int packet_length = 0;
				// Four bytes are needed because the length of a frame without a leading 0xAA is at
				// [3].
				if (recv_length < 4) break;
				// 0xAA-framed packets carry their length at [1], others at [3]
				if ((byte)0xAA == recv_packet[0]){
					// For example, [1] = 0x36 gives 54 + 4 = 58 bytes, the smallest size the 0x80
					// branch accepts.
					packet_length = (recv_packet[1] & 0xFF)+4;
				}else{
					packet_length = (recv_packet[3] & 0xFF)+8;
				}
				if (recv_length < packet_length) break;

				byte[] received_packet = new byte[packet_length];
				System.arraycopy(recv_packet, 0, received_packet, 0, packet_length);
				receivePackets.add(received_packet);

				// Bytes beyond the frame are moved to the front through back_packet, so the next
				// frame starts at [0].
				int remain_length = recv_length - packet_length;
				if(remain_length > 0){
					System.arraycopy(recv_packet, packet_length, back_packet, 0, remain_length);
					System.arraycopy(back_packet, 0, recv_packet, 0, remain_length);
					recv_length = remain_length;
				}else{
					recv_length = 0;
				}
			}
		}
	}

	private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener()
	{
		@Override
		public void onRunError( Exception e )
		{
			// The manager is dropped without reconnecting, so later sends only broadcast the
			// no-connection error until a new START.
			Log.d( TAG, "Runner stopped." );
			stopIoManager();
		}

		@Override
		public void onNewData( final byte[] data )
		{
			// Runs on the io manager's thread; the framing locks the service so it cannot
			// interleave with clearPacket.
			updateReceivedData(data);
		}
	};

}
