/*
 * Writes a zip in a temporary folder and checks what the unzip action, built through its factory,
 * extracts. Files at the top, under an explicit folder entry and under a folder with no entry of
 * its own must all appear. An entry named with .. must land nowhere outside the destination.
 * Verify must fail when no zip file is set.
 */
package flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prisato.FlowChartImpl;

class UnzipFileActionTest {
  @TempDir
  Path dir;

  private final FlowChartImpl flowChart = new FlowChartImpl();

  private UnzipFileAction makeAction() {
    UnzipFileActionFactory factory = new UnzipFileActionFactory();
    factory.init(flowChart);
    return factory.makeUnzipFileAction("unzip");
  }

  @Test
  void extractsZipAndSkipsEntryClimbingOut() throws Exception {
    Path zip = dir.resolve("in.zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("top.txt"));
      out.write("top".getBytes());
      out.putNextEntry(new ZipEntry("docs/"));
      out.putNextEntry(new ZipEntry("docs/a.txt"));
      out.write("alpha".getBytes());
      // No inner/ entry comes before this one, so the action must create the parent folder itself.
      out.putNextEntry(new ZipEntry("inner/b.txt"));
      out.write("beta".getBytes());
      // From out, ../evil.txt would resolve to dir/evil.txt, which the last assertion checks is
      // absent.
      out.putNextEntry(new ZipEntry("../evil.txt"));
      out.write("evil".getBytes());
    }
    Path destination = dir.resolve("out");
    UnzipFileAction action = makeAction();
    action.setZipFile(zip.toString());
    action.setDestination(destination.toString());
    action.verify();
    action.execute(new FlowContext(flowChart, "unzip"));

    assertEquals("alpha", Files.readString(destination.resolve("docs/a.txt")));
    assertEquals("top", Files.readString(destination.resolve("top.txt")));
    assertEquals("beta", Files.readString(destination.resolve("inner/b.txt")));
    assertFalse(Files.exists(dir.resolve("evil.txt")));
  }

  @Test
  void verifyWithoutZipFileFails() {
    UnzipFileAction action = makeAction();
    action.setDestination(dir.toString());
    assertThrows(EngineException.class, action::verify);
  }
}
