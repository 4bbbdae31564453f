// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato;

import flux.Action;
import flux.VariableManager;

import java.util.HashSet;
import java.util.Set;

public abstract class ActionImpl implements Action {
  private final FlowChartImpl flowChart;
  private final String name;
  private final VariableManager variableManager = new VariableManager();
  private String timeoutExpression;

  public ActionImpl(FlowChartImpl flowChart, String name) {
    this.flowChart = flowChart;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** This action's own variables, where it keeps its settings. */
  public VariableManager getVariableManager() {
    return variableManager;
  }

  public Set<String> getHiddenVariableNames() {
    return new HashSet<String>();
  }

  public String getTimeoutExpression() {
    return timeoutExpression;
  }

  public void setTimeoutExpression(String timeoutExpression) {
    this.timeoutExpression = timeoutExpression;
  }
}
