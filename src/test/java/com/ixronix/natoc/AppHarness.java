/*
 * Sets up each test with MainActivity's static link fields cleared and a fresh HttpStandIn as the
 * card over a per-test folder. It then gives subclasses helpers to launch MainActivity, drain the
 * main looper, poll for background results, read and answer the latest AlertDialog, seed the
 * settings file and tap the panel. Tests call save() before start(), so the activity reads the
 * seeded file on creation. Dialogs and handler posts only appear once the main looper runs, so
 * every UI action is followed by idle() or waitFor().
 */
package com.ixronix.natoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HttpStandIn;

/** Starts MainActivity as the host does, with the HTTP stand-in as the FlashAir card. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	/**
	 * Per-test directory, deleted after each test. Its root is handed to HttpStandIn, and
	 * subclasses write program and image files into it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	protected HttpStandIn card;
	protected ActivityController<MainActivity> controller;

	@Before
	public void startHost() throws IOException {
		// A new process starts with these static links empty.
		MainActivity.mFlashAir = null;
		MainActivity.mBluetooth = null;
		MainActivity.mEnable = false;
		// Created before any start(), so the activity's first FlashAir request already reaches it.
		// Tests read card.received to see what the app sent.
		card = new HttpStandIn(tmp.getRoot(), 0).useAsProxy();
	}

	@After
	public void stopHost() {
		// Runs after every test, including a failed one, so no card outlives the test that made
		// it.
		card.stop();
	}

	protected MainActivity start() {
		// setup() drives create, start and resume. The idle() after it runs the posts those made,
		// such as the first dialog.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	protected static void idle() {
		// The paused Robolectric looper runs nothing on its own. This drains every task due now,
		// including dialog shows and the work that clicks post.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as background work finishes. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Allows at most 250 rounds of 20 ms, about 5 s, before the final assertion fails. The
		// sleep gives the app's own threads time to progress between drains.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static AlertDialog dialog() {
		// Null when no AlertDialog was shown since the last ShadowAlertDialog.reset. Tests use
		// that to prove no dialog appeared.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message() {
		// A null message comes back as the text "null" through String.valueOf rather than
		// throwing.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	protected static void answer(boolean yes) {
		// The idle after the click lets the button handler's follow-up work run before the caller
		// asserts.
		dialog().getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Cancel asks and いいえ keeps the screen; Back asks too and はい ends it. */
	protected static void cancelAndBackAsk(Activity screen) {
		screen.findViewById(R.id.buttonCancel).performClick();
		idle();
		assertEquals("今回の変更が全てキャンセルされます。終了しますか?", message());
		answer(false);
		assertFalse(screen.isFinishing());
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		answer(true);
		assertTrue(screen.isFinishing());
	}

	/** The settings block that Screen writes on a first start, flags and servos as given. */
	protected static byte[] params(int flags) {
		// 32 bytes, so the path that save() appends starts at offset 32, as SettingsTest reads it
		// back. Only byte 0 is taken from the argument; tests change other single indexes after
		// the call.
		return new byte[] {(byte) flags, 32, 32, 1, 0, -100, 100, 2, 100, -100, 0, -100, 100, 1,
				1, 64, 0, (byte) 240, 1, 64, 0, (byte) 240, 1, 64, 0, (byte) 240, 1, 64, 0, (byte) 240, 0, 0};
	}

	protected static void save(byte[] params, String path) throws IOException {
		// Mode 0 is private and overwrites any earlier content. This is the same file MainActivity
		// reads when it starts.
		try (FileOutputStream out = org.robolectric.RuntimeEnvironment.getApplication()
				.openFileOutput(MainActivity.file_name, 0)) {
			out.write(params);
			// The path follows the block directly with no length or terminator. An empty path
			// leaves just the 32-byte block.
			out.write(path.getBytes());
		}
	}

	/** Presses and releases panel button i (Screen.BUTTON_*), landscape layout. */
	protected static void tap(Screen screen, int button) {
		// Button 1 uses pos[2] and pos[3] = (116, 131), so the touch lands at x = 640 + 116 ×
		// 720/540 ≈ 794.7 and y = 131 × 720/540 ≈ 174.7. The table covers six buttons, 0 to 5.
		float ratio = 720f / 540f;
		float[] pos = {44f, 44f, 116f, 131f, 98f, 222f, 98f, 313f, 98f, 402f, 98f, 490f};
		touch(screen, MotionEvent.ACTION_DOWN, 640 + pos[button * 2] * ratio, pos[button * 2 + 1] * ratio);
		touch(screen, MotionEvent.ACTION_UP, 640 + pos[button * 2] * ratio, pos[button * 2 + 1] * ratio);
	}

	protected static void touch(Screen screen, int action, float x, float y) {
		// A down then an up at the same point makes one tap. recycle() returns each event to the
		// pool once it is dispatched.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		screen.dispatchTouchEvent(e);
		e.recycle();
	}
}
