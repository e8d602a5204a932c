/*
 * A single shared thread listens on a TLS server socket on port 35333, accepts each connection and
 * starts one short-lived thread per socket. That thread completes the handshake, reads one
 * serialized RinConnectionMessage, finds the registered ExtendedRampNetwork whose numeric name
 * equals the requested id, asks it to connect the new node, then closes the socket. Networks are
 * registered through addNewErn or addNewErnFromBackup and looked up by string name through getErn.
 * The credentialed getInstance must run first, because the constructor reads the static password
 * and keystore path; deactivate clears the flag and closes the socket to end the accept loop.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/*
 * Accepts RIN connection requests over an SSL server socket and hands
 * each one to the matching Ern. It is shared by every Ern, independent
 * from any Ern or Rin identity.
 */
public class ErnGlobalManager extends Thread {
	
	/**
	 * Registered networks; both lookups scan this set in order until the first match.
	 */
	private Set<ExtendedRampNetwork> ernList;
	
	/**
	 * Static so the constructor can read them; they are assigned only when getInstance creates a
	 * new instance.
	 */
	private static String certificatePassword, pathToSecurityCert;

	private static ErnGlobalManager ernGlobalManagerInstance;
	private static SSLServerSocket sslServerSocket;
	
	/**
	 * Loop condition for run; set true by the constructor and false by deactivate.
	 */
	private static boolean active;
	
	
	
	/**
	 * Loads the JKS keystore with one password for both the store and its keys, then builds a TLS
	 * context with the default trust managers and randomness (the two nulls). The socket has a
	 * backlog of 10 and enables every supported protocol and the factory's default cipher suites.
	 * A missing keystore, wrong password or busy port throws out to getInstance.
	 */
	private ErnGlobalManager() throws Exception {
		this.ernList = new HashSet<ExtendedRampNetwork>();
		
		SSLContext context = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		KeyStore ks = KeyStore.getInstance("JKS");
		char[] password = certificatePassword.toCharArray();
		try (InputStream keystore = new FileInputStream(pathToSecurityCert)) {
			ks.load(keystore, password);
		}
		kmf.init(ks, password);
		context.init(kmf.getKeyManagers(), null, null);
		SSLServerSocketFactory serverSocketFactory = context.getServerSocketFactory();
		
		sslServerSocket = (SSLServerSocket) serverSocketFactory.createServerSocket(35333, 10);
		System.out.println("ErnGlobalManager sslServerSocket.getSupportedProtocols() " +
				Arrays.toString(sslServerSocket.getSupportedProtocols()) );
		System.out.println("ErnGlobalManager sslServerSocket.getSupportedCipherSuites " +
				Arrays.toString(sslServerSocket.getSupportedCipherSuites()) );
		sslServerSocket.setEnabledProtocols(sslServerSocket.getSupportedProtocols());
		sslServerSocket.setEnabledCipherSuites(serverSocketFactory.getDefaultCipherSuites());
		
		active = true;
	}
	
	/**
	 * Only the first call, or the first after deactivate, stores the arguments and builds and
	 * starts the thread; later calls ignore their arguments and return the existing instance.
	 */
	static synchronized ErnGlobalManager getInstance(String certificatePassword, String pathToSecurityCert) throws Exception {
		System.out.println("ErnGlobalManager.getInstance: " +
				"certificatePassword=***" +" pathToSecurityCert=" +pathToSecurityCert);
		if (ernGlobalManagerInstance == null) {
			ErnGlobalManager.certificatePassword = certificatePassword;
			ErnGlobalManager.pathToSecurityCert = pathToSecurityCert;
			ernGlobalManagerInstance = new ErnGlobalManager();
			ernGlobalManagerInstance.start();
		}
		return ernGlobalManagerInstance;
	}
	
	/**
	 * Returns null before the first initialization or after deactivate.
	 */
	static synchronized ErnGlobalManager getInstance() {
		return ernGlobalManagerInstance;
	}

	/**
	 * Closing the socket makes the blocked accept throw SocketException; run then sees active
	 * false and exits. Nulling the instance lets a later getInstance build a fresh one, with new
	 * credentials if given.
	 */
	static synchronized void deactivate() {
		System.out.println("ErnGlobalManager.deactivate");
		if (ernGlobalManagerInstance != null) {
			try {
				active = false;
				if (sslServerSocket != null)
					sslServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ernGlobalManagerInstance = null;
		}
	}
	
	/**
	 * Each accepted socket goes to its own thread so a slow handshake cannot delay the next
	 * accept; errors are printed and the loop continues while active.
	 */
	public void run() {
		System.out.println("ErnGlobalManager.run: START");
		while (active) {
			try {
				SSLSocket socket = (SSLSocket)sslServerSocket.accept();
				new RinConnectionThread(socket).start();
			} catch (SocketException se) {
				//Thrown when deactivate() closes the server socket: normal behaviour
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("ErnGlobalManager.run: STOP");
	}
	
	private class RinConnectionThread extends Thread {

		private SSLSocket sslSocket;
		
		private RinConnectionThread(SSLSocket sslSocket) {
			this.sslSocket = sslSocket;
		}
		
		public void run() {
			System.out.println("ErnGlobalManager.RinConnectionThread.run() START");
			try {
				// Server mode with no client certificate requested; the explicit handshake makes
				// TLS failures surface here, before any read.
				sslSocket.setEnabledProtocols(sslServerSocket.getSupportedProtocols());
				sslSocket.setEnabledCipherSuites(sslServerSocket.getEnabledCipherSuites());
				sslSocket.setWantClientAuth(false);
				sslSocket.setUseClientMode(false);
				sslSocket.startHandshake();
				InputStream is = sslSocket.getInputStream();
				// resolveClass runs for every class descriptor in the stream, so any class other
				// than RinConnectionMessage, including one used by its fields, makes readObject
				// throw InvalidClassException.
				ObjectInputStream ois = new ObjectInputStream(is) {
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!desc.getName().equals(SecurityMessages.RinConnectionMessage.class.getName()))
							throw new InvalidClassException(desc.getName(), "not a RinConnectionMessage");
						return super.resolveClass(desc);
					}
				};
				Object mess = ois.readObject();
				System.out.println("ErnGlobalManager.RinConnectionThread.run(): message received");
				if (mess instanceof SecurityMessages.RinConnectionMessage) {
					SecurityMessages.RinConnectionMessage connectionRequest = (SecurityMessages.RinConnectionMessage)mess;
					int requestedErn = connectionRequest.getErnId();
					boolean found = false;
					boolean connected = false;
					Iterator<ExtendedRampNetwork> iterator = ernList.iterator();
					// Stops at the first network with the requested id; any later network with the
					// same id is never tried.
					while(!found && iterator.hasNext()) {
						ExtendedRampNetwork ern = iterator.next();
						if (ern.getErnNameInt() == requestedErn) {
							found = true;
							// The node's address comes from the socket's remote end, while its
							// port comes from the message.
							connected = ern.connectNewRin(connectionRequest.getInternetIdString(),
									connectionRequest.getInternetIdInt(),
									sslSocket.getInetAddress(), connectionRequest.getPort(), 
									connectionRequest.getUsername(),
									connectionRequest.getPasswordHash());
						}
					}
					// Not found means no network has that id; found but not connected means
					// connectNewRin returned false.
					if (!found)
						System.out.println("ErnGlobalManager.RinConnectionThread.run(): UNKNOWN ERN " +
								"(probably the user provided a wrong ern name) connectionRequest=" +connectionRequest);
					else if (!connected) 
						System.out.println("ErnGlobalManager.RinConnectionThread.run(): CONNECTION FAILURE " +
								"connectionRequest=" +connectionRequest);
				}
				else System.out.println("ErnGlobalManager.RinConnectionThread.run(): unknown message mess=" +mess);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The socket is closed on every path, so it carries only this one request message.
				try {
					sslSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("ErnGlobalManager.RinConnectionThread.run() END");
		}
	}
	
	/**
	 * A positive keyUpdateTime selects the four-argument constructor; with 0 or a negative value
	 * the three-argument one is used.
	 */
	void addNewErn(String ernId, int securityType, int processedBytes, int keyUpdateTime) {
		System.out.println("ErnGlobalManager.addNewErn");
		if (keyUpdateTime > 0) 
			ernList.add(new ExtendedRampNetwork(ernId, securityType, processedBytes, keyUpdateTime));
		else ernList.add(new ExtendedRampNetwork(ernId, securityType, processedBytes));
	}
	
	/**
	 * Rebuilds a network from its backup string.
	 */
	void addNewErnFromBackup(String backupData) {
		System.out.println("ErnGlobalManager.addNewErnFromBackup");
		ernList.add(new ExtendedRampNetwork(backupData));
	}
	
	/**
	 * Compares string names with equals and returns the first match, or null when none matches.
	 */
	ExtendedRampNetwork getErn(String ernId) {
		ExtendedRampNetwork res = null;
		Iterator<ExtendedRampNetwork> iterator = ernList.iterator();
		while(res == null && iterator.hasNext()) {
			ExtendedRampNetwork ern = iterator.next();
			if (ern.getErnNameString().equals(ernId))
				res = ern;
		}
		return res;
	}
	
	/**
	 * Returns the live set, so additions or removals by the caller change what the lookups see.
	 */
	Set<ExtendedRampNetwork> getErnList() {
		return ernList;
	}
				
}
