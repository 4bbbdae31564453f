// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux;

public interface Action {
  void verify() throws EngineException;

  Object execute(FlowContext flowContext) throws Exception;
}
