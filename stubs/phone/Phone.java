/*
 * Stand-in for the phone itself, and the app's start: it boots the app with the SMS and contacts
 * stores, places the widget on the home screen as the launcher does, then plays a script a line
 * at a time and prints what the widget shows after each line, and each activity started:
 *   contact NUMBER PHOTO NAME...   stores a contact (PHOTO: an image file, or -)
 *   sms NUMBER TEXT...             stores an inbox SMS and broadcasts SMS_RECEIVED with its PDU
 *   tap VIEW                       taps the named view of the placed widget
 *   seek BAR VALUE                 moves the named seek bar of the colour screen
 * Run: mvn -q test -Dtest=Phone -Dscript=stubs/example.txt
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvilin.smswid.pro.R;
import com.torvilin.smswid.pro.SmsWid;
import com.torvilin.smswid.pro.receiver.SmsReceiver;
import com.torvilin.smswid.pro.receiver.SmsWidget;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static Application app;
	public static int widgetId;
	public static SmsWid colourScreen;

	/** Boots the app as a new process: its static fields fresh, the phone's stores in place. */
	public static void boot() {
		SmsReceiver.address = null;
		SmsReceiver.message = null;
		SmsReceiver.messageId = 0;
		SmsReceiver.s_context = null;
		SmsWid.alpha = SmsWid.red = SmsWid.green = SmsWid.blue = 0;
		colourScreen = null;
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(SmsStore.class, "sms");
		Robolectric.setupContentProvider(ContactsStore.class, "contacts");
	}

	/** The launcher places the widget: the host sends APPWIDGET_UPDATE to SmsWidget. */
	public static void placeWidget() {
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SmsWidget.class,
				R.layout.widget_message);
		settle();
	}

	public static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id);
	}

	public static void addContact(String number, byte[] photo, String name) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("display_name", name);
		v.put("data", photo);
		app.getContentResolver().insert(Uri.parse("content://contacts/people"), v);
	}

	public static void storeSms(String number, String text) {
		ContentValues v = new ContentValues();
		v.put("address", number);
		v.put("body", text);
		v.put("type", 1);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	/** Telephony broadcasts the received PDU to the manifest's SmsReceiver. */
	public static void deliver(byte[] pdu) {
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu }));
		settle();
	}

	/** A GSM SMS-DELIVER PDU from an international number, with data coding dcs (0x08 UCS-2). */
	public static byte[] pdu(String number, int dcs, String text) {
		String digits = number.replaceAll("[^0-9]", "");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0);
		o.write(0x04);
		o.write(digits.length());
		o.write(0x91);
		for (int i = 0; i < digits.length(); i += 2)
			o.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4
					| digits.charAt(i) - '0');
		o.write(0);
		o.write(dcs);
		o.write(new byte[] { 0x62, 0x21, 0x21, 0x01, 0, 0, 0 }, 0, 7);
		byte[] ud = text.getBytes(StandardCharsets.UTF_16BE);
		o.write(ud.length);
		o.write(ud, 0, ud.length);
		return o.toByteArray();
	}

	public static void tap(int id) {
		widget(id).performClick();
		settle();
	}

	/**
	 * Lets the main looper run and starts each service the app asked for, as the phone does
	 * (Robolectric only records startService).
	 */
	@SuppressWarnings("unchecked")
	public static void settle() {
		Intent service;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			service = shadowOf(app).getNextStartedService();
			if (service != null) {
				try {
					// Each start creates a new service instance and always passes start id 1,
					// unlike the platform, which keeps a running service, only calls
					// onStartCommand again, and counts start ids up.
					Robolectric.buildService((Class<? extends Service>) Class.forName(
							service.getComponent().getClassName()), service).create()
							.startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		} while (service != null);
	}

	private static String shown(ImageView image) {
		Drawable d = image.getDrawable();
		if (d instanceof ColorDrawable)
			return String.format("#%08X", ((ColorDrawable) d).getColor());
		if (shadowOf(d).getCreatedFromResId() == R.drawable.ic_launcher_android)
			return "placeholder";
		return String.format("%dx%d #%08X", d.getIntrinsicWidth(), d.getIntrinsicHeight(),
				((BitmapDrawable) d).getBitmap().getPixel(0, 0));
	}

	/** An activity intent as "action data class". */
	public static String describe(Intent started) {
		return started.getAction() + " " + started.getData() + " "
				+ (started.getComponent() == null ? "" : started.getComponent().getClassName());
	}

	private static int id(String name) {
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	private static void print(String line) {
		System.out.println("> " + line);
		System.out.println("  widget: address=\"" + ((TextView) widget(R.id.address)).getText()
				+ "\" message=\"" + ((TextView) widget(R.id.messageSnip)).getText()
				+ "\" contact=" + shown((ImageView) widget(R.id.contactImg))
				+ " background=" + shown((ImageView) widget(R.id.backgroudImage)));
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("  activity: " + describe(started));
			if (describe(started).endsWith(" " + SmsWid.class.getName()))
				colourScreen = Robolectric.buildActivity(SmsWid.class, started).setup().get();
		}
	}

	@Test
	public void run() throws Exception {
		boot();
		placeWidget();
		print("widget placed");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
			String[] w = line.trim().split("\\s+", 4);
			switch (w[0]) {
			case "contact":
				addContact(w[1], w[2].equals("-") ? null : Files.readAllBytes(Paths.get(w[2])),
						w[3]);
				break;
			case "sms":
				String text = line.trim().split("\\s+", 3)[2];
				storeSms(w[1], text);
				deliver(pdu(w[1], 0x08, text));
				break;
			case "tap":
				tap(id(w[1]));
				break;
			case "seek":
				((SeekBar) colourScreen.findViewById(id(w[1]))).setProgress(Integer.parseInt(w[2]));
				settle();
				break;
			default:
				continue;
			}
			print(line.trim());
		}
	}
}
