/*
 * Takes a photo with the device camera app, hands it to EditPictureActivity, and returns the
 * edited file's path to whoever started this activity. onCreate reads the destination directory,
 * file name and module from the launching intent and prepares both directories. On a fresh start
 * it then calls goCamera, which has the camera write to DIR_TEMP + mPicTemp. onActivityResult
 * routes by request code: a camera result opens the edit page, first shrinking the shot for the
 * CCR and OtherCard modules, and the edit result is passed back under "path" before finishing. The
 * lifecycle overrides wrap their super calls with ActivityInfo tracing calls.
 */
package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.reactlibrary.ocr.util.ImageUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;

@Instrumented
public class SystemCameraActivity extends Activity {

    /**
     * Null until onCreate fills it, so goCamera and the result handling both depend on onCreate
     * having run first.
     */
    private String DIR_TEMP = null;        // 用于保存拍照图片的临时目录
    /**
     * Chosen once per instance and kept across a recreation, so the camera output, the shrunk
     * copy and the edit page's source all name the same file.
     */
    private String mPicTemp = ImageUtil.getTempPicName(); // 拍照图片的临时文件名
    /**
     * Taken from the "path" extra and joined to pictureName with no separator added; the joined
     * string is the edit page's output file and the path returned to the caller.
     */
    String pictureDir;
    String pictureName;
    /**
     * Only read in goCamera, so it is not saved across a recreation.
     */
    private Uri imageUri;
    private final static int TAKE_PICTURE = 520;
    private final static int EDIT_PICTURE = 1;
    private final static int CUT_PICTURE = 100;
    private static final String TAG = "SystemCameraActivity";
    /**
     * Replaced in onCreate by the "module" extra, which is null when the caller sent none; null
     * selects the edit page without shrinking.
     */
    private String module = "";

    /**
     * Lets the cancel branches leave through the normal back handling; the view argument is
     * ignored.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * Overridden so the finish calls in onActivityResult are reported to ActivityInfo.
     */
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    protected void goCamera(){
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // With EXTRA_OUTPUT set, the camera app writes the full photo to this file instead of
        // returning a thumbnail, which is why the result handling reads the file rather than
        // returnedData.
        imageUri = Uri.fromFile(new File(DIR_TEMP + mPicTemp));
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                imageUri); // 指定调用相机拍照后照片的储存路径
        startActivityForResult(intent, TAKE_PICTURE);
    }

    // 处理onActivityResult响应结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent returnedData) {
        switch (requestCode) {
            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // A null module passes the camera file to the edit page unchanged; only this
                    // value and CCR or OtherCard lead to the edit page.
                    if (module == null) {
                        // 跳转到编辑图片页
                        Intent i = new Intent(this.getApplicationContext(),
                                EditPictureActivity.class);

                        i.putExtra("sourceImage", DIR_TEMP + mPicTemp); // 指定原始图片路径
                        i.putExtra("distImage", pictureDir
                                + pictureName);
                        startActivityForResult(i, EDIT_PICTURE);
                    } else if (module.equals("CCR") || module.equals("OtherCard")) {
                        // The singleton is given this activity first, then asked for the screen
                        // resolution used as the target size for shrinking.
                        CameraManager cameraManager = CameraManager.getInstance();
                        //设置全局单例持有的activity
                        cameraManager.setActivity(this);
                        Bitmap mBitmap = ImageUtil.compressBitmap(DIR_TEMP + mPicTemp, cameraManager.getScreenResolution());
                        // Overwrites the same temp file, so the edit page below reads the smaller
                        // copy.
                        ImageUtil.saveFile(mBitmap, mPicTemp, DIR_TEMP, "jpeg");
                        // 跳转到编辑图片页
                        Intent i = new Intent(this.getApplicationContext(),
                                EditPictureActivity.class);

                        i.putExtra("sourceImage", DIR_TEMP + mPicTemp); // 指定原始图片路径

                        i.putExtra("distImage", pictureDir
                                + pictureName);

                        startActivityForResult(i, EDIT_PICTURE);
                    }
                } else {
                    // Camera cancelled or failed: no result is set, so the caller receives
                    // RESULT_CANCELED.
                    View view = new View(this);
                    back(view);
                }
                break;

            case EDIT_PICTURE:
                // 返回编辑后的图片路径
                if (resultCode == RESULT_OK) {
                    Intent i = new Intent();
                    i.putExtra("path", pictureDir
                            + pictureName);
                    setResult(RESULT_OK, i);
                }
                // Reached on every edit result; when the edit page did not report RESULT_OK, no
                // result is set and the caller sees a cancel.
                finish();
                break;

            case CUT_PICTURE:
                if (resultCode == RESULT_OK) {
                    // The result sent back is the launching intent itself, so the caller gets back
                    // the extras it sent.
                    Intent i = getIntent();
                    String path = i.getStringExtra("path");
                    setResult(RESULT_OK, i);
                    finish();
                } else {
                    View view = new View(this);
                    back(view);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // 初始化图片保存路径
        DIR_TEMP = ImageUtil.getTempPicPath(this.getApplicationContext());

        Intent i = getIntent();
        pictureDir = i.getStringExtra("path");
        pictureName = i.getStringExtra("name");
        module = i.getStringExtra("module");
        // Both directories are created before the camera or the edit page writes into them.
        ImageUtil.initDir(DIR_TEMP);
        ImageUtil.initDir(pictureDir);
        // Only a fresh start opens the camera; after a recreation the pending camera or edit
        // result arrives in onActivityResult instead.
        if (savedInstanceState == null) {
            goCamera();
        } else {
            // Recreated while the camera or the edit page was in front: its result comes back
            // here, and the shot is under the name chosen before.
            mPicTemp = savedInstanceState.getString("mPicTemp");
        }
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putString("mPicTemp", mPicTemp);
    }

    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    @Override
    public void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    /**
     * Permission results are not acted on here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
