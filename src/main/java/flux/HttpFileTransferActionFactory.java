/*
 * Builds HTTP file-transfer actions bound to the flowchart passed to init; calling
 * makeHttpFileTransferAction before init gives each new action a null flowchart.
 */
package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.HttpFileTransferActionImpl;

public class HttpFileTransferActionFactory implements AdapterFactory {
	private FlowChartImpl flowChart;


	public HttpFileTransferActionFactory() {
	}

	public void init(FlowChartImpl flowChart) {
		this.flowChart = flowChart;
	}


	public HttpFileTransferAction makeHttpFileTransferAction(String name) {
		return new HttpFileTransferActionImpl(flowChart, name);
	}

}
