// Stand-in for Processing's UDP library (hypermedia.net), which no registry serves: only what proteincraft calls.
package hypermedia.net;

import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public class UDP implements Runnable {
	Object owner;
	Method receive;
	DatagramSocket socket;
	Thread thread;
	volatile boolean listening = false;

	public UDP(Object owner, int port) {
		this.owner = owner;
		try {
			// This stub only looks up receive(byte[], String, int), whereas the real library also
			// accepts a single-argument receive(byte[]) handler.
			receive = owner.getClass().getMethod("receive", byte[].class, String.class, int.class);
			socket = new DatagramSocket(port);
		} catch(Exception e) {
			System.err.println("UDP: cannot listen on port " + port + ": " + e);
		}
	}

	public void listen(boolean on) {
		listening = on;
		if(on && thread == null && socket != null) {
			thread = new Thread(this, "UDP " + socket.getLocalPort());
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void run() {
		DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
		while(true) {
			try {
				socket.receive(packet);
				if(listening) {
					byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
					receive.invoke(owner, data, packet.getAddress().getHostAddress(), packet.getPort());
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
