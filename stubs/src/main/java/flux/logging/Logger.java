// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux.logging;

/** Hands each message on to java.util.logging. */
public class Logger {
  private final java.util.logging.Logger logger;

  public Logger(java.util.logging.Logger logger) {
    this.logger = logger;
  }

  public void info(String message) {
    logger.info(message);
  }

  public void finest(String message) {
    logger.finest(message);
  }

  public void severe(String message) {
    logger.severe(message);
  }

  public void log(Level level, String message, Throwable thrown) {
    logger.log(level, message, thrown);
  }
}
