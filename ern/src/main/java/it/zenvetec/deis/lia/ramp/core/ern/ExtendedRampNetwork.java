/*
 * Holds one Ern's settings and admits Rins to it. A Rin joins only if its username is new, or
 * comes with the hash first stored for that name; its socket address is then recorded under its
 * internet id. Instances are built from explicit values or from a comma-separated backup string.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/*
 * One Ern: its settings, the password hash of each of its users
 * and the address of each Rin connected to it.
 */
public class ExtendedRampNetwork {

	private String ernId;
	private int securityType, processedBytes, keyUpdateTime;

	private Map<String, String> userPasswordHashes = new HashMap<String, String>();
	/**
	 * Package-private so tests can inspect it; keyed by the internet id string, so a later join
	 * with the same id replaces the stored address.
	 */
	Map<String, InetSocketAddress> connectedRins = new HashMap<String, InetSocketAddress>();

	ExtendedRampNetwork(String ernId, int securityType, int processedBytes, int keyUpdateTime) {
		this.ernId = ernId;
		this.securityType = securityType;
		this.processedBytes = processedBytes;
		this.keyUpdateTime = keyUpdateTime;
	}

	ExtendedRampNetwork(String ernId, int securityType, int processedBytes) {
		// keyUpdateTime defaults to 0 when not given.
		this(ernId, securityType, processedBytes, 0);
	}

	/*
	 * backupData: ernId,securityType,processedBytes,keyUpdateTime
	 */
	ExtendedRampNetwork(String backupData) {
		// Needs at least four fields, for example "lab,1,1048576,60"; fewer throw
		// ArrayIndexOutOfBoundsException, and a non-numeric number field throws
		// NumberFormatException.
		String[] fields = backupData.split(",");
		this.ernId = fields[0];
		this.securityType = Integer.parseInt(fields[1]);
		this.processedBytes = Integer.parseInt(fields[2]);
		this.keyUpdateTime = Integer.parseInt(fields[3]);
	}

	String getErnNameString() {
		return ernId;
	}

	int getErnNameInt() {
		// This hash code is the int form a RinConnectionMessage carries as its ernId.
		return ernId.hashCode();
	}

	/**
	 * Synchronized so the hash check and both map updates happen under one lock when several Rins
	 * connect at once.
	 */
	synchronized boolean connectNewRin(String internetIdString, int internetIdInt, InetAddress address, int port, String username, String passwordHash) {
		// putIfAbsent keeps the first hash seen for a username, so that hash binds the name for
		// every later Rin.
		String knownPasswordHash = userPasswordHashes.putIfAbsent(username, passwordHash);
		// On a mismatch the Rin is refused and nothing is recorded.
		if (knownPasswordHash != null && !knownPasswordHash.equals(passwordHash))
			return false;
		connectedRins.put(internetIdString, new InetSocketAddress(address, port));
		System.out.println("ExtendedRampNetwork.connectNewRin: ern=" + ernId + " rin=" + internetIdString +
				" address=" + address.getHostAddress() + ":" + port + " username=" + username);
		return true;
	}
}
