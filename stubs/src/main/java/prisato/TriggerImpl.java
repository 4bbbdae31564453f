// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato;

import java.util.Date;

public abstract class TriggerImpl extends ActionImpl {
  public TriggerImpl(FlowChartImpl flowChart, String name) {
    super(flowChart, name);
  }

  public abstract Date getNextPollingDate();
}
