/*
 * Declares setters for the zip file and destination directory paths.
 */
package flux;

public interface UnzipFileAction extends Action {
  void setDestination(String value);
  void setZipFile(String value);
}
