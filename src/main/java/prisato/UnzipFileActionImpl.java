/*
 * Extracts a zip archive to disk as a flow-chart action. Both settings live in one
 * UnzipFileActionVariable stored under a fixed key in the variable manager; setters read it,
 * change one field and store it back, and execute reads it. execute resolves the destination, then
 * copies each entry into a file beneath it.
 */
package prisato;

import flux.EngineException;
import flux.FlowContext;
import flux.UnzipFileAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipFileActionImpl extends ActionImpl implements UnzipFileAction {

  /**
   * Key for the settings object; getHiddenVariableNames adds it to the superclass's hidden set.
   */
  public static String ACTION_VARIABLE = "UNZIP_FILE_ACTION_VARIABLE";

  // for JavaBean support
  public UnzipFileActionImpl () {
    super(new FlowChartImpl(), "Unzip File Action");
  }

  public UnzipFileActionImpl (FlowChartImpl flowChart, String label) {
    super(flowChart, label);
  }

  public Set<String> getHiddenVariableNames() {
    Set<String> set = super.getHiddenVariableNames();
    set.add(ACTION_VARIABLE);
    return set;
  }

  /**
  FlowContext: ignored
  Inputs: ignored
  Outputs: none, always returns null
  */
  public Object execute(FlowContext flowContext) throws Exception {
    UnzipFileActionVariable   whatToUnzip = getVariable();

    String destinationPath = whatToUnzip.getDestination();
    // A null or "." destination means the current directory, kept as an empty prefix so entry
    // names stay relative.
    if (destinationPath == null || destinationPath.equalsIgnoreCase("."))
      destinationPath = "";
    // A trailing slash makes entry names children of the destination, e.g. "out" becomes "out/"
    // and entry "a/b.txt" becomes "out/a/b.txt".
    if (!destinationPath.equalsIgnoreCase("") && !destinationPath.endsWith("/"))
      destinationPath += "/";
    // The appended separator keeps a sibling such as "out2" from passing the prefix check for
    // destination "out".
    String destinationDir = new File(destinationPath.isEmpty() ? "." : destinationPath).getCanonicalPath() + File.separator;

    // Opened read-only; a missing or unreadable archive throws here before any entry is written.
    ZipFile zipFile = new ZipFile(new File(whatToUnzip.getZipFile()), ZipFile.OPEN_READ);
    try {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      InputStream inputStream;
      byte[] buffer = new byte[50 * 1024];
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        File fileEntry = new File(destinationPath + entry.getName());
        if (!fileEntry.getCanonicalPath().startsWith(destinationDir)) {
          // skip entries that would land outside the destination directory
          continue;
        }
        if (entry.isDirectory()) {
          // Directory entries only create folders; nothing is copied for them.
          fileEntry.mkdirs();
          continue;
        }
        inputStream = zipFile.getInputStream(entry);
        // Parents are created because an archive may list a file without its directory entry.
        fileEntry.getAbsoluteFile().getParentFile().mkdirs();
        if (!fileEntry.createNewFile()) { // Returns true if the named file does not exist and was successfully created; false if the named file already exists
          // if the file exists already just delete it first and then create the file
          fileEntry.delete();
          fileEntry.createNewFile();
        }
        FileOutputStream fileOutputStream = new FileOutputStream(fileEntry);
        try {
          int length;
          // Copies in chunks until read returns -1; each chunk may be shorter than the 50 KB
          // buffer.
          while((length = inputStream.read(buffer)) != -1) {
            fileOutputStream.write(buffer, 0, length);
          }
        } finally {
          fileOutputStream.close();
        }
        inputStream.close();
      }
    } finally {
      zipFile.close(); // also closes any entry stream left open
    }
    return null;
  }

  /**
   * Only the zip path is checked, since execute treats a null destination as the current
   * directory.
   */
  public void verify() throws EngineException {
    final UnzipFileActionVariable unzipFileActionVariable = getVariable();
    final String message = "Expected zip file path to be non-null or not empty, but it was";
    if (unzipFileActionVariable.getZipFile() == null || unzipFileActionVariable.getZipFile().equalsIgnoreCase(""))
      throw new EngineException(message);
  }

  public String getDestination() {
    return getVariable().getDestination();
  }

  public void setDestination(String value) {
    UnzipFileActionVariable unzipFileActionVariable = getVariable();
    unzipFileActionVariable.setDestination(value);
    putVariable(unzipFileActionVariable);
  }

  public String getZipFile() {
    return getVariable().getZipFile();
  }

  public void setZipFile(String value) {
    UnzipFileActionVariable unzipFileActionVariable = getVariable();
    unzipFileActionVariable.setZipFile(value);
    putVariable(unzipFileActionVariable);
  }

  /**
   * Creates and stores an empty settings object on first access, so getters return null instead of
   * failing when nothing was set.
   */
  private UnzipFileActionVariable getVariable() {
    if (!getVariableManager().contains(ACTION_VARIABLE))
      getVariableManager().put(ACTION_VARIABLE, new UnzipFileActionVariable());
    return (UnzipFileActionVariable)getVariableManager().get(ACTION_VARIABLE);
  }

  private void putVariable(UnzipFileActionVariable unzipFileActionVariable) {
    getVariableManager().put(ACTION_VARIABLE, unzipFileActionVariable);
  }

}
