/*
 * Drives output lines of a device reached over HTTP by sending one data byte per command from a
 * background task. send builds the byte from a point index and a train state, in active-low or
 * active-high form depending on the shared screen setting. For a point pulse it sends the byte,
 * waits, then sends the train bits alone. A reply without OK raises a dialog, and the first good
 * reply marks the shared link as enabled.
 */
package com.ixronix.natoc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FlashAir {
	private MainActivity mParent;
	private static String FLASHAIR_URL = "http://flashair/command.cgi";
	
	public FlashAir(Context context) {
		mParent = (MainActivity)context;
		// Sends the idle byte once on creation: 31 in active-low mode and 0 in active-high. Index
		// -1 skips the restore step.
		send(-1,0,0);
	}
	
	public void ReleaseFlashAir() { }
	
	//--------------------------------------------------------
	// データ送信処理
	// １：point_idx == -1    電源OFF
	//     train_status == 1  電源ON
    // ２：point_idx != -1    転てつ器の作動
	//--------------------------------------------------------
	public void send(int point_idx,int train_status,int time) {
		byte train_data;
		byte bit_data;
		// In active-low mode a 0 bit drives an output, so bits are cleared from all-ones and
		// merged with AND. For example, train_status 1 (29) and point_idx 2 (22) give 20.
		if (MainActivity.mSScreen.mLogicLow) {
			if (train_status==1) train_data =   +1+4+8+16; // 00011101
			else if (train_status==-1) train_data = +1+2+8+16; // 00011011
			else train_data = +1+2+4+8+16;
			byte point_data;
			if (point_idx==0) point_data = 1+2+4+16;
			else if (point_idx==1) point_data = 1+2+4+8; 
			else if (point_idx==2) point_data = 2+4+16;
			else if (point_idx==3) point_data = 2+4+8;
			else point_data = 1+2+4+8+16;
			bit_data = (byte)(point_data & train_data);
		}
		else { // Logic High
			if (train_status==1) train_data =  +2; // 00000010
			else if (train_status==-1) train_data = +4; // 00000100
			else train_data = 0;
			byte point_data;
			if (point_idx==0)      point_data = 8; // 0000 1000
			else if (point_idx==1) point_data = 16; // 0001 0000
			else if (point_idx==2) point_data = 8+1; // 0000 1001
			else if (point_idx==3) point_data = 16+1; // 0001 0001
			else point_data = 0;
			// Active-high sets bits and merges with OR. For example, point_idx 3 (17) with
			// train_status -1 (4) gives 21.
			bit_data = (byte)(point_data | train_data);
		}
		SendFlashAir(bit_data);
		if (point_idx!=-1) { // 一定時間後に転てつ器の出力を戻す
			// time is in 10 ms units, with 0 meaning 200 ms. The sleep runs on the calling thread
			// before the train bits are sent alone, which drops the point output.
			int sleep_time=(time ==0)?200:(time * 10);
			try { Thread.sleep(sleep_time); } catch (InterruptedException e) {}
		    SendFlashAir(train_data);
		}
	}
	//--------------------------------------------------------
	// データ転送処理（FlashAir）
	//--------------------------------------------------------
	private void SendFlashAir(byte data) { 
		// The byte is appended in decimal, so a value of 20 yields DATA=20.
		String parameter = "?op=190&CTRL=0x1F&DATA="+data;
		new AsyncTask<String, Void, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				/*--------------------- メイン処理 ---------------------*/
		        String url_data = FLASHAIR_URL + params[0];
		        String html_data=FlashAir.getString(url_data);
		        // getString returns an empty string after a connection error, so that case also
		        // counts as failure here.
		        if (html_data.indexOf("OK")==-1)  return -1;
		        else return 1;
			}
			@Override
			protected void onPostExecute(Integer num) {
				if (num<0)
			        MainActivity.mDialog.show("Flash Airと接続できません。\nWi-Fi設定を確認してください。", 0, false);
				else if (MainActivity.mEnable==false) { 
			 	    Toast.makeText(mParent, "FlashAirを認識しました", Toast.LENGTH_SHORT).show();
			 	    MainActivity.mEnable=true;
				}
			}
		}.execute(parameter);
	}
	public static String getString(String command) {
		StringBuilder inDataRead = new StringBuilder();
		InputStream inputStream = null;
		try {
			URL url = new URL(command);
			URLConnection urlCon = url.openConnection();
			urlCon.connect();
			inputStream = urlCon.getInputStream();
			//BufferedReader オブジェクトの生成
			BufferedReader bufreader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			//文字列を読み込むための作業用変数
			String line = "";
			//1行ずつ読み込む
			while((line = bufreader.readLine()) != null) {
				// Lines are joined without separators; the caller only checks whether OK is
				// present.
				inDataRead.append(line);
			}
		} catch (MalformedURLException e) {
			Log.e("ERROR", "ERROR: "+ e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ERROR", "ERROR: "+ e.toString());
			e.printStackTrace();
		} finally {
			try { if (inputStream != null) inputStream.close(); } catch (IOException e) {}
		}
		return inDataRead.toString();
	}
	
}
