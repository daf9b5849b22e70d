package com.ixronix.natoc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.Set;

/**
 * Lets the user pick the FlashAir entry or a paired Bluetooth device, and returns the choice in
 * EXTRA_SELECT_DEVICE.
 */
public class DeviceListActivity extends Activity {
	static public String EXTRA_SELECT_DEVICE = "select_device";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.activity_device_list);

		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		BluetoothAdapter BTAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without Bluetooth hardware there is no adapter, and only the FlashAir row is listed.
		Set<BluetoothDevice> pairedDevices = BTAdapter != null ? BTAdapter.getBondedDevices() : Collections.<BluetoothDevice>emptySet();
		int count = 1;
		// This fixed first row is 15 characters long, so it is returned as its whole text.
		adapter.add("FlashAir(無線LAN)");
		for (BluetoothDevice device : pairedDevices) {
			adapter.add(count++ + " " + device.getName() + " " + device.getAddress());
		}
		ListView listView = findViewById(R.id.listview);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// タップされたアイテムを取得
				String item = (String) parent.getItemAtPosition(position);
				// A Bluetooth address such as "00:11:22:33:44:55" is 17 characters and ends each
				// device row, so only it is returned. Rows of 17 characters or fewer are returned
				// whole.
				if(item.length() > 17){
					Intent intent = new Intent();
					intent.putExtra(EXTRA_SELECT_DEVICE, item.substring(item.length() - 17));
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Intent intent = new Intent();
					intent.putExtra(EXTRA_SELECT_DEVICE, item);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
}
