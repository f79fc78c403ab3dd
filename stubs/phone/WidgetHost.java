/*
 * Stand-in for the home screen's widget service: Robolectric 4.18.1 leaves
 * AppWidgetManager.updateAppWidget(ComponentName, RemoteViews) a silent no-op, so this shadow
 * hands the views to every widget placed for that provider, as the home screen does. The home
 * screen gets the views' bitmaps as copies, as across processes, so the app's own stay mutable
 * (Robolectric's Bitmap.asShared makes the app's bitmap immutable instead).
 */
package phone;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLegacyBitmap;

@Implements(AppWidgetManager.class)
public class WidgetHost extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}

	@Implements(Bitmap.class)
	public static class SharedBitmap extends ShadowLegacyBitmap {

		@RealObject
		private Bitmap bitmap;

		@Implementation
		protected Bitmap asShared() {
			return bitmap.copy(bitmap.getConfig(), false);
		}
	}
}
