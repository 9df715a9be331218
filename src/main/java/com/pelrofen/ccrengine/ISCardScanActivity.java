package com.pelrofen.ccrengine;

import android.content.Intent;
import android.os.Bundle;

import com.pelrofen.ccrengine.bigkey.ISBaseScanActivity;

/**
 * The bank-card scan screen. It checks the app key it is given, then runs the base screen's
 * preview on the bank-card engine. It finishes with RESULT_OK and EXTRA_KEY_RESULT (the card, its
 * images written to EXTRA_KEY_GET_TRIMED_IMG and EXTRA_KEY_GET_ORIGINAL_IMG), with RESULT_CANCELED
 * and EXTRA_KEY_RESULT_ERROR_CODE (a refused key), or with RESULT_CANCELED alone when closed.
 */
public class ISCardScanActivity extends ISBaseScanActivity {
    public static final String EXTRA_KEY_RESULT = "EXTRA_KEY_RESULT";
    public static final String EXTRA_KEY_RESULT_ERROR_CODE = "EXTRA_KEY_RESULT_ERROR_CODE";
    public static final String EXTRA_KEY_GET_TRIMED_IMG = "EXTRA_KEY_GET_TRIMED_IMG";
    public static final String EXTRA_KEY_GET_ORIGINAL_IMG = "EXTRA_KEY_GET_ORIGINAL_IMG";

    private final CCREngine mEngine = new CCREngine();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardType(TYPE_BANKCARD);
        int code = mEngine.init(this, getIntent().getStringExtra(EXTRA_KEY_APP_KEY));
        if (code != 0) {
            Intent data = new Intent();
            data.putExtra(EXTRA_KEY_RESULT_ERROR_CODE, code);
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    @Override
    public int[] detectBorder(byte[] yuv, int w, int h, int l, int t, int r, int b) {
        return mEngine.detectBorder(yuv, w, h, l, t, r, b);
    }

    /** 1 ends the scan with a result; 0 keeps scanning. */
    @Override
    public int recognizeCard(byte[] yuv, int w, int h) {
        CCREngine.ResultData result = mEngine.recognizeCard(yuv, w, h,
                getIntent().getStringExtra(EXTRA_KEY_GET_TRIMED_IMG),
                getIntent().getStringExtra(EXTRA_KEY_GET_ORIGINAL_IMG));
        if (result == null) {
            return 0;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_KEY_RESULT, result);
        setResult(RESULT_OK, data);
        finish();
        return 1;
    }

    @Override
    public void closePreviewUI() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEngine.release();
    }
}
