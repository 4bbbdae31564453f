package flux;

import java.io.Serializable;

/**
 * An action either runs a remote command or transfers a file. A non-empty remote command takes
 * precedence, and the local and remote paths are then ignored.
 */
public interface SCPAction extends Action {
	
	/**
	 * Sets the host
	 * 
	 * @param host the host
	 */
	public void setHost(String host);
	
	/**
	 * Sets whether or not compression is enabled
	 * 
	 * @param compression <i>true</i> if compression enabled; <i>false</i>
	 *                    otherwise
	 */
	public void setCompression(boolean compression);
	
	/**
	 * Sets the remote command; when set, the command is executed instead of
	 * a file transfer
	 * 
	 * @param remoteCommand the command or <i>null</i> for no command
	 * @see #setRemotePath(String)
	 */
	public void setRemoteCommand(String remoteCommand);
	
	/**
	 * Sets the password
	 * 
	 * @param password the password
	 */
	public void setPassword(String password);
	
	/**
	 * Sets the private key
	 * 
	 * @param privateKey the private key
	 */
	public void setPrivateKey(String privateKey);	
	
	/**
	 * Sets the username
	 * 
	 * @param username the username
	 */	
	public void setUsername(String username);

	/**
	 * Sets whether or not the action is uploading or downloading
	 * 
	 * @param download <i>true</i> to download, <i>false</i> to upload
	 */
	public void setDownload(boolean download);
	
	/**
	 * Sets the local path used for the file transfer
	 * 
	 * @param localPath the local path or <i>null</i> for no path
	 * @see #setRemoteCommand(String)
	 */
	public void setLocalPath(String localPath);
	
	/**
	 * Sets the remote path used for the file transfer
	 * 
	 * @param remotePath the remote path or <i>null</i> for no path
	 */
	public void setRemotePath(String remotePath);
	
	/**
	 * The result of a remote command execution; the output fields are transient
	 */
	public static class SCPActionResult implements Serializable, Cloneable {

		/**
		 * Exit status of the remote command. This is the only field kept when the result is
		 * serialized.
		 */
		public int result;
		/**
		 * Transient, like stderr, so a deserialized copy holds null here and in stderr.
		 */
		public transient String stdout;
		public transient String stderr;

		/* (non-Javadoc)
		 * @see java.lang.Object#clone()
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			// A shallow copy is enough, since the fields are an int and immutable strings.
			return super.clone();
		}
		
	}
	
}
