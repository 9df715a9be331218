/*
 * Shows the device's images in a grid, with a camera tile at position 0, and returns a chosen or
 * newly taken photo to the caller as a resultMap extra that holds its saved path. Either source is
 * compressed and written to the filePath and fileName from the launching intent. When
 * certificationType is "1", the saved file is instead run through ID card recognition, and the
 * parsed fields are confirmed in a dialog before being returned. For that mode, onCreate starts
 * engine initialisations on an AsyncTask and on a dedicated looper thread, and onDestroy releases
 * them. Recognition callbacks reach the main thread through mHandler, and showResult maps a result
 * code to a Toast, a dialog or a finished activity.
 */
package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvilio.agent.android.engine.external.ActivityInfo;
import com.welvilio.agent.android.engine.external.Instrumented;
import com.welvilio.agent.android.engine.external.MethodInfo;
import com.pelrofen.icrecog.sdk.BackIDCardEntity;
import com.pelrofen.icrecog.sdk.FrontIDCardEntity;
import com.pelrofen.icrecog.sdk.ICCardUtil;
import com.pelrofen.icrecog.sdk.IRecogStatusListener;
import com.pelrofen.idcardscan.sdk.IDCardScanSDK;
import com.pelrofen.idcardscan.sdk.ResultData;
import com.pelrofen.scanner.ScannerSDK;
import com.reactlibrary.ocr.R;
import com.reactlibrary.ocr.util.ImageUtil;
import com.reactlibrary.ocr.util.KeyUtil;
import com.reactlibrary.ocr.util.PathUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The grid's adapter reads currentImageFolder, which initView points at imageAll, the folder of
 * every image that getThumbnail found. mImageFolders also gets one ImageFolder per parent
 * directory, after imageAll at index 0.
 */
@Instrumented
public class SelectPictureActivity extends Activity {
    private GridView gridview;
    private PictureAdapter adapter;
    /**
     * Parent directory path to position in mImageFolders. It is used only while getThumbnail
     * groups images, and getThumbnail sets it to null when done.
     */
    private HashMap<String, Integer> folderIndexes = new HashMap<>();
    private ArrayList<ImageFolder> mImageFolders = new ArrayList<>();// 图片文件夹列表
    private ContentResolver mContentResolver;
    private Context context;
    private Uri imageUri;
    private ArrayList<String> selectedPicture = new ArrayList<>();
    /**
     * getOutputMediaFileUri sets it before the camera starts, and a grid tap sets it to the tapped
     * image. onActivityResult reads it for TAKE_PICTURE to find the photo the camera wrote.
     */
    private String cameraPath = null;// 拍照返回路径
    private ImageFolder imageAll;//图片全集
    /**
     * The folder the adapter lists. Only initView assigns it, to imageAll.
     */
    private ImageFolder currentImageFolder;
    /**
     * Request code for the camera intent, matched in onActivityResult.
     */
    private static final int TAKE_PICTURE = 520;
    /**
     * Result code set with an empty Intent when a picked or taken image cannot be decoded or
     * saved. It is also the showResult code for the error dialog whose confirm button finishes the
     * activity.
     */
    public static final int ERROR = -2;
    public static final String INTENT_SELECTED_PICTURE = "intent_selected_picture";
    public static final String INTENT_MAX_NUM = "intent_max_num";
    /**
     * Has the same value as Activity.RESULT_OK, but here it only goes to showResult, where -1
     * means dismiss the spinner and show a long Toast.
     */
    private static final int SELECT_OK = -1;

    private ScannerSDK mScannerSDK;
    /**
     * Engine context made by the init thread. The init thread writes it while holding the
     * activity's lock, and onDestroy reads it under the same lock; it stays 0 until a context is
     * stored.
     */
    private volatile int mEngineContext;
    private IDCardScanSDK mIDCardScanSDK;
    /** The looper of the init thread, quit in onDestroy. */
    private volatile Looper mInitLooper;
    private ProgressDialog mIndeterminateDialogs;
    /**
     * initOcr fills it from KeyUtil using the package name, and it is passed to all three engine
     * initialisations.
     */
    private String APPKEY = "";
    /**
     * Built while the activity is constructed on the main thread, so its posts run there;
     * recognition callbacks use it to touch the UI.
     */
    private Handler mHandler = new Handler() {
    };
    /**
     * Turns true once initICCardRecognizer returns 0.
     */
    private boolean hasInitSuccess = false;// 是否初始化成功
    /**
     * Put into the returned map as "side". Each recognition callback sets it on the main thread
     * just before its result is shown.
     */
    private String side = "unknown";//扫描的是身份证正面还是反面
    /**
     * Temp directory from ImageUtil, passed as a File to the card recognizer's initialisation.
     */
    private String DIR_TEMP = null;
    /**
     * Request code whose result onActivityResult turns into a resultMap for the caller.
     */
    private static final int CUT_PICTURE = 100;// 剪切图片回传
    private static final int PHOTO_REQUEST_CUT = 3;

    /**
     * Shows the spinner, initialises the card recognizer off the main thread, and then asks it to
     * recognise imagePath. The outcome arrives through the listener: a front or back entity leads
     * to a confirmation dialog, and an error leads to the ERROR dialog. Only a failed
     * initialisation is reported through the AsyncTask's return value.
     */
    private void doRecogWork(final String imagePath) {
        mIndeterminateDialogs.setMessage("识别中，请稍等...");
        mIndeterminateDialogs.show();
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the main thread before doInBackground, so each call to
                // doRecogWork starts with the flag cleared and initialises the recognizer again.
                hasInitSuccess = false;
            }

            @Override
            protected Integer doInBackground(Void... args) {
                // 数组形式以便在识别回调中修改
                final int[] ret = new int[1];
                if (!hasInitSuccess) {
                    // R.raw.classifier is handed over as a raw resource id, and DIR_TEMP gives the
                    // recognizer a working directory. A return of 0 is success, and any other
                    // value becomes the task's result.
                    int initResult = ICCardUtil.initICCardRecognizer((Application) getApplicationContext(), APPKEY,
                            R.raw.classifier, new File(DIR_TEMP));

                    if (initResult == 0) {
                        hasInitSuccess = true;
                    } else {
                        ret[0] = initResult;
                    }
                }

                if (hasInitSuccess) {
                    // The listener's callbacks may run off the main thread, so each one posts its
                    // UI work through mHandler rather than showing dialogs directly.
                    ICCardUtil.recognizeCard(imagePath, new IRecogStatusListener() {
                        @Override
                        public void onRecognizeError(final int errorCode) {
                            // onRecognizeError leaves ret[0] at its initial 0, so onPostExecute
                            // does nothing. The dialog posted here is then the only report of the
                            // failure.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    side = "unknown";
                                    showIDCardErrorResult(errorCode);
                                }
                            });

                        }

                        @Override
                        public void onRecognizeIDCardFront(final FrontIDCardEntity id_front) {
                            ret[0] = 0;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    side = "front";
                                    showIDCardFrontResult(id_front, imagePath);
                                }
                            });
                        }

                        @Override
                        public void onRecognizeIDCardBack(final BackIDCardEntity id_back) {
                            ret[0] = 0;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    side = "back";
                                    showIDCardBackResult(id_back, imagePath);
                                }
                            });
                        }

                    });
                }
                // Returns whatever ret[0] holds when recognizeCard returns: 0 after success or a
                // recognition error, or the nonzero initialisation code.
                return ret[0];
            }

            @Override
            protected void onPostExecute(Integer ret) {
                // A nonzero code is the failed initialisation: the spinner goes and a Toast says
                // so, as for the engine initialisations.
                switch (ret) {
                    case 0:
                        break;
                    case -7:
                    case -2:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    default:
                        // With ret 5, for example, the Toast text ends in "(code=5)". Every listed
                        // case falls through to default, so all nonzero codes take this same path.
                        showResult(SELECT_OK, "授权失败(code=" + ret + ")", null, null, "");
                        break;
                }

            }
        }.execute();
    }

    /*获取head目录下日期最新的图片*/
    private Uri getImageUri() {
        String fileName = "";
        // Files are looked for directly under a "head" directory at the root of external storage.
        String path = Environment.getExternalStorageDirectory() + "/head/";
        File file = new File(path);
        File[] listFile = file.listFiles();
        int startMonth = 0;
        int startDay = 0;
        int index = -1;
        for (int i = 0; i < listFile.length; i++) {
            fileName = listFile[i].getPath();
            // The whole path is split on '.' or '_' into at most four parts, and parts 1 and 2 are
            // read as month and day. For "/sdcard/head/x_5_12.jpg" the parts are "/sdcard/head/x",
            // "5", "12" and "jpg", giving month 5 and day 12.
            String[] str = fileName.split("\\.|_", 4);
            if (Integer.parseInt(str[1]) > startMonth) {
                startMonth = Integer.parseInt(str[1]);
                startDay = Integer.parseInt(str[2]);
                index = i;
            } else if (Integer.parseInt(str[2]) > startDay) {
                startDay = Integer.parseInt(str[2]);
                index = i;
            }
        }
        // If no file raised both counters above 0, the method returns an empty Uri instead of a
        // file Uri.
        if (startDay == 0 || startMonth == 0) {
            return Uri.parse("");
        } else {
            return Uri.parse("file://" + listFile[index].getPath());
        }
    }

    // 获取缩略图
    private void getThumbnail() {
        // Asks the media store for the DATA path of every external image, newest DATE_ADDED first.
        // That order is the order of the grid after the camera tile.
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, "", null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (mCursor.moveToFirst()) {
            int dataColumn = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            do {
                String path = mCursor.getString(dataColumn);
                // Every row is added to imageAll, including one with no parent directory, which
                // the next check keeps out of the per-folder lists.
                imageAll.images.add(new PictureItem(path));
                File parentFile = new File(path).getParentFile();
                if (parentFile == null) {
                    continue;
                }

                String dirPath = parentFile.getAbsolutePath();
                ImageFolder imageFolder = null;
                // The first image seen in a directory creates its ImageFolder and becomes its
                // cover. Since rows arrive newest first, the cover is that folder's most recently
                // added image.
                if (!folderIndexes.containsKey(dirPath)) {// 新的父文件夹，需要添加
                    imageFolder = new ImageFolder();
                    imageFolder.setDirPath(dirPath);
                    imageFolder.setCoverPath(path);
                    mImageFolders.add(imageFolder);
                    // Maps a folder path to its index in mImageFolders. Index 0 is already taken by
                    // imageAll, which initView adds before this runs.
                    folderIndexes.put(dirPath, mImageFolders.indexOf(imageFolder));
                } else {
                    // A directory seen before reuses its folder through the stored index, so each
                    // directory gets one ImageFolder no matter how many images it holds.
                    imageFolder = mImageFolders.get(folderIndexes.get(dirPath));
                }
                imageFolder.images.add(new PictureItem(path));

            } while (mCursor.moveToNext());

        }
        mCursor.close();
        // The map is dropped once grouping is done. initView calls this method once, which the
        // null map requires.
        folderIndexes = null;
    }

    /**
     * Display settings built in onCreate (placeholders, memory and disk caching, EXIF-aware,
     * RGB_565) and passed to every grid load.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions options;
    private com.nostra13.universalimageloader.core.ImageLoader loader;
    /**
     * Intent extras read in onCreate. Together, pictureDir and pictureName name the file every
     * chosen or taken image is saved to. A certificationType of "1" routes that file to
     * recognition.
     */
    String pictureDir;
    String pictureName;
    String certificationType;

    /**
     * Runs only when certificationType is "1". It reads the key and temp directory, creates the
     * spinner that doRecogWork and showResult use, and starts two engine initialisations in
     * parallel. The card recognizer is initialised later, inside doRecogWork.
     */
    private void initOcr() {
        APPKEY = KeyUtil.getKey(getApplication().getPackageName());
        DIR_TEMP = ImageUtil.getTempPicPath(getApplicationContext());
        mIndeterminateDialogs = new ProgressDialog(this);

        //OCR
        mIDCardScanSDK = new IDCardScanSDK();
        // The ID card scan engine is initialised on the AsyncTask thread. Its result code is
        // reported on the main thread in onPostExecute.
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... arg0) {
                int ret = mIDCardScanSDK.initIDCardScan(SelectPictureActivity.this, APPKEY);
                return ret;
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret != 0) {
                    String msg = "";
                    switch (ret) {
                        case 101:
                            msg = "包名有误";
                            break;
                        case 102:
                            msg = "秘钥有误";
                            break;
                        case 103:
                            msg = "密钥过期";
                            break;
                        case 104:
                            msg = "设备数量已达上限";
                            break;
                        case 201:
                            msg = "签名有误";
                            break;
                        case 202:
                            msg = "内部错误";
                            break;
                        case 203:
                            msg = "服务器异常";
                            break;
                        case 204:
                            msg = "网络错误";
                            break;
                        case 205:
                            msg = "应用错误";
                            break;
                        default:
                            break;
                    }
                    // Code 103, for example, gives the prefix, then its message, then
                    // "(code=103)". An unlisted code such as 999 leaves msg empty, so only
                    // "(code=999)" follows the prefix.
                    msg += "(code=" + ret + ")";
                    msg = "授权失败:" + msg;
                    showResult(SELECT_OK, msg, null, null, "");
                }
            }
        }.execute();

        mScannerSDK = new ScannerSDK();
        // Runs on the init thread's looper. It initialises the scanner engine and makes a thread
        // context there, then reports a nonzero initSDK result as a Toast through showResult.
        final Runnable initRunable = new Runnable() {
            @Override
            public void run() {
                // initSDK's result is only checked after the context is created and handed off, so
                // a context is made even when initialisation fails.
                int result = mScannerSDK.initSDK(SelectPictureActivity.this, APPKEY);
                int threadContext = mScannerSDK.initThreadContext();
                // A screen destroyed before this point has freed no context and may not have quit
                // this looper, so both are done here.
                synchronized (SelectPictureActivity.this) {
                    if (isDestroyed()) {
                        mScannerSDK.destroyContext(threadContext);
                        Looper.myLooper().quit();
                    } else {
                        mEngineContext = threadContext;
                    }
                }
                // The scanner engine's codes differ from the scan engine's codes above. For
                // example, -7 here gets its own message, and 101 and 102 carry different meanings.
                if (result != 0) {
                    String msg = "";
                    switch (result) {
                        case -1:
                            msg = "密钥非法";
                            break;
                        case -8:
                            msg = "网络错误";
                            break;
                        case -9:
                            msg = "服务器异常";
                            break;
                        case -7:
                            msg = "内部错误";
                            break;
                        case 101:
                            msg = "密钥错误";
                            break;
                        case 102:
                            msg = "包名错误";
                            break;
                        case 103:
                            msg = "密钥过期";
                            break;
                        case 104:
                            msg = "设备数量已达上限";
                            break;
                        case 105:
                            msg = "数量超限";
                            break;
                        default:
                            break;
                    }
                    msg += "(code=" + result + ")";
                    msg = "授权失败:" + msg;
                    showResult(SELECT_OK, msg, null, null, "");
                }
            }
        };

        // The looper thread keeps running after initRunable finishes, so mInitLooper can be quit
        // from onDestroy.
        Thread initThread = new Thread() {
            @Override
            public void run() {
                // This thread is not the main thread. Looper.prepare gives it a message queue, so
                // the Handler below can be built here and showResult's Toast can be created here.
                // Looper.loop then keeps the thread running until onDestroy quits it, or initRunable
                // does on a screen destroyed first.
                Looper.prepare();
                mInitLooper = Looper.myLooper();
                Handler handler = new Handler();
                handler.post(initRunable);
                Looper.loop();
            }
        };

        // initOcr returns at once. Both initialisations finish later, and the grid is usable
        // before they do.
        initThread.start();

    }

    /**
     * Builds the folder list and the grid and handles taps. Position 0 opens the camera, and any
     * other position p picks imageAll's image p-1, saves it compressed, and then either recognises
     * it or returns its saved path.
     */
    private void initView() {
        // imageAll is created and added first so it sits at index 0 of mImageFolders before
        // getThumbnail adds the folders.
        imageAll = new ImageFolder();
        imageAll.setDirPath("/所有图片");
        currentImageFolder = imageAll;
        mImageFolders.add(imageAll);

        // getThumbnail must run before the adapter is set, since getCount reads imageAll's list as
        // soon as the grid binds.
        gridview = (GridView) findViewById(R.id.gridview);
        getThumbnail();
        adapter = new PictureAdapter();
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @SuppressLint("ShowToast")
            @Override
            @SensorsDataInstrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MethodInfo.onItemClickEnter(view, position, SelectPictureActivity.class);
                // Position 0 is the camera tile drawn by the adapter, so it never maps to an
                // image.
                if (position == 0) {
                    goCamera();
                }
                // 从相册中获取
                else {
                    // The camera tile shifts every image by one: grid position 3 is
                    // imageAll.images index 2.
                    cameraPath = imageAll.images.get(position - 1).path;
                    // pictureDir and pictureName come from the launching intent's filePath and
                    // fileName extras. They are joined with no separator, so filePath has to end
                    // with one.
                    ImageUtil.initDir(pictureDir);
                    CameraManager manager = CameraManager.getInstance();
                    manager.setActivity(SelectPictureActivity.this);
                    // The screen resolution from CameraManager is passed as the size for the
                    // compressed bitmap. A null bitmap means the image could not be loaded.
                    Bitmap bitmap = ImageUtil.compressBitmap(cameraPath, manager.getScreenResolution());
                    if (bitmap != null) {
                        ImageUtil.saveFile(bitmap, pictureName, pictureDir, "jpeg");
                        // onCreate already turns a missing extra into "", so the null check only
                        // matters if this runs before onCreate has set the field.
                        if ((certificationType == null ? "" : certificationType).equals(String.valueOf(1))) {
                            doRecogWork(pictureDir + pictureName);
                        } else {
                            // Outside recognition mode, the caller gets a resultMap whose "uri" is
                            // the saved file's path, and the activity closes at once.
                            Intent intent = new Intent();
                            HashMap resultMap = new HashMap();
                            resultMap.put("uri", pictureDir + pictureName);
                            intent.putExtra("resultMap", resultMap);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        // A failed decode returns ERROR with an empty Intent, so the caller gets
                        // no resultMap.
                        Intent intent = new Intent();
                        setResult(ERROR, intent);
                        finish();
                    }

                }
                MethodInfo.onItemClickEnd();
                SensorsDataAutoTrackHelper.trackListView(parent, view, position);
            }
        });
    }

    /**
     * Builds the back-side text: three blank lines, then a bold coloured label and a bold value
     * for the issuing authority and for the validity. It also builds the map of the same two
     * fields and passes both to showResult with code 0.
     */
    private void showIDCardBackResult(BackIDCardEntity id_back, final String imagePath) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append("\n");
        result.append("\n");
        result.append("\n");

        int start = result.length();
        result.append("签发机关：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A null field leaves its label with no value after it, while the map below still stores
        // the null under its key.
        if (null != id_back.getIssueauthority()) {
            start = result.length();
            result.append(id_back.getIssueauthority());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }
        start = result.length();
        result.append("\n");
        start = result.length();

        start = result.length();
        result.append("有效期限：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != id_back.getValidity()) {
            start = result.length();
            result.append(id_back.getValidity());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }

        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("issuingAuthority", id_back.getIssueauthority());
        resultMap.put("validDate", id_back.getValidity());
        showResult(0, result, null, resultMap, imagePath);
    }

    /**
     * Every recognition error code gets the same message. It is shown with code ERROR, so the user
     * sees the -2 dialog, and its confirm button closes the activity.
     */
    private void showIDCardErrorResult(int errorCode) {
        String err = "哎呀呀，啥都木有识别出来，请换张照片再重试！";
        showResult(ERROR, err, null, null, "");
    }

    /**
     * Builds the front-side text with one labelled line per field, except sex and nation, which
     * share a line. It also builds a map keyed name, nationality, gender, address, birthDate and
     * IDNumber, then calls showResult with code 0.
     */
    private void showIDCardFrontResult(FrontIDCardEntity id_front, final String imagePath) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        result.append("\n");

        int start = result.length();
        result.append("姓名：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != id_front.getName()) {
            start = result.length();
            result.append(id_front.getName());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }
        start = result.length();
        result.append("\n");

        start = result.length();
        result.append("性别：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != id_front.getSex()) {
            start = result.length();
            result.append(id_front.getSex());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }
        // Four spaces, not a newline, separate the sex value from the nation label, so they share
        // one line.
        start = result.length();
        result.append("    ");

        start = result.length();
        result.append("民族：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != id_front.getNation()) {
            start = result.length();
            result.append(id_front.getNation());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }
        start = result.length();
        result.append("\n");

        start = result.length();
        result.append("出生：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != id_front.getBirthday()) {
            start = result.length();
            result.append(id_front.getBirthday());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }
        start = result.length();
        result.append("\n");

        start = result.length();
        result.append("住址：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != id_front.getAddress()) {
            start = result.length();
            result.append(id_front.getAddress());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }
        start = result.length();
        result.append("\n");

        start = result.length();
        result.append("公民身份号码：");
        result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        result.setSpan(new ForegroundColorSpan(0xff5f9ea0), start, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (null != id_front.getIdnumber()) {
            start = result.length();
            result.append(id_front.getIdnumber());
            result.setSpan(new StyleSpan(Typeface.BOLD), start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 粗体
        }

        // Map values come straight from the entity, so any field the recognizer left null is
        // stored as null.
        HashMap<String, String> resultMap = new HashMap<>();
        resultMap.put("name", id_front.getName());
        resultMap.put("nationality", id_front.getNation());
        resultMap.put("gender", id_front.getSex());
        resultMap.put("address", id_front.getAddress());
        resultMap.put("birthDate", id_front.getBirthday());
        resultMap.put("IDNumber", id_front.getIdnumber());
        showResult(0, result, null, resultMap, imagePath);
    }

    /**
     * @param resultCode
     * @param result     提示内容
     * @param data       未使用
     * @param resultMap  //回传的参数集合
     * @param uri        // 识别到的图片路径
     */
    private void showResult(int resultCode, CharSequence result, ResultData data,
                            final HashMap<String, String> resultMap, final String uri) {
        // The span starts at index 3, so all characters after the first three are drawn in opaque
        // red.
        SpannableString title = new SpannableString("提示：请您仔细核对信息是否与证件一致");
        title.setSpan(new ForegroundColorSpan(0xffff0000), 3, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder;
        // Each handled branch dismisses the spinner first. Codes -1000, -2 and 0/1 build a dialog
        // shown below, -1 returns after a Toast, and any other code returns with nothing shown and
        // the spinner left up.
        switch (resultCode) {
            // A blocking warning: it cannot be cancelled, and OK closes the activity.
            case -1000:
                mIndeterminateDialogs.dismiss();
                builder = new AlertDialog.Builder(this).setMessage(result).setCancelable(false).setTitle("敬告")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        });
                break;
            // This branch is ERROR. Confirm closes the activity, while cancel only closes the
            // dialog, so the user can tap another image.
            case -2:
                mIndeterminateDialogs.dismiss();
                builder = new AlertDialog.Builder(this).setMessage(result).setTitle("提示")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        });
                break;
            // Used for engine initialisation failures and failed recognizer set-up. The activity
            // stays open after the Toast.
            case -1:
                mIndeterminateDialogs.dismiss();
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                return;
            // The confirmation dialog for recognised fields. resultMap must be non-null here,
            // since the positive button writes into it.
            case 0:
            case 1:
                mIndeterminateDialogs.dismiss();
                // Not cancelable, so the dialog closes only through its two buttons. Cancel keeps
                // the activity open for another try.
                builder = new AlertDialog.Builder(this).setMessage(result).setCancelable(false).setTitle(title)
                        .setNeutralButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            @SensorsDataInstrumented
                            public void onClick(DialogInterface dialog, int which) {
                                // side, uri and certificationType are added only when the user
                                // confirms, so the caller always gets them together with the
                                // recognised fields.
                                resultMap.put("side", side);
                                resultMap.put("uri", uri);
                                resultMap.put("certificationType", String.valueOf(certificationType));
                                Intent intent = new Intent();
                                intent.putExtra("resultMap", resultMap);
                                setResult(RESULT_OK, intent);
                                finish();
                                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                            }
                        });
                break;
            default:
                return;
        }
        // Only the three dialog branches reach this line; every other branch returns earlier.
        builder.create().show();
    }

    /**
     * Makes sure the directory named by PathUtil's HEADNAME exists and returns a file Uri for a
     * new IMG_yyyyMMdd_HHmmss.jpg inside it. As a side effect it stores that same path in
     * cameraPath. It returns null if the directory cannot be created.
     */
    @SuppressLint("SimpleDateFormat")
    protected Uri getOutputMediaFileUri() {
        File mediaStorageDir = new File(PathUtil.getPath(PathUtil.path.HEADNAME, getApplicationContext()));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }
        // Names are to the second, so two shots in the same second would get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        cameraPath = mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg";
        return Uri.fromFile(mediaFile);
    }

    //打开相机，获取照片，但不做裁剪
    public void goCamera() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If the directory could not be made, this is null and the camera gets no output location.
        imageUri = getOutputMediaFileUri();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, TAKE_PICTURE);
    }

    /**
     * For TAKE_PICTURE, the photo the camera wrote at cameraPath goes through the same compress,
     * save, and recognise-or-return steps as a grid pick. For CUT_PICTURE, the returned extras
     * become the caller's resultMap. Any other request code is ignored.
     */
    @Override
    @SuppressLint("ShowToast")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // A cancelled camera (any result other than RESULT_OK) leaves the grid open
                    // and sets no result.
                    ImageUtil.initDir(pictureDir);
                    CameraManager manager = CameraManager.getInstance();
                    manager.setActivity(SelectPictureActivity.this);
                    Bitmap bitmap = ImageUtil.compressBitmap(cameraPath, manager.getScreenResolution());
                    // Unlike the grid path, this checks saveFile's return value, which also covers
                    // a null bitmap.
                    if (!ImageUtil.saveFile(bitmap, pictureName, pictureDir, "jpeg")) {
                        // A photo that cannot be decoded or saved returns ERROR, as a gallery pick does.
                        setResult(ERROR, new Intent());
                        finish();
                        break;
                    }
                    if ((certificationType == null ? "" : certificationType).equals(String.valueOf(1))) {
                        doRecogWork(pictureDir + pictureName);
                    } else {
                        Intent intent = new Intent();
                        HashMap resultMap = new HashMap();
                        resultMap.put("uri", pictureDir + pictureName);
                        intent.putExtra("resultMap", resultMap);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
            // A RESULT_OK with no data intent does nothing, so the activity stays open.
            case CUT_PICTURE:
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        break;
                    }
                    Intent intent = new Intent();
                    // In recognition mode, the child's resultMap extra is passed through
                    // unchanged. Otherwise its pictureURI string is wrapped as "uri" in a new map.
                    if ("1".equals(certificationType)) {
                        HashMap map = (HashMap) data.getSerializableExtra("resultMap");
                        intent.putExtra("resultMap", map);
                    } else {
                        String pictureURI = data.getStringExtra("pictureURI");
                        HashMap resultMap = new HashMap();
                        resultMap.put("uri", pictureURI);
                        intent.putExtra("resultMap", resultMap);
                    }

                    setResult(RESULT_OK, intent);
                    finish();
                } else if (resultCode == ERROR) {
                    Toast.makeText(SelectPictureActivity.this, "图片不能加载，请选择其他图片", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SelectPictureActivity.this, "请重新选择图片", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the intent extras, starts the engines in recognition mode, and then prepares the image
     * loader before initView. getView uses context, loader and options, and getThumbnail uses
     * mContentResolver, so those four must be set before initView runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_select_picture);
        Intent intent = getIntent();
        pictureDir = intent.getStringExtra("filePath");
        pictureName = intent.getStringExtra("fileName");
        // A missing extra becomes "", so later comparisons never see null from this path.
        certificationType = intent.getStringExtra("certificationType") == null ? "" : intent.getStringExtra("certificationType");
        if (certificationType.equals(String.valueOf(1))) {
            initOcr();
        }

        context = this;
        mContentResolver = getContentResolver();
        loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        // 图片加载的显示参数
        options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_launcher)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        initView();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each engine is released only if initOcr created it, which happens only in recognition
        // mode.
        if (mIDCardScanSDK != null) {
            mIDCardScanSDK.release();
        }
        if (mScannerSDK != null) {
            // Frees the context that was created on the init thread, if it has made one.
            synchronized (this) {
                // Holding the same lock as initRunable means either this call frees the stored
                // context, or initRunable later sees isDestroyed and frees its own. If no context
                // has been stored yet, the field's initial 0 is passed.
                mScannerSDK.destroyContext(mEngineContext);
            }
        }
        // Ends Looper.loop on the init thread so that thread can exit.
        if (mInitLooper != null) {
            mInitLooper.quit();
        }
    }

    /**
     * Click handler that can be bound from a layout; it behaves like the system back button.
     */
    public void back(View view) {
        onBackPressed();
    }

    /**
     * Every exit path goes through here, so the tracer records the finish after super.finish.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    @SensorsDataInstrumented
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    /**
     * The trace calls bracket the superclass call, so the time spent in super.onPause is measured.
     * onRestart, onResume and onStart below follow the same pattern.
     */
    @Override
    public void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    /**
     * Permission results are accepted and ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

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

    @Override
    public void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    /**
     * Unlike the other lifecycle methods, this one calls super first and only then reports the
     * stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivityInfo.stopActivity();
    }

    /**
     * One image path as listed in a folder.
     */
    class PictureItem {
        String path;

        public PictureItem(String path) {
            this.path = path;
        }
    }


    //加载本地图片类
    class PictureAdapter extends BaseAdapter {

        /**
         * One extra cell for the camera tile at position 0.
         */
        @Override
        public int getCount() {
            return currentImageFolder.images.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled cell through its GridViewHolder tag. Position 0 gets the camera
         * drawable, and any other position p loads image p-1 of currentImageFolder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.grid_item_picture, null);
                holder = new GridViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }

            //拍照按钮
            if (position == 0) {
                holder.imageView.setImageResource(R.drawable.pickphotos_to_camera_normal);
            }
            //图片加载
            else {
                PictureItem item = currentImageFolder.images.get(position - 1);
                loader.displayImage("file://" + item.path, holder.imageView, options);
                selectedPicture.add(item.path);
            }
            return convertView;
        }
    }

    //本地图片一般信息
    class ImageFolder {
        private String dirPath;
        private String dirName;
        private String coverPath;
        public List<PictureItem> images = new ArrayList<>();

        /**
         * dirName keeps the text from the last '/' onward, slash included: "/所有图片" stays "/所有图片",
         * and "/sdcard/DCIM" gives "/DCIM". A path without '/' makes lastIndexOf return -1, and
         * substring then throws.
         */
        public void setDirPath(String dirPath) {
            this.dirPath = dirPath;

            int lastIndexOf = this.dirPath.lastIndexOf("/");
            this.dirName = this.dirPath.substring(lastIndexOf);
        }

        public void setCoverPath(String coverPath) {
            this.coverPath = coverPath;
        }

    }

    //网格项的视图持有者
    class GridViewHolder {
        /**
         * Cached in the cell's tag so getView skips findViewById for recycled cells.
         */
        ImageView imageView;
    }

}
