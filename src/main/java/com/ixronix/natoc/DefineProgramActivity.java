package com.ixronix.natoc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Edits the program held in MainActivity.mSScreen. Each list row is text of the form "N name
 * p1,p2", for example "3 タイマー 5,200". The rows are parsed back by their spaces and comma, and OK
 * writes them to mProgramPath.
 */
public class DefineProgramActivity extends Activity {
	static public String EXTRA_DEFINE_PLACE = "define_place";
	private ArrayAdapter<String> adapter;
	/**
	 * The array index is the command code kept in mCommand and written by saveProgram. Its order
	 * must match radio_id, since radio button i is labelled with command_name[i].
	 */
	String[] command_name = {"停止", "前進", "後進", "タイマー", "P直進", "P分岐", "ｻｳﾝﾄﾞ", "センサー" };
	int [] radio_id = { R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4, R.id.radio5, R.id.radio6, R.id.radio7, R.id.radio8, };
	/**
	 * -1 means no row is selected. updateList then appends instead of inserting or replacing.
	 */
	private int list_no = -1;
	private int mCurrentButton = -1;
	/**
	 * Guards ChangeRadio against re-entry. Its own setChecked calls fire the group listeners
	 * again.
	 */
	private boolean mDisableChange = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_define_program);
		// The selected row is drawn gray. Other rows are reset to white because recycled views
		// keep their old background.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				if(position == list_no){
					view.setBackgroundColor(Color.GRAY);
				}else{
					view.setBackgroundColor(Color.WHITE);
				}
				return view;
			}
		};
		int i;
		for (i = 0; i < MainActivity.mSScreen.mCommand.length; i++) {
			adapter.add(i + 1 + " " + command_name[MainActivity.mSScreen.mCommand[i]] + " " + MainActivity.mSScreen.mParam1[i] + "," + MainActivity.mSScreen.mParam2[i]);
		}
		ListView listView = findViewById(R.id.listView2);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With a row already selected, the form is first written back into that row before
				// the selection moves. Otherwise the same text is removed and re-inserted only to
				// raise a data change, so the gray highlight gets redrawn.
				if (list_no != -1) {
					updateList(false);
				} else {
					String text = adapter.getItem(position);
					adapter.remove(text);
					adapter.insert(text, position);
				}
				list_no = position;
				setListValue();
				findViewById(R.id.buttonOK).setEnabled(true);
				updateButtons();
			}
		});

		Button button = findViewById(R.id.buttonInsert);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateList(true);
			}
		});

		button = findViewById(R.id.buttonAdd);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the selection makes updateList append at the end rather than insert
				// before a row. A refused row leaves no row chosen, so the buttons follow.
				list_no = -1;
				if (!updateList(true)) updateButtons();
			}
		});

		button = findViewById(R.id.buttonOK);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current row is committed only when a row is selected and at least one
				// parameter field has text.
				if (list_no != -1 && (((EditText) findViewById(R.id.editParam1)).getText().toString().length() > 0
						|| ((EditText) findViewById(R.id.editParam2)).getText().toString().length() > 0)) {
					updateList(false);
				}
				if (!saveProgram()) return;
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		button = findViewById(R.id.buttonCancel);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkCancel(v.getContext());
			}
		});
		
		button = findViewById(R.id.buttonDelete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteList(v.getContext());
			}
		});					
		
		button = findViewById(R.id.buttonUp);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeList(-1);
			}
		});
	
		button = findViewById(R.id.buttonDown);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeList(1);
			}
		});

		RadioGroup radioGroup = findViewById(R.id.radioGroup1);
		radioGroup.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						ChangeRadio(checkedId);
					}
				});       
		radioGroup = findViewById(R.id.radioGroup2);
		radioGroup.setOnCheckedChangeListener(
				new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						ChangeRadio(checkedId);
					}
				});       
		for(i = 0; i < command_name.length; i++){
			((RadioButton)findViewById(radio_id[i])).setText(command_name[i]);
		}

		CheckBox check = findViewById(R.id.checkLoop);  
		check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.buttonOK).setEnabled(true);
			}
		});
		// setChecked does not fire the OnClickListener, so the initial state leaves OK as it was.
		check.setChecked(MainActivity.mSScreen.mLoopProgram);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// ボタンが押下された際の処理はここに記述
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					checkCancel(this);
					return true;
				// Enter commits the form into the selected row without changing the selection.
				case KeyEvent.KEYCODE_ENTER:
					hideKeyBord();
					if (list_no != -1) {
						updateList(false);
					}
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private void hideKeyBord(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText editText = findViewById(R.id.editParam1);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void checkCancel(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.title_activity_main);
		alertDialogBuilder.setMessage("今回の変更が全てキャンセルされます。終了しますか?");
		alertDialogBuilder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void showMsg(String msg) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.title_activity_main);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Relabels and shows or hides the parameter fields for the chosen command. Stop (0) hides both
	 * fields, and sensor (7) hides the second.
	 */
	private void ChangeRadio(int id){
		int i;
    	if(mDisableChange == false){
	    	mDisableChange = true;
    		hideKeyBord();
    		if(mCurrentButton != -1){
	    		// The buttons are split over two RadioGroups, so the previous button in the other
	    		// group has to be unchecked here.
	    		if(id != radio_id[mCurrentButton]){
	    			((RadioButton)findViewById(radio_id[mCurrentButton])).setChecked(false);
	    		}
    		}
      		((RadioButton)findViewById(id)).setChecked(true);
	    	for(i = 0; i < radio_id.length; i++){
				if(id == radio_id[i]){
					break;
				}
			}
	    	if(i == 0){
  				((TextView)findViewById(R.id.textParam1)).setText("");
  				((TextView)findViewById(R.id.textParam2)).setText("");
	    	}else if(i == 3){
  				((TextView)findViewById(R.id.textParam1)).setText("秒数");
  				((TextView)findViewById(R.id.textParam2)).setText("ﾐﾘ秒");
			}else if(i == 4 || i == 5){
  				((TextView)findViewById(R.id.textParam1)).setText("ﾎﾟｲﾝﾄ番号");
  				((TextView)findViewById(R.id.textParam2)).setText("エリア");
			}else if(i == 6){
  				((TextView)findViewById(R.id.textParam1)).setText("番号");
  				((TextView)findViewById(R.id.textParam2)).setText("繰返再生");
			}else if(i == 7){
  				((TextView)findViewById(R.id.textParam1)).setText("番号");
  				((TextView)findViewById(R.id.textParam2)).setText("");
			}else{
  				((TextView)findViewById(R.id.textParam1)).setText("周回");
  				((TextView)findViewById(R.id.textParam2)).setText("エリア");
	    	}
    		// Visibility changes only when entering or leaving stop, or when entering or leaving
    		// sensor, to avoid redundant toggling.
    		if(mCurrentButton == 0 || i == 0){
    			findViewById(R.id.editParam1).setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
    			findViewById(R.id.editParam2).setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);
    		}
    		if(i != 0 && (mCurrentButton == 7 || i == 7)){
    			findViewById(R.id.editParam2).setVisibility(i == 7 ? View.INVISIBLE : View.VISIBLE);
    		}
			mCurrentButton = i;
	    	mDisableChange = false;
    	}
	}


	/**
	 * Loads the selected row into the form. For "3 タイマー 5,200", radio 3 is checked, which runs
	 * ChangeRadio, and the fields get "5" and "200".
	 */
	private void setListValue(){
		int start = 0;
		String string;
		String item = adapter.getItem(list_no);
		int end = item.indexOf(' ') + 1;
		int func = 0;
		start = item.indexOf(' ', end);
		for(int i = 0; i < command_name.length; i++){
			if(start - end >= command_name[i].length()){
				string = item.substring(end, start);
				if(string.equals(command_name[i])){
					func = i;
					((RadioButton)findViewById(radio_id[func])).setChecked(true);
					break;
				}
			}
		}
		end = item.indexOf(',', start + 1);
		// A row without a comma leaves the parameter fields untouched.
		if(end != -1){
			((EditText)findViewById(R.id.editParam1)).setText(item.substring(start + 1, end));
			((EditText)findViewById(R.id.editParam2)).setText(item.substring(end + 1));
		}
	}

	/**
	 * Converts row idx to "code,p1,p2", so "3 タイマー 5,200" becomes "3,5,200". A name that matches
	 * no command yields code command_name.length.
	 */
	private String getListValue(int idx){
		int start = 0;
		String string;
		String item = adapter.getItem(idx);
		int end = item.indexOf(' ') + 1;
		int func = command_name.length;
		start = item.indexOf(' ', end);
		for(int i = 0; i < command_name.length; i++){
			if(start - end >= command_name[i].length()){
				string = item.substring(end, start);
				if(string.equals(command_name[i])){
					func = i;
					break;
				}
			}
		}
		return func + "," + item.substring(start + 1);
	}

	/**
	 * Rewrites the leading number so rows read 1..n after an insert, a delete or a move. Only rows
	 * whose number differs are replaced.
	 */
	private void updateListNumber(){
		for(int i = 0; i < adapter.getCount(); i++){
			String item = adapter.getItem(i);
			String number = item.substring(0, item.indexOf(' '));
			if(Integer.parseInt(number) != i + 1){
				item = (i + 1) + " " + item.substring(item.indexOf(' ') + 1);
				adapter.remove(adapter.getItem(i));
				adapter.insert(item, i);
			}
		}
	}

	/**
	 * With insert true, a row built from the form is inserted before list_no, or appended when
	 * list_no is -1. With false, it replaces the row at list_no. The method returns false and
	 * leaves the list unchanged when validation fails.
	 */
	private boolean updateList(boolean insert){
		int param1;
		int param2;
		try{
			// Spaces are stripped before parsing. Empty or non-numeric input counts as 0.
			param1 = Integer.parseInt(((EditText)findViewById(R.id.editParam1)).getText().toString().replaceAll(" ", ""));
		}
		catch(Exception e) {
			param1 = 0;
		}
		try{
			param2 = Integer.parseInt(((EditText)findViewById(R.id.editParam2)).getText().toString().replaceAll(" ", ""));
		}
		catch(Exception e) {
			param2 = 0;
		}
		if(param1 < 0 || param2 < 0){
			showMsg("パラメータにマイナスは指定できません");
			return false;
		}
		switch (mCurrentButton) {
			case 0:
				param1 = param2 = 0;
				break;
			case 1:
			case 2:
			case 4:
			case 5:
				// Point number may be at most 2, checked for P直進/P分岐 only. Area may be at most 4
				// for forward, back, P直進 and P分岐.
				if (mCurrentButton > 2 && param1 > 2) {
					showMsg("ポイント番号の値が間違っています");
					return false;
				}
				if (param2 > 4) {
					showMsg("エリアの指定が間違っています");
					return false;
				}
				break;
			case 3:
				// Both timer values zero is rejected, and milliseconds may be at most 999.
				if (param1 == 0 && param2 == 0 || param2 > 999) {
					showMsg("タイマーの指定が間違っています");
					return false;
				}
				break;
			case 6:
				// Sound number 0 forces the repeat value to 0.
				if (param1 == 0) {
					param2 = 0;
				} else if (param2 > 1) {
					showMsg("繰返しの指定が間違っています\n0:1回再生,1:繰返し再生");
					return false;
				}
				break;
			case 7:
				// Sensor number must lie in 1..mHoleCount.
				if (param1 == 0 || param1 > MainActivity.mSScreen.mHoleCount) {
					showMsg("センサー番号の値が間違っています");
					return false;
				}
				param2 = 0;
				break;
		}
		String item;
		if (list_no == -1) {
			// The leading number here is provisional. updateListNumber corrects it after an
			// insert.
			item = String.valueOf(adapter.getCount());
		} else {
			item = String.valueOf(list_no + 1);
		}
		if (mCurrentButton == -1) {
			// With no command chosen yet, the row is a stop with zero parameters.
			item += " 停止 0,0";
		} else {
			item += " " + command_name[mCurrentButton] + " " + String.format("%d", param1) + "," + String.format("%d", param2);
		}
		if (insert == false) {
			adapter.remove(adapter.getItem(list_no));
		}
		if (list_no == -1) {
			adapter.add(item);
		} else {
			adapter.insert(item, list_no);
		}
		// After an insert, the new row becomes the selection (the last index when appended) and
		// the form is reloaded from it.
		if (insert == true) {
			if (list_no == -1) {
				list_no = adapter.getCount() - 1;
			}
			updateListNumber();
			setListValue();
			updateButtons();
		}
		updateButtons();
		return true;
	}
	
    void updateButtons(){
		findViewById(R.id.buttonDelete).setEnabled(list_no != -1 && adapter.getCount() > 0);
		findViewById(R.id.buttonUp).setEnabled(list_no > 0);
		findViewById(R.id.buttonDown).setEnabled(list_no != -1 && list_no < adapter.getCount() - 1);
		findViewById(R.id.buttonInsert).setEnabled(list_no != -1);
    }
    
	/**
	 * After deletion the selection moves to the last row if it ran past the end, and becomes -1
	 * when the list empties.
	 */
	private void deleteList(Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.title_activity_main);
		alertDialogBuilder.setMessage("選択されてる項目を削除しますか?");
		alertDialogBuilder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String item = adapter.getItem(list_no);
				adapter.remove(item);
				if(list_no > adapter.getCount() - 1){
					list_no = adapter.getCount() - 1;
				}
				if(adapter.getCount() > 0){
					updateListNumber();
				}
				if(list_no != -1){
					setListValue();
				}
				updateButtons();
			}
		});
		alertDialogBuilder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Moves the selected row by updown (-1 up, +1 down) and keeps it selected. updateButtons
	 * disables Up on the first row and Down on the last.
	 */
	private void changeList(int updown){
		String item = adapter.getItem(list_no);
		adapter.remove(adapter.getItem(list_no));
		adapter.insert(item, list_no + updown);
		list_no += updown;
		if(list_no < 0){
			list_no = 0;
		}
		if(list_no > adapter.getCount() - 1){
			list_no = adapter.getCount() - 1;
		}
		updateListNumber();
		updateButtons();
	}

    /**
     * Writes "loop," followed by "code,p1,p2," for every row, each with a trailing comma. A
     * checked loop and one row "1 前進 0,2" give "1,1,0,2,". A failed write is reported and
     * returns false, so OK keeps the editor open.
     */
    private boolean saveProgram(){
		String string;
    	
		if(((CheckBox)findViewById(R.id.checkLoop)).isChecked()){
			string = "1,";
		}else{
			string = "0,";
		}
		for(int i = 0; i < adapter.getCount(); i++){
			string += getListValue(i) + ",";
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(MainActivity.mSScreen.mProgramPath);
			out.write(string.getBytes());
			out.close();
		} catch (IOException e) {
			try { if (out != null) out.close(); } catch (IOException e2) {}
			showMsg("プログラムの保存に失敗しました。");
			return false;
		}
		return true;
    }
}
