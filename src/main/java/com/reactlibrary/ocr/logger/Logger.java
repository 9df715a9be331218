package com.reactlibrary.ocr.logger;

import org.a.b_2;

/**
 * Forwards each level to the wrapped b_2 instance.
 */
public class Logger {

    private b_2 log;

    public Logger(b_2 log) {
        this.log = log;
    }

    public boolean isInfoEnabled() {
        return log.a();
    }

    public void info(String msg) {
        log.b(msg);
    }

    public void info(String msg, Throwable t) {
        log.b(msg, t);
    }

    public boolean isDebugEnabled() {
        // Always true, whatever the wrapped instance is set to.
        return true;
    }

    public void debug(String msg) {
        log.a(msg);

    }

    public void debug(String msg, Throwable t) {
        log.a(msg, t);
    }

    /**
     * Overloads log the value's String.valueOf form; for example, debug(true) logs "true".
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
        return log.b();
    }

    public void error(String msg) {
        log.d(msg);
    }

    public void error(String msg, Throwable t) {
        log.d(msg, t);
    }

    public void warn(String msg) {
        log.c(msg);
    }

    public void warn(String msg, Throwable t) {
        log.c(msg, t);
    }
}
