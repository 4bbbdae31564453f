/*
 * Declares a trigger configured with a repository URL, an hg path prefix and a polling delay,
 * whose result carries one changeset identifier.
 */
package flux;

import java.io.Serializable;

public interface MercurialTrigger extends Trigger {

  public static class MercurialTriggerResult implements Serializable,Cloneable {
    /** {@inheritDoc}. */
    
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

    public String changeSet;
  }

  public void setPath(String path);
  
  public void setPollingDelay(String timeExpression);
  
  public void setRepositoryUrl(String url);
  
}
