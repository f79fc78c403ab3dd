/*
 * Shows one inbox message at a time and lets the user step through the inbox and delete messages.
 * On APPWIDGET_UPDATE it loads the newest inbox message and passes it to
 * SmsReceiver.UpdateService. On SMS_WID_ACTION it vibrates and applies del, pre or post through
 * setMessage. setMessage moves SmsReceiver.messageId through the inbox ids in ascending order, and
 * updateMessage reloads that message's body and address. The widget is then rebuilt. All shared
 * state lives in SmsReceiver's static fields.
 */
package com.torvilin.smswid.pro.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import com.torvilin.smswid.pro.R;
import com.torvilin.smswid.pro.util.MyMessageUtil;

public class SmsWidget extends AppWidgetProvider {
    
	/**
	 * Works like SmsReceiver.onReceive, taking the row with the highest _id as the newest. It must
	 * set s_context before starting the service, because the service builds its PendingIntents
	 * from it.
	 */
	public void updateWid(Context context)
	{
		String message = "";
		String address = "";
		String id = "";
		Uri uri = Uri.parse("content://sms/inbox");
		Cursor c = context.getContentResolver()
				.query(uri, new String[] { "body", "address", "_id" }, null,
						null, "_id");

		if (c.getCount() != 0) {
			c.moveToPosition(1);
			c.moveToLast();
			message = c.getString(c.getColumnIndex("body"));
			address = c.getString(c.getColumnIndex("address"));
			id = c.getString(c.getColumnIndex("_id"));
		}
		c.close();
		Intent istart = new Intent(context, SmsReceiver.UpdateService.class);
		istart.putExtra("address",address);
		istart.putExtra("message",message);
		if(id!=null && id.length()>0)
			SmsReceiver.messageId=Integer.parseInt(id);
		SmsReceiver.s_context=context;
		context.startService(istart);
		super.onEnabled(context);

	}
    
	public static boolean visibility=true;
	/**
	 * This action string must match the one set on the intents built in setNaviButtons.
	 */
	public static String SMS_WID_ACTION="com.torvilin.sms.wid.ACTION_PERFORM_TRAVERSE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action= intent.getAction();
		Log.d("SMSWID","action==="+action);
		if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) 
		{
			Log.d("SMSWID","Yes, I am getting updated");
			updateWid(context);
		}
		if(action.equals(SMS_WID_ACTION))
		{
			
			Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(100);
		// The "action" extra maps del to 0, pre to 1 and post to 2. Any other value skips
		// setMessage, but the views are still rebuilt.
		String lAction= intent.getExtras().getString("action");
		if(lAction.equals("del"))
			setMessage(context,0);
		else
			if(lAction.equals("pre"))
				setMessage(context,1);
			else if(lAction.equals("post"))
				setMessage(context,2);
		 // This rebuild also refreshes the widget when setMessage did nothing because the inbox
		 // was empty.
		 RemoteViews views = buildUpdate(context);
         ComponentName thisWidget = new ComponentName(context,
                 SmsWidget.class);

         AppWidgetManager manager = AppWidgetManager.getInstance(context);
         manager.updateAppWidget(thisWidget, views);
         }
		super.onReceive(context, intent);
	}
	
	public void setMessage(Context context,int action)
	{
		Uri uri = Uri.parse("content://sms/inbox");
		Cursor c = context.getContentResolver()
				.query(uri, new String[] { "_id" }, null,
						null, "_id");

		if (c.getCount() != 0) {
			// idA receives every inbox id in ascending order.
			int[] idA= new int[c.getCount()];
			int i=0;
			c.moveToPosition(1);
			c.moveToFirst();
			do
			{
			idA[i]=Integer.parseInt(c.getString(c.getColumnIndex("_id")));
			i++;
			}while(c.moveToNext());
			
			 i=0;
			// Looks for the current messageId; if it is absent, i ends at idA.length. With ids
			// [3,7,9] and messageId 7, i is 1, so pre selects 3 and post selects 9. At either end
			// the id stays unchanged.
			while(i<idA.length)
			{
				if(idA[i]==SmsReceiver.messageId)
					break;
				i++;
			}
			if(action==1)
			{
				if(i>0)
					SmsReceiver.messageId=idA[i-1];
			}
			else if(action==2)
			{
				if(i<(c.getCount()-1))
					SmsReceiver.messageId=idA[i+1];

			}
			else if(action==0)
			{
				// The delete runs by _id, and the neighbour is then taken from idA, which was read
				// before the delete. With ids [3,7,9]: deleting 9 selects 7, deleting 3 selects 7,
				// and deleting 7 selects 3. When only one message remains, the default texts are
				// shown instead.
				Uri lUri= Uri.parse("content://sms/");
				context.getContentResolver().delete(lUri, "_id="+SmsReceiver.messageId, null);
				if(i==(c.getCount()-1))
				{
					if(c.getCount()==1)
					{
						SmsReceiver.address= context.getResources().getString(R.string.defaultAddress);
						SmsReceiver.message= context.getResources().getString(R.string.defaultMessage);
					}
					else
					if((i==0 && c.getCount()>0))
						SmsReceiver.messageId=idA[i+1];
					else if(i!=0)
						SmsReceiver.messageId=idA[i-1];
				}
				else
					if((i==0 && c.getCount()>0))
						SmsReceiver.messageId=idA[i+1];
					else if(i!=0)
						SmsReceiver.messageId=idA[i-1];
			}
			
			// Copies the body and address of the newly selected id into the statics before
			// buildUpdate reads them.
			updateMessage(context);
			
	        RemoteViews updateViews = buildUpdate(context);
	        ComponentName thisWidget = new ComponentName(context,
	                SmsWidget.class);

	        AppWidgetManager manager = AppWidgetManager.getInstance(context);
	        manager.updateAppWidget(thisWidget, updateViews);
	
		}
		c.close();
	}
	
	private void updateMessage(Context context) {
		Uri uri = Uri.parse("content://sms/inbox");
		Cursor c = context.getContentResolver()
				.query(uri, new String[] { "body", "address","_id" }, "_id="+SmsReceiver.messageId, null, null);

		// When no row has that id, the statics keep their previous values, such as the defaults
		// set after deleting the last message.
		if (c.getCount() != 0) {
			c.moveToPosition(1);
			c.moveToFirst();
			SmsReceiver.message = c.getString(0);
			SmsReceiver.address = c.getString(1);
		}
		c.close();
	}

	 /**
	  * Builds the same views as UpdateService.buildUpdate, reading SmsReceiver's statics directly.
	  */
	 public RemoteViews buildUpdate(Context context) {
	    	RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_message);

			updateViews.setTextViewText(R.id.messageSnip, SmsReceiver.message);
			Bitmap bm = null;
			String contact_id = MyMessageUtil.getPersonIdFromPhoneNumber(context,
					SmsReceiver.address);
			byte[] imageByte = MyMessageUtil.getImageForNumber(contact_id,context);
			Log.d("SMSWID", "ImageByte=" + (imageByte == null));
			if (imageByte != null)
				bm = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
			if (bm != null)
				updateViews.setImageViewBitmap(R.id.contactImg, bm);
			else
				updateViews.setImageViewResource(R.id.contactImg, R.drawable.ic_launcher_android);

			updateViews.setTextViewText(R.id.address, MyMessageUtil
					.getNameForNumber(context, SmsReceiver.address
							, contact_id));
	        
	        return updateViews;
	    }

}
