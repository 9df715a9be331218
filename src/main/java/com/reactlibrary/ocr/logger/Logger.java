/*
 * Thin wrapper so callers hold this type while SLF4J does the logging; LoggerFactory builds each
 * instance.
 */
package com.reactlibrary.ocr.logger;



/**
 * Forwards each level to the wrapped SLF4J logger.
 */
public class Logger {

    private org.slf4j.Logger log;

    public Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public void info(String msg) {
        log.info(msg);
    }

    public void info(String msg, Throwable t) {
        log.info(msg, t);
    }

    /**
     * Returns true without asking SLF4J, so a message guarded by this check is still built even
     * when SLF4J drops it.
     */
    public boolean isDebugEnabled() {
        return true;
    }

    public void debug(String msg) {
        log.debug(msg);

    }

    public void debug(String msg, Throwable t) {
        log.debug(msg, t);
    }

    /**
     * Logs the value's String form: true gives "true", 2.5 gives "2.5", and a null Boolean gives
     * "null".
     */
    public void debug(Boolean val) {
        debug(String.valueOf(val));
    }

    public void debug(int val) {
        debug(String.valueOf(val));
    }

    public void debug(long val) {
        debug(String.valueOf(val));
    }

    public void debug(double val) {
        debug(String.valueOf(val));
    }

    public boolean isErrorEnabled() {
        return log.isErrorEnabled();
    }

    public void error(String msg) {
        log.error(msg);
    }

    public void error(String msg, Throwable t) {
        log.error(msg, t);
    }

    public void warn(String msg) {
        log.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        log.warn(msg, t);
    }
}
