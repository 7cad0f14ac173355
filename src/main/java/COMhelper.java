/*
 * A MIDlet that finds nearby Bluetooth devices, lets the user pick one, searches it for the serial
 * port service and then exchanges text with it over a stream connection. Control runs through
 * callbacks: the start command raises a flag that a waiting thread polls before it starts the
 * inquiry. deviceDiscovered collects devices, and inquiryCompleted shows them as a list. Picking
 * one starts the service search, and servicesDiscovered opens a connection thread for each record.
 * The command handler and the connection threads share the send and started flags and the
 * information form, where log appends messages.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class COMhelper extends MIDlet implements CommandListener,
	DiscoveryListener 
{

	/**
	 * Filled in discovery order. The selection list is built from it in the same order, so
	 * getSelectedIndex maps straight back to a device here.
	 */
	protected Vector deviceList = new Vector();

	// Serial Port service class
	protected UUID uuid = new UUID(0x1101);
	/**
	 * GIAC finds devices that are in general discoverable mode.
	 */
	protected int inquiryMode = DiscoveryAgent.GIAC;
	protected int connectionOptions = ServiceRecord.NOAUTHENTICATE_NOENCRYPT;
	
	protected Form infoArea = new Form("蓝牙串口");  
			
	/**
	 * Set by the OK command and cleared by the connection thread after its write; volatile so the
	 * polling loop sees the change.
	 */
	public volatile boolean send;
	/**
	 * Set once by the start command and read only by the waiting thread made in startApp.
	 */
	public volatile boolean started;
	/**
	 * True while a lead byte of 128 or more waits in firstByte for its second byte; the two
	 * together are decoded into Recv.
	 */
	public boolean ChCode;
	public byte[] Recv;
	public String firstByte;
	public Form InputForm = new Form("发送输入窗口"); 
	public TextField InputText;
	public Command StartCommand;
	public Command exitCommand;
	public Command	returnCommand;
	public Command	sendCommand;
	public Command	OKCommand;
	
	protected void destroyApp(boolean b) throws MIDletStateChangeException {
	}

	protected void pauseApp() {
	}

	protected void startApp() throws MIDletStateChangeException 
	{
		makeInformationAreaGUI();
		// Holds up to 80 characters of any kind; the connection thread reads it when send is
		// raised.
		InputText = new TextField("请输入:","",80,TextField.ANY);
		exitCommand = new Command("退出",Command.EXIT,1);
		StartCommand = new Command("开始",Command.OK,2);
		sendCommand = new Command("发送",Command.OK,2);
		returnCommand = new Command("退回",Command.BACK,1);
		OKCommand = new Command("确认",Command.OK,2);
		InputForm.append(InputText);
		InputForm.addCommand(returnCommand);
		InputForm.addCommand(OKCommand);
		InputForm.setCommandListener(this);
		infoArea.addCommand(StartCommand);
		infoArea.setCommandListener(this);
		infoArea.append("\n\n\n");
		infoArea.append("本程序由：\n");
		infoArea.append("某某工作室\n");
		infoArea.append("     张三同学  完成\n");
		infoArea.append("            (C)DEMO-LAB\n");
		// startApp returns at once, as the thread that calls it may be the one that handles the
		// commands; this thread waits until the start command has been chosen
		new Thread() {
			public void run() {
				while(started==false);
				infoArea.removeCommand(StartCommand);
				infoArea.deleteAll();
				try 
				{
					// startInquiry returns at once; results come back through deviceDiscovered and
					// inquiryCompleted.
					startDeviceInquiry();
				}
				catch (Throwable t) 
				{
					log(t);
				}
			}
		}.start();
	}


	public void commandAction(Command c, Displayable d) 
	{
		if (c == exitCommand) {
			notifyDestroyed();
		}
		else if(c == StartCommand)
		{
			started = true;
		}
		else if(c == sendCommand )
		{
			Display.getDisplay(this).setCurrent(InputForm);
		}
		else if(c == returnCommand)
		{
			Display.getDisplay(this).setCurrent(infoArea);
		}
		else if(c == OKCommand)
		{
			// Only raises the flag. The connection thread writes the field's current text on its
			// next pass.
			send = true;
			Display.getDisplay(this).setCurrent(infoArea);
		}	
	} 

	private void startDeviceInquiry() 
	{
		try {
			log("开始查找蓝牙设备，请稍等。。。");
			log("(设备名称-MAC地址)：");
			
			DiscoveryAgent agent = getAgent();
			agent.startInquiry(inquiryMode, this);

		} catch (Exception e) {
			log(e);
		}
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) 
	{
		log("(" + getDeviceStr(btDevice) + ")");
		// No duplicate check is made, so each report adds an entry.
		deviceList.addElement(btDevice);
	}

	public void inquiryCompleted(int discType) {
		log("搜索完成，请选择目标设备。");
		// Also runs when nothing was found, which gives an empty list.
		makeDeviceSelectionGUI();
	}

	private void startServiceSearch(RemoteDevice device) {
		try {
			log("开始查找蓝牙串口服务" + getDeviceStr(device));
			UUID[] uuids = { uuid }; 
			// A null attribute set asks only for the default attributes, which include the one
			// getConnectionURL needs.
			getAgent().searchServices(null, uuids, device, this);
		} catch (Exception e) {
			log(e);
		}
	}

	public void servicesDiscovered(int transId, ServiceRecord[] records) {
		log("服务已发现。");
		// Each record starts its own connection thread, and all of them append to the same form.
		for (int i = 0; i < records.length; i++) {
			ServiceRecord rec = records[i];
			// false means this device need not be master.
			String url = rec.getConnectionURL(connectionOptions, false);
			handleConnection(url);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) 
	{
		// msg stays null for any code not listed, and the concatenation then gives the text "null".
		String msg = null;
		switch (respCode) 
		{
		case DiscoveryListener.SERVICE_SEARCH_COMPLETED:
			msg = "顺利完成搜索";
			break;
		case DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE:
			msg = "the device specified in the search request could not be reached or the local device could not establish a connection to the remote device";
			break;
		case DiscoveryListener.SERVICE_SEARCH_ERROR:
			msg = "an error occurred while processing the request";
			break;
		case DiscoveryListener.SERVICE_SEARCH_NO_RECORDS:
			msg = "no records were found during the service search";
			break;
		case DiscoveryListener.SERVICE_SEARCH_TERMINATED:
			msg = "the service search request was cancelled by a call to DiscoveryAgent.cancelServiceSearch()";
			break;
		}
		log("服务搜索完成 - " + msg);
	}

	private void handleConnection(final String url) {
		// Exit and send are offered only once a service has been found.
		infoArea.addCommand(exitCommand);
		infoArea.addCommand(sendCommand);
		infoArea.setCommandListener(this);
		Thread echo = new Thread() {
			public void run() {
				StreamConnection stream = null;
				InputStream in = null;
				OutputStream out = null;
				try 
				{
					// Connector.open can block, which is one reason the work runs off the callback
					// thread.
					stream = (StreamConnection) Connector.open(url);
					log("蓝牙数据流连接成功.");
					in = stream.openInputStream();
					out = stream.openOutputStream();
					log("Start echo loop.");
					infoArea.deleteAll();
					infoArea.append("收到字符：\n\n");
					
					while (true) 
					{
						int r = 0,lengthavai=0;
						// Checking available before read keeps the loop from blocking in read, so
						// it can also notice the send flag. Example: 0x41 is below 128 and shows
						// as "A". A lead byte of 0xB0 is held, and the next byte completes the
						// pair.
						lengthavai = in.available();
						if(lengthavai>0)
						{
							 r = in.read();
							 // a byte of 128 or more starts a two-byte GB2312 character
							 if(ChCode == true)
							 {
								 ChCode = false;
								 // ISO-8859-1 maps chars 0 to 255 one-to-one to bytes, so this
								 // recovers the two raw bytes unchanged.
								 Recv = (firstByte + (char)r).getBytes("ISO-8859-1");
								 infoArea.append(new String(Recv,"GB2312")); 
						 	 }
							else
							{
								if(r<128)								
								{
									 infoArea.append(String.valueOf((char) r));
								 }
								else
								{
								 ChCode = true;
								 firstByte = String.valueOf((char)r);
							 }
						}
						}

						if(send == true)
						{
							// Encoded as GB2312 to match the decoding of incoming data. No
							// terminator is added.
							out.write(InputText.getString().getBytes("GB2312"));
							out.flush();
							send = false;
						}

					}
				} catch (IOException e) {
					log(e);
				} finally 
				{
					// The loop ends only through an exception, so this runs after a failed open,
					// read or write, or after any unchecked exception.
					log("Bluetooth stream closed.");
					if (stream != null)
					{
						try 
						{
							// the link stays open until its streams are closed too
							if (in != null)
								in.close();
							if (out != null)
								out.close();
							stream.close();
						} 
						catch (IOException e) 
						{
							log(e);
						}
					}

				}
			}
		};
		echo.start();
	}


	private void makeInformationAreaGUI() 
	{
		
		// Clears the welcome text or the device log before the next stage writes to the form.
		infoArea.deleteAll();
		Display.getDisplay(this).setCurrent(infoArea);
	}

	private void makeDeviceSelectionGUI() {
		// In an IMPLICIT list, selecting an item fires the select command at once.
		final List devices = new List("选择设备", List.IMPLICIT);
		for (int i = 0; i < deviceList.size(); i++) {
			devices.append(getDeviceStr((RemoteDevice) deviceList.elementAt(i)),
					null);
		}
		devices.setCommandListener(new CommandListener() {

			public void commandAction(Command c, Displayable d) 
			{
				// Any command on the list, whichever it is, starts a search on the selected index.
				makeInformationAreaGUI();
				startServiceSearch((RemoteDevice) deviceList
						.elementAt(devices.getSelectedIndex()));
			}

		});
		Display.getDisplay(this).setCurrent(devices);
	}

	/**
	 * Synchronized so that the message and its newline from one thread stay together.
	 */
	private synchronized void log(String msg) {
		infoArea.append(msg);
		infoArea.append("\n");
	}

	private void log(Throwable e) {
		
		// Form.append does not take null, and many exceptions carry no message
		log(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	private DiscoveryAgent getAgent() {
		try {
			return LocalDevice.getLocalDevice().getDiscoveryAgent();
		} catch (BluetoothStateException e) {
			// The Error is not an Exception, so it passes the catch blocks in the callers. From
			// the startApp thread it reaches the Throwable catch there.
			throw new Error(e.getMessage());
		}
	}

	private String getDeviceStr(RemoteDevice btDevice) {
		// a null name reads "null"; e.g. "Phone - 0x0012AB34CD56".
		return getFriendlyName(btDevice) + " - 0x" + btDevice.getBluetoothAddress();
	}

	private String getFriendlyName(RemoteDevice btDevice) {
		try {
			// false lets the stack return a cached name instead of querying the device again.
			return btDevice.getFriendlyName(false);
		} catch (IOException e) {
			return "无可用名名称";
		}
	}
	public void keyPressed(int keyCode)  
    {  
    	infoArea.append("(keyCode=" + keyCode);
    }  
}
