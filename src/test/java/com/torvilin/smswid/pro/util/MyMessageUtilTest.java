/*
 * Tests three static helpers of MyMessageUtil against Robolectric's SmsManager shadow and the
 * SmsStore stub: whether sendSMS sends whole or multipart text, which ids getRecentSentMessageId
 * returns, and which row updateMainMessage rewrites. Each test boots a fresh store, so row ids
 * start at 1.
 */
package com.torvilin.smswid.pro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MyMessageUtilTest {

	@Before
	public void boot() {
		Phone.boot();
	}

	@Test
	public void shortTextIsSentWholeAndLongTextAsMultipart() {
		ShadowSmsManager sent = shadowOf(SmsManager.getDefault());
		MyMessageUtil.sendSMS(Phone.app, "+15559876543", "See you at eight");
		assertEquals("See you at eight", sent.getLastSentTextMessageParams().getText());
		// No multipart send is recorded, so the short text went out whole.
		assertNull(sent.getLastSentMultipartTextMessageParams());

		// 200 characters exceed one SMS, so the text must be split into several parts that join
		// back to it.
		String longText = "0123456789".repeat(20);
		MyMessageUtil.sendSMS(Phone.app, "+15559876543", longText);
		assertEquals(longText,
				String.join("", sent.getLastSentMultipartTextMessageParams().getParts()));
		assertTrue(sent.getLastSentMultipartTextMessageParams().getParts().size() > 1);
	}

	@Test
	public void recentSentMessageIdIsTheFirstSentRowOrNone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Phone.storeSms("+15559876543", "received");
		// The only row has type 1, a received message, so the list must be empty.
		assertEquals(new ArrayList<String>(), MyMessageUtil.getRecentSentMessageId(activity));

		ContentValues sentRow = new ContentValues();
		sentRow.put("address", "+15559876543");
		sentRow.put("body", "sent");
		sentRow.put("type", 2);
		// Type 2 marks the row as sent; as the second row it gets id 2, expected back as the
		// string "2".
		Uri row = Phone.app.getContentResolver().insert(Uri.parse("content://sms"), sentRow);
		assertEquals(Arrays.asList(row.getLastPathSegment()),
				MyMessageUtil.getRecentSentMessageId(activity));
	}

	@Test
	public void updateMainMessageRewritesThatInboxRowOnly() {
		Phone.storeSms("+15559876543", "one");
		Phone.storeSms("+15559876543", "two");
		MyMessageUtil.updateMainMessage(Phone.app, "1", "rewritten");
		// No row has id 99, so this call must change nothing and must not throw.
		MyMessageUtil.updateMainMessage(Phone.app, "99", "nowhere");
		String rows = "";
		try (Cursor c = Phone.app.getContentResolver().query(Uri.parse("content://sms"),
				new String[] { "_id", "body", "read" }, null, null, "_id")) {
			while (c.moveToNext())
				rows += c.getString(0) + ":" + c.getString(1) + ":" + c.getInt(2) + " ";
		}
		// Row 1 gets the new body with read set to 1; row 2 keeps its body and the column default
		// of 0.
		assertEquals("1:rewritten:1 2:two:0 ", rows);
	}
}
