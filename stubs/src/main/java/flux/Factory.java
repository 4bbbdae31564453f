// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux;

public class Factory {
  public static Factory makeInstance() {
    return new Factory();
  }

  public EngineHelper makeEngineHelper() {
    return new EngineHelper();
  }
}
