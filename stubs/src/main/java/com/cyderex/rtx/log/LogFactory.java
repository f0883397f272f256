// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.log;

/** Hands logging on to commons-logging. */
public final class LogFactory {
  private LogFactory() {
  }

  public static Log getLog(Class category) {
    return new CommonsLog(org.apache.commons.logging.LogFactory.getLog(category));
  }

  private static final class CommonsLog implements Log {
    private final org.apache.commons.logging.Log log;

    CommonsLog(org.apache.commons.logging.Log log) {
      this.log = log;
    }

    public void debug(Object message) {
      log.debug(message);
    }

    public void debug(Object message, Throwable t) {
      log.debug(message, t);
    }

    public void error(Object message) {
      log.error(message);
    }

    public void error(Object message, Throwable t) {
      log.error(message, t);
    }

    public void info(Object message) {
      log.info(message);
    }

    public boolean isDebugEnabled() {
      return log.isDebugEnabled();
    }

    public boolean isErrorEnabled() {
      return log.isErrorEnabled();
    }

    public boolean isInfoEnabled() {
      return log.isInfoEnabled();
    }

    public boolean isTraceEnabled() {
      return log.isTraceEnabled();
    }

    public boolean isWarnEnabled() {
      return log.isWarnEnabled();
    }

    public void trace(Object message) {
      log.trace(message);
    }

    public void warn(Object message) {
      log.warn(message);
    }

    public void warn(Object message, Throwable t) {
      log.warn(message, t);
    }
  }
}
