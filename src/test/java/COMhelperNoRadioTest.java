import static org.junit.Assert.assertNotNull;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

import org.junit.Test;

/**
 * In a JVM of its own (the pom forks one for each test class), with no Bluetooth stack set up:
 * BlueCove's native stacks are not on the class path.
 */
public class COMhelperNoRadioTest 
{
	@Test
	public void showsWhyThereIsNoRadio() throws Exception 
	{
		String why = null;
		try 
		{
			LocalDevice.getLocalDevice();
		}
		catch (BluetoothStateException e) 
		{
			why = e.getMessage();
		}
		assertNotNull(why);
		final String expected = "开始查找蓝牙设备，请稍等。。。\n(设备名称-MAC地址)：\n" + why + "\n";
		COMhelper m = COMhelperTest.start();
		COMhelperTest.fire(m, m.StartCommand, m.infoArea);
		COMhelperTest.waitFor(() -> COMhelperTest.text(m.infoArea).equals(expected));
	}
}
