// Stand-in for the workflow engine that loads these actions: only the members the actions call.
// The engine's encryption is not rebuilt: the text is kept as given, since the actions hand
// getEncryptedPassword() to the server's authentication.
package prisato;

import java.io.Serializable;

public class Password implements Serializable {
  private final String text;

  private Password(String text) {
    this.text = text;
  }

  public static Password makePassword(String text) {
    return new Password(text);
  }

  public String getEncryptedPassword() {
    return text;
  }
}
