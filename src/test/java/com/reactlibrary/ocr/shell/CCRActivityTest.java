package com.reactlibrary.ocr.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelrofen.ccrengine.CCREngine;
import com.pelrofen.ccrengine.ISCardScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CCRActivityTest {

    @Test
    public void confirmedBankCardReturnsItsFields() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CCRActivity.class)
                .putExtra("certificationType", 2).putExtra("fileName", "bank.jpg").putExtra("filePath", "/sdcard/bank/");
        CCRActivity host = Robolectric.buildActivity(CCRActivity.class, start).setup().get();
        ShadowActivity.IntentForResult scan = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(ISCardScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals("/sdcard/bank/bank.jpg", scan.intent.getStringExtra("EXTRA_KEY_GET_ORIGINAL_IMG"));

        CCREngine.ResultData card = new CCREngine.ResultData("招商银行", "6225 8801 2345 6789", "12/30", "ZHANG SAN",
                11, "借记卡", "/sdcard/bank/trim.jpg");
        shadowOf(host).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("EXTRA_KEY_RESULT", card));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        Intent result = shadowOf(host).getResultIntent();
        assertEquals("招商银行 银联&6225880123456789&12/30&ZHANG SAN&借记卡", result.getStringExtra("return"));
        HashMap<?, ?> map = (HashMap<?, ?>) result.getSerializableExtra("resultMap");
        assertEquals("6225 8801 2345 6789", map.get("cardNumber"));
        assertEquals("借记卡", map.get("bankCardType"));
        assertEquals("2", map.get("certificationType"));
        assertEquals("/sdcard/bank/bank.jpg", map.get("uri"));
    }

    @Test
    public void scanErrorFinishesTheHostWithItsMessage() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CCRActivity.class)
                .putExtra("certificationType", 2).putExtra("fileName", "bank.jpg").putExtra("filePath", "/sdcard/bank/");
        CCRActivity host = Robolectric.buildActivity(CCRActivity.class, start).setup().get();
        Intent scan = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(scan, Activity.RESULT_CANCELED, new Intent().putExtra("EXTRA_KEY_RESULT_ERROR_CODE", 103));
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(host).getResultCode());
        HashMap<?, ?> error = (HashMap<?, ?>) shadowOf(host).getResultIntent().getSerializableExtra("errorInfo");
        assertEquals("超过时间限制", error.get("errorMessage"));
    }
}
