/*
 * Wraps one back-facing android.hardware.Camera for an OCR scanning screen and hands out a single
 * lazily created instance from getInstance. Callers set the context or activity and the detect
 * view, then call init, which registers the instance as the SurfaceHolder callback and opens the
 * camera. The surface callbacks then attach the display, set the orientation, apply cached size,
 * focus and flash parameters, start the preview and start the autofocus loop, which re-runs on a
 * daemon Timer. getFrameRect and getCutRect map the on-screen scan frame into picture or preview
 * pixels, and almost every method synchronizes on the instance so Timer-thread and UI-thread calls
 * run one at a time.
 */
package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.reactlibrary.ocr.logger.Logger;
import com.reactlibrary.ocr.logger.LoggerFactory;
import com.reactlibrary.ocr.util.OcrUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraManager  implements Camera.AutoFocusCallback,SurfaceHolder.Callback{
    private Camera mCamera = null;

    /**
     * Stays -1 when no back-facing camera exists, and that value is passed straight to
     * Camera.open.
     */
    private int mDefaultCameraId = -1;
    private Context mContext = null;

    /**
     * A daemon timer, because of the true argument, shared by onAutoFocus and start to schedule
     * delayed focus requests.
     */
    private final Timer timer;
    private Activity mActivity = null;
    private DetectView mDetectView = null;
    /**
     * Computed once by getFrameRect and never reset, so it keeps the resolutions seen on its first
     * call.
     */
    private Rect mFrameRect = null;
    // 标志是否加载过Parameters参数
    private boolean initialized = false;

    // 标志是否正在预览
    private boolean previewing = false;

    /**
     * Built once by initFromCameraParameters and reapplied on every later call, even after close
     * and a reopen.
     */
    private Parameters mParameters = null;
    // 正在自动聚焦标志
    private boolean active = false;

    /**
     * Only the most recently scheduled task is held here, and it is the one stopAutoFocus cancels.
     */
    private TimerTask outstandingTask;
    /**
     * Set by the task from start(delay); while it is true, the next onAutoFocus stops the loop
     * instead of rescheduling it.
     */
    private boolean manual = false;
    private static final long AUTO_FOCUS_INTERVAL_MS = 3500L;
    
    private boolean hasSurface = false;
    
    private boolean frameOK = false;

    /**
     * Only ever set to true, in initFromCameraParameters; surfaceChanged reads it to decide
     * whether to start the focus loop.
     */
    private boolean isAutoFocus = false;

    private static final String TAG = "CameraManager";

    private static CameraManager mCameraManager;

    private Logger logger = LoggerFactory.getLogger(CameraManager.class);

    /**
     * Package-private, so other code gets the instance through getInstance; the camera id is
     * resolved here, before any open.
     */
    CameraManager(){
        super();
        this.mDefaultCameraId = getCameraId(); // 获取后置Camera的ID
        timer = new Timer(true);
    }
    
    /**
     * 选取合适的照片尺寸：优先宽度在1000到2000之间的尺寸
     *
     * @param sizes 支持的照片尺寸
     * @return 选中的照片尺寸
     */
    private synchronized Size getAppropriatePictureSize(List<Size> sizes) {
        // The list must not be empty, because get(0) throws on an empty list.
        Size narrowestSize = sizes.get(0);
        Size widestSize = sizes.get(sizes.size() - 1 );

        // Returns the first size in list order whose width lies in 1000..2000, not the closest one
        // to any target.
        for (Size size : sizes) {
            if (size.width >= 1000 && size.width <= 2000) {
                return size;
            }
            if (size.width < narrowestSize.width) {
                narrowestSize = size;
            }
            if (size.width > widestSize.width) {
                widestSize = size;
            }
        }
        // If every width is over 2000 this returns the smallest, and if every width is under 1000
        // the largest. Example: widths 4000, 3000 and 800 hit neither case, so the narrowest size,
        // 800, is returned.
        if (narrowestSize.width > 2000) {
            return narrowestSize;
        }
        if (widestSize.width < 1000) {
            return widestSize;
        }
        return narrowestSize;
    }

    // 获取后置位的Camera ID
    private synchronized int getCameraId() {
        int cameraId = -1;

        int numberOfCameras = Camera.getNumberOfCameras();
        CameraInfo cameraInfo = new CameraInfo();

        // The loop does not break, so the highest-index back-facing camera wins.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
            }
        }

        return cameraId;
    }

    /**
     * 获取一个相机管理实例
     */
    public static CameraManager getInstance() {
        // The instance is created on first use and kept for the life of the process.
        if (mCameraManager == null) {
            mCameraManager = new CameraManager();

        }

        return mCameraManager;
    }
    /**
     * 获取当前设备最佳预览尺寸
     * @param sizes 支持的预览尺寸
     * @param w 目标宽度
     * @param h 目标高度
     * @return 最佳预览尺寸，sizes为null时返回null
     */
    private synchronized Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        // 宽高比 = width/height
        double targetRatio = (double) w / h;
        if (sizes == null) return null;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // 查找最优尺寸
        for (Size size : sizes) {
            // Sizes narrower than 500 are skipped only in this first pass.
            if (size.width < 500){
                continue;
            }
            double ratio = (double) size.width / size.height;

            // Example: on a 1080x1920 portrait screen the target ratio is 0.5625. Sizes 1920x1080
            // and 1280x720 have ratio 1.78, so both are rejected and the fallback below decides.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // The strict comparison keeps the earlier size on ties.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // 当最优尺寸未找到，核心逻辑同上，只是忽略了对宽高比的要求
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            // Continuing the example: the height gaps to 1920 are 840 and 1200, so 1920x1080 is
            // picked. This pass returns null only for an empty list.
            for (Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * 预览界面就绪后，再从相机Parameters中获取最佳尺寸、聚焦模式等信息
     */
    private synchronized void initFromCameraParameters() {
        if (mCamera == null) {
            return;
        }
        // Runs once while mParameters is null. Any exception here is only printed, and mParameters
        // then stays null.
        if (mParameters == null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                // 匹配屏幕尺寸最佳的预览尺寸
                List<Size> sizes = parameters.getSupportedPreviewSizes();
                Point screenResolution = getScreenResolution();
                Size previewSize = getOptimalPreviewSize(sizes, screenResolution.x, screenResolution.y);
                Size pictureSize = getAppropriatePictureSize(parameters.getSupportedPictureSizes());

                parameters.setPictureSize(pictureSize.width, pictureSize.height);
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                // Chooses the preview size by screen fit, the picture size by width range, and
                // NV21 as the preview format.
                parameters.setPreviewFormat(ImageFormat.NV21);

                // 选择合适对焦模式
                if (isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getSupportedFocusModes())) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (isSupported(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes())) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                // 设置自动闪光
                if (isSupported(Camera.Parameters.FLASH_MODE_AUTO, parameters.getSupportedFlashModes())) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }

                mParameters = parameters;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!isAutoFocus && mParameters.getFocusMode() == Camera.Parameters.FOCUS_MODE_AUTO) {
            isAutoFocus = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(mParameters.flatten());
        }
        // Runs on every call, so focus-mode changes made by requireOnceFocus are replaced by the
        // cached parameters here.
        mCamera.setParameters(mParameters);
    }

    private synchronized void setFocusActive(boolean active) {
        this.active = active;
    }

    /*
    * 关闭相机，在完成相机使用后调用此方法。
    * */
    public synchronized void close(SurfaceHolder surfaceHolder) {
        // Stops the preview and focus loop before release. It also resets initialized and
        // previewing so that the next open reapplies parameters and can start the preview again.
        if (mCamera != null) {
            stopPreview();
            mCamera.setOneShotPreviewCallback(null);
            mCamera.release();
            mCamera = null;
            initialized = false;
            previewing = false;
        }

        // The callback is removed only while a surface is flagged as present.
        if (hasSurface){
            surfaceHolder.removeCallback(this);
            hasSurface = false;
        }
    }

    /**
     * 获取相机预览分辨率，相机未打开时返回(1,1)
     */
    public synchronized Point getCameraResolution() {
        if (mCamera == null) {
            return new Point(1,1);
        }

        Camera.Size size = mCamera.getParameters().getPreviewSize();
        Point cameraResolution = new Point(size.width, size.height);
        return cameraResolution;
    }

    /**
     * 从图片中取得内框所在位置，并做为截取部分
     *
     * @param mode 0：按照片尺寸裁剪；1：按预览尺寸裁剪；其他返回空矩形
     */
    public synchronized Rect getCutRect(int mode) {
        int x = 0, y = 0, width = 0, height = 0;
        // Gathers the on-screen frame, picture size, screen resolution and preview resolution up
        // front so that each mode can scale the frame into its own pixel space.
        Rect tempRect = getFrameRect();
        Point pictureSize = getPictureSize();
        Point screenResolution = getScreenResolution();
        Point cameraResolution = getCameraResolution();
        switch (mode) {
            case 0:
                double widthRatio = pictureSize.x * 1.0 / screenResolution.x;     //宽的比例
                double heightRatio = pictureSize.y * 1.0 / screenResolution.y;    //高的比例
                boolean useByHeight = true;                                                     //判断是否以高为基准进行裁剪
                double screenRatio = screenResolution.x * 1.0 / screenResolution.y;   // 屏幕宽高比
                double pictureRatio = pictureSize.x * 1.0 / pictureSize.y;             // 照片宽高比
                //当屏幕的宽高比和照片的宽高比一样，或屏幕宽高比更大时，以高为基准
                if ((Math.abs(screenRatio - pictureRatio) < 0.0000001)||screenRatio>pictureRatio){
                    useByHeight = true;
                }else {
                    useByHeight = false;
                }
                // For one specific Build.BRAND value the chosen base axis is flipped.
                if (Build.BRAND.equals("Lenovo")){//联想手机修复

                    useByHeight = !useByHeight;
                }
                // 0.6308411214953271 为截取框的高宽比
                if (useByHeight) {

                    //把高缩放到 真实照片的范围，求出宽度和x坐标
                    //以高为基准
                    height = (int) (tempRect.height() * heightRatio);
                    width = (int) (height / 0.6308411214953271);
                    // The clamp keeps the fixed aspect ratio by recomputing the other side from
                    // the clamped one.
                    if (width > pictureSize.x) {                                                    //宽度超出照片时，改以照片宽度为准重新计算
                        width = pictureSize.x;
                        height = (int) (width * 0.6308411214953271);
                    }
                } else {                                                                          //以宽为基准，计算高和Y坐标
                    // Continuing the example with a frame 900 wide: widthRatio is 1.778, so width
                    // is 1600 and height is 1009. That fits within 1080, so x = 160 and y = 35.
                    width = (int) (tempRect.width() * widthRatio);
                    height = (int) (width * 0.6308411214953271);
                    if (height > pictureSize.y) {
                        height = pictureSize.y;
                        width = (int) (height / 0.6308411214953271);
                    }
                }
                // The crop is always centred in the picture, whatever the frame's position on
                // screen.
                x = (pictureSize.x - width) / 2;
                y = (pictureSize.y - height) / 2;
                break;
            // This mode scales each side on its own, with no fixed aspect ratio, and centres the
            // result in the preview frame.
            case 1:
                widthRatio = cameraResolution.x * 1.0 / screenResolution.x;
                heightRatio = cameraResolution.y * 1.0 / screenResolution.y;

                width = (int) (tempRect.width() * widthRatio);//矩形框宽占预览宽的比例
                height = (int) (tempRect.height() * heightRatio);//矩形框高占预览高的比例

                x = (cameraResolution.x - width) / 2;
                y = (cameraResolution.y - height) / 2;
                break;

            // Any other mode leaves every value at zero and yields an empty Rect(0,0,0,0).
            default:
                break;
        }

        tempRect = new Rect(x, y, x + width, y + height);
        return tempRect;
    }

    /**
     * 获取矩形框区域
     */
    public synchronized Rect getFrameRect() {
        if (mFrameRect == null) {
            // If this first runs before the camera opens, the placeholder camera resolution (1,1)
            // is what gets cached.
            mFrameRect = OcrUtil.getFrameRect(0, getScreenResolution(), getCameraResolution());
        }

        return mFrameRect;
    }

    /*
    * 获取照片的尺寸，相机未打开时返回(0,0)
    * */
    public synchronized Point getPictureSize() {
        if (mCamera == null) {
            return new Point(0,0);
        }

        Camera.Size size = mCamera.getParameters().getPictureSize();
        Point pictureSize = new Point(size.width, size.height);
        return pictureSize;
    }

    /**
     * 获得屏幕分辨率
     */
    public synchronized Point getScreenResolution() {
        // Requires mContext to be set through setContext or setActivity first; otherwise this
        // dereferences null.
        WindowManager windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int width = display.getWidth();
        int height = display.getHeight();

        Point screenResolution = new Point(width, height);
        return screenResolution;
    }

    public Camera getCamera() {
        if (mCamera != null){
            return mCamera;
        }
        return null;
    }

    public synchronized void init(SurfaceHolder surfaceHolder){
        // Registers the callback only when no surface is flagged, so the same holder is not
        // registered twice.
        if (!hasSurface) {
            surfaceHolder.addCallback(this);
        }
        open();
    }

    public synchronized boolean isFrameOK() {
        return frameOK;
    }

    /**
     * 检查参数值是否被支持
     * @param key 参数值
     * @param supportedValues 支持的参数值列表
     * @return 列表不为空且包含该值时返回true
     */
    public synchronized boolean isSupported(String key, List<String> supportedValues ) {
        // An indexOf result of 0 or more means the list contains the key.
        return supportedValues != null && supportedValues.indexOf(key)>=0;
    }

    // 自动聚焦完成回调方法
    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        // The loop goes startFocus, then autoFocus, then this callback, then another startFocus
        // 3500 ms later, while active is set and the request was not manual. Manual or inactive
        // completions stop the loop and restore the cached parameters.
        if (active && !manual) {
            // 3500ms后再次聚焦
            outstandingTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        startFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            timer.schedule(outstandingTask, AUTO_FOCUS_INTERVAL_MS);
        } else {
            try {
                stopAutoFocus();
                initFromCameraParameters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reset after every callback, so a manual request affects only one focus cycle.
        manual = false;
    }

    public synchronized void open() {
        try {
            // Does nothing if a camera is already open.
            if (null == this.mCamera) {
                // 开启相机（后置）
                Camera camera = Camera.open(this.mDefaultCameraId);
                previewing = false;
                mCamera = camera;

                if (!initialized) {
                    initialized = true;
                    initFromCameraParameters();
                }

                // Requires setDetectView beforehand. A null view throws a NullPointerException,
                // which the catch below turns into the camera-permission error dialog.
                mDetectView.setFramingRect(getFrameRect());
                frameOK = true;
            }

        } catch (RuntimeException e) {
            // The dialog finishes the activity when its button is pressed.
            showErrorMessage("Error", "无法初始化相机，请检查应用的摄像头权限是否被禁用");
        }
    }

    // 请求开始聚焦
    public synchronized void requireAutoFocus() {
        // The active check stops a second focus request from overlapping one already in progress.
        if ((mCamera != null) && previewing && !active) {
            startFocus();
        }
    }

    public synchronized void requireOnceFocus() {
        if (mCamera == null) {
            return;
        }

        // Switches fresh parameters to AUTO for one focus pass. Because active is not set here,
        // the completion callback stops focusing and restores the cached parameters.
        Parameters parameters = mCamera.getParameters();
        try {
            if (isSupported(Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes())) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
                mCamera.setParameters(parameters);
                mCamera.autoFocus(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置单次预览回调
     */
    public synchronized void resumePreviewCallback(Camera.PreviewCallback callback) {

        if (mCamera != null) {
            try {
                // The callback receives only the next preview frame, so the caller must call this
                // again for each frame it wants.
                mCamera.setOneShotPreviewCallback(callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void setActivity(Activity activity) {
        this.mActivity = activity;
        // Stores the application context, not the activity, for the screen-resolution lookup.
        mContext = mActivity.getApplicationContext();
    }

    public synchronized void setContext(Context context) {
        mContext = context;
    }

    public synchronized void setDetectView(DetectView detectView) {
        this.mDetectView = detectView;
    }

    /*
    * 根据屏幕方向设置相机预览旋转角度
    * */
    @SuppressLint("NewApi")
    void setDisplayOrientation() {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        Camera.getCameraInfo(this.mDefaultCameraId, info);
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        int screenDegree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                screenDegree = 0;
                break;
            case Surface.ROTATION_90:
                screenDegree = 90;
                break;
            case Surface.ROTATION_180:
                screenDegree = 180;
                break;
            case Surface.ROTATION_270:
                screenDegree = 270;
                break;
        }
        // Example: a camera mounted at 90 degrees gives 90 at ROTATION_0, 0 at ROTATION_90, and
        // (90 - 270 + 360) % 360 = 180 at ROTATION_270.
        int displayDegree = (info.orientation - screenDegree + 360) % 360;
        mCamera.setDisplayOrientation(displayDegree);
    }

    synchronized void showErrorMessage(String title, String message) {
        // Requires mActivity from setActivity, which builds the dialog and is finished by its
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title).setMessage(message).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialog, int which) {
                mActivity.finish();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
        }).setCancelable(false).create()
                .show();
    }

    /**
     * 在启动以后的指定毫秒后，启动自动聚焦事件
     *
     * @param delay 延迟毫秒数
     */
    synchronized void start(long delay) {
        // The resulting focus completion sees manual set, so the automatic loop stops after this
        // single delayed focus.
        outstandingTask = new TimerTask() {
            @Override
            public void run() {
                // Under the lock, as onAutoFocus clears the flag under it.
                synchronized (CameraManager.this) {
                    manual = true;
                    try {
                        startFocus();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // 指定毫秒后执行自动聚焦
        timer.schedule(outstandingTask, delay);
    }

    synchronized void startFocus() {
        if (mCamera != null) {
            try {
                mCamera.autoFocus(this);
                // active is set only once autoFocus has been accepted without throwing.
                active = true;
            } catch (RuntimeException re) {
				/* 捕获请求聚焦失败异常 */
                Log.w(TAG, "Unexpected exception while focusing", re);
            }
        }
    }

    // 指令Camera预览
    public synchronized void startPreview() {
        Camera theCamera = mCamera;

        // The previewing flag makes repeated calls no-ops while the preview runs.
        if ((theCamera != null) && !previewing) {
            theCamera.startPreview();
            previewing = true;
        }
    }

    // 停止聚焦
    synchronized void stopAutoFocus() {
        try {
            mCamera.cancelAutoFocus();

            // Cancelling the pending task keeps a scheduled startFocus from firing after focusing
            // is stopped.
            if (outstandingTask != null) {
                outstandingTask.cancel();
                outstandingTask = null;
            }

            active = false;
            manual = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 停止Camera预览
    public synchronized void stopPreview() {
        try {
            // Focusing is stopped first so that no pending timer task restarts focus on a stopped
            // preview.
            stopAutoFocus();
            Camera theCamera = mCamera;

            if ((theCamera != null) && previewing) {
                theCamera.stopPreview();
                previewing = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Runs orientation, parameters, preview and then focus, in that order, because autofocus
        // requires a running preview (see requireAutoFocus).
        if (null == mCamera) {
            return;
        }

        try {
            setDisplayOrientation();

            initFromCameraParameters(); // 预览前尺寸设置

            startPreview();

            if (isAutoFocus){
                requireAutoFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (null == mCamera) {
            return;
        }

        // hasSurface becomes true only when a camera was already open as the surface was created.
        hasSurface = true;

        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                showErrorMessage("Error", "相机初始化出错，请重启机器后再次尝试");
            }
        }
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Only clears the flag; the camera itself is released by close.
        hasSurface = false;
    }

    public synchronized void takePicture(Camera.PictureCallback jpegHandler) throws Exception {
        if (null == mCamera) {
            return;
        }

        try {
            // Passes only a JPEG callback, no shutter or raw callback, and any exception is
            // rethrown unchanged.
            mCamera.takePicture(null, null, jpegHandler);
        } catch (Exception exception) {
          throw exception;
        }
    }
}
