// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux;

import flux.logging.Logger;

import prisato.FlowChartImpl;

/** Made by the engine for the running action. */
public class FlowContext {
  private final FlowChartImpl flowChart;
  private final String actionName;
  private final Logger logger = new Logger(java.util.logging.Logger.getLogger("flux"));

  public FlowContext(FlowChartImpl flowChart, String actionName) {
    this.flowChart = flowChart;
    this.actionName = actionName;
  }

  public FlowChartImpl getFlowChart() {
    return flowChart;
  }

  public String getActionName() {
    return actionName;
  }

  public Logger getLogger() {
    return logger;
  }

  public void sendToAuditTrail(String event, String details) {
    logger.info(event + " " + details);
  }
}
