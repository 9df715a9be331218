package com.reactlibrary.ocr.logger;


public class LoggerFactory {

    /**
     * Each call returns a new Logger wrapping what SLF4J returns.
     */
    public static Logger getLogger(Class<?> clazz) {
        org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(clazz);
        return new Logger(log);
    }

    public static Logger getLogger(String category) {
        org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(category);
        return new Logger(log);
    }
}
