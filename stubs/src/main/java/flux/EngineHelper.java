// Stand-in for the workflow engine that loads these actions: only the members the actions call.
package flux;

import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EngineHelper {
  private static final Pattern RELATIVE = Pattern.compile("\\+(\\d+)([smhd])");

  /**
   * Null or empty gives from (now when from is null); "+N" with one unit s, m, h or d adds N of
   * that unit. Anything else is refused.
   */
  public Date applyTimeExpression(String expression, Date from, TimeZone zone) throws EngineException {
    Date start = from == null ? new Date() : from;
    if (expression == null || expression.isEmpty()) {
      return start;
    }
    Matcher matcher = RELATIVE.matcher(expression);
    if (!matcher.matches()) {
      throw new EngineException("Cannot apply time expression \"" + expression + "\".");
    }
    long seconds = Long.parseLong(matcher.group(1)) * switch (matcher.group(2)) {
      case "m" -> 60L;
      case "h" -> 3600L;
      case "d" -> 86400L;
      default -> 1L;
    };
    return new Date(start.getTime() + seconds * 1000L);
  }
}
