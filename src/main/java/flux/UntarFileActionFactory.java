/*
 * Remembers the flow chart passed to init and builds untar actions bound to it by name; init must
 * run before makeUntarFileAction.
 */
package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.UntarFileActionImpl;

public class UntarFileActionFactory implements AdapterFactory {

    private FlowChartImpl flowChart;

    public void init(FlowChartImpl flowChart) {
        this.flowChart = flowChart;
    }

    public UntarFileAction makeUntarFileAction(String name) {
        return new UntarFileActionImpl(flowChart, name);
    }
}
