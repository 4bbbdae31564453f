// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato;

public class ErrorMessages {
  public static String makeIllegalBeanPropertyIndex(int index, int size) {
    return "Index " + index + " is out of range for a property of size " + size + ".";
  }
}
