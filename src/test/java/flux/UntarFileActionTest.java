/*
 * Builds tar archives in a temporary folder, plain, gzip or bzip2 as the extension says, and runs
 * the untar action on them through its factory. The cases cover nested extraction, include and
 * exclude patterns, an entry whose path leaves the destination, and the overwrite flag against a
 * newer local file. They also cover failures for an unknown extension, a missing archive and an
 * action with no settings.
 */
package flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prisato.FlowChartImpl;

class UntarFileActionTest {
  /**
   * Entries are dated a day back, so a file the test writes now is newer than the archive's copy;
   * 86400000 ms is 24 hours.
   */
  private static final Date YESTERDAY = new Date(System.currentTimeMillis() - 86400000L);

  @TempDir
  Path dir;

  private final FlowChartImpl flowChart = new FlowChartImpl();

  private UntarFileAction makeAction(Path source, Path destination) {
    UntarFileActionFactory factory = new UntarFileActionFactory();
    factory.init(flowChart);
    UntarFileAction action = factory.makeUntarFileAction("untar");
    action.setSource(source.toString());
    action.setDestination(destination.toString());
    return action;
  }

  private void run(UntarFileAction action) throws Exception {
    action.verify();
    action.execute(new FlowContext(flowChart, "untar"));
  }

  /** Writes a tar of name and content pairs, compressed as the file name's extension says. */
  private Path archive(String fileName, String... entries) throws IOException {
    Path path = dir.resolve(fileName);
    OutputStream out = Files.newOutputStream(path);
    if (fileName.endsWith(".gz")) {
      out = new GZIPOutputStream(out);
    } else if (fileName.endsWith(".bz2")) {
      // Ant's CBZip2OutputStream does not write the BZ signature itself, so it is written by hand
      // first.
      out.write('B');
      out.write('Z');
      out = new CBZip2OutputStream(out);
    }
    // Closing the tar finishes it and closes the compressing stream beneath, which writes out the
    // last compressed block.
    try (TarOutputStream tar = new TarOutputStream(out)) {
      // Entries come as name and content pairs, so the count must be even and i steps by 2.
      for (int i = 0; i < entries.length; i += 2) {
        byte[] data = entries[i + 1].getBytes();
        TarEntry entry = new TarEntry(entries[i]);
        entry.setSize(data.length);
        entry.setModTime(YESTERDAY);
        tar.putNextEntry(entry);
        tar.write(data);
        tar.closeEntry();
      }
    }
    return path;
  }

  @Test
  void extractsTarGzIntoNewFolder() throws Exception {
    Path out = dir.resolve("out");
    run(makeAction(archive("in.tar.gz", "docs/a.txt", "alpha", "docs/b/c.txt", "gamma"), out));
    assertEquals("alpha", Files.readString(out.resolve("docs/a.txt")));
    assertEquals("gamma", Files.readString(out.resolve("docs/b/c.txt")));
  }

  @Test
  void patternsSelectEntriesAndEntryClimbingOutIsSkipped() throws Exception {
    Path out = dir.resolve("out");
    UntarFileAction action = makeAction(archive("in.tar",
        "a/x.txt", "x", "a/y.log", "y", "b/z.txt", "z", "a/../../evil.txt", "evil"), out);
    action.setIncludePatterns(new ArrayList<>(List.of("a/**")));
    action.setExcludePatterns(new ArrayList<>(List.of("**/*.log")));
    run(action);
    assertTrue(Files.exists(out.resolve("a/x.txt")));
    assertFalse(Files.exists(out.resolve("a/y.log")));
    assertFalse(Files.exists(out.resolve("b/z.txt")));
    assertFalse(Files.exists(dir.resolve("evil.txt")));
  }

  @Test
  void overwriteDecidesWhetherNewerFileIsReplaced() throws Exception {
    Path out = dir.resolve("out");
    Path existing = out.resolve("a.txt");
    Files.createDirectories(out);
    Files.writeString(existing, "mine");
    Path source = archive("in.tar.bz2", "a.txt", "theirs");

    // Without overwrite, the existing newer file keeps its content.
    run(makeAction(source, out));
    assertEquals("mine", Files.readString(existing));

    UntarFileAction action = makeAction(source, out);
    // With overwrite on, the older archive entry replaces it.
    action.setOverwriteEnabled(true);
    run(action);
    assertEquals("theirs", Files.readString(existing));
  }

  @Test
  void unknownExtensionMissingSourceAndNoSourceFail() throws Exception {
    Path out = dir.resolve("out");
    Path zip = Files.writeString(dir.resolve("in.zip"), "not a tar");
    assertThrows(EngineException.class, () -> run(makeAction(zip, out)));
    assertThrows(EngineException.class, () -> run(makeAction(dir.resolve("missing.tar"), out)));

    UntarFileActionFactory factory = new UntarFileActionFactory();
    factory.init(flowChart);
    // makeAction cannot build this case because it calls toString on its paths; a bare action has
    // neither source nor destination.
    assertThrows(EngineException.class, factory.makeUntarFileAction("untar")::verify);
  }
}
