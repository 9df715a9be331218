/*
 * Checks that Logger2, with its static fileEnabled switch on, appends a warning to a text file
 * named after today's date inside its private logDirectory, which is read by reflection. The file
 * may be written after warn returns, so the test polls it for up to about two seconds. The switch
 * is reset in finally so that it does not stay on for later tests.
 */
package com.ixnodor.agent.app.log;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Logger2Test {

    @Test
    public void fileLogAppendsTheDaysFileWhenSwitchedOn() throws Exception {
        Field dir = Logger2.class.getDeclaredField("logDirectory");
        dir.setAccessible(true);
        // The file name is built with the same formatter and yyyy-MM-dd pattern the logger uses,
        // so the test finds the file for the current day.
        File file = new File((String) dir.get(null),
                FileLogWriter.formatTimestamp(System.currentTimeMillis(), "yyyy-MM-dd") + ".txt");
        Logger2.fileEnabled = true;
        try {
            Logger2.warn("[IXNODOR]", "upload failed once");
            // The expected entry uses CRLF line breaks, the level and tag in brackets, and the
            // message on a second line.
            String expected = "[WARN][[IXNODOR]]: \r\nUser Message: upload failed once\r\n";
            String text = "";
            // The loop makes up to 100 reads, 20 ms apart, and stops as soon as the expected text
            // appears.
            for (int i = 0; i < 100 && !text.contains(expected); i++) {
                Thread.sleep(20);
                text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
            }
            assertTrue(text.contains(expected));
        } finally {
            Logger2.fileEnabled = false;
        }
    }
}
