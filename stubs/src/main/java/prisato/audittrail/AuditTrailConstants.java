// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package prisato.audittrail;

public class AuditTrailConstants {
  public static final String RESULT = "result";
  public static final String STDOUT = "stdout";
  public static final String STDERR = "stderr";
}
