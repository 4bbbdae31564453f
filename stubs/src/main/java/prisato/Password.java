// Stand-in for the workflow engine that loads these actions: only the members the actions call.
// The engine's encryption is not rebuilt: the stored form is the text in Base64, only so that it
// differs from the text, as the engine's encrypted form does.
package prisato;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Password implements Serializable {
  private final String text;

  private Password(String text) {
    this.text = text;
  }

  public static Password makePassword(String text) {
    return new Password(text);
  }

  public String getEncryptedPassword() {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  public String getDecryptedPassword() {
    return text;
  }
}
