/*
 * Calls recognizeCard on the path of a picture that was never created, with the recognizer's
 * temporary directory pointed at a fresh folder, and checks that the listener gets exactly one
 * result: the not-recognisable error code, with no front or back card.
 */
package com.pelrofen.icrecog.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** ICCardUtil.recognizeCard over the engine that refuses every key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ICCardUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPictureThatIsGoneIsNotRecognisedFromAnEarlierCopy() throws Exception {
        // tmpDir is static, so pointing it at a new folder for this test means no copy left by
        // another run can be found.
        CardRecognizerBase.tmpDir = folder.newFolder("tmp");
        final StringBuilder outcome = new StringBuilder();
        // Only the path is built; no file is ever written there.
        ICCardUtil.recognizeCard(new File(folder.getRoot(), "deleted.jpg").getPath(), new IRecogStatusListener() {
            @Override public void onRecognizeError(int errorCode) { outcome.append("error ").append(errorCode); }
            @Override public void onRecognizeIDCardFront(FrontIDCardEntity card) { outcome.append("front"); }
            @Override public void onRecognizeIDCardBack(BackIDCardEntity card) { outcome.append("back"); }
        });
        // Checked right after the call returns, so the single error callback must arrive
        // synchronously; any extra callback would lengthen the string.
        assertEquals("error " + CardRecognizerBase.CARD_NOT_RECOGNIZABLE, outcome.toString());
    }
}
