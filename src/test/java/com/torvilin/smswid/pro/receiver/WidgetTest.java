/*
 * Drives the placed SMS widget end to end through the Phone stubs. Each test stores contacts and
 * inbox messages, places the widget, then delivers PDUs or taps views, and reads what the views
 * show and which activity started. Because of @Before, every test starts on a freshly booted app.
 * Most tests also expect zero open inbox observers, so any cursor the code leaves open fails them.
 */
package com.torvilin.smswid.pro.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.PhoneNumberUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvilin.smswid.pro.R;
import com.torvilin.smswid.pro.SmsWid;
import com.torvilin.smswid.pro.TimerEnable;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * No contact is stored for this number, so the widget shows the number formatted, with the
	 * placeholder image.
	 */
	private static final String STRANGER = "+15559876543";

	@Before
	public void boot() {
		Phone.boot();
	}

	private static String text(int id) {
		return ((TextView) Phone.widget(id)).getText().toString();
	}

	private static int contactImgRes() {
		return shadowOf(((ImageView) Phone.widget(R.id.contactImg)).getDrawable())
				.getCreatedFromResId();
	}

	/**
	 * The cursor is closed here so that this helper's own query never adds to the count that
	 * openInboxCursors reads.
	 */
	private static int inboxRows() {
		try (Cursor c = Phone.app.getContentResolver().query(Uri.parse("content://sms/inbox"),
				null, null, null, null)) {
			return c.getCount();
		}
	}

	/** An open cursor on the inbox keeps its change observer registered until it is closed. */
	private static int openInboxCursors() {
		return shadowOf(Phone.app.getContentResolver())
				.getContentObservers(Uri.parse("content://sms/inbox")).size();
	}

	/**
	 * Pops the next recorded activity start; when none is left, describe gets null and throws.
	 */
	private static String started() {
		return Phone.describe(shadowOf(Phone.app).getNextStartedActivity());
	}

	@Test
	public void placedWidgetShowsNewestSmsWithContactOrFormattedNumber() throws Exception {
		// The contact's number has spaces and the SMS address does not; ContactsStore matches them
		// loosely with PhoneNumberUtils.compare.
		Phone.addContact("+1 555 123 0001", Files.readAllBytes(Paths.get("stubs/photo.png")),
				"Anna Berg");
		Phone.storeSms("+15551230001", "Lunch at noon?");
		Phone.placeWidget();
		assertEquals("Anna Berg", text(R.id.address));
		assertEquals("Lunch at noon?", text(R.id.messageSnip));
		// The top-left pixel shows that the contact's photo from stubs/photo.png was drawn rather
		// than the placeholder.
		assertEquals(0xFF1565C0, ((BitmapDrawable) ((ImageView) Phone.widget(R.id.contactImg))
				.getDrawable()).getBitmap().getPixel(0, 0));

		Phone.storeSms(STRANGER, "Parcel on its way");
		Phone.placeWidget();
		assertEquals(PhoneNumberUtils.formatNumber(STRANGER), text(R.id.address));
		assertEquals("Parcel on its way", text(R.id.messageSnip));
		assertEquals(R.drawable.ic_launcher_android, contactImgRes());
		assertEquals(0, openInboxCursors());
	}

	@Test
	public void receivedSmsIsShownUnderWakeLockThatTimerEnableReleases() {
		Phone.placeWidget();
		Phone.storeSms(STRANGER, "Hello there");
		// 0x08 is the UCS-2 data coding, so the text travels in the PDU as UTF-16.
		Phone.deliver(Phone.pdu(STRANGER, 0x08, "Hello there"));
		assertEquals("Hello there", text(R.id.messageSnip));
		assertEquals(PhoneNumberUtils.formatNumber(STRANGER), text(R.id.address));
		assertEquals(0, openInboxCursors());

		SmsReceiver receiver = (SmsReceiver) shadowOf(Phone.app).getReceiversForIntent(
				new Intent("android.provider.Telephony.SMS_RECEIVED")).get(0);
		assertTrue(receiver.myWakeLock.isHeld());
		assertFalse(shadowOf(receiver.lock).isEnabled());
		// Run directly here; afterwards receiver.lock must be enabled again and the wake lock
		// taken during delivery released.
		new TimerEnable(1, receiver.lock, receiver.myWakeLock).run();
		assertTrue(shadowOf(receiver.lock).isEnabled());
		assertFalse(receiver.myWakeLock.isHeld());
	}

	@Test
	public void messageWaitingSmsIsNotShown() {
		Phone.storeSms(STRANGER, "Shown");
		Phone.placeWidget();
		Phone.storeSms("+15550000000", "Voicemail waiting");
		// 0xC8 is a GSM message-waiting data coding; the widget must keep the earlier SMS though a
		// newer inbox row exists.
		Phone.deliver(Phone.pdu("+15550000000", 0xC8, ""));
		assertEquals("Shown", text(R.id.messageSnip));
		assertNull(shadowOf(Phone.app).getNextStartedService());
	}

	@Test
	public void preAndPostStepThroughTheInboxAndStayAtEitherEnd() {
		Phone.storeSms(STRANGER, "one");
		Phone.storeSms(STRANGER, "two");
		Phone.storeSms(STRANGER, "three");
		Phone.placeWidget();
		String seen = text(R.id.messageSnip);
		for (int button : new int[] { R.id.postBut, R.id.preBut, R.id.preBut, R.id.preBut,
				R.id.postBut }) {
			Phone.tap(button);
			seen += " " + text(R.id.messageSnip);
		}
		// Starting at the newest message, "three": post stays there, pre steps older to two and
		// then one, a third pre stays at the oldest, and post steps back to two.
		assertEquals("three three two one one two", seen);
		assertEquals(0, openInboxCursors());
		// Taps are expected to leave a 100 ms vibration as the last one recorded.
		assertEquals(100, shadowOf((Vibrator) Phone.app.getSystemService(
				Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void deleteRemovesTheShownSmsShowsANeighbourThenTheDefaults() {
		Phone.storeSms(STRANGER, "one");
		Phone.storeSms(STRANGER, "two");
		Phone.storeSms(STRANGER, "three");
		Phone.placeWidget();
		Phone.tap(R.id.preBut);
		String seen = text(R.id.messageSnip);
		for (int rows = 2; rows >= 0; rows--) {
			Phone.tap(R.id.del);
			assertEquals(rows, inboxRows());
			seen += " " + text(R.id.messageSnip);
		}
		// Starting on two, deleting it shows one, deleting one shows three, and deleting the last
		// row leaves the defaults; meanwhile the inbox shrinks to 2, 1 and 0 rows.
		assertEquals("two one three " + Phone.app.getString(R.string.defaultMessage), seen);
		assertEquals(Phone.app.getString(R.string.defaultAddress), text(R.id.address));
		assertEquals(0, openInboxCursors());
	}

	@Test
	public void shortcutsStartTheirActivities() {
		Phone.storeSms(STRANGER, "Call me");
		Phone.placeWidget();
		Phone.tap(R.id.call);
		// describe ends with a space when the intent names no component.
		assertEquals("android.intent.action.CALL tel:" + STRANGER + " ", started());
		Phone.tap(R.id.reply);
		assertEquals("android.intent.action.SENDTO smsto://" + STRANGER + " ", started());
		Phone.tap(R.id.messageSnip);
		assertEquals("android.intent.action.MAIN smsto:" + STRANGER
				+ " com.android.mms.ui.ComposeMessageActivity", started());
		Phone.tap(R.id.contactImg);
		assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT "
				+ Uri.fromParts("tel", PhoneNumberUtils.formatNumber(STRANGER), null) + " ",
				started());
		Phone.tap(R.id.add);
		// The add button starts SmsWid by class with no action or data, hence "null null".
		assertEquals("null null " + SmsWid.class.getName(), started());
	}
}
