// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato.xml.five_zero_converter;

public class ElementNames {
  public static String open(String name) {
    return "<" + name + ">";
  }

  public static String close(String name) {
    return "</" + name + ">";
  }
}
