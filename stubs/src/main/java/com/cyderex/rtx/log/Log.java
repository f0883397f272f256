// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.log;

/** A logger. */
public interface Log {
  void debug(Object message);

  void debug(Object message, Throwable t);

  void error(Object message);

  void error(Object message, Throwable t);

  void info(Object message);

  boolean isDebugEnabled();

  boolean isErrorEnabled();

  boolean isInfoEnabled();

  boolean isTraceEnabled();

  boolean isWarnEnabled();

  void trace(Object message);

  void warn(Object message);

  void warn(Object message, Throwable t);
}
