package com.pelrofen.idcardscan.sdk;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.pelrofen.idcardscan.sdk.key.ISBaseScanActivityJH;

/**
 * The ID-card scan screen. It checks the app key it is given, then runs the base screen's preview
 * on the ID-card engine, and reports through the listener set before it starts: a scanned side,
 * an error code (a refused key), the preview UI, or the close button.
 */
public class ISCardScanActivity extends ISBaseScanActivityJH {
    public static final String EXTRA_KEY_IMAGE_FOLDER = "EXTRA_KEY_IMAGE_FOLDER";

    public interface OnCardResultListener {
        void resultSuccessCallback(ResultData resultData, Activity context);

        void resultErrorCallBack(int code, Activity context);

        void updatePreviewUICallBack(Activity context, RelativeLayout maskLayer, Camera camera);

        void closePreviewCallBack(Activity context);
    }

    private static OnCardResultListener sListener;
    private final IDCardScanSDK mSDK = new IDCardScanSDK();
    private String mImageFolder;

    /** The four flags are accepted as the vendor API takes them; this screen reads none of them. */
    public static void setListener(OnCardResultListener listener, boolean flag1, boolean flag2,
                                   boolean flag3, boolean flag4) {
        sListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCardType(TYPE_IDCARD);
        mImageFolder = getIntent().getStringExtra(EXTRA_KEY_IMAGE_FOLDER);
        int code = mSDK.initIDCardScan(this, getIntent().getStringExtra(EXTRA_KEY_APP_KEY));
        if (code != 0 && sListener != null) {
            sListener.resultErrorCallBack(code, this);
        }
    }

    @Override
    public int[] detectBorder(byte[] b, int width, int height, int left, int top, int right, int bottom) {
        return mSDK.detectBorder(b, width, height, left, top, right, bottom);
    }

    /** 1 ends the scan with a result; -3 keeps scanning with the caller's tips. */
    @Override
    public int recognizeCard(byte[] data, int width, int height) {
        final ResultData result = mSDK.recognizeCard(data, width, height, mImageFolder);
        if (result == null) {
            return -3;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sListener != null) {
                    sListener.resultSuccessCallback(result, ISCardScanActivity.this);
                }
            }
        });
        return 1;
    }

    @Override
    public void updatePreviewUI(RelativeLayout root, Camera camera) {
        if (sListener != null) {
            sListener.updatePreviewUICallBack(this, root, camera);
        }
    }

    @Override
    public void closePreviewUI() {
        if (sListener != null) {
            sListener.closePreviewCallBack(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSDK.release();
    }
}
