package com.reactlibrary.ocr.logger;

import org.a.b_2;
import org.a.c_2;

public class LoggerFactory {

    /**
     * Each call returns a new Logger wrapping what c_2.a returns.
     */
    public static Logger getLogger(Class<?> clazz) {
        b_2 log = c_2.a(clazz);
        return new Logger(log);
    }

    public static Logger getLogger(String category) {
        b_2 log = c_2.a(category);
        return new Logger(log);
    }
}
