/*
 * Shows a non-cancelable alert whose buttons act on the hosting MainActivity and its static device
 * links. The type code picks the layout: 0 gives a single OK button, and any other value gives
 * yes/no buttons whose yes action depends on the type. The handlers read mType and mFinish when
 * clicked, so they follow the values of the latest show call on this instance.
 */
package com.ixronix.natoc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Dialog {
   private MainActivity mParent;
   private boolean mFinish;
   private int mType;
	
   /**
    * The context must be a MainActivity; any other context fails this cast.
    */
   public Dialog(Context context) {
      mParent = (MainActivity) context;
    }
   
  public void show(String msg , int type , boolean finish) {
	 mType = type;
	 mFinish = finish;
     //AlertDialogのビルダを生成
     AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mParent);
     //編集する
     alertDialogBuilder.setTitle(R.string.title_activity_main);
     alertDialogBuilder.setMessage(msg);
     if (type==0) {
            //ボタンを追加（OK）
            alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which)
                {
                	if (mFinish) mParent.appEnd();
                }
            });
     } else {
            //ボタンを追加（Yes）
            alertDialogBuilder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog,int which) {
                  // Types 3 to 6 each have their own yes action; any other nonzero type, including
                  // 1 and 2, ends the app.
                  if (mType==3) MainActivity.mBluetooth.StopServiceProcess();
                  else if (mType==4) MainActivity.mBluetooth.InitBluetooth(true);
                  else if (mType==5) { 
                	  if (mParent.mScreen.mEnableFlashAir) MainActivity.mFlashAir = new FlashAir(mParent);
                	  else MainActivity.mBluetooth = new Bluetooth(mParent);
                	  mParent.accept_agreement=true;
                  } else if (mType==6) mParent.SelecteDevice();
                  else mParent.appEnd();
              }
            });
            //ボタンを追加（no）
            alertDialogBuilder.setNegativeButton("いいえ",new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	  // finish takes precedence. Otherwise types 2 and 4 follow up with an OK-only
            	  // notice that leaves the app running, and other types just close.
            	  if (mFinish) mParent.appEnd();
            	  else if (mType==2 || mType==4) Dialog.this.show("Bluetooth機能は使えません", 0, false);
              }
            });
     }
     //AlertDialogのインスタンスを生成
     alertDialogBuilder.setCancelable(false);
     AlertDialog alertDialog = alertDialogBuilder.create();
     //AlertDialogを画面に表示
     alertDialog.show(); 
    }

}
