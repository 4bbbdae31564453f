// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato;

import flux.VariableManager;

public class FlowChartImpl {
  private final VariableManager variableManager = new VariableManager();

  public FlowChartImpl() {
  }

  /** The flow chart's variables, shared by its actions. */
  public VariableManager getVariableManager() {
    return variableManager;
  }
}
