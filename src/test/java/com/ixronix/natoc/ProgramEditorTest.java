/*
 * Tests the program editor by writing a comma-separated program file, naming it in the saved
 * settings, and opening DefineProgramActivity from MainActivity's menu with the recorded intent.
 * As the expected files show, the first number is the loop flag and each row follows as three
 * numbers. Helpers pick list rows, fill the form through the radio buttons and two parameter
 * fields, and press buttons, idling after each. okAndReturn hands the editor's result back so
 * MainActivity reloads the program into mScreen. Other tests check refused values, row moves and
 * renumbering, a failed save, and that cancelling leaves the file unchanged.
 */
package com.ixronix.natoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

/** Job 11: the program editor, from MainActivity's menu to the reloaded program. */
public class ProgramEditorTest extends AppHarness {
	/**
	 * Indexed by command code: command(code, ...) clicks RADIOS[code], so code 0 is radio1 and
	 * code 7 is radio8.
	 */
	private static final int[] RADIOS = {R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4,
			R.id.radio5, R.id.radio6, R.id.radio7, R.id.radio8};
	private MainActivity app;
	private File file;
	private Intent request;
	private Activity editor;
	private ListView list;

	private void open(String program) throws Exception {
		file = new File(tmp.getRoot(), "program.dat");
		Files.write(file.toPath(), program.getBytes());
		// The path argument names the program file so MainActivity loads it at start.
		save(params(45), file.getPath());
		app = start();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.program));
		request = shadowOf(app).getNextStartedActivityForResult().intent;
		editor = Robolectric.buildActivity(DefineProgramActivity.class, request).setup().get();
		list = editor.findViewById(R.id.listView2);
	}

	private String row(int i) {
		return (String) list.getItemAtPosition(i);
	}

	private void pick(int i) {
		shadowOf(list).performItemClick(i);
	}

	/**
	 * Choosing a radio relabels and may hide the fields, so the texts are set after the click.
	 */
	private void command(int code, String p1, String p2) {
		editor.findViewById(RADIOS[code]).performClick();
		((EditText) editor.findViewById(R.id.editParam1)).setText(p1);
		((EditText) editor.findViewById(R.id.editParam2)).setText(p2);
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	private String file() throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private void okAndReturn() {
		click(R.id.buttonOK);
		// Delivers the result by hand; MainActivity then reads the saved file into mScreen.
		shadowOf(app).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void programIsEditedSavedAndReloaded() throws Exception {
		// Loop flag 1, then rows (1,2,0) and (3,1,500).
		open("1,1,2,0,3,1,500,");
		assertEquals(2, list.getCount());
		assertEquals("1 前進 2,0", row(0));
		pick(1);
		assertTrue(((RadioButton) editor.findViewById(R.id.radio4)).isChecked());
		assertEquals("秒数", text(R.id.textParam1));
		assertEquals("500", text(R.id.editParam2));
		command(5, "2", "3"); // point branch, point 2 at area 3
		assertEquals("ﾎﾟｲﾝﾄ番号", text(R.id.textParam1));
		assertFalse(((RadioButton) editor.findViewById(R.id.radio4)).isChecked());
		// Add appends the form as row 3.
		click(R.id.buttonAdd);
		assertEquals("3 P分岐 2,3", row(2));
		command(6, "4", "1");
		pick(0); // the form goes into row 3 before the choice moves
		assertEquals("3 ｻｳﾝﾄﾞ 4,1", row(2));
		((CheckBox) editor.findViewById(R.id.checkLoop)).performClick();
		okAndReturn();
		// Unchecking the loop box sets the leading flag to 0. Row 3 is saved as 6,4,1.
		assertEquals("0,1,2,0,3,1,500,6,4,1,", file());
		// One entry per row, reloaded from the file.
		assertArrayEquals(new int[] {1, 3, 6}, app.mScreen.mCommand);
		assertArrayEquals(new int[] {2, 1, 4}, app.mScreen.mParam1);
		assertFalse(app.mScreen.mLoopProgram);
	}

	@Test
	public void rowAddedBeforeAnyCommandIsAStop() throws Exception {
		open("1,1,2,0,");
		// With nothing chosen in the form, Add uses code 0 with both parameters 0.
		click(R.id.buttonAdd);
		assertEquals("2 停止 0,0", row(1));
		okAndReturn();
		assertEquals("1,1,2,0,0,0,0,", file());
		assertArrayEquals(new int[] {1, 0}, app.mScreen.mCommand);
	}

	private void refused(int code, String p1, String p2, String message) {
		command(code, p1, p2);
		click(R.id.buttonAdd);
		// The failing case is named in the assertion message.
		assertEquals(code + " " + p1 + "," + p2, message, message());
		// Only the file's single row remains, so nothing was added.
		assertEquals(1, list.getCount());
	}

	@Test
	public void formValuesAreChecked() throws Exception {
		open("1,0,0,0,");
		refused(1, "-1", "0", "パラメータにマイナスは指定できません");
		refused(4, "3", "0", "ポイント番号の値が間違っています");
		refused(2, "1", "5", "エリアの指定が間違っています");
		refused(3, "0", "0", "タイマーの指定が間違っています");
		refused(3, "1", "1000", "タイマーの指定が間違っています");
		refused(6, "1", "3", "繰返しの指定が間違っています\n0:1回再生,1:繰返し再生");
		refused(7, "0", "", "センサー番号の値が間違っています");
		refused(7, "2", "", "センサー番号の値が間違っています"); // one hole
		// Code 7 takes one parameter, so the second field is hidden.
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.editParam2).getVisibility());
		command(0, "", "");
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.editParam1).getVisibility());
		command(6, "0", "2"); // sound 0 stops: no repeat
		click(R.id.buttonAdd);
		assertEquals("2 ｻｳﾝﾄﾞ 0,0", row(1));
	}

	@Test
	public void refusedAddLeavesNoRowToMove() throws Exception {
		// Row 1 is picked so a kept selection would leave the move buttons enabled.
		open("1,1,1,0,2,2,0,");
		pick(1);
		command(6, "5", "3");
		click(R.id.buttonAdd);
		assertEquals("繰返しの指定が間違っています\n0:1回再生,1:繰返し再生", message());
		// After the refusal no row stays chosen, so all four row buttons are off.
		for (int id : new int[] {R.id.buttonDelete, R.id.buttonUp, R.id.buttonDown, R.id.buttonInsert})
			assertFalse(editor.findViewById(id).isEnabled());
	}

	@Test
	public void rowsMoveAndStayNumbered() throws Exception {
		// Codes 1, 2 and 3 make each row easy to follow by its first value.
		open("1,1,1,0,2,2,0,3,3,0,");
		View delete = editor.findViewById(R.id.buttonDelete), up = editor.findViewById(R.id.buttonUp),
				down = editor.findViewById(R.id.buttonDown), insert = editor.findViewById(R.id.buttonInsert);
		// No row is chosen yet, so every row button is disabled.
		assertFalse(delete.isEnabled() || up.isEnabled() || down.isEnabled() || insert.isEnabled());
		pick(0);
		assertTrue(delete.isEnabled() && down.isEnabled() && insert.isEnabled());
		// Row 0 cannot move up; the last row, picked below, cannot move down.
		assertFalse(up.isEnabled());
		click(R.id.buttonDown);
		assertEquals("1 後進 2,0", row(0));
		assertEquals("2 前進 1,0", row(1));
		click(R.id.buttonUp);
		assertEquals("1 前進 1,0", row(0));
		pick(2);
		assertFalse(down.isEnabled());
		command(0, "", "");
		// Insert places the form before the chosen row, pushing the timer row to number 4.
		click(R.id.buttonInsert);
		assertEquals("3 停止 0,0", row(2));
		assertEquals("4 タイマー 3,0", row(3));
		// The row removed is the inserted stop, so the timer row goes back to number 3.
		click(R.id.buttonDelete);
		assertEquals("選択されてる項目を削除しますか?", message());
		answer(true);
		assertEquals(3, list.getCount());
		assertEquals("3 タイマー 3,0", row(2));
	}

	@Test
	public void failedSaveIsReportedAndTheEditorStays() throws Exception {
		open("1,1,1,0,");
		file.delete();
		file.mkdir(); // the program file cannot be written
		click(R.id.buttonOK);
		assertEquals("プログラムの保存に失敗しました。", message());
		// A failed write keeps the editor open so the edits are not lost.
		assertFalse(editor.isFinishing());
	}

	@Test
	public void cancelAndBackAskAndKeepTheFile() throws Exception {
		open("1,1,1,0,");
		// A change is made first so cancelling has something to discard.
		click(R.id.buttonAdd);
		cancelAndBackAsk(editor);
		assertEquals("1,1,1,0,", file());
	}
}
