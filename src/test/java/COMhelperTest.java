import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Runs COMhelper in MicroEmulator without a window, on BlueCove's in-process emulated radio, with
 * the stand-in serial device of stubs/ as the remote device.
 */
public class COMhelperTest 
{
	@Rule
	public Timeout limit = Timeout.seconds(90);

	@BeforeClass
	public static void startRadio() throws Exception 
	{
		// the phone's radio, for every thread that has none of its own; each peer gets another
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
	}

	@Test
	public void startScreenThenDeviceSearch() throws Exception 
	{
		COMhelper m = start();
		waitFor(() -> current(m) == m.infoArea);
		fire(m, m.StartCommand, m.infoArea);
		waitFor(() -> text(m.infoArea).startsWith("开始查找蓝牙设备，请稍等。。。\n"));
		waitFor(() -> current(m) instanceof List);
		assertEquals("选择设备", current(m).getTitle());
	}

	@Test
	public void discoveryListsEachDeviceFoundInOrder() throws Exception 
	{
		String plain = peer(null);
		COMhelper m = discover();
		List devices = (List) current(m);
		String log = text(m.infoArea);
		int at = 0;
		assertEquals(m.deviceList.size(), devices.size());
		for (int i = 0; i < devices.size(); i++) 
		{
			String address = ((RemoteDevice) m.deviceList.elementAt(i)).getBluetoothAddress();
			assertTrue(devices.getString(i), devices.getString(i).matches("EmuDevice\\w+ - 0x" + address));
			at = log.indexOf("(" + devices.getString(i) + ")\n", at);
			assertTrue(log, at > 0);
		}
		assertTrue(log.endsWith("搜索完成，请选择目标设备。\n"));
		assertTrue(indexOf(m, plain) >= 0);
	}

	@Test
	public void serviceSearchRunsOnTheChosenDevice() throws Exception 
	{
		String one = peer(null), other = peer(null);
		COMhelper m = discover();
		List devices = (List) current(m);
		// the later of the two in the list, so that the choice is never simply the first entry
		int i = Math.max(indexOf(m, one), indexOf(m, other));
		choose(m, i);
		waitFor(() -> text(m.infoArea).contains("服务搜索完成"));
		assertEquals("开始查找蓝牙串口服务" + devices.getString(i) + "\n服务搜索完成 - no records were found during the service search\n", text(m.infoArea));
	}

	@Test
	public void connectsThenShowsBytesReceivedAndSendsTypedText() throws Exception 
	{
		COMhelper m = connect();
		fire(m, m.sendCommand, m.infoArea);
		waitFor(() -> current(m) == m.InputForm);
		m.InputText.setString("X");
		fire(m, m.returnCommand, m.InputForm);
		// 退回 sends nothing: had it set the flag, it would still be set, or X would come back first
		assertFalse(m.send);
		waitFor(() -> current(m) == m.infoArea);
		fire(m, m.sendCommand, m.infoArea);
		m.InputText.setString("AB中文");
		fire(m, m.OKCommand, m.InputForm);
		waitFor(() -> current(m) == m.infoArea);
		// the stand-in device writes back what it gets: the GB2312 bytes D6 D0 CE C4 for 中文
		waitFor(() -> received(m).endsWith("文"));
		assertEquals("收到字符：\n\nAB中文", received(m));
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception 
	{
		COMhelper m = connect();
		fire(m, m.exitCommand, m.infoArea);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != m);
	}

	static void waitFor(Callable<Boolean> done) throws Exception 
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) 
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Starts the MIDlet on the thread that then chooses its commands, as the phone window does when it restarts it. */
	static COMhelper start() throws Exception 
	{
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "COMhelper" });
		COMhelper m = (COMhelper) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> text(m.infoArea).contains("(C)DEMO-LAB"));
		return m;
	}

	/** Starts the MIDlet, chooses 开始 and waits for the device list. */
	static COMhelper discover() throws Exception 
	{
		COMhelper m = start();
		fire(m, m.StartCommand, m.infoArea);
		waitFor(() -> current(m) instanceof List);
		return m;
	}

	/** A remote device on a radio stack of its own: the given one, or a discoverable one with no service. */
	static String peer(final Runnable device) throws Exception 
	{
		final String[] address = new String[1];
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try 
			{
				LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				address[0] = LocalDevice.getLocalDevice().getBluetoothAddress();
			}
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}
			if (device != null)
				device.run();
		});
		waitFor(() -> address[0] != null);
		return address[0];
	}

	/** Chooses a new stand-in serial device in the list and waits for its link. */
	static COMhelper connect() throws Exception 
	{
		String serial = peer(new SerialDevice());
		COMhelper m = discover();
		choose(m, indexOf(m, serial));
		waitFor(() -> text(m.infoArea).startsWith("收到字符：\n\n"));
		return m;
	}

	static void choose(COMhelper m, int i) 
	{
		List devices = (List) current(m);
		devices.setSelectedIndex(i, true);
		fire(m, List.SELECT_COMMAND, devices);
	}

	static int indexOf(COMhelper m, String address) 
	{
		for (int i = 0; i < m.deviceList.size(); i++)
			if (((RemoteDevice) m.deviceList.elementAt(i)).getBluetoothAddress().equals(address))
				return i;
		return -1;
	}

	static void fire(MIDlet m, Command c, Displayable d) 
	{
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(c, d);
	}

	static Displayable current(MIDlet m) 
	{
		return MIDletBridge.getMIDletAccess(m).getDisplayAccess().getCurrent();
	}

	/** The form without the service search's completion, which may be logged before or after the bytes received. */
	static String received(COMhelper m) 
	{
		return text(m.infoArea).replaceFirst("服务搜索完成 - 顺利完成搜索\n?", "");
	}

	static String text(Form f) 
	{
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < f.size(); i++)
			b.append(((StringItem) f.get(i)).getText());
		return b.toString();
	}
}
