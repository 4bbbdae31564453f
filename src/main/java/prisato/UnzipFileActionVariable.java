/*
 * Holds the zip file and destination paths as one serializable object kept under a single variable
 * key; both fields start null.
 */
package prisato;

import java.io.Serializable;

public class UnzipFileActionVariable implements Serializable {
  public UnzipFileActionVariable() {
  }

  public String zipFile;
  public String getZipFile() {
    return zipFile;
  }

  public void setZipFile(String zipFile) {
    this.zipFile = zipFile;
  }

  public String destination;
  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

}
