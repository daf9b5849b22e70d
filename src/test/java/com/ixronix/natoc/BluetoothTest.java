/*
 * Drives MainActivity over a Bluetooth link whose far end is Robolectric's shadow RFCOMM socket.
 * pairBoard enables the shadow adapter, bonds one device and keeps the socket's output sink, so
 * sent() can read byte for byte what the app wrote. Each test seeds settings with the FlashAir bit
 * clear, starts the app and waits on MainActivity.mEnable for the background connect. It then
 * compares the drained bytes to expected frames or text commands. dropLink writes to the socket's
 * input feeder from a short-lived thread so the app's read later fails.
 */
package com.ixronix.natoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 (Bluetooth), 7, 10, 13 and 15 on the Bluetooth link; the board is Robolectric's socket. */
public class BluetoothTest extends AppHarness {
	private static final int BLUETOOTH = 0x25; // tone and logic low, FlashAir bit clear
	private BluetoothAdapter adapter;
	private BluetoothSocket socket;
	private InputStream board;

	@Before
	public void pairBoard() throws IOException {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		pair("00:11:22:33:44:55");
		// Robolectric hands every device the same socket.
		socket = device("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
		// Everything the app writes to the socket collects here until sent() drains it.
		board = shadowOf(socket).getOutputStreamSink();
	}

	private BluetoothDevice device(String address) {
		// The name is "board " plus the last two address characters:
		// "00:11:22:33:44:55".substring(15) is "55", which is the name the expected toasts
		// contain.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName("board " + address.substring(15));
		return device;
	}

	private void pair(String... addresses) {
		// LinkedHashSet keeps the given order, and the device list shows boards in that order
		// after its FlashAir row. With 55 then 66 bonded, row 2 is board 66. Calling with no
		// addresses bonds nothing.
		Set<BluetoothDevice> devices = new LinkedHashSet<>();
		for (String address : addresses) devices.add(device(address));
		shadowOf(adapter).setBondedDevices(devices);
	}

	private byte[] sent() throws IOException {
		// available() counts every unread byte, so each call returns all writes since the previous
		// call and empties the sink. The length-0 assertions rely on this.
		byte[] bytes = new byte[board.available()];
		board.read(bytes);
		return bytes;
	}

	private static byte[] frame(int... values) {
		byte[] bytes = new byte[values.length];
		// Keeps only the low byte of each int, so 0xFA is stored as (byte) -6, the value the app
		// puts on the wire.
		for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
		return bytes;
	}

	private static byte[] concat(byte[]... parts) {
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			int n = all.length;
			// Grows the array by copy for each part and appends that part, keeping the parts in
			// order.
			all = Arrays.copyOf(all, n + part.length);
			System.arraycopy(part, 0, all, n, part.length);
		}
		return all;
	}

	private MainActivity connect(byte[] params) throws Exception {
		// An empty path means no program file is named.
		save(params, "");
		MainActivity app = start();
		// The link opens on a background thread; mEnable turning true shows it is up.
		waitFor(() -> MainActivity.mEnable);
		return app;
	}

	/** The board's end dies: the app's read fails as on a dropped link. */
	private void dropLink() throws Exception {
		PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		// PipedInputStream remembers the thread that wrote. Once that thread has ended and the
		// pipe is empty, a blocked read fails after about two one-second waits. The join makes
		// sure the byte is in and the thread dead before the test goes on.
		Thread boardThread = new Thread(() -> {
			try {
				feeder.write(0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		boardThread.start();
		boardThread.join();
	}

	@Test
	public void servoBoardIsInitialisedAndDrivenByThePanel() throws Exception {
		MainActivity app = connect(params(BLUETOOTH));
		// The toast carries the name set in device(), tying the message to the bonded board.
		assertEquals("board 55を認識しました", ShadowToast.getTextOfLatestToast());
		// init frame, then train servo 1 to stop (0) and point servo 2 straight (100 = 1000 tenths)
		assertArrayEquals(concat(frame(0xFA, 0xAF, 0xFF, 0x00, 0x24, 0x01, 0x01, 0x01, 0xDA),
				frame(0xFA, 0xAF, 1, 0, 0x1E, 2, 1, 0, 0, 0x1C),
				frame(0xFA, 0xAF, 2, 0, 0x1E, 2, 1, 0xE8, 0x03, 0xF4)), sent());
		tap(app.mScreen, Screen.BUTTON_TRAIN); // forward: -100 degrees = 0xFC18
		assertArrayEquals(frame(0xFA, 0xAF, 1, 0, 0x1E, 2, 1, 0x18, 0xFC, 0xF8), sent());
		// Button 3 has no Screen constant here. Per the expected frame, it sends servo 1 to the
		// opposite angle.
		tap(app.mScreen, 3); // direction: backward, 100 degrees
		assertArrayEquals(frame(0xFA, 0xAF, 1, 0, 0x1E, 2, 1, 0xE8, 0x03, 0xF7), sent());
		tap(app.mScreen, Screen.BUTTON_POINT1); // branch: -100 degrees
		assertArrayEquals(frame(0xFA, 0xAF, 2, 0, 0x1E, 2, 1, 0x18, 0xFC, 0xFB), sent());
		tap(app.mScreen, Screen.BUTTON_POINT2); // no servo for point 2: no button
		assertEquals(0, sent().length);

		controller.pause().stop().destroy(); // servos released, link closed
		assertArrayEquals(frame(0xFA, 0xAF, 0xFF, 0x00, 0x24, 0x01, 0x01, 0x00, 0xDB), sent());
		dropLink();
		Thread.sleep(3000); // the app's read gives up on a dead board after about 2 s
		// Runs whatever the failed read posted. No dialog shows that a link closed by destroy() is
		// not reported as a drop.
		idle();
		assertEquals(null, dialog());
	}

	@Test
	public void arduinoGetsTextCommandsAndNoInit() throws Exception {
		// ARDUINO_BIT makes the app send text commands. The pin bytes below are set so each
		// expected letter can be told apart.
		byte[] params = params(BLUETOOTH | Screen.ARDUINO_BIT);
		params[3] = 23; // train pins A and B
		params[7] = 25; // point 1 pins C and D
		params[10] = 27; // point 2 pins E and F
		MainActivity app = connect(params);
		idle();
		// Unlike the servo board, nothing at all is written on connect.
		assertEquals(0, sent().length);
		tap(app.mScreen, Screen.BUTTON_TRAIN);
		assertEquals("PCRA1RB0", new String(sent()));
		tap(app.mScreen, 3);
		assertEquals("PCRA0RB1", new String(sent()));
		// A train tap after backward stops the train, with both pins low.
		tap(app.mScreen, Screen.BUTTON_TRAIN);
		assertEquals("PCRA0RB0", new String(sent()));
		tap(app.mScreen, Screen.BUTTON_POINT1);
		assertEquals("PCTD002", new String(sent()));
		tap(app.mScreen, Screen.BUTTON_POINT2);
		assertEquals("PCTF002", new String(sent()));
		// Point 2 toggles, so the second tap drives the other pin of its pair.
		tap(app.mScreen, Screen.BUTTON_POINT2);
		assertEquals("PCTE002", new String(sent()));
		controller.pause().stop().destroy(); // no release frame
		assertEquals(0, sent().length);
	}

	@Test
	public void severalDevicesAskAndTheChoiceIsSavedAndConnected() throws Exception {
		// Two bonded boards make the app ask instead of connecting straight away.
		pair("00:11:22:33:44:55", "00:11:22:33:44:66");
		save(params(BLUETOOTH), "");
		MainActivity app = start();
		assertTrue(message().startsWith("Bluetoothデバイスが複数見つかりました"));
		answer(true);
		// Robolectric starts no activity by itself, so the list is built from the recorded intent
		// and its result is handed back with receiveResult.
		Intent list = shadowOf(app).getNextStartedActivityForResult().intent;
		Activity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
		ListView view = devices.findViewById(R.id.listview);
		// Row 0 is the FlashAir entry, so the boards begin at row 1 and row 2 is board 66.
		assertEquals("FlashAir(無線LAN)", view.getItemAtPosition(0));
		shadowOf(view).performItemClick(2);
		Intent result = shadowOf(devices).getResultIntent();
		shadowOf(app).receiveResult(list, shadowOf(devices).getResultCode(), result);
		waitFor(() -> MainActivity.mEnable);
		assertEquals("board 66を認識しました", ShadowToast.getTextOfLatestToast());
		// The chosen address is kept in device.txt in the app's files.
		assertEquals("00:11:22:33:44:66", new String(java.nio.file.Files.readAllBytes(
				new java.io.File(app.getFilesDir(), "device.txt").toPath())));
	}

	/** Opens the device list from the menu, picks a row and hands the choice back. */
	private void choose(MainActivity app, int row) {
		// Calls the menu handler directly with a RoboMenuItem carrying the device id, skipping the
		// menu UI.
		app.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.device));
		Intent list = shadowOf(app).getNextStartedActivityForResult().intent;
		Activity devices = Robolectric.buildActivity(DeviceListActivity.class, list).setup().get();
		shadowOf((ListView) devices.findViewById(R.id.listview)).performItemClick(row);
		shadowOf(app).receiveResult(list, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
	}

	@Test
	public void flashAirRowSwitchesTheLink() throws Exception {
		MainActivity app = connect(params(BLUETOOTH));
		choose(app, 0);
		// Row 0 hands the link back to the card, which then gets the same single value 31 as on a
		// first FlashAir start.
		waitFor(() -> card.received.equals(Arrays.asList(31)));
		assertTrue(app.mScreen.mEnableFlashAir);
	}

	@Test
	public void boardChosenOnFlashAirIsSavedAndConnectedOnce() throws Exception {
		pair("00:11:22:33:44:55", "00:11:22:33:44:66");
		// With no saved settings, the app starts on FlashAir and shows the disclaimer first.
		MainActivity app = start();
		answer(true); // the disclaimer: the FlashAir link opens
		waitFor(() -> MainActivity.mEnable);
		// Cleared so the count below holds only toasts from this choice.
		ShadowToast.reset();
		choose(app, 2);
		tap(app.mScreen, Screen.BUTTON_TRAIN); // before the socket connects: nothing is sent
		waitFor(() -> MainActivity.mEnable);
		Thread.sleep(200); // a second connection would come now
		idle();
		// A single toast shows the board was connected once.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("board 66を認識しました", ShadowToast.getTextOfLatestToast());
		assertEquals("00:11:22:33:44:66", new String(java.nio.file.Files.readAllBytes(
				new java.io.File(app.getFilesDir(), "device.txt").toPath())));
		byte[] init = frame(0xFA, 0xAF, 0xFF, 0x00, 0x24, 0x01, 0x01, 0x01, 0xDA);
		// sent() drains everything, but only the init frame's length is compared. The next read
		// must then be empty, so nothing was written afterwards.
		assertArrayEquals(init, Arrays.copyOf(sent(), init.length));
		assertEquals(0, sent().length);
	}

	@Test
	public void boardChosenAfterARestartIsANewLink() throws Exception {
		MainActivity app = start();
		answer(true); // the disclaimer: the FlashAir link opens
		choose(app, 1);
		waitFor(() -> MainActivity.mEnable);
		choose(app, 0); // back to the card, then quit
		controller.pause().stop().destroy();
		ShadowBluetoothDevice.reset(); // the board takes a new connection
		// The field is replaced so dropLink feeds the new connection rather than the old socket.
		socket = device("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID());
		app = start();
		waitFor(() -> MainActivity.mEnable);
		choose(app, 1);
		waitFor(() -> MainActivity.mEnable);
		// The drop on the new link must still raise the dialog, showing the restarted app reads
		// the new socket.
		dropLink();
		waitFor(() -> dialog() != null && message().startsWith("Bluetoothデバイスが切断されました"));
	}

	@Test
	public void noPairedDeviceEndsTheApp() throws Exception {
		// No arguments: the bonded set is empty.
		pair();
		save(params(BLUETOOTH), "");
		MainActivity app = start();
		assertTrue(message().startsWith("Bluetoothデバイスが見つかりません"));
		answer(true);
		assertTrue(app.isFinishing());
	}

	@Test
	public void adapterOffAsksToEnable() throws Exception {
		// Overrides the enabled adapter set up by pairBoard.
		shadowOf(adapter).setEnabled(false);
		save(params(BLUETOOTH), "");
		start();
		assertEquals("Bluetoothの使用を許可されていません。許可しますか?", message());
		answer(false);
		// Refusing leads to a second message instead of ending the app.
		assertEquals("Bluetooth機能は使えません", message());

		controller.pause().stop().destroy();
		// Cleared as startHost does, because the second start in this test runs in the same
		// process with the statics still set.
		MainActivity.mBluetooth = null;
		start();
		answer(true);
		// The yes answer turns the shadow adapter on, and the connect then goes ahead.
		assertTrue(adapter.isEnabled());
		waitFor(() -> MainActivity.mEnable);
	}

	@Test
	public void connectFailureIsReported() throws Exception {
		// With the socket closed, the app's connect attempt fails.
		socket.close(); // the board does not answer
		save(params(BLUETOOTH), "");
		start();
		waitFor(() -> dialog() != null && message().startsWith("Bluetoothデバイスとの接続ができません"));
		// mEnable stays false after a failed connect.
		assertEquals(false, MainActivity.mEnable);
	}

	@Test
	public void droppedLinkIsReported() throws Exception {
		connect(params(BLUETOOTH));
		dropLink();
		waitFor(() -> dialog() != null && message().startsWith("Bluetoothデバイスが切断されました"));
		assertEquals(false, MainActivity.mEnable);
	}

	@Test
	public void sharingServiceOffersTheSettingsPage() throws Exception {
		// A running PBAP service from the Bluetooth package is what makes the app warn before
		// connecting.
		ActivityManager.RunningServiceInfo pbap = new ActivityManager.RunningServiceInfo();
		pbap.service = new ComponentName("com.android.bluetooth", "com.android.bluetooth.pbap.BluetoothPbapService");
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(pbap));
		save(params(BLUETOOTH), "");
		MainActivity app = start();
		assertTrue(message().startsWith("Bluetooth共有プロセスが立ち上がっています"));
		answer(true);
		// The yes answer opens the app details page of the com.android.bluetooth package.
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.android.bluetooth", settings.getDataString());
	}

	@Test
	public void servoIdChangeIsCheckedAskedAndSent() throws Exception {
		MainActivity app = connect(params(BLUETOOTH));
		// Drains the connect frames so only the ID-change frames are read below.
		sent();
		// Started with no intent. Its enabled change button shows it still reaches the link the
		// earlier start opened.
		Activity param = Robolectric.buildActivity(DefineParamActivity.class).setup().get();
		Button change = param.findViewById(R.id.buttonTrain);
		assertTrue(change.isEnabled());
		EditText id = param.findViewById(R.id.editTrain);
		// 17 is out of range and gives only a toast. 5 passes and leads to a confirm dialog.
		id.setText("17");
		change.performClick();
		assertEquals("サーボIDの範囲が違っています", ShadowToast.getTextOfLatestToast());
		id.setText("5");
		change.performClick();
		idle();
		assertTrue(message().startsWith("車両以外のサーボの接続を外してください"));
		answer(true);
		// The two frames appear only after the yes answer, in this order.
		assertArrayEquals(concat(frame(0xFA, 0xAF, 0xFF, 0x00, 0x04, 0x01, 0x01, 5, 0xFE),
				frame(0xFA, 0xAF, 5, 0x40, 0xFF, 0, 0, 0xBA)), sent());
	}
}
