/*
 * Tests the manager end to end over SSL, and tests the Rin admission rule directly. Setup makes a
 * fresh self-signed keystore with keytool, uses it as the client trust store and starts the
 * manager with it. Teardown deactivates the manager. Requests go as serialized objects to port
 * 35333 on loopback.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.SSLSocketFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ErnGlobalManagerTest {

	private static ErnGlobalManager manager;

	@BeforeClass
	public static void start() throws Exception {
		String keystore = "target/ern.jks";
		// keytool -genkeypair fails if the alias already exists, so any keystore from an earlier
		// run is removed.
		new File(keystore).delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-storetype", "JKS", "-keystore", keystore,
				"-storepass", "changeit", "-keypass", "changeit", "-alias", "ern", "-dname", "CN=localhost")
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// Trusting the server's own keystore lets the client accept its self-signed certificate.
		// This must be set before the default SSL socket factory is first used.
		System.setProperty("javax.net.ssl.trustStore", keystore);
		manager = ErnGlobalManager.getInstance("changeit", keystore);
	}

	@AfterClass
	public static void stop() {
		ErnGlobalManager.deactivate();
	}

	/**
	 * Sets read if the server deserializes it. The test asserts this stays false for types other
	 * than the join request.
	 */
	static class OtherMessage implements Serializable {
		static volatile boolean read;

		private void readObject(ObjectInputStream in) {
			read = true;
		}
	}

	private static void sendRequest(String ernName, String internetId, int port) throws Exception {
		send(new SecurityMessages.RinConnectionMessage(ernName.hashCode(), internetId, 1, port, "user", "hash"));
	}

	private static void send(Object message) throws Exception {
		Socket socket = SSLSocketFactory.getDefault().createSocket("127.0.0.1", 35333);
		ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
		oos.writeObject(message);
		oos.flush();
		while (socket.getInputStream().read() != -1);
		socket.close();
	}

	@Test
	public void rinRequestReachesTheErnItNames() throws Exception {
		manager.addNewErn("home", 1, 1024, 0);
		manager.addNewErnFromBackup("lab,1,1048576,60");
		sendRequest("lab", "rin1", 4000);
		// No Ern is named "nowhere", so this Rin is recorded in no Ern.
		sendRequest("nowhere", "rin2", 4001);
		send(new OtherMessage());
		assertFalse(OtherMessage.read);
		// The unmatched and foreign requests add no Ern, so only the two added above remain.
		assertEquals(2, manager.getErnList().size());
		assertEquals(Collections.singletonMap("rin1", new InetSocketAddress("127.0.0.1", 4000)),
				manager.getErn("lab").connectedRins);
		assertTrue(manager.getErn("home").connectedRins.isEmpty());
	}

	@Test
	public void knownUsernameMustBringItsOwnHash() throws Exception {
		ExtendedRampNetwork ern = new ExtendedRampNetwork("office", 0, 0);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		assertTrue(ern.connectNewRin("rin1", 1, loopback, 4000, "alice", "h1"));
		// alice is already bound to h1, so h2 is refused and rin2 is not recorded.
		assertFalse(ern.connectNewRin("rin2", 2, loopback, 4001, "alice", "h2"));
		assertEquals(Collections.singletonMap("rin1", new InetSocketAddress(loopback, 4000)), ern.connectedRins);
		// The same Rin succeeds once it brings alice's stored hash.
		assertTrue(ern.connectNewRin("rin2", 2, loopback, 4001, "alice", "h1"));
		assertEquals(2, ern.connectedRins.size());
	}
}
