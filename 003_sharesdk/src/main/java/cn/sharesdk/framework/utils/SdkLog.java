/*
 * Writes log lines to Android's Log with a fixed priority per method (3 debug, 4 info, 6 error),
 * printing only when the shared config.level is at or below that priority. Each public method
 * formats its message, hands it to the static printer and returns what Log.println returns, or 0
 * when suppressed. With the default level of 7 every method is suppressed.
 */
package cn.sharesdk.framework.utils;

import android.util.Log;

public class SdkLog
{
  protected static LogConfig config = new LogConfig();
  protected static LogPrinter printer = new LogPrinter();
  
  public SdkLog() {}
  
  public static int debug(Throwable throwable)
  {
    if (config.level <= 3) {
      return printer.println(3, Log.getStackTraceString(throwable));
    }
    return 0;
  }
  
  /**
   * Formatting happens only when args are given, so a '%' in a message without args is logged
   * literally; a null message throws NullPointerException.
   */
  public static int debug(Object message, Object... args)
  {
    if (config.level > 3) {
      return 0;
    }
    message = message.toString();
    if (args.length > 0) {
      message = String.format((String)message, args);
    }
    return printer.println(3, (String)message);
  }
  
  public static int info(Object message, Object... args)
  {
    if (config.level > 4) {
      return 0;
    }
    message = message.toString();
    if (args.length > 0) {
      message = String.format((String)message, args);
    }
    return printer.println(4, (String)message);
  }
  
  public static int error(Throwable throwable)
  {
    if (config.level <= 6) {
      return printer.println(6, Log.getStackTraceString(throwable));
    }
    return 0;
  }
  
  public static int error(Object message, Object... args)
  {
    if (config.level > 6) {
      return 0;
    }
    message = message.toString();
    if (args.length > 0) {
      message = String.format((String)message, args);
    }
    return printer.println(6, (String)message);
  }
  
  public static int error(Throwable throwable, Object message, Object... args)
  {
    if (config.level > 6) {
      return 0;
    }
    message = message.toString();
    if (args.length > 0) {
      message = String.format((String)message, args);
    }
    // The stack trace follows the formatted message on a new line within one log entry.
    message = (String)message + '\n' + Log.getStackTraceString(throwable);
    return printer.println(6, (String)message);
  }
  
  public static class LogConfig
  {
    /**
     * Compared against Android priorities; 7 is above error's 6, so nothing prints until it is
     * lowered.
     */
    protected int level = 7;
    protected String sourcePrefix = "";
    protected String tag = "";
    
    protected LogConfig() {}
  }
  
  public static class LogPrinter
  {
    // builds the log tag from the caller's file and line at the given stack depth
    protected static String callerLocation(int depth) {
      // Above debug level only the configured tag is used and the stack is not walked.
      if (SdkLog.config.level > 3)
        return SdkLog.config.tag;
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      if ((depth < 0) || (depth >= stackTrace.length))
        return SdkLog.config.tag;
      StackTraceElement element = stackTrace[depth];
      String source = element.getFileName();
      if ((source != null) && (source.length() > 0))
        source = SdkLog.config.tag + "/" + source;
      else
        source = element.getClassName();
      // println fixes the depth at 5, so it lands on the right frame only when reached directly
      // from an SdkLog method. The tag reads like tag/File.java(42); a negative line number is
      // replaced by the method name.
      int line = element.getLineNumber();
      String position = String.valueOf(line);
      if (line < 0) {
        position = element.getMethodName();
        if ((position == null) || (position.length() <= 0))
          position = "Unknown Source";
      }
      String str = source + "(" + position + ")";
      return str;
    }

    public LogPrinter() {}
   
    public int println(int priority, String message) {
      return Log.println(priority, callerLocation(5), addThreadName(message));
    }
    
    protected String addThreadName(String message) {
      // At debug level the thread name is prefixed, e.g. "main hello".
      if (SdkLog.config.level <= 3) {
        message = String.format("%s %s", new Object[] { Thread.currentThread().getName(), message });
      }
      return message;
    }
  }
}
