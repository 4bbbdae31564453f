/*
 * Runs the SCP action against an Apache SSHD server started once for the whole class. The server
 * accepts the password secret from any user, or the single RSA client key made during setup. It
 * handles scp itself and hands every other command to a local process, so remote commands run on
 * this machine. Setup writes known_hosts with the server's host key and copies the client key to
 * .ssh/id_rsa in the test folder, then points user.home there. With those files, the action can
 * check the host and log in without a password.
 */
package flux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prisato.FlowChartImpl;

/** Against an SSH server in process on localhost port 22, with user.home pointed at a test folder. */
class SCPActionTest {
  @TempDir
  static Path home;

  /**
   * Read before setup changes user.home, so the real value can be restored after all tests.
   */
  private static final String USER_HOME = System.getProperty("user.home");
  private static SshServer server;
  private static Path keyFile;

  private final FlowChartImpl flowChart = new FlowChartImpl();

  @BeforeAll
  static void startServer() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair clientKey = generator.generateKeyPair();

    server = SshServer.setUpDefaultServer();
    server.setHost("localhost");
    // Port 22 must be free; on Unix-like systems, binding a port below 1024 usually needs extra
    // privilege.
    server.setPort(22);
    // The host key is generated on first use and kept in host.key in the test folder.
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("host.key")));
    server.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
    server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, clientKey.getPublic()));
    // scp commands go to the SCP handler; any other command, such as the shell line in the remote
    // command test, runs as a local process.
    server.setCommandFactory(new ScpCommandFactory.Builder().withDelegate(ProcessShellCommandFactory.INSTANCE).build());
    server.start();

    Path ssh = Files.createDirectories(home.resolve(".ssh"));
    KeyPair hostKey = server.getKeyPairProvider().loadKeys(null).iterator().next();
    // A known_hosts line of the form localhost followed by the public key, so the client's host
    // check accepts this server.
    Files.writeString(ssh.resolve("known_hosts"), "localhost " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");
    keyFile = home.resolve("client.key");
    try (OutputStream out = Files.newOutputStream(keyFile)) {
      // Written in OpenSSH format with the comment test and no passphrase, since the options
      // argument is null.
      OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(clientKey, "test", null, out);
    }
    Files.copy(keyFile, ssh.resolve("id_rsa"));
    // Set only after the files exist; the property is JVM-wide, so all code in this run sees the
    // test folder as its home.
    System.setProperty("user.home", home.toString());
  }

  @AfterAll
  static void stopServer() throws Exception {
    System.setProperty("user.home", USER_HOME);
    server.stop(true);
  }

  private SCPAction makeAction() {
    SCPActionFactory factory = new SCPActionFactory();
    factory.init(flowChart);
    SCPAction action = factory.makeSCPAction("scp");
    action.setHost("localhost");
    action.setUsername("tester");
    return action;
  }

  private Object run(SCPAction action) throws Exception {
    action.verify();
    return action.execute(new FlowContext(flowChart, "scp"));
  }

  @Test
  void uploadsWithPasswordAndDownloadsWithDefaultKeyCompressed() throws Exception {
    Path local = Files.writeString(home.resolve("local.txt"), "payload");
    Path remote = home.resolve("remote.txt");
    SCPAction upload = makeAction();
    upload.setPassword("secret");
    upload.setLocalPath(local.toString());
    upload.setRemotePath(remote.toString());
    assertNull(run(upload));
    assertEquals("payload", Files.readString(remote));

    Path copy = home.resolve("copy.txt");
    SCPAction download = makeAction();
    // No password or key file is given, so this login must rely on the default id_rsa under the
    // redirected home; the timeout setter lives on ActionImpl, hence the cast, and +30s asks for
    // thirty seconds.
    download.setDownload(true);
    download.setCompression(true);
    ((prisato.ActionImpl) download).setTimeoutExpression("+30s");
    download.setLocalPath(copy.toString());
    download.setRemotePath(remote.toString());
    run(download);
    assertEquals("payload", Files.readString(copy));
  }

  @Test
  void runsRemoteCommandLongerThanFiveSecondsWithKeyFile() throws Exception {
    List<String> auditTrail = new ArrayList<>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        auditTrail.add(record.getMessage());
      }
      public void flush() {
      }
      public void close() {
      }
    };
    java.util.logging.Logger engineLog = java.util.logging.Logger.getLogger("flux");
    engineLog.addHandler(handler);
    try {
      SCPAction action = makeAction();
      action.setPrivateKey(keyFile.toString());
      // sleep 6 keeps the command running past five seconds; it then writes one line to each
      // stream and exits with 3.
      action.setRemoteCommand("sleep 6; echo out; echo err >&2; exit 3");
      SCPAction.SCPActionResult result = (SCPAction.SCPActionResult) run(action);
      assertEquals(3, result.result);
      assertEquals("out\n", result.stdout);
      assertEquals("err\n", result.stderr);
      String details = String.join("", auditTrail);
      // The messages are joined because the values may arrive in separate records; each is
      // expected inside a CDATA section.
      assertTrue(details.contains("<![CDATA[3]]>") && details.contains("<![CDATA[out\n]]>"), details);
    } finally {
      engineLog.removeHandler(handler);
    }
  }

  @Test
  void verifyRules() throws Exception {
    SCPAction transfer = makeAction();
    transfer.setLocalPath("/tmp/a");
    assertThrows(EngineException.class, transfer::verify);
    transfer.setLocalPath(null);
    transfer.setRemotePath("/tmp/b");
    assertThrows(EngineException.class, transfer::verify);

    SCPAction command = makeAction();
    command.setRemoteCommand("true");
    command.verify();

    // A home with no .ssh folder leaves no default key, so a command with neither password nor key
    // must fail verify with IllegalArgumentException, not EngineException; a password alone then
    // suffices.
    System.setProperty("user.home", home.resolve("nobody").toString());
    try {
      assertThrows(IllegalArgumentException.class, command::verify);
      command.setPassword("secret");
      command.verify();
    } finally {
      // Restored to the test folder, not the real home, because later tests in the class still
      // rely on it.
      System.setProperty("user.home", home.toString());
    }
  }
}
