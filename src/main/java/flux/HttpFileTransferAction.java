package flux;

/**
 * Action that sends HTTP requests and then stores the response to a file.
 */

public interface HttpFileTransferAction extends Action {
	/**
	 * The destination path for where to store the response body.
	 *
	 * @param destination the destination file
	 */
	public void setDestination(String destination);

	/**
	 * Set the http source URL.
	 */
	public void setSource(String source);
}
