/*
 * Drives a Bluetooth link from MainActivity to one paired controller. The constructor or
 * InitBluetooth picks a bonded device, and ClientThread connects to it off the UI thread. On
 * success, ConnectedThread owns the socket and its streams. Worker threads report connect, failure
 * and drop through mHandler, which sets the shared MainActivity.mEnable flag and shows dialogs.
 * init_servo, turn, train and point return early while mEnable is false, so they send nothing
 * until a connection has been reported. ReleaseBluetooth sets mFinish before closing the sockets,
 * so the read failure that follows raises no disconnect dialog.
 */
package com.ixronix.natoc;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Bluetooth {
	protected int mDefaultButton;
	protected int mButtonData[] = null;

	private static int POINT_CHANGE_TIME = 2;
	/**
	 * Passed to createRfcommSocketToServiceRecord in ClientThread, so the remote device must offer
	 * a service record with this UUID.
	 */
	UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Private app file holding the chosen device address, written by SetSelectDevice and read by
	 * GetSelectDevice.
	 */
	static String file_name = "device.txt";
	ClientThread clientThread = null;
	ConnectedThread mConnection = null;
	BluetoothAdapter mAdapter = null;

	private MainActivity mParent;
	private boolean mFinish = false;
	String mServicePackege;

	// メッセージの受信
	final Handler mHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that builds this object, so
		// the flag changes and dialogs run there rather than on the socket threads.
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is a boxed Integer, so equals(1) matches the value posted by
			// ConnectedThread; mEnable is set first so that init_servo's guard passes.
			if (msg.obj.equals(1)) {	// 転送コネクション確立時
				MainActivity.mEnable = true;
				if (mParent.mScreen.mArduino == false){
					init_servo(true);
				}
			} else if (msg.obj.equals(2)) {	// 転送コネクション確立不可時
				MainActivity.mDialog.show("Bluetoothデバイスとの接続ができません。\nBluetoothデバイスに電源が入っている事を確認してください。", 0, false);
			} else if (msg.obj.equals(3)) {	// 転送コネクション切断時
				MainActivity.mDialog.show("Bluetoothデバイスが切断されました。\nBluetoothデバイスに電源が入っている事を確認してください。", 0, false);
				MainActivity.mEnable = false;
			}
		}
	};

	/**
	 * The context must be a MainActivity or the cast throws; in emulator mode mAdapter stays null
	 * and nothing connects.
	 */
	public Bluetooth(Context context) {
		mParent = (MainActivity) context;
		if (mParent.mEmulator)
			return;

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter.isEnabled()) {		// Bluetoothが利用可能な時
			InitBluetooth(false);		// 初期化処理(再接続なし)
		} else {						// Bluetoothが利用不可時
			MainActivity.mDialog.show("Bluetoothの使用を許可されていません。許可しますか?", 4, false);
		}
	}

	/**
	 * With reconnect true this blocks the caller. It cancels both threads, disables the adapter,
	 * sleeps 8 s, then polls each second until the adapter is off, re-enables it and polls until
	 * it is on.
	 */
	protected void InitBluetooth(boolean reconnect) {
		String select_device = "";
		if (reconnect == true) {
			MainActivity.mEnable = false;
			if (mAdapter.isEnabled()){
				if (clientThread != null) {
					clientThread.cancel();
				}
				if (mConnection != null) {
					mConnection.cancel();
				}
				mAdapter.disable();
				try {
					Thread.sleep(8000);
				} catch (InterruptedException e) {
				}
				while (mAdapter.isEnabled()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				}
			}
			mAdapter.enable();
			while (mAdapter.isEnabled() == false) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}

		// Fetched again so the bonded list is read from the adapter as it is after the toggle.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
		int device_count = devices.size();
		if (device_count == 0) {
			MainActivity.mDialog.show("Bluetoothデバイスが見つかりません。端末の設定メニューでペアリングを行ってください", 0, true);	// 終了
			return;
		}

		// With several bonded devices, a saved address is required; an empty read means no choice
		// was stored, so the user is asked and nothing connects.
		if (device_count > 1) {
			select_device = GetSelectDevice();
			if (select_device.equals("")) {
				MainActivity.mDialog.show("Bluetoothデバイスが複数見つかりました。\nデバイスを選択しますか?\nメニューの接続デバイス選択で変更できます。", 6, false);
				return;
			}
		}
		// If the saved address matches no bonded device, the loop ends without starting a
		// ClientThread and no status message is ever posted.
		for (BluetoothDevice device : devices) {
			if (device_count == 1
					|| select_device.equalsIgnoreCase(device.getAddress())) {
				Toast.makeText(mParent,
						device.getName() + "を認識しました", Toast.LENGTH_SHORT)
						.show();
				clientThread = new ClientThread(device);
				clientThread.start();
				break;
			}

		}

		// Bluetoothの共有プロセスが立ち上がっているかチェック
		if (CheckServiceProcess()) {
			// This runs after the connection attempt has started; a hit has also stored
			// mServicePackege for StopServiceProcess.
			MainActivity.mDialog.show("Bluetooth共有プロセスが立ち上がっています\nこのプロセスが立ち上がっているとBluetoothデバイスと接続できない事があります\nBluetooth共有プロセスを終了しますか\n" +
			"はいを答えると端末の設定メニューに遷移しますので強制停止をクリックしてください戻るボタンで本アプリケーションに戻ります", 3, false);
		}
	}

	// Bluetoothの終了処理
	protected void ReleaseBluetooth() {
		// Must be set before the sockets close, or ConnectedThread's failing read would post code
		// 3 and show the disconnect dialog.
		mFinish = true;
		if (mConnection != null) {
			mConnection.cancel();
			mConnection = null;
		}
		if (clientThread != null) {
			clientThread.cancel();
			clientThread = null;
		}
	}

	// ServiceプロセスがServiceしているか
	private boolean CheckServiceProcess() {
		String service_name;
		boolean result = false;
		ActivityManager am = (ActivityManager) mParent.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> process = am.getRunningServices(100);
		if (process != null) {
			for (ActivityManager.RunningServiceInfo srvInfo : process) {
				// The last 20 characters are compared case-insensitively. "BluetoothPbapService"
				// is exactly 20 long, so ".bluetooth.BluetoothPbapService" matches and shorter
				// names are skipped. At most 100 services are scanned.
				service_name = srvInfo.service.getShortClassName();
				if (service_name.length() >= 20) {
					service_name = service_name.substring(service_name.length() - 20);
					if (service_name.equalsIgnoreCase("BluetoothPbapService")) {
						mServicePackege = srvInfo.service.getPackageName();
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	protected void StopServiceProcess() {
		// Relies on CheckServiceProcess having set mServicePackege, and opens the system
		// app-details screen for that package.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + mServicePackege));
		mParent.startActivity(intent);
	}

	// 接続するBluetoothデバイスのアドレスを取得
	private String GetSelectDevice() {
		String read_text = "";
		FileInputStream filein = null;
		try {
			filein = mParent.openFileInput(file_name);
			// The whole file is read in one call sized by available(); a missing file or an IO
			// error returns "", which InitBluetooth treats as no selection.
			byte[] readBytes = new byte[filein.available()];
			filein.read(readBytes);
			read_text = new String(readBytes);
		} catch (FileNotFoundException e1) {
		} catch (IOException e) {
		} finally {
			try { if (filein != null) filein.close(); } catch (IOException e) {}
		}
		return read_text;
	}

	// 接続するBluetoothデバイスのアドレスを保存
	protected static boolean SetSelectDevice(Context context, String mac_address) {
		boolean ret = false;
		FileOutputStream output = null;
		try {
			output = context.openFileOutput(file_name,
					Context.MODE_PRIVATE);
			output.write(mac_address.getBytes());
			ret = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try { if (output != null) output.close(); } catch (IOException e) {}
		}
		return ret;
	}

	// BluetoothServerと接続された時の処理
	public void manageConnectedSocket(BluetoothSocket socket) {
		// Called from ClientThread's thread; it replaces mConnection with a new reader thread on
		// the connected socket.
		mConnection = new ConnectedThread(socket);
		mConnection.start();
	}

	// BluetoothServerと接続するためのプロセス
	private class ClientThread extends Thread {
		private final BluetoothSocket mmSocket;

		public ClientThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;

			try {
				tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			} catch (IOException e) {
			}
			// If creating the socket threw, mmSocket stays null.
			mmSocket = tmp;
		}

		public void run() {
			mAdapter.cancelDiscovery();	// Bluetooth検索終了

			try {
				// This is a blocking connect. On failure it posts code 2 and closes the socket. On
				// success the socket goes to manageConnectedSocket.
				mmSocket.connect();	//Bluetoothサーバへ接続
			} catch (Exception connectException) {
				try {
					// 失敗時接続終了
					Message msg = new Message();
					msg.obj = 2;
					mHandler.sendMessage(msg);
					mmSocket.close();
					return;
				} catch (Exception closeException) {
					return;
				}
			}
			manageConnectedSocket(mmSocket);		// 接続された通信ソケットのデータを管理するクラスに通信ソケットを登録
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	// BluetoothServerでのデータ送受信
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;

		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			Message msg = new Message();
			// Code 1 is posted once the streams exist, which lets the handler enable sending.
			msg.obj = 1;
			mHandler.sendMessage(msg);

			byte[] buffer = new byte[1024];
			// Incoming bytes are read into the buffer and dropped. The loop only detects a closed
			// or broken link, and that ends the thread.
			while (true) {
				try {
					mmInStream.read(buffer);
				} catch (Exception e) {
					if (mFinish == false){
						msg = new Message();	// the first one was handled and recycled
						msg.obj = 3;
						mHandler.sendMessage(msg);
					}
					break;
				}
			}
		}

		// データ送信
		public void write(byte[] bytes) {
			try {
				// An IOException is ignored, so callers get no sign that the write failed.
				mmOutStream.write(bytes);
			} catch (IOException e) {
			}
		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
			}
		}
	}

	// サーボの初期化
	protected void init_servo(boolean init){
		if (MainActivity.mEnable == false)
			return;

		{
		 // Template packet. Index 7 is set from init, the last byte is replaced by calc_checksum,
		 // and InitPosition runs only when init is true.
		 byte msg[] = { (byte) 0xFA, (byte) 0xAF, (byte)0xFF, (byte)0x00, (byte)0x24, (byte)0x01, (byte)0x01, (byte)0x01, (byte)0xDA };
		 if (init == true)
			 msg[7] = 0x01;
		else
			 msg[7] = 0x00;
		calc_checksum(msg);
		mConnection.write(msg);
		if (init == true)
			 mParent.mScreen.InitPosition();
	}
	}

	protected void turn(int id, int degree) {
		if (MainActivity.mEnable == false)
			return;

		// The angle is scaled by 10 and stored low byte first, keeping the low 16 bits. For 90:
		// 900 = 0x0384, so msg[7]=0x84 and msg[8]=0x03. msg[9] receives the checksum.
		degree *= 10;
		byte[] msg = new byte[10];
		msg[0] = (byte) 0xFA;
		msg[1] = (byte) 0xAF;
		msg[2] = (byte) id;
		msg[3] = (byte) 0x00;
		msg[6] = (byte) 0x01;
		msg[4] = (byte) 0x1E;
		msg[5] = (byte) 0x02;
		msg[7] = (byte) (((degree) & 0x00FF));
		msg[8] = (byte) (((degree) & 0xFF00) >> 8);
		calc_checksum(msg);
		mConnection.write(msg);
	}

	protected void train(int id, int status) {
		if (MainActivity.mEnable == false)
			return;

		// Pin characters are the id offset into character codes: id 6 gives '0' and '1'.
		char pin1 = (char) (id + 42);
		char pin2 = (char) (id + 43);
		String msg;

		// For id 6: status 1 sends "PCR01R10", -1 sends "PCR00R11", and any other value sends
		// "PCR00R10".
		if (status == 1) {
			msg = String.format("PCR%c1R%c0", pin1, pin2);
		}
		else if (status == -1) {
			msg = String.format("PCR%c0R%c1", pin1, pin2);
		}
		else {	// 停車
			msg = String.format("PCR%c0R%c0", pin1, pin2);
		}
		mConnection.write(msg.getBytes());
	}

	protected void point(int id, int direction) {
		if (MainActivity.mEnable == false)
			return;

		char pin1 = (char) (id + 42);
		// A direction of 0 is replaced by POINT_CHANGE_TIME and the number is zero-padded to three
		// digits. For id 6: direction 0 gives "PCT0002" and 15 gives "PCT0015".
		String msg = String.format("PCT%c%03d", pin1, direction == 0 ? POINT_CHANGE_TIME : direction);
		mConnection.write(msg.getBytes());
	}


	// チェックサムの算出(XOR)
	private void calc_checksum(byte[] msg) {
		// XORs every byte from index 2 up to, but not including, the last one, then stores the
		// result in the last byte. The two leading bytes are excluded. For an 8-byte packet,
		// indexes 2 to 6 are combined.
		byte sum = 0;
		for (int i = 2; i < (msg.length - 1); i++) {
			sum ^= msg[i];
		}
		msg[msg.length - 1] = sum;
	}

	/**
	 * Writes two packets without checking mEnable. An id of -1 selects the 8-byte first packet;
	 * any other id is written into index 7 of the 9-byte form.
	 */
	protected void change_servoid(int Dynamixel_id)
	{
		byte[] msg;

		if (Dynamixel_id == -1){
			msg = new byte[8];
			msg[0] = (byte)0xFA;
			msg[1] = (byte)0xAF;
			msg[2] = (byte)0xFF;
			msg[3] = (byte)0x10;
			msg[4] = (byte)0xFF;
			msg[5] = (byte)0xFF;
			msg[7] = (byte)0x11;
		}else{
			// マジックアドレスを設定 mini (0xFA, 0xAF, 0xFF, 0x00, 0x04, 0x01, 0x01, 0x02:新ID, チェックサムバイト)
			msg = new byte[9];
			msg[0] = (byte)0xFA;
			msg[1] = (byte)0xAF;
			msg[2] = (byte)0xFF;
			msg[3] = (byte)0x00;
			msg[4] = (byte)0x04;
			msg[5] = (byte)0x01;
			msg[6] = (byte)0x01;
			msg[7] = (byte)0x02;
			msg[8] = (byte)0x07;
			msg[7] = (byte)Dynamixel_id;
		}
		calc_checksum(msg);
		mConnection.write(msg);

		msg = new byte[8];
		msg[0] = (byte)0xFA;
		msg[1] = (byte)0xAF;
		msg[2] = (byte)0x01;
		msg[3] = (byte)0x40;
		msg[4] = (byte)0xFF;
		msg[7] = (byte)0xBE;
		// The second packet carries 0x01 at index 2, or the given id when one was passed.
		if (Dynamixel_id != -1)
			msg[2] = (byte)Dynamixel_id;
		calc_checksum(msg);
		mConnection.write(msg);
	}
}
