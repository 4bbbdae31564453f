package prisato;

import flux.EngineException;
import flux.Factory;
import flux.FlowContext;
import flux.SCPAction;

import prisato.audittrail.AuditTrailConstants;
import prisato.xml.five_zero_converter.ElementNames;

import java.io.File;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

/**
 * Default implementation of {@link SCPAction}
 * 
 */
public class SCPActionImpl extends ActionImpl implements SCPAction {
	
	/**
	 * Every setting is stored as one SCPActionVariable under this key, and getHiddenVariableNames
	 * hides it from the listed variables.
	 */
	private static final String ACTION_VARIABLE = "SCP_ACTION_VARIABLE";

	/**
	 * Constructor
	 */
	public SCPActionImpl() {
		super(new FlowChartImpl(), "SCP Action");
	}
	
	/**
	 * Constructor
	 * 
	 * @param fc the owner
	 * @param name the name
	 */
	public SCPActionImpl(FlowChartImpl fc, String name) {
		super(fc, name);
	}

	/**
	 * @see prisato.ActionImpl#getHiddenVariableNames()
	 */
	public Set<String> getHiddenVariableNames() {
		Set<String> set = super.getHiddenVariableNames();
		set.add(ACTION_VARIABLE);
		
		return set;
	}	
	
	/**
	 * @see flux.Action#verify()
	 */
	public void verify() throws EngineException {
		if (StringUtil.isNullOrEmpty(getHost())) {
			throw new EngineException("Expected \"Host\" to be non-null or non-empty, but it was null or empty.");
		} else if (StringUtil.isNullOrEmpty(getUsername())) {
			throw new EngineException("Expected \"Username\" to be non-null or non-empty, but it was null or empty.");
		} else if (StringUtil.isNullOrEmpty(getPrivateKey()) && StringUtil.isNullOrEmpty(getPassword())) {
		        // With neither a password nor a private key set, verification still passes if
		        // ~/.ssh/id_rsa or ~/.ssh/id_dsa exists. For example, user.home "/home/a" gives
		        // "/home/a/.ssh/id_rsa".
		        String base = System.getProperty("user.home")+File.separator+".ssh"+File.separator;
		        File rsaKey = new File(base+"id_rsa");
		        File dsaKey = new File(base+"id_dsa");
		        if (!rsaKey.exists() && !dsaKey.exists()) {
		                // This is an IllegalArgumentException, not an EngineException, so callers
		                // catching only EngineException do not see it.
		                throw new IllegalArgumentException("Expected \"Private key\" to be non-null or non-empty, but it was null or empty. No matching keys found in ~/.ssh.");
		        }
		}
		// The paths are required only for a file transfer. A non-empty remote command skips these
		// checks.
		if (!isRemoteExec()) { // file transfer
			if (StringUtil.isNullOrEmpty(getLocalPath())) {
				throw new EngineException("Expected \"Local path\" to be non-null or non-empty, but it was null or empty.");
			} else if (StringUtil.isNullOrEmpty(getRemotePath())) {
				throw new EngineException("Expected \"Remote path\" to be non-null or non-empty, but it was null or empty.");
			}
		}
	}
	
	/** 
	 * @see flux.SCPAction#setHost(java.lang.String)
	 */
	public void setHost(String host) {		
		// Each setter reads the variable, changes it and stores it back through putVariable, so
		// the stored entry is replaced and not only the instance fetched.
		SCPActionVariable var = getVariable();
		var.setHost(host);
		putVariable(var);
	}

	/**
	 * Gets the host
	 * 
	 * @return the host
	 */
	public String getHost() {
		return getVariable().getHost();
	}
	
	/**
	 * @see flux.SCPAction#setCompression(boolean)
	 */
	public void setCompression(boolean compression) {
		SCPActionVariable var = getVariable();
		var.setCompression(compression);
		putVariable(var);
	}

	/**
	 * Gets whether or not compression is enabled
	 * 
	 * @return <i>true</i> if enabled; <i>false</i> otherwise
	 */
	public boolean getCompression() {
		return getVariable().isCompression();
	}

	/**
	 * @see flux.SCPAction#setRemoteCommand(java.lang.String)
	 */
	public void setRemoteCommand(String command) {
		SCPActionVariable var = getVariable();
		var.setRemoteCommand(command);
		putVariable(var);
	} 

	/**
	 * Gets the remote command; when set, the command is executed instead of
	 * a file transfer
	 * 
	 * @return the remote command
	 */
	public String getRemoteCommand() {
		return getVariable().getRemoteCommand();
	}
	
	/**
	 * @see flux.SCPAction#setPassword(java.lang.String)
	 */
	public void setPassword(String password) {
		SCPActionVariable var = getVariable();
		// A null password leaves any earlier password in place, so null cannot clear it.
		if (password != null) {
			var.setPassword(Password.makePassword(password));
		}
		putVariable(var);
	}

	/**
	 * Gets the password
	 * 
	 * @return the password
	 */
	public String getPassword() {
		Password password = getVariable().getPassword();
		if (password != null) {
			// Returns the encrypted form, never the plain text.
			return password.getEncryptedPassword();
		}
		return null;
	}
	
	/**
	 * @see flux.SCPAction#setUsername(java.lang.String)
	 */
	public void setUsername(String username) {
		SCPActionVariable var = getVariable();
		var.setUsername(username);
		putVariable(var);
	}

	/** 
	 * Gets the username
	 * 
	 * @return the username
	 */
	public String getUsername() {
		return getVariable().getUsername();
	}
	
	/**
	 * @see flux.SCPAction#setDownload(boolean)
	 */
	public void setDownload(boolean download) {
		SCPActionVariable var = getVariable();
		var.setDownload(download);
		putVariable(var);
	}

	/**
	 * Gets whether or not the action is downloading or uploading 
	 * 
	 * @return <i>true</i> if downloading; <i>false</i> if uploading
	 */
	public boolean getDownload() {
		return getVariable().isDownload();
	}
	
	/**
	 * @see flux.SCPAction#setLocalPath(java.lang.String)
	 */
	public void setLocalPath(String localPath) {
		SCPActionVariable var = getVariable();
		var.setLocalPath(localPath);
		putVariable(var);
	} 

	/**
	 * Gets the local path used for the file transfer
	 * 
	 * @return the local path
	 */
	public String getLocalPath() {
		return getVariable().getLocalPath();
	}
	
	/**
	 * @see flux.SCPAction#setRemotePath(java.lang.String)
	 */
	public void setRemotePath(String remotePath) {
		SCPActionVariable var = getVariable();
		var.setRemotePath(remotePath);
		putVariable(var);		
	}

	/**
	 * Gets the remote path used for the file transfer
	 * 
	 * @return the remote path
	 */
	public String getRemotePath() {
		return getVariable().getRemotePath();
	}	
	
	/**
	 * Gets whether or not it is a remote execution
	 * 
	 * @return <i>true</i> if a remote execution; <i>false</i> otherwise
	 */
       private boolean isRemoteExec() {
               // An empty command counts as no command, so an empty string means file transfer.
               return !StringUtil.isNullOrEmpty(getRemoteCommand());
       }

       /**
        * @see flux.SCPAction#setPrivateKey(java.lang.String)
        */
       public void setPrivateKey(String privateKey) {
               SCPActionVariable var = getVariable();
               var.setPrivateKey(privateKey);
               putVariable(var);
       }

       /** 
        * Gets the privateKey
	 * 
	 * @return the privateKey
	 */
	public String getPrivateKey() {
		return getVariable().getPrivateKey();
	}

	/**
	 * @see flux.Action#execute(flux.FlowContext)
	 */
	public Object execute(FlowContext flowContext) throws Exception {
		// Milliseconds from now until the time the expression yields; 30 s ahead gives about
		// 30000.
		Long timeout = calculateTimeout(getTimeoutExpression());
		
		SSHClient ssh = new SSHClient();
		// Compression is applied only to file transfers, never to remote commands.
		if (getCompression() && !isRemoteExec()) ssh.useCompression();
		
		// No timeout expression gives 0 or, when the clock ticks, less: the client's own timeouts
		// are then left untouched.
		if (timeout > 0l) {
			ssh.setTimeout(timeout.intValue());
		        ssh.setConnectTimeout(timeout.intValue());
		}
		
		// Known hosts are loaded before connecting, so the host key is checked against them during
		// connect.
		ssh.loadKnownHosts();
		// Connect sits outside the try, so disconnect runs only after a successful connect.
		ssh.connect(getHost());
		
		try {
		        // A password wins over any private key when both are set.
		        if (!StringUtil.isNullOrEmpty(getPassword())) {
		                ssh.authPassword(getUsername(), getVariable().getPassword().getDecryptedPassword());
		        } else {
		                String privateKeyFile = getPrivateKey();
		                if (StringUtil.isNullOrEmpty(privateKeyFile)) {
		                        // With no key file given, the client falls back to its default key
		                        // locations.
		                        ssh.authPublickey(getUsername());
		                } else {
                                        ssh.authPublickey(getUsername(), new String[] { privateKeyFile });
		                }
		        }
		        
	                if (isRemoteExec()) {		                                              
	  	                 Session session = ssh.startSession();
	  	                 
	  	                 SCPActionResult result = new SCPActionResult();	  	                 
	  	                 try {
	  	                         final Session.Command cmd = session.exec(getRemoteCommand());
	  	                         // Waits for the command as long as the action timeout allows, or
	  	                         // without limit when there is none.
	  	                         if (timeout > 0l) cmd.join(timeout, TimeUnit.MILLISECONDS); else cmd.join();
	  	                         
	  	                         // Stdout is read in full before stderr.
	  	                         result.stdout = IOUtils.readFully(cmd.getInputStream()).toString();
	  	                         result.stderr = IOUtils.readFully(cmd.getErrorStream()).toString();	  	                         	  	                         	  	                         
	  	                         result.result = cmd.getExitStatus();	  	                         	  	                          
	  	                 } finally {
	  	                         // The session is closed even if exec or a read throws. The outer
	  	                         // finally still disconnects.
	  	                         session.close();
	  	                 }
	  	                 
				// Only remote commands write this audit event. File transfers return null.
				flowContext.sendToAuditTrail(
					"flux.audittrail.server.ExecutingActionEvent",
					getDetails(result, flowContext.getActionName()));
					
	  	                 return result;  	                 
	                } else { // file transfer
	                        SCPFileTransfer scp = ssh.newSCPFileTransfer();	
	                        if (getDownload()) {
	                                scp.download(getRemotePath(), new FileSystemFile(getLocalPath()));
	                        } else {
	                                scp.upload(new FileSystemFile(getLocalPath()), getRemotePath());
	                        }
	                }				
		} finally {
			ssh.disconnect();
		}		
		return null;
	}
	
	/** 
	 * Builds the audit trail details for a remote command result
	 * 
	 * @param result the result
	 * @param actionName the action name
	 * @return the details
	 */	
	public String getDetails(Object result, String actionName) {
		// The argument must be an SCPActionResult, otherwise a ClassCastException is thrown.
		SCPActionResult scp = (SCPActionResult) result;

		StringBuilder sb = new StringBuilder();
		
		// The exit status is always written. Stdout and stderr are added only when non-empty.
		sb.append("<property>");
      		sb.append("<name>");
      		     sb.append("<![CDATA[");
      		          sb.append(AuditTrailConstants.RESULT);
      		     sb.append("]]>");
      		sb.append("</name>");
      		sb.append("<value>");
      		     sb.append("<![CDATA[");
      		          sb.append(scp.result);
      		     sb.append("]]>");
      		sb.append("</value>");
     		sb.append("</property>");
     		
		if (!StringUtil.isNullOrEmpty(scp.stdout)) {     		     		
		        sb.append("<property>");
	      		sb.append("<name>");
	      		     sb.append("<![CDATA[");
	      		          sb.append(AuditTrailConstants.STDOUT);
	      		     sb.append("]]>");
	      		sb.append("</name>");
	      		sb.append("<value>");
	      		     sb.append("<![CDATA[");
	      		          sb.append(scp.stdout.replace("]]>", "]]]]><![CDATA[>"));
	      		     sb.append("]]>");
	      		sb.append("</value>");
	     		sb.append("</property>");
		}

                if (!StringUtil.isNullOrEmpty(scp.stderr)) {     		     		
                        sb.append("<property>");
                	sb.append("<name>");
                	     sb.append("<![CDATA[");
                	          sb.append(AuditTrailConstants.STDERR);
                	     sb.append("]]>");
                	sb.append("</name>");
                	sb.append("<value>");
                	     sb.append("<![CDATA[");
                	          sb.append(scp.stderr.replace("]]>", "]]]]><![CDATA[>"));
                	     sb.append("]]>");
                	sb.append("</value>");
                	sb.append("</property>");
                }			
                
		// For actionName "X" and action name "Y", the description reads: Exiting X "Y".
		return 
			ElementNames.open("event-message-entry") +
				ElementNames.open("event-description") + 
					"Exiting " + actionName + " " + "\"" + 
					getName() + "\"" + 
				ElementNames.close("event-description") +
				ElementNames.open("message-detail") +
					ElementNames.open("detail") +
					sb.toString() +
					ElementNames.close("detail") +
				ElementNames.close("message-detail") +
			ElementNames.close("event-message-entry");
	}	
	
	/**
	 * Gets the action variable
	 * 
	 * @return the action variable
	 */
	private SCPActionVariable getVariable() {
		// create the variable on first use
		if (!getVariableManager().contains(ACTION_VARIABLE)) {
			// The variable is created lazily, so getters on a fresh action return the variable's
			// defaults.
			getVariableManager().put(ACTION_VARIABLE, new SCPActionVariable());
		}
		
		return (SCPActionVariable) getVariableManager().get(ACTION_VARIABLE);
	}
	
	/**
	 * Sets the variable
	 * 
	 * @param variable the variable
	 */
	private void putVariable(SCPActionVariable variable) {
		getVariableManager().put(ACTION_VARIABLE, variable);
	}
	
	private Long calculateTimeout(String timeout) throws EngineException {
		Date date = Factory.makeInstance().makeEngineHelper().applyTimeExpression(timeout, null, null);
		// Assumes the engine helper returns a non-null date for the expression.
		return date.getTime() - System.currentTimeMillis(); 
	}

}
