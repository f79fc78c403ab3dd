/*
 * Wraps Android contact, telephony and SMS content-provider calls for the widget. The calls look
 * up a contact's photo bytes and display name by person id, resolve a phone number to that person
 * id, send a text, find a sent message id and rewrite an inbox message body. The id returned by
 * getPersonIdFromPhoneNumber is what the photo and name lookups take. All methods are static and
 * share no state. Three lookups close their cursor in a finally block, while the sent-message
 * lookup hands its cursor to the calling activity.
 */
package com.torvilin.smswid.pro.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import java.util.ArrayList;

public class MyMessageUtil {

	/**
	 * Returns the photo blob from the first row for the contact id, or null when the id is null,
	 * the query gives no cursor or rows, or the blob itself is null.
	 */
	public static byte[] getImageForNumber (String id, Context context) {
		byte[] image = null;
		if(id == null) return null;
		
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath (Contacts.Photos.CONTENT_URI, id), new String[]{"data"}, null, null, null);
		if(cursor != null)
		{
			try
			{
				if(cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					image = cursor.getBlob (0);
					
					if(image != null) return image;
				}
			}
			finally
			{
				cursor.close();
			}
		}
		
		return image;
	}

	/**
	 * Returns the contact's display name when the id matches a row. Otherwise it falls back to the
	 * formatted number, or to null when the number is also null.
	 */
	public static String getNameForNumber (Context context, String number, String id)
	{
		if (id == null) {
			// If there are no id, then just format the number
		    if(number != null) return PhoneNumberUtils.formatNumber(number);
		    else return number;
		}
		
	Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(Contacts.People.CONTENT_URI, id), new String[]{"display_name"}, null, null, null);
  if(cursor != null)
  {
      try
      {
          if(cursor.getCount() > 0)
          {
              cursor.moveToFirst();
              return cursor.getString(0);
          }
      }
      finally
      {
          cursor.close();
      }
  }
 
  // Contact not found, formatting number
  if(number != null)
  {
      Log.d("Contact not found, formatting number", "");
      return PhoneNumberUtils.formatNumber(number);
  }
  else return number;	
	}
	
	/**
	 * Filters phones by the address and returns the first row's person column as a decimal string,
	 * so person 42 gives "42". It returns null when no row matches, and an empty address is
	 * queried as "111".
	 */
	public static String getPersonIdFromPhoneNumber (Context context, String address) {
		if (address == null) return null;
		Log.d("RAMES", "From Util="+address);
		String newphone = address;
		if (address== null || address.length() == 0) {
			newphone= "111";
		}
		
		Cursor c = context.getContentResolver().query(Uri.withAppendedPath (Contacts.Phones.CONTENT_FILTER_URL, newphone), new String[]{"person"}, null, null, null);
		
		if (c != null) {
			try {
			  if(c.getCount()>0) {
					c.moveToFirst();
					Long personid = c.getLong(0);
					Log.d ("Found person: "+personid, "");
					return String.valueOf(personid);
		
				}
			} finally {
				c.close();		
			}
		}	
		return null;
	}


	public static void sendSMS (Context context, String toPhone, String text) {
		Log.d("RAMES", "Sending sms to number="+toPhone);
    SmsManager smsManager = SmsManager.getDefault();
    ArrayList<String> parts = smsManager.divideMessage(text);
    Log.d("RAMES", "Multisms="+parts.size());
    // Only text that divideMessage splits into more than one part takes the multipart call;
    // otherwise the original text is sent whole. No sent or delivery intents are passed in either
    // case.
    if (parts != null && parts.size() > 1 ) {
        smsManager.sendMultipartTextMessage(toPhone, null, parts, null, null);
    } else {
    smsManager.sendTextMessage (toPhone, null, text, null, null);
    }
	}	

	/**
	 * Queries sms rows of type 2 and returns a list holding at most one id, from the first row in
	 * the provider's default order. The context must be an Activity because of the cast below.
	 */
	public static ArrayList <String> getRecentSentMessageId (Context context) {
		ArrayList<String> msgId = new ArrayList<String> (1);
		  String strUriTxt = "content://sms/";
		  Uri uriSMS = Uri.parse(strUriTxt);
		  ContentResolver cr = context.getContentResolver();
		  Cursor c = cr.query(uriSMS, new String[] {"_id" }, "type='2'", null, null);
		
		  ((Activity) context).startManagingCursor(c);
		  if (c.getCount() != 0) {
		    c.moveToPosition(1);
		    if (c.moveToFirst())
		     msgId.add(c.getString(0));	
		  }
		  return msgId;
	}
	
	/**
	 * Marks the message with the given _id as read and replaces its body, then notifies observers
	 * of the inbox URI so views showing it can refresh.
	 */
	public static void updateMainMessage (Context context, String id, String newbody) {
		Uri uriSMS = Uri.parse("content://sms/inbox");
		ContentValues values = new ContentValues();
		 values.put("read", 1);
		 values.put("body", newbody);
		 Log.d("RAMES", "ID="+id);
		 int i=context.getContentResolver().update(uriSMS, values, "_id=?", new String[]{String.valueOf(id)});
		 Log.d ("RAMES", "Result i="+i);
		 context.getContentResolver().notifyChange(uriSMS, null);
	}
}
