/*
 * Serializable bean holding an HTTP transfer's source and destination as plain strings; setters
 * store any value, null included, without checks.
 */
package prisato;

import java.io.Serializable;

public class HttpFileTransferActionVariable implements Serializable {
	private String source;
	private String destination;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
}
