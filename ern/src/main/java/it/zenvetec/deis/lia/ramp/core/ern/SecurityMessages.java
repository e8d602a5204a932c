/*
 * Defines the serializable join request that a Rin writes to the manager. The receiver reads its
 * fields through package-private getters, and its toString supports logging.
 */
package it.zenvetec.deis.lia.ramp.core.ern;

import java.io.Serializable;

/*
 * Messages exchanged between a RIN and the ErnGlobalManager.
 */
public class SecurityMessages {

	/*
	 * The request that a RIN writes on its SSL socket to join an Ern.
	 */
	public static class RinConnectionMessage implements Serializable {

		/**
		 * Holds the hash code of the Ern name, matching getErnNameInt; the test sends
		 * "lab".hashCode() to reach the Ern named lab.
		 */
		private int ernId;
		private String internetIdString;
		private int internetIdInt;
		private int port;
		private String username;
		/**
		 * Compared in connectNewRin against the hash already stored for the username.
		 */
		private String passwordHash;

		public RinConnectionMessage(int ernId, String internetIdString, int internetIdInt, int port, String username, String passwordHash) {
			this.ernId = ernId;
			this.internetIdString = internetIdString;
			this.internetIdInt = internetIdInt;
			this.port = port;
			this.username = username;
			this.passwordHash = passwordHash;
		}

		int getErnId() {
			return ernId;
		}

		String getInternetIdString() {
			return internetIdString;
		}

		int getInternetIdInt() {
			return internetIdInt;
		}

		int getPort() {
			return port;
		}

		String getUsername() {
			return username;
		}

		String getPasswordHash() {
			return passwordHash;
		}

		/**
		 * Leaves out passwordHash, so printing a message does not reveal it.
		 */
		public String toString() {
			return "RinConnectionMessage[ernId=" + ernId + " internetIdString=" + internetIdString +
					" internetIdInt=" + internetIdInt + " port=" + port + " username=" + username + "]";
		}
	}
}
