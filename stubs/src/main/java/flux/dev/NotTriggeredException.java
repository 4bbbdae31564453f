// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux.dev;

/** Thrown by a trigger's execute when it does not fire. */
public class NotTriggeredException extends Exception {
}
