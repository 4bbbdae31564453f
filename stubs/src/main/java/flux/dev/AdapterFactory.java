// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux.dev;

import prisato.FlowChartImpl;

/** The engine creates a factory by its name and calls init before any make method. */
public interface AdapterFactory {
  void init(FlowChartImpl flowChart);
}
