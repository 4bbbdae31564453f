/*
 * Downloads the resource at a configured URL into a local file, as a flowchart action. Source and
 * destination live together in one variable object, stored in the action's variable manager under
 * a fixed key that is also reported as hidden. verify rejects an empty source or destination.
 * execute splits the destination into directory and file name, falls back to the URL's last path
 * segment when no name is given, creates missing directories, and copies the stream through
 * transfer while logging bytes and whole seconds.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.HttpFileTransferAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;

public class HttpFileTransferActionImpl extends ActionImpl implements HttpFileTransferAction {
	private static final String ACTION_VARIABLE = "HTTP_FILE_TRANSFER_ACTION_VARIABLE";
	private static final int DEFAULT_BUFFER_SIZE = 8192;


	public HttpFileTransferActionImpl() {
		super(new FlowChartImpl(), "Http File Transfer Action");
	}

	public HttpFileTransferActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	@Override
	public Set<String> getHiddenVariableNames() {
		Set<String> set = super.getHiddenVariableNames();
		set.add(ACTION_VARIABLE);
		return set;
	}

	@Override
	public void setSource(String source) {
		// Read-modify-write: fetch the variable (creating it if absent), change one field, then
		// store it again under the same key so the change is kept whether or not the manager
		// returns a shared instance.
		HttpFileTransferActionVariable var = getVariable();
		var.setSource(source);
		putVariable(var);
	}

	public String getSource() {
		return getVariable().getSource();
	}


	@Override
	public void setDestination(String destination) {
		HttpFileTransferActionVariable var = getVariable();
		var.setDestination(destination);
		putVariable(var);
	}

	public String getDestination() {
		return getVariable().getDestination();
	}


	public void verify() throws EngineException {
		if (StringUtil.isNullOrEmpty(getSource())) {
			throw new EngineException(
					"Expected \"Source file\" to be non-null or non-empty, but it was null or empty.");
		}

		if (StringUtil.isNullOrEmpty(getDestination())) {
			throw new EngineException(
					"Expected \"Destination file\" to be non-null or non-empty, but it was null or empty.");
		}
	}

	public Object execute(FlowContext flowContext) throws Exception {
		URL url = new URL(getSource());

		// calculate destination filename, and path.
		String defaultFilename = null;
		StringTokenizer st = new StringTokenizer(url.getFile(), "/");
		while (st.hasMoreTokens()) {
			defaultFilename = st.nextToken();
		}
		String destinationFilename = getDestinationFilename(getDestination());
		// A destination ending in a separator, such as /tmp/dl/, has an empty name part, so the
		// URL's name is used and the file becomes /tmp/dl/a.zip.
		if (StringUtil.isNullOrEmpty(destinationFilename)) {
			destinationFilename = defaultFilename;
		}
		String destinationDirectory = getDestinationPath(getDestination());

		flowContext.getLogger().info("Transferring file " + destinationFilename + " to " + destinationDirectory);

		// the folders must exist or the transfer will fail.
		File file = new File(destinationDirectory);
		if (!file.exists()) {
			file.mkdirs();
		}

		// do the actual transfer.
		long start = System.currentTimeMillis();
		InputStream is = null;
		OutputStream os = null;
		try {
			is = url.openStream();
			// Plain concatenation works because getFullPath keeps the trailing separator, e.g.
			// /data/in/ plus report.csv.
			os = new FileOutputStream(destinationDirectory + destinationFilename);
			int transferredBytes = transfer(is, os, DEFAULT_BUFFER_SIZE);
			// Integer division truncates, so 1500 ms is logged as 1s.
			long elapsed = (System.currentTimeMillis() - start) / 1000;
			flowContext.getLogger().info("Transferred " + transferredBytes + " bytes in " + elapsed + "s.");
		} finally {
			try {
				if (os != null) os.close();
			} finally {
				if (is != null) is.close();
			}
		}

		return null;
	}

	private String getDestinationFilename(String destinationFile) {
		return FilenameUtils.getName(destinationFile);
	}

	private String getDestinationPath(String destinationFile) {
		return FilenameUtils.getFullPath(destinationFile);
	}

	private int transfer(InputStream input, OutputStream output, int bufferSize)
			throws IOException {

		// determine a buffer size proportional to the type of
		// input stream
		int avail = input.available();
		// The buffer is the larger of bufferSize and available(), with available() capped at 1 <<
		// 18 (262144): 100000 available gives 100000, 1000000 gives 262144, 0 keeps 8192.
		if (avail > 1 << 18)
			avail = 1 << 18;
		if (avail > bufferSize)
			bufferSize = avail;

		// make a buffer of that size
		byte[] buffer = new byte[bufferSize];

		// transfer the bytes
		int n = input.read(buffer);
		int total = 0;
		while (-1 != n) {
			// read(byte[]) on a non-empty buffer blocks until it reads at least one byte or
			// reaches end of stream, so 0 signals a broken stream and is treated as an error
			// instead of looping.
			if (n == 0) { throw new IOException(
					"0 bytes read in violation of InputStream.read(byte[])"); }
			output.write(buffer, 0, n);
			total += n;
			n = input.read(buffer);
		}
		return total;
	}


	// ====================================================================
	// Variable
	// ====================================================================

	private HttpFileTransferActionVariable getVariable() {
		if (!getVariableManager().contains(ACTION_VARIABLE)) { getVariableManager().put(ACTION_VARIABLE, new HttpFileTransferActionVariable()); }

		return (HttpFileTransferActionVariable) getVariableManager().get(ACTION_VARIABLE);
	}

	private void putVariable(HttpFileTransferActionVariable variable) {
		getVariableManager().put(ACTION_VARIABLE, variable);
	}
}
