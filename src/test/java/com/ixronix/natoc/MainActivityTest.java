/*
 * Covers the first start on FlashAir. With no saved settings, MainActivity shows a disclaimer and
 * sends nothing until it is accepted. It then reaches the card and leaves its settings file, so a
 * later start skips the dialog. Refusing ends the app with no file, a stopped card yields the
 * connection message, and Back asks before ending. The last test seeds FlashAir settings and
 * checks the exact values the card receives as panel buttons are tapped.
 */
package com.ixronix.natoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 14 and 15: start, disclaimer, FlashAir link, its failure, quit. */
public class MainActivityTest extends AppHarness {
	@Test
	public void disclaimerAcceptedOpensFlashAirAndIsSkippedOnceSaved() throws Exception {
		MainActivity app = start();
		assertTrue(message().startsWith("本アプリケーションを使用する事によって"));
		// Nothing reaches the card while the disclaimer waits.
		assertTrue(card.received.isEmpty());
		answer(true);
		waitFor(() -> "FlashAirを認識しました".equals(ShadowToast.getTextOfLatestToast()));
		// logic low by default: every output high is the idle state
		assertEquals(Arrays.asList(31), card.received);
		controller.pause().stop().destroy();
		// The accepted run leaves the settings file, which is what lets the next start skip the
		// disclaimer.
		assertTrue(new File(app.getFilesDir(), MainActivity.file_name).exists());

		// Reset so dialog() is null unless this second start shows one.
		ShadowAlertDialog.reset();
		card.received.clear();
		start();
		assertEquals(null, dialog());
		// The second start connects on its own and sends one value again.
		waitFor(() -> card.received.size() == 1);
	}

	@Test
	public void disclaimerRefusedEndsTheApp() throws Exception {
		MainActivity app = start();
		answer(false);
		assertTrue(app.isFinishing());
		controller.pause().stop().destroy();
		assertFalse(new File(app.getFilesDir(), MainActivity.file_name).exists());
	}

	@Test
	public void cardWithoutAnswerGivesTheMessage() throws Exception {
		// Stopped before start, so the request made after acceptance gets no answer.
		card.stop();
		start();
		answer(true);
		waitFor(() -> message().startsWith("Flash Airと接続できません"));
	}

	@Test
	public void backAsksBeforeEnding() throws Exception {
		MainActivity app = start();
		answer(true);
		app.onBackPressed();
		idle();
		assertEquals("終了しますか?", message());
		answer(false);
		assertFalse(app.isFinishing());
		app.onBackPressed();
		idle();
		answer(true);
		assertTrue(app.isFinishing());
	}

	@Test
	public void panelDrivesTheCardInLogicHigh() throws Exception {
		// A saved file means no disclaimer, so the taps go straight to the panel.
		byte[] params = params(Screen.FLASHAIR_BIT);
		params[10] = 5; // point 2 in use
		save(params, "");
		MainActivity app = start();
		tap(app.mScreen, Screen.BUTTON_TRAIN); // forward
		tap(app.mScreen, 3); // backward
		tap(app.mScreen, Screen.BUTTON_POINT1); // branch pulse, then the train bits alone
		tap(app.mScreen, Screen.BUTTON_POINT2);
		tap(app.mScreen, Screen.BUTTON_POINT2); // straight again
		tap(app.mScreen, Screen.BUTTON_TRAIN); // stop
		// The first 0 is the start's idle value in logic high. Then come forward 2 and backward 4,
		// each point tap as a pulse (20, 21, 13) followed by 4 for the train bits alone, and stop
		// 0.
		waitFor(() -> card.received.equals(Arrays.asList(0, 2, 4, 20, 4, 21, 4, 13, 4, 0)));
	}
}
