/*
 * Builds unzip actions tied to one flow chart; call init first, since the chart is passed to each
 * new action.
 */
package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.UnzipFileActionImpl;

public class UnzipFileActionFactory implements AdapterFactory {

  private FlowChartImpl flowChart;

  public UnzipFileActionFactory() {

  }

  public void init(FlowChartImpl flowChart) {
    this.flowChart = flowChart;
  }

  public UnzipFileAction makeUnzipFileAction(String label) {
    return new UnzipFileActionImpl(flowChart, label);
  }

}
