/*
 * Stores the flow chart given to init and passes it as the owner of each named SCP action that
 * makeSCPAction creates.
 */
package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.SCPActionImpl;

/**
 * Factory to create an scp action
 * 
 */
public class SCPActionFactory implements AdapterFactory {

	public void init(FlowChartImpl flowChart) {
		this.flowChart = flowChart;
	}
	
	private FlowChartImpl flowChart;

	/**
	 * Before init is called, the flow chart field is still null, and the new action receives null.
	 */
	public SCPAction makeSCPAction(String name) {
		return new SCPActionImpl(flowChart, name);
	}

}
