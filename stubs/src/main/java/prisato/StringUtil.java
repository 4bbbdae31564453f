// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato;

public class StringUtil {
  public static boolean isNullOrEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
