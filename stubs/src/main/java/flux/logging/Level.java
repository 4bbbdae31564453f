// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux.logging;

public class Level extends java.util.logging.Level {
  public static final Level WARNING = new Level("WARNING", java.util.logging.Level.WARNING.intValue());

  protected Level(String name, int value) {
    super(name, value);
  }
}
