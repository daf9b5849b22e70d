/*
 * Shows an Android settings screen for the parameters held by MainActivity.mSScreen, lets the user
 * edit them, and writes them to a private file as a fixed byte layout followed by a path string.
 * onCreate loads values through GetParameters and wires the buttons, the check boxes and a radio
 * group that picks which of three servos the shared edit boxes show. Per-servo values live in the
 * mServoID, mForwardPosition and mBackwardPosition arrays, and checkServoValue copies the edit
 * boxes back into them before any switch or save. A separate action downloads a firmware image on
 * a background thread, and a Handler writes it to external storage.
 */
package com.ixronix.natoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Cancel is the default result, and only the OK button replaces it after a successful save. The
 * back key and the Cancel button both ask for confirmation before finishing.
 */
public class DefineParamActivity extends Activity {

    private static final String FIRMWARE_URL = "http://firmware.example/android/";
    private static final String FIRMWARE_NAME = "image.hex";
    private static final int FIRMWARE_SIZE = 1024 * 256;
    
	/**
	 * The fields from here to mHandler are shared between download_firm's background thread and
	 * its Handler. They are set again on every download.
	 */
	private ProgressDialog dlg = null;
    private byte[] readBytes;
    private int readCount;
    private InputStream inputStream = null;
    private HttpURLConnection http = null;
    private Handler mHandler = null;

    /**
     * Set while ChangeRadio reverts the radio selection in code, so that the listener call this
     * causes does nothing.
     */
    private boolean mDisableChange = false;
    private static final int MAX_SERVO_COUNT = 3;
    private int mCurrentServo = 0;
    /**
     * Index 0 is the vehicle servo and indices 1 and 2 are the two points, matching radio1 to
     * radio3 in radio_id. Only index 0 has a stop value, kept in mStopPosition.
     */
    private int mServoID[] = new int[MAX_SERVO_COUNT];
    private int mForwardPosition[] = new int[MAX_SERVO_COUNT];
    private int mBackwardPosition[] = new int[MAX_SERVO_COUNT];
    private int mStopPosition;
	/**
	 * Held in a field because the dialog's OK listener reads it after changeServoID has returned.
	 */
	protected int servo_id;

    /**
     * The order gives the servo index: ChangeRadio searches this array for the checked id and uses
     * the position as mCurrentServo.
     */
    int radio_id[] = {
    		R.id.radio1, R.id.radio2, R.id.radio3
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	// Set before any button exists, so leaving by back or Cancel always reports
    	// RESULT_CANCELED.
    	setResult(RESULT_CANCELED);    
        setContentView(R.layout.activity_define_params);
        {
            CheckBox c = findViewById(R.id.checkArduino);
            c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                public void onCheckedChanged(CompoundButton button,boolean is_checked){
                	ChangeArduino(is_checked);
                }
             });
        }
        // Runs after the Arduino listener is attached. If the loaded flag changes the box's state,
        // ChangeArduino relabels and enables the edit boxes at once.
        GetParameters(false);
        {
            Button but = findViewById(R.id.buttonReset);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	checkReset(v.getContext());
                }
            });
            but = findViewById(R.id.buttonOK);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	if(!SaveParameters()){
            			Toast.makeText(v.getContext(), "設定値の範囲が違っています", Toast.LENGTH_SHORT).show();
                	}else{
                		Intent intent=new Intent();
                		setResult(RESULT_OK, intent);
                		finish();  
                	}
                }
            });
            but = findViewById(R.id.buttonCancel);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	checkCancel(v.getContext());
                }
            });
            but = findViewById(R.id.buttonDownload);
            but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	checkDownload(v.getContext());
                }
            });
        	but = findViewById(R.id.buttonTrain);
        	// The train button is disabled here when MainActivity.mEnable is false, which it reads
        	// as a static field.
        	if(!MainActivity.mEnable)but.setEnabled(false);
        	but.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		changeServoID(v.getContext());
                }
            });
        }
        {
            RadioGroup gp = findViewById(R.id.radioGroup1);
            gp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                	ChangeRadio(checkedId);
                }
            });
        }
        // In FlashAir mode the stop field is relabelled and enabled, and the train and point check
        // boxes stay shown. Otherwise those boxes are hidden, and the servo radio group, the
        // download and train buttons and the servo edit boxes are shown.
        if(MainActivity.mSScreen.mEnableFlashAir){
        	((TextView)findViewById(R.id.textStop)).setText("通電時間");
        	findViewById(R.id.editStop).setEnabled(true);
        }else{
        	findViewById(R.id.checkTrain).setVisibility(View.INVISIBLE);
        	findViewById(R.id.checkPoint1).setVisibility(View.INVISIBLE);
        	findViewById(R.id.checkPoint2).setVisibility(View.INVISIBLE);
        	findViewById(R.id.checkLogicLow).setVisibility(View.INVISIBLE);
        	
        	findViewById(R.id.radioGroup1).setVisibility(View.VISIBLE);
        	findViewById(R.id.buttonDownload).setVisibility(View.VISIBLE);
        	findViewById(R.id.buttonTrain).setVisibility(View.VISIBLE);
        	findViewById(R.id.checkArduino).setVisibility(View.VISIBLE);

        	findViewById(R.id.textTrain).setVisibility(View.VISIBLE);
        	findViewById(R.id.editTrain).setVisibility(View.VISIBLE);
        	findViewById(R.id.textStop).setVisibility(View.VISIBLE);
        	findViewById(R.id.editStop).setVisibility(View.VISIBLE);
        	findViewById(R.id.textForward).setVisibility(View.VISIBLE);
        	findViewById(R.id.editForward).setVisibility(View.VISIBLE);
        	findViewById(R.id.textBackward).setVisibility(View.VISIBLE);
        	findViewById(R.id.editBackward).setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Consumes BACK and ENTER presses by returning true, so BACK never finishes the activity
	 * directly and always goes through the checkCancel dialog. Key-up events and other keys go to
	 * the default dispatch.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if( event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				checkCancel(this);
			} else if( event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideKeyBord();
			} else {
				ret = super.dispatchKeyEvent(event);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}
	/**
	 * Uses editPath's window token. Any view in this window would serve, so the keyboard hides
	 * whichever field has focus.
	 */
	private void hideKeyBord(){
	    // キーボードを隠す
	    InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    EditText edit = findViewById(R.id.editPath);
	    inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	/**
	 * A single OK button with cancel disabled, used by the download Handler to report results.
	 */
	private void showMsg(String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.title_activity_main);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {}
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	/**
	 * On yes, GetParameters(true) reloads all fields. The true flag is passed on to
	 * mSScreen.GetParameters, and the dialog offers it as a return to default values. Nothing is
	 * saved until OK.
	 */
	private void checkReset(Context context){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.title_activity_main);
        alertDialogBuilder.setMessage("標準の値に戻しますか?");
        alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
            	GetParameters(true);
            }
        });
        alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {}
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
	/**
	 * On yes, finish() drops all edits. Saving happens only in SaveParameters.
	 */
	private void checkCancel(Context context){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.title_activity_main);
        alertDialogBuilder.setMessage("今回の変更が全てキャンセルされます。終了しますか?");
        alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
       			finish();
            }
        });
        alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {}
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
    /**
     * The stop field's enable state depends on both the Arduino flag and the selected servo. For
     * the vehicle (radio1) it is enabled only without Arduino; for a point it is enabled only with
     * Arduino. For example, with Arduino checked and radio2 selected, stop_enable is true and the
     * forward and backward fields are disabled.
     */
    private void ChangeArduino(boolean is_checked) {
        boolean stop_enable = false;
        if(((RadioButton)findViewById(R.id.radio1)).isChecked()){
        	stop_enable = !is_checked;
        }else{
        	stop_enable = is_checked;
        }
    	((TextView)findViewById(R.id.textTrain)).setText((is_checked)?"ピン番号":"サーボID");
    	((TextView)findViewById(R.id.textStop)).setText((is_checked)?"通電時間":"停止角度");
    	findViewById(R.id.editStop).setEnabled(stop_enable);
    	findViewById(R.id.editForward).setEnabled(!is_checked);
    	findViewById(R.id.editBackward).setEnabled(!is_checked);
	}
	/**
	 * The current servo's edits are first validated and stored by checkServoValue, and only then
	 * does the index move to the new radio. If validation fails, the old radio is checked again
	 * under mDisableChange, so the edit boxes keep the values that failed.
	 */
	private void ChangeRadio(int checkedId){
    	hideKeyBord();
        if(!mDisableChange){
        	//今のRadioを保存
        	if(checkServoValue()){			
        		//選択されたRadioから番号を得る
            	mCurrentServo = 0;
            	// If checkedId matches no entry, the loop leaves mCurrentServo equal to
            	// radio_id.length, which is out of bounds for the servo arrays.
            	while(mCurrentServo < radio_id.length){
            		if(checkedId == radio_id[mCurrentServo])break;
            		mCurrentServo++;
            	}
				//EDITボックスを変える
            	((EditText)findViewById(R.id.editTrain)).setText(String.valueOf(mServoID[mCurrentServo]));
	            ((EditText)findViewById(R.id.editForward)).setText(String.valueOf(mForwardPosition[mCurrentServo]));
	            ((EditText)findViewById(R.id.editBackward)).setText(String.valueOf(mBackwardPosition[mCurrentServo]));
	            if(mCurrentServo == 0){
		            ((TextView)findViewById(R.id.textForward)).setText("前進");
		            ((TextView)findViewById(R.id.textBackward)).setText("後進");
		            findViewById(R.id.editStop).setEnabled(!((CheckBox)findViewById(R.id.checkArduino)).isChecked());
	            }else{
		            ((TextView)findViewById(R.id.textForward)).setText("直進");
		            ((TextView)findViewById(R.id.textBackward)).setText("分岐");
		            findViewById(R.id.editStop).setEnabled(((CheckBox)findViewById(R.id.checkArduino)).isChecked());
	            }
        	}else{
        		//選択を戻す
        		mDisableChange = true;
        		((RadioButton)findViewById(radio_id[mCurrentServo])).setChecked(true);
    			Toast.makeText(this, "設定値の範囲が違っています", Toast.LENGTH_SHORT).show();
        		mDisableChange = false;
         	}
        }
	}
	/**
	 * GetEditValue returns min-1 on bad input, so each check tests for a value below its lower
	 * bound. For example, an empty editTrain gives -1, and -1 < 0 fails. Values are stored into
	 * the arrays as they are read, so a failure part-way leaves the earlier fields already
	 * updated.
	 */
	private boolean checkServoValue(){
		if((mServoID[mCurrentServo] = GetEditValue(R.id.editTrain, 0, 16)) < 0)return false;
    	if(MainActivity.mSScreen.mEnableFlashAir){
    		if((mStopPosition = GetEditValue(R.id.editStop,   0, 100)) < 0)return false;
    	}else{
    		if(((CheckBox)findViewById(R.id.checkArduino)).isChecked()){
    			if(mCurrentServo == 0){
            		if((mStopPosition = GetEditValue(R.id.editStop, 0, 10)) < 0)return false;
    			}else{
            		if((mStopPosition = GetEditValue(R.id.editStop, 0, 127)) < 0)return false;
    			}
    		}else{
    			if(mCurrentServo == 0){
            		// Without Arduino, only the vehicle servo reads a stop value, in -127..127.
            		// Points keep the previous mStopPosition.
            		if((mStopPosition = GetEditValue(R.id.editStop,  -127, 127)) < -127)return false;
    			}
    		}
    	}
		if((mForwardPosition[mCurrentServo] = GetEditValue(R.id.editForward, -127, 127)) < -127)return false;
		if((mBackwardPosition[mCurrentServo] = GetEditValue(R.id.editBackward, -127, 127)) < -127)return false;
		return true;
	}
    /**
     * The prompt names the servo that must stay connected, which depends on mCurrentServo. The ID
     * is checked in 1..16 here, while checkServoValue also accepts 0.
     */
    private void changeServoID(Context context) {
        final String msg = ((mCurrentServo==1)?"ポイント1":((mCurrentServo==2)?"ポイント2":"車両"))
        		+"以外のサーボの接続を外してください。\n準備ができたらOKボタンを押して下さい。";
		//サーボのIDを設定する
		if((servo_id=GetEditValue(R.id.editTrain, 1, 16))<1){
			Toast.makeText(context, "サーボIDの範囲が違っています", Toast.LENGTH_SHORT).show();
			return;
		}
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
	    alertDialogBuilder.setTitle(R.string.title_activity_main);
	    alertDialogBuilder.setMessage(msg);
	    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {
	    		MainActivity.mBluetooth.change_servoid(servo_id);
	        }
	    });
	    alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog,int which) {}
	    });
	    alertDialogBuilder.setCancelable(false);
	    AlertDialog alertDialog = alertDialogBuilder.create();
	    alertDialog.show();
    }
	/**
	 * param is read in the order SaveParameters writes it. Index 0 holds the flag bits and indices
	 * 1 and 2 hold sensitivity and range. Then come servo 0 as id, stop, forward, backward
	 * (indices 3 to 6), servos 1 and 2 as id, forward, backward (indices 7 to 12), and the hole
	 * count at index 13.
	 */
	private void GetParameters(boolean init){
    	int param[] = new int[MainActivity.PARAMETER_SIZE];    	
        int i = 0;
		String path = MainActivity.mSScreen.GetParameters(param,init);
        ((CheckBox)findViewById(R.id.checkPortrait)).setChecked((param[i] & Screen.PORTRAIT_BIT)==Screen.PORTRAIT_BIT);
        ((CheckBox)findViewById(R.id.checkTone)).setChecked((param[i] & Screen.TONECHECK_BIT)==Screen.TONECHECK_BIT);
        ((CheckBox)findViewById(R.id.checkArduino)).setChecked((param[i] & Screen.ARDUINO_BIT)==Screen.ARDUINO_BIT);
        ((CheckBox)findViewById(R.id.checkLogicLow)).setChecked((param[i++] & Screen.LOGICLOW_BIT)==Screen.LOGICLOW_BIT);
        ((EditText)findViewById(R.id.editSensibity)).setText(String.valueOf(param[i++]));
        ((EditText)findViewById(R.id.editRange)).setText(String.valueOf(param[i++]));
        for(int j=0;j<MAX_SERVO_COUNT;j++){
            mServoID[j] = param[i++];
            if(j==0)mStopPosition = param[i++];
            mForwardPosition[j] = param[i++];
            mBackwardPosition[j] = param[i++];
        }
    	((EditText)findViewById(R.id.editCount)).setText(String.valueOf(param[i++]));
        ((EditText)findViewById(R.id.editPath)).setText(path);
        
    	((EditText)findViewById(R.id.editTrain)).setText(String.valueOf(mServoID[mCurrentServo]));
    	((EditText)findViewById(R.id.editStop)).setText(String.valueOf(mStopPosition));
        ((EditText)findViewById(R.id.editForward)).setText(String.valueOf(mForwardPosition[mCurrentServo]));
        ((EditText)findViewById(R.id.editBackward)).setText(String.valueOf(mBackwardPosition[mCurrentServo]));
    	// In FlashAir mode, a positive ID for servo 2 is shown as the point-2 check box being
    	// ticked.
    	if(MainActivity.mSScreen.mEnableFlashAir){
    		((CheckBox)findViewById(R.id.checkPoint2)).setChecked((mServoID[2]>0));
    	}
    }
	/**
	 * Builds the same layout GetParameters reads, then appends every hole's X and Y as a high and
	 * a low byte, then the path's bytes with no length prefix. For example, X = 300 is written as
	 * 1 and 44. It returns false on any range error or IOException, and the activity then stays
	 * open.
	 */
	private boolean SaveParameters(){
		byte param[] = new byte[MainActivity.PARAMETER_SIZE];
        int i = 0;
		if(MainActivity.mSScreen.mEnableFlashAir){
			// In FlashAir mode the point-2 check box decides servo 2's ID: 5 when ticked, 0 when
			// not.
			mServoID[2] = (((CheckBox)findViewById(R.id.checkPoint2)).isChecked())?5:0;
		}
		// Only the servo on screen needs reading here. The other servos were stored when the radio
		// last moved away from them.
		if(!checkServoValue())return false;
		param[i++] = (byte)(
			((((CheckBox)findViewById(R.id.checkPortrait)).isChecked())?Screen.PORTRAIT_BIT:0) +
			((((CheckBox)findViewById(R.id.checkTone)).isChecked())?Screen.TONECHECK_BIT:0) + 
			((((CheckBox)findViewById(R.id.checkArduino)).isChecked())?Screen.ARDUINO_BIT:0) + 
			(MainActivity.mSScreen.mEnableFlashAir?Screen.FLASHAIR_BIT:0) + 
			((((CheckBox)findViewById(R.id.checkLogicLow)).isChecked())?Screen.LOGICLOW_BIT:0)
		);
		// 128以上の値は符号付きbyteで負になるため無符号で判定する
		if(((param[i++] = GetEditValue(R.id.editSensibity, 1, 255)) & 0xFF) < 1)return false;
        // Range 2..64 fits in a signed byte, so the plain signed comparison is enough. For the
        // sensitivity field above, a value such as 200 casts to -56, so that check masks with 0xFF
        // first.
        if((param[i++] = GetEditValue(R.id.editRange, 2, 64)) < 2)return false;
        param[i++] = (byte)mServoID[0];
        param[i++] = (byte)mStopPosition;
        param[i++] = (byte)(mForwardPosition[0]);
        param[i++] = (byte)(mBackwardPosition[0]);
        for(int j=1;j<MAX_SERVO_COUNT;j++){
        	param[i++] = (byte)mServoID[j];
        	param[i++] = (byte)(mForwardPosition[j]);
        	param[i++] = (byte)(mBackwardPosition[j]);
        }
        if((param[i++] = GetEditValue(R.id.editCount, 1, Screen.MAX_HOLE_COUNT)) < 1)return false;
        for(int j=0;j<Screen.MAX_HOLE_COUNT;j++){
            param[i++] = (byte)(MainActivity.mSScreen.mHoleX[j]/256);
            param[i++] = (byte)(MainActivity.mSScreen.mHoleX[j]%256);
            param[i++] = (byte)(MainActivity.mSScreen.mHoleY[j]/256);
            param[i++] = (byte)(MainActivity.mSScreen.mHoleY[j]%256);
        }
        String path = ((EditText)findViewById(R.id.editPath)).getText().toString();
        FileOutputStream fstr = null;
    	try {
            // MODE_PRIVATE replaces any earlier file completely, so the file holds only this
            // write.
            fstr = openFileOutput(MainActivity.file_name, MODE_PRIVATE);
			fstr.write(param);
			fstr.write(path.getBytes());
	        fstr.close();
		} catch (IOException e) {
			try { if (fstr != null) fstr.close(); } catch (IOException e2) {}
			return false;
		}
		return true;
    }
    /**
     * The error value is min-1, which callers test against min. For min = -127 this is -128, still
     * a valid byte. For min = 1 with max = 255, an input of 255 casts to -1, which is why the
     * sensitivity check masks the result. Parse failures, including an empty box, become min-1
     * through the same path.
     */
    byte GetEditValue(int id,int min,int max){
    	int val = min-1;
    	try{val = Integer.parseInt(((EditText)findViewById(id)).getText().toString());}catch(Exception e){}
    	if(val < min || val > max)val = min-1;
    	return (byte)val;
    }
	private void checkDownload(Context context){
    	final String msg = "ファーム用のmicroSDカードを本機にセットしてください。\n"
    		+"このファームウェアのソースファイルにはJane Doe氏のbtstackが含まれています。\n"
    		+"またこのファームウェアを商用でご利用される場合は、ランニングエレクトロニクスの製品でご利用ください。\n"
    		+"Bluetoothインターフェイスをダウンロードしますか？";
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.title_activity_main);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
             	download_firm();
            }
        });
        alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {}
        });
        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}
    /**
     * The spinner stays up while the Runnable fetches the image on a new thread. The Runnable
     * posts a Message whose obj is Integer 1 on success or 0 on any exception, and the Handler
     * then writes the file or shows an error.
     */
    private void download_firm() {
        dlg = new ProgressDialog(this);
        dlg.setTitle("画像取得中");
        dlg.setMessage("しばらくお待ちください.");
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.show();
        readBytes = new byte[FIRMWARE_SIZE];
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // obj holds a boxed Integer, so equals(1) compares values. Writing the file
                // happens on the Handler's thread, after the download has finished.
                if (msg.obj.equals(1)) {
                	String filepath = Environment.getExternalStorageDirectory().getPath() + "/" + FIRMWARE_NAME;
                	FileOutputStream file = null;
                	try {
    					file = new FileOutputStream(filepath);
    					// Only the readCount bytes actually received are written, not the whole
    					// FIRMWARE_SIZE buffer.
    					file.write(readBytes,0,readCount);
    					file.close();
    					showMsg("ファームウェアをmicroSDカードに保存しました。\nSBDBT32にセットして電源を入れるとファームウェアが書き込まれます。");
    				} catch (IOException e) {
    					try { if (file != null) file.close(); } catch (IOException e2) {}
    					showMsg("ファームウェアの保存に失敗しました。\n書込み可能なmicroSDカードがセットされている事を確認してください。");
    				}
                }else{
                	showMsg("ファームウェアの取得に失敗しました。\nインターネットに接続できる事を確認してください。");
                }
            }
        };
    	Runnable runnable = new Runnable() {
    		public void run() {
    			try {
    				readCount = 0;
    				URL url = new URL(FIRMWARE_URL + FIRMWARE_NAME);
    				http = (HttpURLConnection) url.openConnection();
    				http.setRequestMethod("GET");
    				http.connect();
    				inputStream = http.getInputStream();
    				int len;
    				// Each read fills the buffer from readCount onward. The loop ends when the
    				// stream returns -1, or when readCount reaches FIRMWARE_SIZE and the requested
    				// length becomes zero.
    				while ((len = inputStream.read(readBytes,readCount,FIRMWARE_SIZE-readCount)) > 0) {
    					readCount += len;
    				}
                    Message msg = new Message();
                    msg.obj = 1;
                    mHandler.sendMessage(msg);
    			} catch (Exception e) {
                    Message msg = new Message();
                    msg.obj = 0;
                    mHandler.sendMessage(msg);
    			} finally {
    				// This cleanup runs on both paths: it disconnects, closes the stream and
    				// dismisses the spinner, and ignores any exception raised while doing so.
    				try {
    					if (http != null) {
    						http.disconnect();
    					}
    					if (inputStream != null) {
    						inputStream.close();
    					}
    					if (dlg != null) {
							dlg.dismiss();
						}
    				} catch (Exception e) {}
    			}
    		}
    	};
        Thread thread = new Thread(runnable);  
        thread.start();
	}
}
