/*
 * Builds RabbitMQ publish actions bound to the flow chart given to init, which has to be called
 * before makeRabbitMQAction.
 */
package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.RabbitMQActionImpl;

public class RabbitMQActionFactory implements AdapterFactory {
	private FlowChartImpl flowChart;

	public void init(FlowChartImpl flowChart) {
		this.flowChart = flowChart;
	}

	public RabbitMQAction makeRabbitMQAction(String name) {
		return new RabbitMQActionImpl(flowChart, name);
	}
}
