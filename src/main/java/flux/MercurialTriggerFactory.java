/*
 * Builds Mercurial triggers bound to the flow chart given to init; init must run first, or each
 * trigger gets a null flow chart.
 */
package flux;

import flux.dev.AdapterFactory;

import prisato.FlowChartImpl;
import prisato.MercurialTriggerImpl;

public class MercurialTriggerFactory implements AdapterFactory {


  public void init(FlowChartImpl impl) {
    m_flowChart = impl;
  }


  public MercurialTrigger makeMercurialTrigger(String name) {
    return new MercurialTriggerImpl(m_flowChart, name);
  }

  private FlowChartImpl m_flowChart;


}
