/*
 * Opens DefineParamActivity from MainActivity, either after accepting the FlashAir disclaimer or
 * with seeded Bluetooth settings. It types values and reads the saved settings file to check range
 * checks, flag bits and the per-servo fields. The result goes back through receiveResult so
 * mScreen and the orientation can be checked against the new values. Other tests open each menu
 * screen through the panel's popup, run the image download against files placed in the temporary
 * folder, and load the help WebView.
 */
package com.ixronix.natoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 6, 8, 9 and 12: options menu, parameters screen, firmware download, help. */
public class SettingsTest extends AppHarness {
	private Activity screen;
	private Intent request;

	/** Opens the parameters screen from MainActivity with the FlashAir (default) or Bluetooth settings. */
	private MainActivity openParams(boolean bluetooth) throws Exception {
		// Bluetooth settings must be saved before start. The FlashAir route instead answers the
		// first-start disclaimer.
		if (bluetooth) save(params(0x25), "");
		MainActivity app = start();
		if (!bluetooth) answer(true);
		// Calls the menu action directly rather than through the popup.
		app.defineParam();
		request = shadowOf(app).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(DefineParamActivity.class, request).setup().get();
		return app;
	}

	private void returnTo(MainActivity app) {
		shadowOf(app).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private EditText edit(int id) {
		return screen.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private byte[] saved() throws Exception {
		// Reads the file that save() writes. It exists only once an OK click has passed every
		// check.
		return Files.readAllBytes(new File(screen.getFilesDir(), MainActivity.file_name).toPath());
	}

	@Test
	public void optionsMenuStartsEachScreen() throws Exception {
		ShadowViewConfiguration.setHasPermanentMenuKey(false); // a current phone: no menu key
		MainActivity app = start();
		answer(true);
		Class<?>[] screens = {DeviceListActivity.class, DefineParamActivity.class,
				DefineProgramActivity.class, HelpInfoActivity.class};
		for (int i = 0; i < 4; i++) {
			tap(app.mScreen, 0); // the panel's parameter button
			idle();
			ListView menu = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
			assertEquals(4, menu.getCount());
			shadowOf(menu).performItemClick(i);
			ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			// Request codes run 1 to 4 in menu order.
			assertEquals(i + 1, started.requestCode);
		}
	}

	@Test
	public void flashAirParametersAreCheckedSavedAndApplied() throws Exception {
		MainActivity app = openParams(false);
		// The form opens on the default settings, with sensitivity 32.
		assertEquals("32", text(R.id.editSensibity));
		assertEquals("通電時間", text(R.id.textStop));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.checkPoint2).getVisibility());
		// FlashAir mode hides the servo radio group.
		assertFalse(screen.findViewById(R.id.radioGroup1).isShown());

		edit(R.id.editRange).setText("65");
		click(R.id.buttonOK);
		// 65 is out of range for this field. Only a toast appears and nothing is written.
		assertEquals("設定値の範囲が違っています", ShadowToast.getTextOfLatestToast());
		edit(R.id.editRange).setText("");
		// An empty field is refused too, and the screen stays open.
		click(R.id.buttonOK);
		assertFalse(screen.isFinishing());
		assertFalse(new File(screen.getFilesDir(), MainActivity.file_name).exists());

		File program = new File(tmp.getRoot(), "other.dat");
		Files.write(program.toPath(), "0,0,0,0,".getBytes());
		edit(R.id.editRange).setText("20");
		edit(R.id.editSensibity).setText("200");
		edit(R.id.editCount).setText("2");
		edit(R.id.editPath).setText(program.getPath());
		((CheckBox) screen.findViewById(R.id.checkPortrait)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.checkPoint2)).setChecked(true);
		click(R.id.buttonOK);
		assertTrue(screen.isFinishing());
		byte[] saved = saved();
		// Byte 0 gathers the flag bits for the chosen options.
		assertEquals(0x10 | 0x20 | 0x08 | 0x04, saved[0]);
		// Byte 1 is the sensitivity as unsigned: 200 reads back as -56 in a signed byte, hence the
		// & 0xff.
		assertEquals(200, saved[1] & 0xff);
		assertEquals(5, saved[10]); // point 2 in use
		// The path follows the 32-byte block, as save() lays it out.
		assertEquals(program.getPath(), new String(saved, 32, saved.length - 32));

		returnTo(app);
		// mSensibility cannot be reached from the test, so it is read by reflection.
		assertEquals(200, (int) ReflectionHelpers.<Integer>getField(app.mScreen, "mSensibility"));
		assertEquals(2, app.mScreen.mHoleCount);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
		// The portrait choice also changes the capture width the screen uses.
		assertEquals(480, app.mScreen.capture_width);
		// The new path's program "0,0,0,0," is loaded: loop flag 0 and one stop row.
		assertArrayEquals(new int[] {0}, app.mScreen.mCommand);
	}

	private void rejects(int id, String value) {
		String before = edit(id).getText().toString();
		edit(id).setText(value);
		// Reset so the toast checked below comes from this click only.
		ShadowToast.reset();
		click(R.id.buttonOK);
		assertEquals(value, "設定値の範囲が違っています", ShadowToast.getTextOfLatestToast());
		// Restored so one bad field does not carry into the next check.
		edit(id).setText(before);
	}

	@Test
	public void rangesAreCheckedAsTheModeSays() throws Exception {
		openParams(false);
		rejects(R.id.editSensibity, "0");
		rejects(R.id.editSensibity, "256");
		rejects(R.id.editRange, "1");
		rejects(R.id.editCount, "5");
		rejects(R.id.editStop, "101"); // FlashAir: time up to 100
		rejects(R.id.editStop, "-1");
		// None of the refused values wrote the file.
		assertFalse(new File(screen.getFilesDir(), MainActivity.file_name).exists());
		edit(R.id.editStop).setText("100");
		click(R.id.buttonOK);
		// 100, the upper bound in FlashAir mode, is accepted and stored in byte 4.
		assertEquals(100, saved()[4]);
	}

	@Test
	public void bluetoothFormSwapsServosAndRelabelsForArduino() throws Exception {
		openParams(true);
		assertTrue(screen.findViewById(R.id.radioGroup1).isShown());
		assertEquals("サーボID", text(R.id.textTrain));
		assertEquals("停止角度", text(R.id.textStop));
		assertEquals("-100", text(R.id.editForward));
		rejects(R.id.editStop, "-128"); // servo angles: -127..127
		rejects(R.id.editForward, "128");

		click(R.id.radio2); // point 1
		assertEquals("2", text(R.id.editTrain));
		assertEquals("100", text(R.id.editForward));
		assertEquals("直進", text(R.id.textForward));
		// In servo mode the stop field is disabled for point 1.
		assertFalse(edit(R.id.editStop).isEnabled());
		edit(R.id.editBackward).setText("-200");
		click(R.id.radio3); // refused: point 1 keeps the form
		assertTrue(((RadioButton) screen.findViewById(R.id.radio2)).isChecked());
		// The refused switch keeps -200 in the form so it can be corrected.
		assertEquals("-200", text(R.id.editBackward));
		edit(R.id.editBackward).setText("-90");
		// Back on the train servo its own values return, so each servo keeps separate fields.
		click(R.id.radio1);
		assertEquals("-100", text(R.id.editForward));
		assertEquals("前進", text(R.id.textForward));

		((CheckBox) screen.findViewById(R.id.checkArduino)).setChecked(true);
		assertEquals("ピン番号", text(R.id.textTrain));
		assertEquals("通電時間", text(R.id.textStop));
		// Arduino mode relabels the fields and disables the train's stop and forward values.
		assertFalse(edit(R.id.editStop).isEnabled());
		assertFalse(edit(R.id.editForward).isEnabled());
		rejects(R.id.editStop, "11"); // Arduino train: 0..10
		// For point 1 in Arduino mode the stop field is enabled again, with a wider range.
		click(R.id.radio2);
		assertTrue(edit(R.id.editStop).isEnabled());
		rejects(R.id.editStop, "128"); // Arduino point: 0..127
		edit(R.id.editStop).setText("127");
		click(R.id.buttonOK);
		byte[] saved = saved();
		// Arduino adds its flag bit. The -90 typed as point 1's backward value lands in byte 9.
		assertEquals(0x20 | 0x40 | 0x04, saved[0]);
		assertEquals(127, saved[4]);
		assertEquals(-90, saved[9]);
	}

	@Test
	public void resetAndCancelAskFirst() throws Exception {
		openParams(false);
		edit(R.id.editSensibity).setText("99");
		// Reset asks first; the yes answer restores the default values in the form.
		click(R.id.buttonReset);
		assertEquals("標準の値に戻しますか?", message());
		answer(true);
		assertEquals("32", text(R.id.editSensibity));
		cancelAndBackAsk(screen);
		// Cancelled: the result code is RESULT_CANCELED and the settings file stays absent.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertFalse(new File(screen.getFilesDir(), MainActivity.file_name).exists());
	}

	@Test
	public void firmwareIsFetchedAndSavedOrFailureReported() throws Exception {
		openParams(true);
		// No image.hex is in the temporary folder yet, so the first download reports failure.
		click(R.id.buttonDownload);
		assertTrue(message().startsWith("ファーム用のmicroSDカードを本機にセットしてください"));
		answer(true);
		waitFor(() -> message().startsWith("ファームウェアの取得に失敗しました"));

		// With image.hex present, the second download copies it byte for byte to external storage.
		Files.write(new File(tmp.getRoot(), "image.hex").toPath(), ":00000001FF\n".getBytes());
		click(R.id.buttonDownload);
		answer(true);
		waitFor(() -> message().startsWith("ファームウェアをmicroSDカードに保存しました"));
		File saved = new File(Environment.getExternalStorageDirectory(), "image.hex");
		assertEquals(":00000001FF\n", new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void helpPageOpensInTheWebView() throws Exception {
		Activity help = Robolectric.buildActivity(HelpInfoActivity.class).setup().get();
		WebView web = help.findViewById(R.id.webview_id);
		// setup() alone loads the page, and no result code is set.
		assertEquals("http://help.example/android/index.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(help).getResultCode());
	}
}
