// Stand-in for the workflow engine: does the engine's part for one action, as its start.
// Usage: RunAction <Kind> [property=value ...], e.g. RunAction UnzipFileAction zipFile=a.zip destination=out
package flux;

import flux.dev.AdapterFactory;
import flux.dev.NotTriggeredException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.Date;

import prisato.FlowChartImpl;

public class RunAction {
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: RunAction <Kind> [property=value ...]");
      System.exit(2);
    }
    String kind = args[0];
    FlowChartImpl flowChart = new FlowChartImpl();
    AdapterFactory factory = (AdapterFactory) Class.forName("flux." + kind + "Factory").getConstructor().newInstance();
    factory.init(flowChart);
    Action action = (Action) factory.getClass().getMethod("make" + kind, String.class).invoke(factory, kind);
    try {
      for (int i = 1; i < args.length; i++) {
        int equals = args[i].indexOf('=');
        setProperty(action, args[i].substring(0, equals), args[i].substring(equals + 1));
      }
      action.verify();
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }

    Object result;
    while (true) {
      try {
        result = action.execute(new FlowContext(flowChart, kind));
        break;
      }
      catch (NotTriggeredException e) {
        Date next = action instanceof Trigger ? ((Trigger) action).getNextPollingDate() : null;
        if (next == null) {
          throw new EngineException("No next polling date for " + kind + ".");
        }
        Thread.sleep(Math.max(0, next.getTime() - System.currentTimeMillis()));
      }
    }
    if (result == null) {
      System.out.println(kind + " finished.");
      return;
    }
    for (Field field : result.getClass().getFields()) {
      System.out.println(field.getName() + " = " + field.get(result));
    }
  }

  /** Sets one property through the action's bean info, from its text. */
  private static void setProperty(Action action, String name, String text) throws Exception {
    for (PropertyDescriptor descriptor : Introspector.getBeanInfo(action.getClass()).getPropertyDescriptors()) {
      if (descriptor.getName().equals(name) && descriptor.getWriteMethod() != null) {
        Class<?> type = descriptor.getPropertyType();
        Object value = type == boolean.class ? Boolean.valueOf(text)
            : type == int.class ? Integer.valueOf(text)
            : type == String[].class ? text.split(",") : text;
        descriptor.getWriteMethod().invoke(action, value);
        return;
      }
    }
    throw new EngineException("Unknown property \"" + name + "\" for " + action.getClass().getName() + ".");
  }
}
