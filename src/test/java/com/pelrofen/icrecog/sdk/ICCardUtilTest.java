package com.pelrofen.icrecog.sdk;

import static org.junit.Assert.assertEquals;

import com.pelrofen.icrecognizer.ICCardRecognizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** ICCardUtil.recognizeCard over an engine that reads the holder's name from any picture it can open. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ICCardUtilTest.Engine.class,
        instrumentedPackages = "com.pelrofen.icrecognizer")
public class ICCardUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Implements(ICCardRecognizer.class)
    public static class Engine {
        @Implementation
        protected static int recognizeCardJpg(String jpegPath, ICCardRecognizer.ResultCard result) throws Exception {
            ICCardRecognizer.ResultItem name = new ICCardRecognizer.ResultItem();
            name.pLineType = 1;
            name.pLineText = new String(Files.readAllBytes(new File(jpegPath).toPath()), StandardCharsets.UTF_8);
            result.cardType = 1;
            result.iLineNum = 1;
            result.items = new ICCardRecognizer.ResultItem[]{name};
            return 1;
        }
    }

    private final StringBuilder outcome = new StringBuilder();

    private void recognize(String picture) {
        ICCardUtil.recognizeCard(picture, new IRecogStatusListener() {
            @Override public void onRecognizeError(int errorCode) { outcome.append("error ").append(errorCode); }
            @Override public void onRecognizeIDCardFront(FrontIDCardEntity card) {
                outcome.append(card.getName()).append(' ').append(card.getTrimCard());
            }
            @Override public void onRecognizeIDCardBack(BackIDCardEntity card) { outcome.append("back"); }
        });
    }

    @Test
    public void eachPictureIsRecognisedFromItsOwnTrimmedCopy() throws Exception {
        CardRecognizerBase.tmpDir = folder.newFolder("tmp");
        File picture = folder.newFile("front.jpg");
        Files.write(picture.toPath(), "张三".getBytes(StandardCharsets.UTF_8));
        recognize(picture.getPath());
        assertEquals("张三 " + new File(CardRecognizerBase.tmpDir, "trim.jpg").getPath(), outcome.toString());

        // a picture that is gone is not recognised as the card before it
        outcome.setLength(0);
        recognize(new File(folder.getRoot(), "deleted.jpg").getPath());
        assertEquals("error " + CardRecognizerBase.CARD_NOT_RECOGNIZABLE, outcome.toString());
    }
}
