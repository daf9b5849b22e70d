/*
 * Main screen that places the Screen view beside a camera preview surface and passes each preview
 * frame to Screen. Shared objects (a Screen copy, Dialog, the Bluetooth or HTTP link and the
 * enable flag) sit in static fields so Dialog and the link classes can reach them. The options
 * menu opens sub-activities, and onActivityResult applies their results to Screen or the links.
 * onDestroy saves parameters, releases the links and clears the statics.
 */
package com.ixronix.natoc;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;

public class MainActivity extends Activity implements SurfaceHolder.Callback {
	public Screen mScreen; // 表画面
	public static Bluetooth mBluetooth; // Bluetooth
	public static FlashAir mFlashAir; // FlashAir
	public static Dialog mDialog; //Dialog
	public static Screen mSScreen; // 表画面(Static)
	/**
	 * The HTTP link sets this on its first good reply. It is cleared in onDestroy and before a new
	 * Bluetooth link is built after device selection.
	 */
	public static boolean mEnable=false;  // 接続ＯＫ
	public boolean mEmulator=false; // エミュレータ実行時 true
    private Camera mCamera = null;
    SurfaceHolder mHolder = null;
    private ViewGroup.LayoutParams layoutParams;
    
    // 起動パラメータ
    public boolean accept_agreement = false;     // ライセンス許諾
    public static final int FILE_MODE=MODE_PRIVATE;
	public static final int PARAMETER_SIZE = 32 ;
	public static final String file_name = "param.dat" ;	// ファイル名
	public static final int file_mode = MainActivity.FILE_MODE;        // ファイルモード
	// onActivityResult のリクエストコード
	private static final int REQUEST_DEFINE_DEVICE = 1;
	private static final int REQUEST_DEFINE_PARAM = 2;
	private static final int REQUEST_DEFINE_PROGRAM = 3;
	private static final int REQUEST_HELP_INFO = 4;
	/**
	 * アクティビティの起動
	 * @param savedInstanceState 画面インスタンス
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Screen-Lock 解除
        RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		// 表システム
		mScreen = new Screen(MainActivity.this); 
		// mDialog and mSScreen are set before any link is built, because the HTTP link reads
		// mSScreen.mLogicLow when constructed and reports errors through mDialog.
		mDialog = new Dialog(this);
		mSScreen = mScreen; 
        // カメラ設定
		SurfaceView prev = new SurfaceView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.LEFT_OF, R.id.surfaceView1);
		layout.addView(prev, lp);
		// The preview's layout params are kept in a field so onActivityResult can resize them
		// after an orientation change. The size comes from Screen's capture dimensions.
		layoutParams = prev.getLayoutParams();
		prev.setLayoutParams(layoutParams);
		layoutParams.width = mScreen.capture_width;
	    layoutParams.height = mScreen.capture_height;
	    mHolder = prev.getHolder();
	    mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
 		layout.addView(mScreen);
		// Screen sets accept_agreement once param.dat has been read, so the disclaimer shows only
		// until the settings are first saved. "Yes" opens the link; "no" ends the app.
		if (!accept_agreement) {
			mDialog.show("本アプリケーションを使用する事によって、発生した損失や損害に対してサンプル工房は一切責任を負いません。\n上記免責事項に同意した上で本アプリケーションを使用しますか？", 5, true);
		}
        else if (mScreen.mEnableFlashAir) mFlashAir = new FlashAir(this); 
	    else  mBluetooth = new Bluetooth(this); 
		}

    /**
  	 * アクティビティの停止
    */
	public void finish() {
		// Overrides finish so that closing goes through Screen.CheckFinish first. appEnd calls the
		// real finish without that check, as Dialog's handlers do.
		if (mScreen.CheckFinish()) 
			appEnd();
	}
	public void appEnd() {
		super.finish();	
	}
	// Since Android 12 Back no longer finishes a launcher's root activity by itself.
	@Override
	public void onBackPressed() {
		finish();
	}
	
    // 画面変更時に実行
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// In emulator mode no camera is opened, so every camera step is skipped.
		if (!mEmulator) {
		    // Preview is stopped while parameters change and restarted afterwards even when
		    // setParameters fails, in which case the previous settings stay in use.
		    mCamera.stopPreview();
		    Camera.Parameters params = mCamera.getParameters();
		    // 画面の向きに合わせて表示をセットする
		    if (mScreen.mPortrait) {
		    	 mCamera.setDisplayOrientation(90);
		    	 params.setRotation(90);
			 	 params.setPreviewSize(480,640); // 縦画面設定
			 	 params.setPictureSize(480,640);
		    } else {
		    	 mCamera.setDisplayOrientation(0);
		    	 params.setRotation(0);
		    	 params.setPreviewSize(640,480); // 横画面設定
		    	 params.setPictureSize(640,480);
		     }
		    try { mCamera.setParameters(params); } 
		    catch (Exception e) { 
		    	String msg = mScreen.mPortrait?
		    			"本カメラはポートレート撮影はサポートされていません。\n設定し直してください。":
		    			"カメラの設定に失敗しました。";
			    mDialog.show(msg, 0, false);
		    }
		    mCamera.startPreview();
		    mCamera.setPreviewCallback(capturePreviewImage);
		}
	}
	 // Preview Callback
    private final Camera.PreviewCallback capturePreviewImage = new Camera.PreviewCallback() {
            @Override
    	    public void onPreviewFrame(byte[] data, Camera camera) {
            // The preview format is read for each frame, so Screen.GetPreview receives it together
            // with the raw bytes.
            Camera.Parameters parameters = camera.getParameters();
            mScreen.GetPreview(data, parameters.getPreviewFormat());
    	    }
    };

    @Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!mEmulator) {
		    // Opens the camera when the surface appears. surfaceDestroyed releases it, so
		    // returning to this screen opens it again.
		    this.mCamera= Camera.open();
		    try { this.mCamera.setPreviewDisplay(holder); } 
	  	    catch (IOException e) { e.printStackTrace(); }
		}
	 }
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// mCamera stays null in emulator mode, and this check covers that case.
		if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
	    }
	}
	
	
	//--------------------------------------------------------
	// ユーザ定義値を設定する
	//--------------------------------------------------------
	public void defineParam() {
		// This is the same launch as the menu's definition item; the result is handled in
		// onActivityResult under REQUEST_DEFINE_PARAM.
		Intent serverIntent = new Intent(this,DefineParamActivity.class);	// Define Parameter Activity
		startActivityForResult(serverIntent,REQUEST_DEFINE_PARAM);
	}
	@Override
	public void onDestroy() {
		// Parameters are saved only once the disclaimer has been accepted.
		if (accept_agreement) { 
			mScreen.UpdateParameters(); 
		}
		if (mFlashAir!=null) mFlashAir.ReleaseFlashAir();
	    if (mBluetooth!=null) {
	    	// Servo output is reset before the link is released, unless mArduino is set.
	    	if (!mScreen.mArduino) mBluetooth.init_servo(false); // リリース前に開放する
	    	mBluetooth.ReleaseBluetooth();
	    }
	    // mEnable and the links are static and outlive the activity. Clearing them makes the next
	    // activity open its own links, and the next FlashAir connection show its toast again.
	    mFlashAir = null;
	    mBluetooth = null;
	    mEnable = false;
		super.onDestroy();
	}
	
	/*------------------- メニューオプション --------------------*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Intent serverIntent = null;
	    // Each menu item starts one sub-activity with its own request code, and an unknown item
	    // returns false so the default handling applies. onActivityResult does not act on the help
	    // result.
	    switch (item.getItemId()) {
	    case R.id.device: {// デバイスを探す
	        serverIntent = new Intent(this,DeviceListActivity.class);	// DeviceListActivity
	        startActivityForResult(serverIntent,REQUEST_DEFINE_DEVICE);
	        return true;
	    }
	    case R.id.definition: { // ユーザ定義値を設定する
	        serverIntent = new Intent(this,DefineParamActivity.class);	// Define Parameter Activity
	        startActivityForResult(serverIntent,REQUEST_DEFINE_PARAM);
	        return true;
	    }
	    case R.id.program: { // プログラムを設定する
	    	serverIntent = new Intent(this,DefineProgramActivity.class);	// Define Program Activity
	        startActivityForResult(serverIntent,REQUEST_DEFINE_PROGRAM);
	        return true;
	    }
	    case R.id.help: { // ヘルプを表示する
	    	serverIntent = new Intent(this,HelpInfoActivity.class);	// Help Info Activity
	        startActivityForResult(serverIntent,REQUEST_HELP_INFO);
	        return true;
	    }
	    }
	    return false;
	}
	public void SelecteDevice() {
        Intent serverIntent = new Intent(this,DeviceListActivity.class);	// DeviceListActivity
        startActivityForResult(serverIntent,REQUEST_DEFINE_DEVICE);
	}
	
	
	/*------------------- アクティビティの返送 ------------------*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_DEFINE_DEVICE) {
			if (resultCode == Activity.RESULT_OK) { // デバイス変更時に処理
		    	String device = data.getExtras().getString(DeviceListActivity.EXTRA_SELECT_DEVICE);
		        // A device name whose first eight characters are FlashAir selects the HTTP link;
		        // for example, FlashAir-01 does. Any other name is treated as a Bluetooth device.
		        if (device.substring(0,8).equals("FlashAir") ) {
		        	// An existing HTTP link is reused. Dialog's type 5 yes action reads
		        	// mEnableFlashAir to pick which link to build.
		        	if (mFlashAir==null) mFlashAir = new FlashAir(this); 
		        	mScreen.mEnableFlashAir = true;
		        }  
		        else { 
	        	    // The device is saved first. An existing Bluetooth object connects to it again; a
	        	    // new one connects once in its constructor, and until then nothing is sent.
	        	    Bluetooth.SetSelectDevice(this, device);
	        	    if (mBluetooth == null) {
	        	    	mEnable = false;
	        	    	mBluetooth = new Bluetooth (this);
	        	    }
	        	    else mBluetooth.InitBluetooth(false);
	                mScreen.mEnableFlashAir = false;
		        }
			}
		}
		else if (requestCode == REQUEST_DEFINE_PARAM) {
			if (resultCode == Activity.RESULT_OK) { // ユーザ定義値を設定する
				// 条件判定
				boolean old_portrait = mScreen.mPortrait;
				// Orientation is compared before and after reloading, so the preview is resized
				// only when it actually changed.
				mScreen.GetParameters();
				if (old_portrait != mScreen.mPortrait) {
					mScreen.changeOriantation();
	            	layoutParams.width = mScreen.capture_width; // 変更後も同じ演算
	            	layoutParams.height = mScreen.capture_height;	
				}
			}
		}
		else if (requestCode == REQUEST_DEFINE_PROGRAM) {
			if (resultCode == Activity.RESULT_OK) { // プログラムを設定する
				// Screen.GetProgram runs only on RESULT_OK, so a cancelled sub-activity leaves
				// Screen unchanged.
				mScreen.GetProgram();
			}
		}
		
		// Calls through to Activity for every request code, including those handled above.
		super.onActivityResult(requestCode,resultCode,data);
	}
}
