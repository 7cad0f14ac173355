/*
 * Stand-in for the remote Bluetooth serial device, not a real one: on BlueCove's emulator stack it
 * becomes discoverable, offers the Serial Port service (0x1101) and writes back every byte it
 * receives (a serial loopback), printing each to the console.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class SerialDevice implements Runnable
{
	public static void main(String[] args) 
	{
		new SerialDevice().run();
	}

	public void run() 
	{
		try 
		{
			LocalDevice local = LocalDevice.getLocalDevice();
			local.setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector
					.open("btspp://localhost:1101;name=SerialDevice");
			System.out.println("Serial device 0x" + local.getBluetoothAddress() + " waiting");
			while (true) 
			{
				StreamConnection stream = notifier.acceptAndOpen();
				System.out.println("connected");
				try 
				{
					InputStream in = stream.openInputStream();
					OutputStream out = stream.openOutputStream();
					for (int b; (b = in.read()) != -1;) 
					{
						System.out.println("received 0x" + Integer.toHexString(b));
						out.write(b);
						out.flush();
					}
				}
				catch (IOException e) 
				{
					System.out.println(e.getMessage());
				}
				stream.close();
				System.out.println("disconnected");
			}
		}
		catch (IOException e) 
		{
			throw new RuntimeException(e);
		}
	}
}
