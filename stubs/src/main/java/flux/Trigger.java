// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux;

import java.util.Date;

public interface Trigger extends Action {
  /** When the engine polls this trigger again. */
  Date getNextPollingDate();
}
