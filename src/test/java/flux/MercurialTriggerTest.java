/*
 * Drives the Mercurial trigger against a real repository in a temporary folder through the hg
 * command, which must be on the PATH. A poll that finds nothing new throws NotTriggeredException;
 * a new changeset is returned once, with one audit entry caught by a handler on the shared flux
 * logger. Each case runs twice, once letting the trigger find hg by itself and once setting its
 * path to the folder that holds hg.
 */
package flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import flux.dev.NotTriggeredException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import prisato.FlowChartImpl;

class MercurialTriggerTest {
  @TempDir
  Path repo;

  private final FlowChartImpl flowChart = new FlowChartImpl();
  private final java.util.logging.Logger engineLog = java.util.logging.Logger.getLogger("flux");
  private final List<String> auditTrail = new ArrayList<>();

  private String hg(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("hg"));
    command.addAll(List.of(args));
    // Runs in the repository folder with stderr merged into the output, so a nonzero exit is
    // reported with hg's own messages; reading all output before waitFor keeps a full pipe from
    // stalling hg.
    Process process = new ProcessBuilder(command).directory(repo.toFile()).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes()).trim();
    assertEquals(0, process.waitFor(), output);
    return output;
  }

  private void commit(String content) throws Exception {
    Files.writeString(repo.resolve("file.txt"), content);
    // -A adds the new file to the first commit, and -u names a user so committing needs no hg
    // configuration.
    hg("commit", "-A", "-q", "-u", "tester", "-m", content);
  }

  private MercurialTrigger makeTrigger() {
    MercurialTriggerFactory factory = new MercurialTriggerFactory();
    factory.init(flowChart);
    return factory.makeMercurialTrigger("hg");
  }

  /** The folder on the PATH that holds hg, with its trailing separator. */
  private static String hgFolder() {
    for (String folder : System.getenv("PATH").split(File.pathSeparator)) {
      if (new File(folder, "hg").canExecute()) {
        return folder + File.separator;
      }
    }
    throw new IllegalStateException("hg is not on the PATH");
  }

  @ParameterizedTest
  @ValueSource(booleans = {false, true})
  void firesOnceOnNewChangeset(boolean withPath) throws Exception {
    hg("init");
    commit("one");
    MercurialTrigger trigger = makeTrigger();
    trigger.setRepositoryUrl(repo.toString());
    if (withPath) {
      trigger.setPath(hgFolder());
    }
    trigger.verify();
    FlowContext context = new FlowContext(flowChart, "hg");
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        auditTrail.add(record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    engineLog.addHandler(handler);
    try {
      // Changeset one already exists, yet neither poll may fire: only a changeset newer than what
      // the trigger first saw counts.
      assertThrows(NotTriggeredException.class, () -> trigger.execute(context));
      assertThrows(NotTriggeredException.class, () -> trigger.execute(context));
      assertTrue(auditTrail.isEmpty());

      commit("two");
      // -i -r tip prints the short hex id of the newest changeset, which both the result and the
      // CDATA section of the audit message must match.
      String tip = hg("id", "-i", "-r", "tip");
      MercurialTrigger.MercurialTriggerResult result = (MercurialTrigger.MercurialTriggerResult) trigger.execute(context);
      assertEquals(tip, result.changeSet);
      assertEquals(1, auditTrail.size());
      assertTrue(auditTrail.get(0).contains("<![CDATA[" + tip + "]]>"), auditTrail.get(0));

      assertThrows(NotTriggeredException.class, () -> trigger.execute(context));

      // A missing repository is expected to count as not triggered, not as an error, and to add no
      // audit entry.
      trigger.setRepositoryUrl(repo.resolve("missing").toString());
      assertThrows(NotTriggeredException.class, () -> trigger.execute(context));
      assertEquals(1, auditTrail.size());
    } finally {
      engineLog.removeHandler(handler);
    }
  }

  @Test
  void verifyWantsUrlAndBadDelayGivesNoPollingDate() {
    MercurialTrigger trigger = makeTrigger();
    assertThrows(EngineException.class, trigger::verify);
    // An unparsable delay must give no next polling date rather than an exception.
    trigger.setPollingDelay("every tuesday");
    assertNull(trigger.getNextPollingDate());
  }
}
