/*
 * Serializable holder for one SCP run's settings: the host, a user with a password or private key,
 * the local and remote paths, a remote command and two flags. Setters store each value as given,
 * null included, with no checks and no defaults beyond Java's.
 */
package prisato;

import java.io.Serializable;

/**
 * Settings of an {@link SCPActionImpl}
 */
public class SCPActionVariable implements Serializable {

	private String host;
	private String username;
	/**
	 * Kept as a Password object rather than a String like the other text settings; getPassword
	 * returns the same reference that was set.
	 */
	private Password password;
	private String privateKey;
	private String localPath;
	private String remotePath;
	private String remoteCommand;
	/**
	 * Both flags start false, the Java default, until their setters are called.
	 */
	private boolean download;
	private boolean compression;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public String getRemoteCommand() {
		return remoteCommand;
	}

	public void setRemoteCommand(String remoteCommand) {
		this.remoteCommand = remoteCommand;
	}

	public boolean isDownload() {
		return download;
	}

	public void setDownload(boolean download) {
		this.download = download;
	}

	public boolean isCompression() {
		return compression;
	}

	public void setCompression(boolean compression) {
		this.compression = compression;
	}
}
