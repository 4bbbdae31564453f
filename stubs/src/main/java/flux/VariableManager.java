// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux;

import java.util.HashMap;
import java.util.Map;

public class VariableManager {
  private final Map<String, Object> variables = new HashMap<String, Object>();

  public boolean contains(String name) {
    return variables.containsKey(name);
  }

  public Object get(String name) {
    return variables.get(name);
  }

  public void put(String name, Object value) {
    variables.put(name, value);
  }
}
