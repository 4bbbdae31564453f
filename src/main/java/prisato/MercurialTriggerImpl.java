/*
 * Polls a Mercurial repository by running hg to print the tip changeset id, and fires only when
 * that id changes. The settings (URL, path prefix, polling delay) live in one
 * MercurialTriggerVariable in the action's variable manager, and each setter reads it, changes one
 * field and stores it back. execute compares hg's output with the last id kept in the flow chart's
 * variables under HG_CHANGESET. The first run only records the id and does not fire; later runs
 * record the new id, fire when it differs, and send an audit trail entry built by getDetails.
 */
package prisato;

import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowContext;
import flux.MercurialTrigger;
import flux.dev.NotTriggeredException;

import prisato.audittrail.AuditTrailConstants;
import prisato.xml.five_zero_converter.ElementNames;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class MercurialTriggerImpl extends TriggerImpl implements MercurialTrigger {
  


  public MercurialTriggerImpl() {
    super(new FlowChartImpl(), "Mercurial Trigger");
  }
  
  public MercurialTriggerImpl(FlowChartImpl flowChart, String name) {
    super(flowChart, name);
  }

  /**
   * Adds the settings variable's name to the names the parent reports as hidden.
   */
  public Set<String> getHiddenVariableNames() {
    Set<String> set = super.getHiddenVariableNames();
    set.add(TRIGGER_VARIABLE);
    return set;
  }

  public String getRepositoryUrl() {
    return getVariable().getRepositoryUrl();
  }

  public void setRepositoryUrl(String url) {
    // Each setter fetches the settings (created with defaults if absent), changes one field and
    // puts the object back, so the change is stored whether or not get hands back the stored
    // instance.
    MercurialTriggerVariable var = getVariable();
    var.setRepositoryUrl(url);
    setVariable(var);
  }
  
  public String getPath() {
    return getVariable().getPath();
  }
  
  public void setPath(String path) {
    MercurialTriggerVariable var = getVariable();
    var.setPath(path);
    setVariable(var);
  }

  public String getPollingDelay() {
    return getVariable().getPollingDelay();
  }

  public void setPollingDelay(String timeExpression) {
    MercurialTriggerVariable var = getVariable();
    var.setPollingDelay(timeExpression);
    setVariable(var);
  }

  /**
   * Turns the polling delay into a date through the engine helper, passing null for both other
   * arguments; an expression the engine rejects gives null instead of an exception.
   */
  public Date getNextPollingDate() {
    try {
      Factory fluxFactory = Factory.makeInstance();
      EngineHelper engineHelper = fluxFactory.makeEngineHelper();
      return engineHelper.applyTimeExpression(getPollingDelay(), null, null);
    }
    catch (EngineException e) {
      return null;
    }
  }

  /**
   * Runs hg on every call and either throws NotTriggeredException or returns a result holding the
   * new changeset id; the last seen id is kept on the flow chart, not in this trigger's settings.
   */
  public Object execute(FlowContext flowContext) throws Exception {
 
    MercurialTrigger.MercurialTriggerResult result = new MercurialTrigger.MercurialTriggerResult();
    String[] command = buildCommand();
    
    // Check to see if we're in the first time polling run
    String lastSeenChangeSet = (String)flowContext.getFlowChart().getVariableManager().get(HG_CHANGESET);

    // With no id recorded yet (null or empty), this run only sets the baseline.
    if (StringUtil.isNullOrEmpty(lastSeenChangeSet)) {
      // we don't have a recorded changesetid, so start from the tip of the changeset
      Process process = Runtime.getRuntime().exec(command);
      byte[] buf = new byte[4 * 1024];
      InputStream in = process.getInputStream();
      int exitCode = -1;
      try {
        // The exit code is taken before the output is read; an interrupt stops hg and rethrows, so
        // nothing is stored.
        exitCode = process.waitFor();
      }
      catch (InterruptedException e) {
        // cancelled: stop hg and pass the interruption on
        process.destroy();
        throw e;
      }

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      // Copies hg's standard output in 4 KB chunks until read returns -1 at end of stream.
      int bytesRead = in.read(buf);
      while (bytesRead != -1) {
        outputStream.write(buf, 0, bytesRead);
        bytesRead = in.read(buf);
      }
      // Decodes with the platform default charset; the next line strips every \n, not just the
      // last, so "a1b2\n" becomes "a1b2".
      lastSeenChangeSet = outputStream.toString();
      lastSeenChangeSet = lastSeenChangeSet.replaceAll("\\n", ""); // remove trailing newline (for command line)

      // A failed or silent run stores nothing, so the next call is again treated as the first.
      if (exitCode == 0 && !StringUtil.isNullOrEmpty(lastSeenChangeSet)) {
        flowContext.getFlowChart().getVariableManager().put(HG_CHANGESET, lastSeenChangeSet);
      }

      // Cleanup failures are swallowed so they cannot replace the NotTriggeredException below.
      try {
        outputStream.close();
        in.close();
        process.destroy(); // also closes hg's error and input streams
      }
      catch (Exception e) {
      }

      // The first run never fires, even when it stored an id.
      throw new NotTriggeredException();
    } else {
      // check the repository for a new changesetid
      Process process = Runtime.getRuntime().exec(command);
      byte[] buf = new byte[4 * 1024];
      InputStream in = process.getInputStream();
      int exitCode = -1;
      try {
        exitCode = process.waitFor();
      }
      catch (InterruptedException e) {
        // cancelled: stop hg and pass the interruption on
        process.destroy();
        throw e;
      }

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      int bytesRead = in.read(buf);
      while (bytesRead != -1) {
        outputStream.write(buf, 0, bytesRead);
        bytesRead = in.read(buf);
      }
      String latestChangeSet = outputStream.toString();
      latestChangeSet = latestChangeSet.replaceAll("\\n", ""); // remove trailing newline (for command line)
      
      try {
        outputStream.close();
        in.close();
        process.destroy(); // also closes hg's error and input streams
      }
      catch (Exception e) {
      }

      // The latest id becomes the baseline before the comparison, so one new changeset fires once:
      // with "aaa" stored and hg printing "bbb", "bbb" is stored and the trigger fires, and the
      // next poll sees "bbb" again and does not.
      if (exitCode == 0 && !StringUtil.isNullOrEmpty(latestChangeSet)) {
        flowContext.getFlowChart().getVariableManager().put(HG_CHANGESET, latestChangeSet);
      }
      
      // Case-insensitive, so hex identifiers that differ only in letter case count as the same
      // changeset. A failed call (non-zero exit or no output) never fires.
      if (exitCode != 0 || StringUtil.isNullOrEmpty(latestChangeSet) || lastSeenChangeSet.equalsIgnoreCase(latestChangeSet)) {
        throw new NotTriggeredException();
      }
      
      // Reached only on a successful run whose id differs from the stored one.
      result.changeSet = latestChangeSet;
    }

    // Only the fired path reaches here, since the first-run branch always throws; the audit entry
    // carries the new id.
    flowContext.sendToAuditTrail("flux.audittrail.server.ExecutingActionEvent", getDetails(result, flowContext.getActionName()));
    return result;
  }

  /**
   * Does not run hg or change the stored id; it only logs and returns null.
   */
  public Object expedite(FlowContext flowContext) throws Exception, NotTriggeredException {
    flowContext.getLogger().info("Expedite called for " + flowContext.getActionName());
    return null;
  }

  public Object doExpedite(FlowContext flowContext) throws Exception, NotTriggeredException {
    return expedite(flowContext);
  }  
  
  /**
   * Only the repository URL is required; an empty path leaves the command name as is, and the
   * delay keeps its default.
   */
  public void verify() throws EngineException {
    if (StringUtil.isNullOrEmpty(getRepositoryUrl())) {
      throw new EngineException("Expected \"Repository URL\" to be non-null or non-empty, but it was null or empty.");
    }
  }

  /**
   * Returns the result class for this MercurialTrigger. The result is a "changeSet" property.
   */
  public Class getResultInfo() {
    return MercurialTrigger.MercurialTriggerResult.class;
  }

  /**
   * Returns the details of the method exit from execute.
   * 
   * @param result
   *          contains the result details
   * @param actionName
   *          the action name
   * @return the details as String
   */
  public String getDetails(Object result, String actionName) {
    // Throws ClassCastException for anything but a MercurialTriggerResult; the property block is
    // added only when the changeset id is non-empty, with name and value inside CDATA sections.
    MercurialTrigger.MercurialTriggerResult mtr = (MercurialTrigger.MercurialTriggerResult) result;

    StringBuffer sb = new StringBuffer();

    String name = AuditTrailConstants.RESULT;
    String value = mtr.changeSet;
    
    if (!StringUtil.isNullOrEmpty(value)) {
      sb.append("<property>");
      sb.append("<name>");
      sb.append("<![CDATA[").append(name).append("]]>");
      sb.append("</name>");
      sb.append("<value>");
      sb.append("<![CDATA[").append(value).append("]]>");
      sb.append("</value>");
      sb.append("</property>");
    }

    // For example, action name "Poll" and trigger name "repo" give the description Exiting Poll
    // "repo".
    return ElementNames.open("event-message-entry") + ElementNames.open("event-description") + "Exiting " + actionName + " \"" + getName() + "\"" + ElementNames.close("event-description") + ElementNames.open("message-detail") + ElementNames.open("detail") + sb.toString()
        + ElementNames.close("detail") + ElementNames.close("message-detail") + ElementNames.close("event-message-entry");    
  }
  
  
  /**
   * Key of the settings object in this action's variable manager.
   */
  public static final String TRIGGER_VARIABLE = "MERCURIAL_TRIGGER";
  /**
   * Key of the last seen changeset id in the flow chart's variable manager.
   */
  public static final String HG_CHANGESET = "HG_CHANGESET";  
  /**
   * Split on whitespace into the command array; trim drops the trailing space first.
   */
  public static final String EXEC = "hg id -i -r tip ";
  
  /**
   * With path "/opt/hg/bin/" the array is "/opt/hg/bin/hg", "id", "-i", "-r", "tip", "--", url;
   * the path is joined to the command name directly, so it needs its own trailing separator.
   */
  private String[] buildCommand() {
    List<String> command = new ArrayList<String>(Arrays.asList(EXEC.trim().split("\\s+")));
    if (!StringUtil.isNullOrEmpty(getPath())) {
      command.set(0, getPath() + command.get(0));
    }
    // Ends option parsing, so a URL starting with "-" is taken as the source, not as a flag.
    command.add("--");
    // With a null URL the array ends at "--".
    if (getRepositoryUrl() != null) {
      command.add(getRepositoryUrl());
    }
    return command.toArray(new String[command.size()]);
  }

  private MercurialTriggerVariable getVariable() {
    // Stores default settings on first access, so every getter has an object to read.
    if (!getVariableManager().contains(TRIGGER_VARIABLE)) {
      getVariableManager().put(TRIGGER_VARIABLE, new MercurialTriggerVariable());
    }
    return (MercurialTriggerVariable)getVariableManager().get(TRIGGER_VARIABLE);
  }

  private void setVariable(MercurialTriggerVariable variable) {
    getVariableManager().put(TRIGGER_VARIABLE, variable);
  }


}
