/*
 * Checks that every resource name the app refers to exists, and that moving the colour screen's
 * four seek bars recolours both the screen's preview and the placed widget's background. Each test
 * calls Phone.boot first, which resets the app's static fields and installs the phone's stores.
 */
package com.torvilin.smswid.pro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class SmsWidTest {

	@Test
	public void everyResourceTheCodeUsesResolvesToItsName() throws Exception {
		Phone.boot();
		Resources res = Phone.app.getResources();
		for (String used : ("drawable/ic_launcher_android layout/imageview layout/widget_message"
				+ " xml/widget string/defaultAddress string/defaultMessage id/seekAlpha id/seekRed"
				+ " id/seekGreen id/seekBlue id/sampleBack id/backgroudImage id/contactImg id/address"
				+ " id/messageSnip id/preBut id/postBut id/del id/reply id/call id/add").split(" ")) {
			// "id/seekRed" splits into "id" and "seekRed", so reflection reads the field seekRed
			// of R$id; a missing field throws and fails the test.
			String[] typeName = used.split("/");
			int id = Class.forName(R.class.getName() + "$" + typeName[0]).getField(typeName[1])
					.getInt(null);
			// Mapping the int back to a type and entry name catches an id that names a different
			// resource.
			assertEquals(used, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
		}
	}

	private static int pixel(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(293, 145);
	}

	@Test
	public void seekBarsColourThePreviewAndThePlacedWidget() {
		Phone.boot();
		Phone.placeWidget();
		Intent launch = Phone.app.getPackageManager()
				.getLaunchIntentForPackage(Phone.app.getPackageName());
		assertEquals(SmsWid.class.getName(), launch.getComponent().getClassName());
		SmsWid screen = Robolectric.buildActivity(SmsWid.class, launch).setup().get();

		screen.alphaBar.setProgress(200);
		screen.redBar.setProgress(10);
		screen.greenBar.setProgress(20);
		screen.blueBar.setProgress(30);

		// Color.argb packs the four bar values as 0xC80A141E, which both images must show at the
		// sampled pixel.
		int colour = Color.argb(200, 10, 20, 30);
		assertEquals(colour, pixel(screen.sampleBack));
		assertEquals(colour, pixel((ImageView) Phone.widget(R.id.backgroudImage)));
	}
}
