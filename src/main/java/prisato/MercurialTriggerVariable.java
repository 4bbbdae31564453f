/*
 * Holds one Mercurial trigger's settings as a serializable bean; the repository URL and path start
 * null, and the polling delay starts at "+1m" until it is set.
 */
package prisato;

import java.io.Serializable;

public class MercurialTriggerVariable implements Serializable,Cloneable {
  
  private String repositoryUrl;
  private String path;
  private String pollingDelay = "+1m";

  public String getRepositoryUrl() {
    return repositoryUrl;
  }
  public void setRepositoryUrl(String repositoryUrl) {
    this.repositoryUrl = repositoryUrl;
  }
  public String getPath() {
    return path;
  }
  public void setPath(String path) {
    this.path = path;
  }
  public String getPollingDelay() {
    return pollingDelay;
  }
  public void setPollingDelay(String pollingDelay) {
    this.pollingDelay = pollingDelay;
  }

}
