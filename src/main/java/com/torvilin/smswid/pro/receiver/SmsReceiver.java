/*
 * Handles incoming SMS broadcasts. It first turns the screen on and disables the keyguard. It then
 * reads the newest inbox row and passes its address and body to UpdateService, which builds the
 * widget views and pushes them to SmsWidget. The static address, message, messageId and s_context
 * are shared with UpdateService and SmsWidget. s_context must be set before the service runs,
 * because its PendingIntents are created from it. Both exit paths start a TimerEnable thread that
 * undoes the wake-up after 10 seconds. Voicemail indicators, email, status reports and other
 * special messages return before the widget is touched.
 */
package com.torvilin.smswid.pro.receiver;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.gsm.SmsMessage;
import android.util.Log;
import android.widget.RemoteViews;

import com.torvilin.smswid.pro.R;
import com.torvilin.smswid.pro.SmsWid;
import com.torvilin.smswid.pro.TimerEnable;
import com.torvilin.smswid.pro.util.MyMessageUtil;

public class SmsReceiver extends BroadcastReceiver {
	
	/**
	 * These statics hold the message the widget currently shows; SmsWidget's navigation rewrites
	 * messageId, address and message.
	 */
	public static String address;
	public static String message;
	public static int messageId;
	/**
	 * Holds the most recent receiver or provider context, which UpdateService uses to create its
	 * PendingIntents.
	 */
	public static Context s_context;
	KeyguardManager.KeyguardLock lock ;
	KeyguardManager keyguardManager;
	PowerManager.WakeLock myWakeLock;
	PowerManager myPM;

	@Override
	public void onReceive(Context context, Intent intent) {
		// These locals shadow the static address and message; the statics are set only later, from
		// the extras, in UpdateService.onStart.
		String message = "";
		String address = "";
		String id = "";
		s_context = context;

		wakeup();
		// wakeup creates a fresh lock on every broadcast; because it is not reference counted, the
		// single release in TimerEnable frees it.
		if (!myWakeLock.isHeld()) {
			myWakeLock.acquire();
		}

		// get the message bundle
		Bundle b = intent.getExtras();
		// The "pdus" extra holds one byte array per message part; only the first part decides the
		// special-message check below.
		Object[] pdus = (Object[]) b.get("pdus");
		SmsMessage msg[] = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; ++i) {
			msg[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
		}

		// special SMS messages are not shown in the widget
		if (msg[0].isCphsMwiMessage() || msg[0].isEmail()
				|| msg[0].isMWISetMessage() || msg[0].isStatusReportMessage()
				|| msg[0].isMwiDontStore()) {
			// Even on this early return, the timer re-enables the keyguard and releases the wake
			// lock after 10,000 ms.
			new Thread(new TimerEnable(10000, lock,myWakeLock)).start();
			return;
		}

		// give the SMS provider time to store the new message
		synchronized (this) {
			try {
				// this.wait needs the receiver's monitor; it pauses the receiving thread for 1000
				// ms.
				this.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Uri uri = Uri.parse("content://sms/inbox");
		// Rows are sorted ascending by _id, so the last row holds the highest id, which is taken
		// as the newest. The column order body, address, _id matches getString(0), (1) and (2).
		Cursor c = context.getContentResolver()
				.query(uri, new String[] { "body", "address", "_id" }, null,
						null, "_id");

		if (c.getCount() != 0) {
			// The cursor ends on the last row, so the values read below come from the highest _id.
			c.moveToPosition(1);
			c.moveToLast();
			message = c.getString(0);
			address = c.getString(1);
			id = c.getString(2);
		}
		c.close();
		Intent istart = new Intent(context, UpdateService.class);
		istart.putExtra("address",address);
		istart.putExtra("message",message);
		// messageId changes only when a row was found; with an empty inbox it keeps its old value
		// and empty strings are sent.
		if(id!=null && id.length()>0)
			messageId=Integer.parseInt(id);
		context.startService(istart);

		new Thread(new TimerEnable(10000, lock,myWakeLock)).start();

	}
	
	private void wakeup() {
		myPM = (PowerManager) s_context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
		// acquired. Turning off reference counting means one release frees it however many
		// acquires came before.
		myWakeLock = myPM.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),"My Message");
		myWakeLock.setReferenceCounted(false);
		this.keyguardManager = (KeyguardManager) s_context.getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard stays disabled until TimerEnable calls reenableKeyguard on this same lock
		// object.
		this.lock = this.keyguardManager.newKeyguardLock("keyguard");
		this.lock.disableKeyguard();
	}

	/**
	 * A started service that copies address and message from its intent into the shared statics.
	 * It then builds the widget views and pushes them to every SmsWidget instance, and stops
	 * itself.
	 */
	public static class UpdateService extends Service {

	    @Override
	    public void onStart(Intent intent, int startId) {
	       // The extras must be stored in the statics first, because buildUpdate and the
	       // PendingIntent setup both read them.
	       address = intent.getExtras().getString(
	                "address");
	       message = intent.getExtras().getString(
	                "message");
	        RemoteViews updateViews = buildUpdate(this);
	        registerRemoteViewPendingIntent(updateViews);
	        ComponentName thisWidget = new ComponentName(this,
	                SmsWidget.class);

	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        manager.updateAppWidget(thisWidget, updateViews);
	        // stopSelf(startId) stops the service only if no later start request has arrived
	        // since.
	        stopSelf(startId);
	    }
	    
	    public void registerRemoteViewPendingIntent(RemoteViews rViews)
		{
			Intent callIntent= new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:"+address));
			
			Uri uri= Uri.parse("smsto://"+address);
			Intent sendIntent= new Intent(Intent.ACTION_SENDTO,uri);
			// The call and reply PendingIntents both use request code 0, but they stay distinct
			// because their intent actions and data differ.
			PendingIntent pendingIntentCall= PendingIntent.getActivity(s_context, 0, callIntent, 0);
			rViews.setOnClickPendingIntent(R.id.call, pendingIntentCall);
			
			PendingIntent pendingIntentSMS= PendingIntent.getActivity(s_context, 0, sendIntent, 0);
			rViews.setOnClickPendingIntent(R.id.reply, pendingIntentSMS);

			
			setNaviButtons(rViews);
		}

		private void setNaviButtons(RemoteViews rViews) {

			Intent addContact = new Intent();
					Log.d("SMSWID","Number="+PhoneNumberUtils.formatNumber(address));
					// The contact Uri uses the formatted number, while the raw address goes in the
					// "phone" extra.
					Uri contactUri = Uri.fromParts("tel",PhoneNumberUtils.formatNumber(address) ,null);
					addContact.setAction("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
					addContact.setData(contactUri);
					addContact.putExtra("phone", address);
					PendingIntent contactIntent = PendingIntent.getActivity(
							s_context, 0, addContact, 0);
					rViews.setOnClickPendingIntent(R.id.contactImg, contactIntent);
			
			Intent delAction = new Intent();
			// The delete, previous and next broadcasts share SMS_WID_ACTION and differ only in
			// extras, which PendingIntent matching ignores. Their request codes 2, 0 and 1
			// therefore keep them apart, so FLAG_UPDATE_CURRENT does not merge them into one.
			delAction.putExtra("action", "del");
			delAction.putExtra("appWidgetId", 1);
			delAction.setAction(SmsWidget.SMS_WID_ACTION);

			PendingIntent delPending = PendingIntent.getBroadcast(s_context,
					2, delAction, PendingIntent.FLAG_UPDATE_CURRENT);
			rViews.setOnClickPendingIntent(R.id.del, delPending);
			
			Intent naviActionPre = new Intent();
			naviActionPre.putExtra("action", "pre");
			naviActionPre.putExtra("appWidgetId", 1);
			naviActionPre.setAction(SmsWidget.SMS_WID_ACTION);

			PendingIntent prePending = PendingIntent.getBroadcast(s_context,
					0, naviActionPre, PendingIntent.FLAG_UPDATE_CURRENT);
			rViews.setOnClickPendingIntent(R.id.preBut, prePending);
			
			Intent naviActionPost = new Intent();
			naviActionPost.putExtra("action", "post");
			naviActionPost.putExtra("appWidgetId", 2);
			naviActionPost.setAction(SmsWidget.SMS_WID_ACTION);

			PendingIntent postPending = PendingIntent.getBroadcast(s_context,
					1, naviActionPost, PendingIntent.FLAG_UPDATE_CURRENT);
			rViews.setOnClickPendingIntent(R.id.postBut, postPending);
			
			// Tapping the message text opens the compose screen addressed to the sender;
			// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from outside an activity.
			Intent composeIntent= new Intent(Intent.ACTION_MAIN, Uri.parse("smsto:"+address));
			composeIntent.setClassName("com.android.mms",  "com.android.mms.ui.ComposeMessageActivity");
			composeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			 PendingIntent contentIntent = PendingIntent.getActivity(s_context,
			 0, composeIntent, 0);
			 rViews.setOnClickPendingIntent(R.id.messageSnip, contentIntent);
			
			// Tapping the add button opens the colour picker activity.
			Intent colorIntent = new Intent(this, SmsWid.class);
			PendingIntent changeColorPending = PendingIntent.getActivity(s_context, 0, colorIntent, 0);
			rViews.setOnClickPendingIntent(R.id.add, changeColorPending);
			
			
			
		}

	    /**
	     * Reads the static message and address. The photo falls back to the launcher icon when the
	     * contact has no image bytes or the bytes do not decode. The name shown comes from
	     * getNameForNumber.
	     */
	    public RemoteViews buildUpdate(Context context) {
	    	RemoteViews updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_message);

			updateViews.setTextViewText(R.id.messageSnip, message);
			Bitmap bm = null;
			String contact_id = MyMessageUtil.getPersonIdFromPhoneNumber(context,
					address);
			byte[] imageByte = MyMessageUtil.getImageForNumber(contact_id,context);
			Log.d("SMSWID", "ImageByte=" + (imageByte == null));
			if (imageByte != null)
				bm = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
			if (bm != null)
				updateViews.setImageViewBitmap(R.id.contactImg, bm);
			else
				updateViews.setImageViewResource(R.id.contactImg, R.drawable.ic_launcher_android);

			updateViews.setTextViewText(R.id.address, MyMessageUtil
					.getNameForNumber(context, address
							, contact_id));
	        
	        return updateViews;
	    }

	    /**
	     * Returns null because the service is only ever started, never bound.
	     */
	    @Override
	    public IBinder onBind(Intent intent) {
	        return null;
	    }
	}
	

}
