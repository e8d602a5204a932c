/*
 * Reads the keystore path and password from the command line, hands each later argument to the
 * manager as one backup string, and on JVM shutdown deactivates the manager and waits for it to
 * finish.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

/*
 * Starts the ErnGlobalManager and restores the Erns given as backups.
 */
public class ErnServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("ErnServer.main: usage: ErnServer keystorePath keystorePassword [ernId,securityType,processedBytes,keyUpdateTime ...]");
			return;
		}
		// getInstance takes the password first and the path second, the reverse of the
		// command-line order.
		final ErnGlobalManager manager = ErnGlobalManager.getInstance(args[1], args[0]);
		for (int i = 2; i < args.length; i++)
			manager.addNewErnFromBackup(args[i]);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				ErnGlobalManager.deactivate();
				try {
					manager.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
