// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux;

public class EngineException extends Exception {
  public EngineException(String message) {
    super(message);
  }

  public EngineException(Throwable cause) {
    super(cause);
  }
}
