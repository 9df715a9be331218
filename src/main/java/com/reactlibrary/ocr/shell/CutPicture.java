/*
 * Shows a photo scaled to fit the screen under a draggable crop box, crops the bitmap to that box,
 * and either returns the saved crop's path or, when certificationType is "1", runs ID-card
 * recognition on it and returns the recognized fields. onCreate loads the image, and initFrameRect
 * sizes the box. onCreate also wires the touch handler and the OK button, and starts initOcr when
 * recognition is wanted. initOcr initializes two SDKs on background threads. The OK click maps the
 * box back to bitmap pixels, saves the crop and calls doRecogWork, whose callbacks post to the UI
 * thread and end in showResult, where a dialog sets the activity result. The fields side,
 * DIR_TEMP, APPKEY and mEngineContext carry state between these threads and onDestroy.
 */
package com.reactlibrary.ocr.shell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.File;
import java.util.HashMap;

/**
 * 切图页
 */
@Instrumented
public class CutPicture extends Activity {
	private ImageView pictureView;
	/**
	 * Screen-sized copy of the input image made in onCreate; initFrameRect and the OK click both
	 * read its width and height, so it must be set before initDetectView runs.
	 */
	private Bitmap cutPicture;
	private DetectView cutView;
	private Button btnOK,btnCancle;
	/**
	 * Cached by getScreenResolution after its first call, so later calls skip the CameraManager
	 * lookup.
	 */
	private Point screenResolution;
	/**
	 * Output location read from the intent; the OK click saves the crop as pictureDir +
	 * pictureName.
	 */
	private String pictureDir,pictureName;
	private static final String TAG = CutPicture.class.getSimpleName().toString();

  //ocr
  private ScannerSDK mScannerSDK;
  /**
   * Written on the OCR init thread and read in onDestroy, hence volatile; both accesses are
   * guarded by the activity's monitor.
   */
  private volatile int mEngineContext;
  private IDCardScanSDK mIDCardScanSDK;
  /**
   * Filled by initOcr from the package name; both SDK inits and the recognizer init in doRecogWork
   * use it.
   */
  private String APPKEY = "";
  /**
   * Selects the flow: "1" means recognize the crop, anything else means return its path.
   */
  private String certificationType;
  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, the UI
   * thread, so recognition callbacks posted through it update dialogs there.
   */
  private Handler mHandler = new Handler() {
  };
  /**
   * Created only in initOcr, so doRecogWork and showResult need initOcr to have run first.
   */
  private ProgressDialog mIndeterminateDialogs;
  /** The looper of the OCR init thread, quit in onDestroy. */
  private volatile Looper mOcrLooper;

  /**
   * Set once the recognizer init returns 0; onPreExecute clears it, so each task initializes
   * again.
   */
  private boolean hasInitSuccess = false;

  /**
   * Set by the recognition callbacks just before showing a result, and read when the user confirms
   * that result.
   */
  private String side = "unknown"; //unknown, front, back

  /**
   * Working directory for the recognizer, set in initOcr; doRecogWork wraps it in a File, so it
   * must be set before recognition starts.
   */
  private String DIR_TEMP = null;

  /**
   * Shows the progress dialog, then initializes the recognizer and recognizes imagePath on an
   * AsyncTask. Results arrive through listener callbacks that post to mHandler.
   */
  private void doRecogWork(final String imagePath) {
    mIndeterminateDialogs.setMessage("识别中，请稍等...");
    mIndeterminateDialogs.show();
    final AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
      @Override
      protected Integer doInBackground(Void... aVoid) {
        // A one-element array lets the anonymous listener write the code, since a local int
        // captured by an inner class cannot be reassigned.
        final int resultCode[] = new int[1];
        if (!hasInitSuccess) {
          // Returns 0 on success; any other value is kept in resultCode and becomes the return
          // value of doInBackground.
          int result = ICCardUtil.initICCardRecognizer((Application) getApplicationContext(), APPKEY, R.raw.classifier, new File(DIR_TEMP));
          if (result == 0) {
            hasInitSuccess = true;
          } else {
            resultCode[0] = result;
          }
        }

        if (hasInitSuccess) {
          // Runs only after a successful init; otherwise doInBackground returns the init code
          // without recognizing.
          ICCardUtil.recognizeCard(imagePath, new IRecogStatusListener() {
            @Override
            public void onRecognizeError(final int errorCode) {
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  // Each callback sets side before showing the dialog, so the value returned on
                  // confirm matches the card just recognized.
                  side = "unknown";
                  showIDCardErrorResult(errorCode);
                }
              });
            }

            @Override
            public void onRecognizeIDCardBack(final BackIDCardEntity back) {
              // Clears the code so onPostExecute does not report an init failure when recognition
              // succeeded.
              resultCode[0] = 0;

              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  side = "back";
                  showIDCardBackResult(back, imagePath);
                }
              });
            }

            @Override
            public void onRecognizeIDCardFront(final FrontIDCardEntity front) {
              resultCode[0] = 0;

              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  side = "front";
                  showIDCardFrontResult(front, imagePath);
                }
              });
            }
          });
        }
        // A nonzero code is the failed initialization, shown by onPostExecute. Recognition results
        // and errors reach the user through the posted callbacks.
        return resultCode[0];
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground, so every call to doRecogWork repeats the
        // recognizer initialization.
        hasInitSuccess = false;
      }

      @Override
      protected void onPostExecute(Integer integer) {
        // 识别结果由回调中的弹窗展示，此处只处理初始化失败
        if (integer != 0) {
          // State -1 shows a Toast and dismisses the progress dialog, so a failed init leaves the
          // user on the crop screen.
          showResult(-1, "授权失败(code=" + integer + ")", null, null, "");
        }
      }
    };
    task.execute();
  }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIDCardScanSDK != null)
		{
			// mIDCardScanSDK is created only in initOcr, so this runs only for recognition
			// sessions.
			mIDCardScanSDK.release();
		}
		if (mScannerSDK != null)
		{
			// This frees the thread context obtained in initOcr, if it has made one. It runs only
			// when OCR was initialized.
			synchronized (this)
			{
				mScannerSDK.destroyContext(mEngineContext);
			}
		}
		if (mOcrLooper != null)
		{
			// Ends the init thread, which loops until now so that its Toast can show.
			mOcrLooper.quit();
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initDetectView() {
		// cutView must be found before initFrameRect, which writes both rectangles into it.
		cutView = (DetectView) findViewById(R.id.detectview);
		initFrameRect();
		cutView.setScreenResolution(getScreenResolution());
		cutView.setOnTouchListener(new View.OnTouchListener() {
            // A value of -1 means no previous point; MOVE then records the current point without
            // resizing the box.
            private int m_x = -1;
            private int m_y = -1;
			/**
			 * 此处对截图区域的改变进行分类
			 */
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN and UP both clear the last point, so the first MOVE of each new drag
                    // only records a position.
                    m_x = -1;
                    m_y = -1;
                    return true;
                case MotionEvent.ACTION_UP:
                    m_x = -1;
                    m_y = -1;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    int curX = (int) event.getX();
                    int curY = (int) event.getY();
                    try {					
		                Rect r = cutView.getFramingRect();
		                if (m_x >= 0) {
		                    // Corner zones reach 60 px around each corner and are tested before
		                    // edge zones, which reach 50 px along an edge within the box span. A
		                    // zone matches if either the previous or the current point is in it.
		                    // Example: box (100,200)-(500,600), previous point (110,590), current
		                    // point (120,610): neither point is near the top, and x is not near
		                    // the right edge, so LEFT_BOTTOM matches and the box is adjusted by
		                    // (10,20).
		                    int dir = -1;
		                    // 判断手势操作 
		                    /**防误操作
		                     * 如果点击斜角，就斜角调整，如果点击竖边，就竖边调整
		                     */
		                    if((curX>=r.left-60 && curX<=r.left+60 || m_x>=r.left-60 && m_x<=r.left+60 )
		                    		&& (curY<=r.top+60 && curY>=r.top-60 || m_y<=r.top+60 && m_y>=r.top-60)){
		                    	dir = DetectView.LEFT_TOP;                  	
		                	}
		                    else if((curX>=r.right-60 && curX<=r.right+60 || m_x>=r.right-60 && m_x<=r.right+60 )
		                    		&& (curY<=r.top+60 && curY>=r.top-60 || m_y<=r.top+60 && m_y>=r.top-60)){
		                    	dir = DetectView.TOP_RIGHT;                  	
		                	}
		                    else if((curX>=r.left-60 && curX<=r.left+60 || m_x>=r.left-60 && m_x<=r.left+60)
		                    		&& (curY<=r.bottom+60 && curY>=r.bottom-60 || m_y<=r.bottom+60 && m_y>=r.bottom-60)){
		                    	dir = DetectView.LEFT_BOTTOM;              	
		                    }	
		                    else if((curX>=r.right-60 && curX<=r.right+60 || m_x>=r.right-60 && m_x<=r.right+60)
		                    		&& (curY<=r.bottom+60 && curY>=r.bottom-60 || m_y<=r.bottom+60 && m_y>=r.bottom-60)){
		                    	dir = DetectView.RIGHT_BOTTOM;                  	
		                	}	
		                    else if((curX>=r.left-50 && curX<=r.left+50 || m_x>=r.left-50 && m_x<=r.left+50)
		                			&&(curY<=r.bottom &&  curY>=r.top || m_y<=r.bottom && m_y>=r.top)){
		                    	dir = DetectView.LEFT;                		
		                	}	
		                    else if((curX>=r.right-50 && curX<=r.right+50 || m_x>=r.right-50 && m_x<=r.right+50)
		                			&&(curY<=r.bottom &&  curY>=r.top || m_y<=r.bottom && m_y>=r.top)){	                    		              		                    	
		                    	dir = DetectView.RIGHT;
		                	}  
		                    else if((curY<=r.top+50 && curY>=r.top-50 || m_y<=r.top+50 && m_y>=r.top-50)
		                			&&(curX<=r.right &&  curX>=r.left || m_x<=r.right && m_x>=r.left)){
		                    	dir = DetectView.TOP;               		
		                	}	
		                    else if((curY<=r.bottom+50 && curY>=r.bottom-50 || m_y<=r.bottom+50 && m_y>=r.bottom-50)
		                			&&(curX<=r.right &&  curX>=r.left || m_x<=r.right && m_x>=r.left)){
		                    	dir = DetectView.BOTTOM;                		
		                	}	
		                  //dir默认为-1
		                    if (dir != -1){
		                    	// Passes the movement since the last MOVE event, so the box
		                    	// changes step by step during a drag.
		                    	cutView.adjustFramingRect(curX - m_x, curY-m_y, dir);
		                           	                        
		                    }                  
		                }                 
		            } catch (NullPointerException e) {
		                // The exception is logged and the drag continues, so a missing framing
		                // rect does not end touch handling.
		                Log.e(TAG, "Framing rect not available", e);
		            }
		            // Stores the point after every MOVE, including moves with no matching zone, so
		            // deltas stay relative to the last event.
		            v.invalidate();
	                m_x = curX;
	                m_y = curY;
	                return true;
                }
                // Other actions are not consumed.
                return false;
            }
        });

	}
	/**
	 * Fits the picture into the screen, keeping its aspect ratio (screenRect), and centers a crop
	 * box on the screen (pictureRect). Example: picture 4000x3000 on a 1080x1920 screen has the
	 * wider ratio, so screenRect is (0,555)-(1080,1365). The box width is 540. The height is
	 * min(810, 960) = 810, less 20 = 790, giving a box of (270,565)-(810,1355).
	 */
	private void initFrameRect() {
		int pictureWidth = cutPicture.getWidth();
		int pictureHeight = cutPicture.getHeight();
		CameraManager instance = CameraManager.getInstance();
		instance.setActivity(this);
		Point screenResolution = instance.getScreenResolution();
		Rect screenRect = new Rect();
		Rect pictureRect  = new Rect(); 		
		int screenWidth = screenResolution.x;
		int screenHeight = screenResolution.y;
		// Shows the screen size in pixels as a long Toast each time the screen opens.
		Toast.makeText(this, screenWidth+"   "+screenHeight, Toast.LENGTH_LONG).show();
		int width =50, height =50;

		if((double)pictureWidth/pictureHeight >= (double)screenWidth/screenHeight){
			screenRect.left = 0;
			screenRect.right = screenWidth;			
			// The picture's height when scaled to the full screen width; the leftover height is
			// split evenly above and below.
			int realHeight = (int) (((double)pictureHeight/pictureWidth)*screenRect.width());		
			screenRect.top = (screenHeight-realHeight)/2;
			screenRect.bottom = screenRect.top+ realHeight;
			
			// The box spans half the screen width, and its height is at most the displayed picture
			// height or half the screen.
			width = (int) (0.5 * screenWidth);		
			if(screenRect.height()<=(int) (0.5 * screenHeight)){
				height = screenRect.height();
			}else{
				height = (int) (0.5 * screenHeight);
				
			} 
			// Heights above 70 lose 20 px; heights from 51 to 70 become 50; heights of 50 or less
			// are kept.
			if(height>50){
				if(height>70){
					height = height -20;
				}else{
					height = 50;
				}
			}
			pictureRect.left =(screenWidth-width)/2;
			pictureRect.right = pictureRect.left+width;
			pictureRect.top = (screenHeight-height)/2;
			pictureRect.bottom = pictureRect.top+height;
		}else{
			screenRect.top = 0;
			screenRect.bottom = screenHeight;
			int realWidth = (int) (((double)pictureWidth/pictureHeight)*screenRect.height());	
			screenRect.left = (screenWidth-realWidth)/2;
			screenRect.right = screenRect.left+ realWidth;	
			
			height = (int) (0.5 * screenHeight);
			if(screenRect.width()<=(int) (0.5 * screenWidth)){
				width = screenRect.width();
			}else{
				width = (int) (0.5 * screenWidth);
				
			}
			if(width>50){
				if(width>70){
					width = width -20;
				}else{
					width = 50;
				}
			}
			pictureRect.left = (screenWidth-width)/2;
			pictureRect.right = pictureRect.left+width;	
			pictureRect.top = (screenHeight-height)/2;
			pictureRect.bottom = pictureRect.top+height;
		}
		cutView.setFramingRect(pictureRect);
		cutView.setPictureFrameRect(screenRect);
	}
	/**
	 * Uses setContext here, while initFrameRect calls setActivity on the same CameraManager
	 * instance.
	 */
	private Point getScreenResolution() {
		if(screenResolution==null){
			CameraManager instance = CameraManager.getInstance();
			instance.setContext(this);
			screenResolution = instance.getScreenResolution();
		}
		return screenResolution;

	}
	
	private void initClickButton() {
		btnOK = (Button) findViewById(R.id.ok);
		
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			@SensorsDataInstrumented
			public void onClick(View v) {
				MethodInfo.onClickEventEnter(v, CutPicture.class);
				// Rebuilds screenRect with the same formula as initFrameRect; the two must stay
				// identical or the crop will be offset from the box.
				CameraManager cameraManager = CameraManager.getInstance();
				cameraManager.setContext(CutPicture.this);
				Point screenResolution = cameraManager.getScreenResolution();
				int pictureWidth = cutPicture.getWidth();
				int pictureHeight = cutPicture.getHeight();
				int screenWidth = screenResolution.x;
				int screenHeight =screenResolution.y;
				Rect screenRect = new Rect();
				Rect pictureRect  = new Rect(); 	
				if((double)pictureWidth/pictureHeight >= (double)screenWidth/screenHeight){
					screenRect.left = 0;
					screenRect.right = screenWidth;			
					int realHeight = (int) (((double)pictureHeight/pictureWidth)*screenRect.width());		
					screenRect.top = (screenHeight-realHeight)/2;
					screenRect.bottom = screenRect.top+ realHeight;
				}else{
					screenRect.top = 0;
					screenRect.bottom = screenHeight;
					int realWidth = (int) (((double)pictureWidth/pictureHeight)*screenRect.height());	
					screenRect.left = (screenWidth-realWidth)/2;
					screenRect.right = screenRect.left+ realWidth;	
				}
		
				Rect boxRect = cutView.getFramingRect();

				// This converts the box from screen coordinates to bitmap pixels, relative to the
				// displayed image's origin. In the 4000x3000 example, scaleX=scaleY≈3.70, so the box
				// (270,565) 540x790 becomes x=1000, y=37, 2000x2925.
				int left = boxRect.left - screenRect.left;
				int top = boxRect.top - screenRect.top >0 ? boxRect.top - screenRect.top :  0;
				int width =  boxRect.width();
				int height = boxRect.height();
				double scaleX =(double)pictureWidth / screenRect.width();
				double scaleY = (double)pictureHeight / screenRect.height();
				// Bitmap.createBitmap needs the scaled rectangle to lie inside cutPicture, with
				// positive width and height.
				Bitmap cutBitmap = Bitmap.createBitmap(cutPicture,  (int)(left*scaleX),(int)(top*scaleY),(int)(width*scaleX),(int)(height*scaleY));				
				ImageUtil.saveFile(cutBitmap, pictureName, pictureDir,"jpeg");
				// The path is plain concatenation, so pictureDir must end with a path separator to
				// match the file saveFile wrote.
				String picturePath = pictureDir + pictureName;

        // With "1", recognition runs and the activity stays open until a result dialog ends it;
        // any other value returns the path at once.
        if (certificationType.equals(String.valueOf(1))) {
          doRecogWork(picturePath);
				} else {
          Intent intent = new Intent();
          intent.putExtra("pictureURI", picturePath);
          setResult(RESULT_OK, intent);
          finish();
        }
				MethodInfo.onClickEventEnd();
				SensorsDataAutoTrackHelper.trackViewOnClick(v);
			}
		});
	}
	/**
	 * Cancels the screen, returning RESULT_CANCELED with an empty intent.
	 */
	public void back(View v) {		
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}
	
	@Override
    public void finish() {
        super.finish();
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    // The trace around onCreate is ended only at its last line, after the image load and any
	    // early finish.
	    ActivityInfo.startTraceActivity(this.getClass().getName());
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_cut_picture);		
		Intent intent = this.getIntent();
    // Dereferenced directly, so callers must always supply this extra.
    certificationType = intent.getStringExtra("certificationType");
    if (certificationType.equals(String.valueOf(1))) {
      // Runs before the image is loaded so the SDK inits can work in the background while the
      // screen is prepared.
      initOcr();
    }
		// A path under imageUriTemp takes priority over imageUri.
		String imagePath = intent.getStringExtra("imageUriTemp");
		if(imagePath==null){
			imagePath = intent.getStringExtra("imageUri");
		}	
		pictureDir = intent.getStringExtra("path");
		pictureName = intent.getStringExtra("name");
    ImageUtil.initDir(pictureDir);
		pictureView = (ImageView) findViewById(R.id.picture);
		try{
			// A null return and any exception are handled the same way: result code -2 and finish.
			cutPicture = ImageUtil.compressBitmap(imagePath,getScreenResolution());
			if(cutPicture==null){
				setResult(-2, new Intent());
				finish();
			}else{
				pictureView.setImageBitmap(cutPicture);
				initDetectView();
				initClickButton();
			}
		}catch(Exception e){
			
			setResult(-2, new Intent());
			finish();
		}
		ActivityInfo.endTraceActivity(this.getClass().getName());

	}

	@Override
	@SensorsDataInstrumented
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		PushAutoTrackHelper.onNewIntent(this, intent);
	}

	@Override
	public void onRestart() {
	    // Each lifecycle override brackets the platform call with start and end trace calls.
	    ActivityInfo.onReStartTrace(this.getClass().getName());
		super.onRestart();
		ActivityInfo.endReStartTrace(this.getClass().getName());
	}

	@Override
	public void onStart() {
	    ActivityInfo.onStartTrace(this.getClass().getName());
		super.onStart();
		ActivityInfo.endStartTrace(this.getClass().getName());
	}

	@Override
	public void onResume() {
	    ActivityInfo.resumeActivity(this.getClass().getName());
		super.onResume();
		ActivityInfo.endResumeTrace(this.getClass().getName());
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
	/**
	 * 初始化OCR识别SDK
	 * initOcr
	 */
	private void initOcr(){

    // The key depends only on the package name.
    APPKEY = KeyUtil.getKey(getApplication().getPackageName());
    //DIR_TEMP是用于存放读取到的图片，不能为空
    DIR_TEMP = ImageUtil.getTempPicPath(getApplicationContext());

    // Created here, so the dialog exists only on the recognition path.
    mIndeterminateDialogs = new ProgressDialog(this);

		mIDCardScanSDK = new IDCardScanSDK();

    // Initializes the scan SDK off the UI thread, and reports a nonzero code from onPostExecute on
    // the UI thread.
    AsyncTask<Void, Integer, Integer> task = new  AsyncTask<Void, Integer, Integer>() {
      @Override
      protected Integer doInBackground(Void... params) {

        int code = mIDCardScanSDK.initIDCardScan(CutPicture.this, APPKEY);
        return code;
      }

      @Override
      protected void onPostExecute(Integer integer) {
        showInitError(integer);
      }

      private void showInitError(Integer integer) {
        if (integer != 0) {
          String errorMsg = "";
          // Codes without a case leave the message empty, so only the code number is shown.
          switch (integer) {
            case 101:
              errorMsg = "包名有误";
              break;
            case 102:
              errorMsg = "秘钥有误";
              break;
            case 103:
              errorMsg = "密钥过期";
              break;
            case 104:
              errorMsg = "设备数量已达上限";
              break;
              case 201:
                errorMsg = "签名有误";
                break;
              case 202:
                errorMsg = "内部错误";
                break;
              case 203:
                errorMsg = "服务器异常";
                break;
              case 204:
                errorMsg = "网络错误";
                break;
              case 205:
                errorMsg = "应用错误";
                break;
          }
          showResult(-1,"授权失败:" + errorMsg + "(code=" + integer + ")",null,null,"");
        }
      }
    };
    task.execute();

    // The scanner SDK is initialized on a separate thread that has its own looper; the Runnable
    // below does the work.
    mScannerSDK = new ScannerSDK();
    final Runnable r = new Runnable() {
      @Override
      public void run() {

        // The license code is checked only after the thread context has been obtained and stored,
        // so onDestroy can free the context even when licensing failed.
        int license = mScannerSDK.initSDK(CutPicture.this, APPKEY);

        //初始化线程环境变量，获取mEngineContext，在多线程识别中，所有线程都必须申请并使用自己的变量，确保有正确的mEngineContext
        int threadContext = mScannerSDK.initThreadContext();
        // A screen destroyed before this point has freed no context and may not have quit this
        // looper, so both are done here.
        synchronized (CutPicture.this) {
          if (isDestroyed()) {
            mScannerSDK.destroyContext(threadContext);
            Looper.myLooper().quit();
          } else {
            mEngineContext = threadContext;
          }
        }

        if (license != 0) {

          String errorMsg = "";
          // Negative codes have their own messages here, and some positive codes share numbers
          // with the scan SDK's table but have different texts.
          switch (license) {
            case -1:
              errorMsg = "密钥非法";
              break;
            case -9:
              errorMsg = "服务器异常";
              break;
            case -8:
              errorMsg = "网络错误";
              break;
            case -7:
              errorMsg = "内部错误";
              break;
            case 101:
              errorMsg = "密钥错误";
              break;
            case 102:
              errorMsg = "包名错误";
              break;
            case 103:
              errorMsg = "密钥过期";
              break;
            case 104:
              errorMsg = "设备数量已达上限";
              break;
            case 105:
              errorMsg = "数量超限";
              break;
          }
          // Runs on the init thread, which can show the Toast because it has a looper.
          showResult(-1, "授权失败:" + errorMsg + "(code=" + license + ")", null, null, "");
        }
      }
    };

    Thread t = new Thread() {
      @Override
      public void run() {
        // Looper.prepare gives this thread a queue, so the Handler created here runs r on this
        // thread. mEngineContext is therefore obtained on this thread. onDestroy quits the loop, or r
        // does on a screen destroyed first.
        Looper.prepare();
        mOcrLooper = Looper.myLooper();
        new Handler().post(r);

        Looper.loop();
      }
    };
    t.start();
  }
  /**
   * Builds styled text with bold, colored labels and bold values for the back side, plus a map of
   * the raw fields. Null values are left out of the text but are still put into the map as null.
   */
  private void showIDCardBackResult(final BackIDCardEntity back, String uri) {
    SpannableStringBuilder ssb = new SpannableStringBuilder();
    ssb.append("\n");
    ssb.append("\n");
    ssb.append("\n");
    int start = ssb.length();
    ssb.append("签发机关：");
    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
      .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    // Only the value is appended; the label is shown even when the value is missing.
    if (back.getIssueauthority() != null) {
      start = ssb.length();
      ssb.append(back.getIssueauthority());
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    start = ssb.length();
    ssb.append("\n");
    start = ssb.length();
    ssb.append("有效期限：");
    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
      .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    if (back.getValidity() != null) {
      start = ssb.length();
      ssb.append(back.getValidity());
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    // These keys, together with the side, uri and certificationType entries added on confirm, form
    // the data returned to the caller.
    HashMap<String, String> resultMap = new HashMap<>();
    resultMap.put("issuingAuthority", back.getIssueauthority());
    resultMap.put("validDate", back.getValidity());

    showResult(0, ssb, null, resultMap, uri);

  }

  /**
   * The error code is not shown; every recognition error leads to the same retry dialog, whose OK
   * button closes the screen.
   */
  private void showIDCardErrorResult(final int errorCode) {
    showResult(-2, "哎呀呀，啥都木有识别出来，请换张照片再重试！", null, null, "");

  }

  /**
   * Same layout as the back result, with six labeled fields; sex and ethnicity share a line,
   * separated by four spaces.
   */
  private void showIDCardFrontResult(final FrontIDCardEntity front, String uri) {
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      ssb.append("\n");
      int start = ssb.length();
      ssb.append("姓名：");
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (front.getName() != null) {
        start = ssb.length();
        ssb.append(front.getName());
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
          .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      start = ssb.length();
      ssb.append("\n");

      start = ssb.length();
      ssb.append("性别：");
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (front.getSex() != null) {
        start = ssb.length();
        ssb.append(front.getSex());
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
          .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      start = ssb.length();
      ssb.append("    ");
      start = ssb.length();
      ssb.append("民族：");
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (front.getNation() != null) {
        start = ssb.length();
        ssb.append(front.getNation());
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
          .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      start = ssb.length();
      ssb.append("\n");
      start = ssb.length();
      ssb.append("出生：");
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (front.getBirthday() != null) {
        start = ssb.length();
        ssb.append(front.getBirthday());
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
          .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      start = ssb.length();
      ssb.append("\n");
      start = ssb.length();
      ssb.append("住址：");
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (front.getAddress() != null) {
        start = ssb.length();
        ssb.append(front.getAddress());
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
          .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      start = ssb.length();
      ssb.append("\n");
      start = ssb.length();
      ssb.append("公民身份号码：");
      ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      ssb.setSpan(new ForegroundColorSpan(0xFF5F9EA0), start, ssb.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (front.getIdnumber() != null) {
        start = ssb.length();
        ssb.append(front.getIdnumber());
        ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, ssb
          .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

    // Values are stored as the SDK returns them, so missing fields are null entries.
    HashMap<String, String> resultMap = new HashMap<>();
    resultMap.put("name", front.getName());
    resultMap.put("nationality", front.getNation());
    resultMap.put("gender", front.getSex());
    resultMap.put("address", front.getAddress());
    resultMap.put("birthDate", front.getBirthday());
    resultMap.put("IDNumber", front.getIdnumber());

    showResult(0, ssb, null, resultMap, uri);
  }

  /**
   * Dismisses the progress dialog and then picks a presentation by state. 0 and 1 show a confirm
   * dialog. -2 shows a retry dialog. -1 shows only a Toast. -1000 shows a warning that closes the
   * screen. Any other state shows nothing.
   */
  private void showResult( final int state, final CharSequence text, final ResultData data, final HashMap<String, String> resultMap, final String uri) {
    mIndeterminateDialogs.dismiss();

    // The red span starts at index 3, after the three-character prefix, so only the instruction is
    // red.
    SpannableString tips = new SpannableString("提示：请您仔细核对信息是否与证件一致");
    tips.setSpan(new ForegroundColorSpan(0xFFFF0000), 3, tips.length(),
      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    AlertDialog.Builder builder = null;
    switch (state) {
      case 0:
      // The confirm button writes into resultMap, so callers must pass a non-null map for states 0
      // and 1.
      case 1:
        builder = new AlertDialog.Builder(CutPicture.this)
          .setMessage(text)
          .setCancelable(false)
          .setTitle(tips)
          .setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(DialogInterface dialog, int which) {
              SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
          })
          .setPositiveButton("确定",
            new DialogInterface.OnClickListener() {

              @Override
              @SensorsDataInstrumented
              public void onClick(DialogInterface dialog,
                                  int which) {
                Intent backdata = new Intent();
                // side is read when the button is tapped, not when the dialog was built.
                resultMap.put("side", side);
                resultMap.put("uri", uri);
                resultMap.put("certificationType", String.valueOf(certificationType));

                backdata.putExtra("resultMap", resultMap);
                setResult(Activity.RESULT_OK, backdata);
                finish();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
              }
            });
        break;
      case -2:
        builder = new AlertDialog.Builder(CutPicture.this)
          .setMessage(text)
          .setTitle("提示")
          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              CutPicture.this.finish();
              SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
          })
          .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(DialogInterface dialog, int which) {
              SensorsDataAutoTrackHelper.trackDialog(dialog, which);
            }
          });
        break;
      case -1:
        Toast.makeText(CutPicture.this, text, Toast.LENGTH_LONG).show();
        // Returns before the builder is used, since no dialog is built for this state.
        return;
      case -1000:
        builder = new AlertDialog.Builder(CutPicture.this)
          .setMessage(text)
          .setCancelable(false)
          .setTitle("敬告")
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              @SensorsDataInstrumented
              public void onClick(DialogInterface dialog,
                                  int which) {
                CutPicture.this.finish();
                SensorsDataAutoTrackHelper.trackDialog(dialog, which);
              }
            });

        break;
      default:
        // Unknown states return here, so builder is always non-null when it is shown.
        return;
    }

    builder.create().show();
  }
}
