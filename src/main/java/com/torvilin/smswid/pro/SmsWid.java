/*
 * Lets the user pick the widget's background colour with four seek bars for alpha, red, green and
 * blue, and shows the result in a preview. Each change fills a 294x146 bitmap with that one colour
 * and shows it in the preview image. It then pushes the same bitmap as the background image of the
 * SmsWidget app widget. onCreate seeds the colour from the bars' starting positions, and
 * onProgressChanged repaints after every move. The colour components are static, so they outlive
 * this activity.
 */
package com.torvilin.smswid.pro;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import com.torvilin.smswid.pro.receiver.SmsWidget;

public class SmsWid extends Activity implements SeekBar.OnSeekBarChangeListener {
	
	public SeekBar alphaBar;
	public SeekBar redBar;
	public SeekBar blueBar;
	public SeekBar greenBar;
	public ImageView sampleBack;
	Bitmap background;
	/**
	 * The components are shared across instances and keep the last progress of their bar.
	 * Color.argb packs each one into 8 bits, so they are meant to stay within 0–255.
	 */
	public static int alpha;
	public static int red;
	public static int blue;
	public static int green;
	/**
	 * Holds one int per pixel, 294*146 = 42,924 entries, and is reused by every repaint so filling
	 * never allocates.
	 */
	int [ ] colorArray= new int[294*146];


	public SmsWid()
	{
		// ARGB_8888 keeps an alpha channel, so a translucent choice stays translucent on the
		// widget.
		background = Bitmap.createBitmap(294, 146, Bitmap.Config.ARGB_8888);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		this.alphaBar=(SeekBar)findViewById(R.id.seekAlpha);
		this.redBar=(SeekBar)findViewById(R.id.seekRed);
		this.blueBar=(SeekBar)findViewById(R.id.seekBlue);
		this.greenBar=(SeekBar)findViewById(R.id.seekGreen);
		this.sampleBack=(ImageView)findViewById(R.id.sampleBack);
		
		greenBar.setOnSeekBarChangeListener(this);
		redBar.setOnSeekBarChangeListener(this);
		blueBar.setOnSeekBarChangeListener(this);
		alphaBar.setOnSeekBarChangeListener(this);
		
		// Reads the current bar positions so the first preview matches the bars before any change.
		red=redBar.getProgress();
		green=greenBar.getProgress();
		blue=blueBar.getProgress();
		alpha=alphaBar.getProgress();
		
		// For example, alpha 255, red 255, green 0 and blue 0 give 0xFFFF0000, an opaque red.
		int color= Color.argb(alpha, red, green, blue);
		
		for(int i=0;i< colorArray.length;i++)
		{
			colorArray[i]=color;
		}
		// The stride of 294 equals the width, so the rows in colorArray are packed with no
		// padding.
		background.setPixels(colorArray, 0, 294, 0, 0, 294, 146);
		
		sampleBack.setImageBitmap(background);
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
			// Only the bar that moved changes its component; the other three keep their last
			// values.
			if(seekBar.getId()==R.id.seekAlpha)
				alpha=progress;
			else if(seekBar.getId()==R.id.seekRed)
				red=progress;
			else if(seekBar.getId()==R.id.seekBlue)
				blue=progress;
			else if(seekBar.getId()==R.id.seekGreen)
				green=progress;
			int color= Color.argb(alpha, red,green,blue);
			for(int i=0;i< colorArray.length;i++)
			{
				colorArray[i]=color;
			}
			background.setPixels(colorArray, 0, 294, 0, 0, 294, 146);
			sampleBack.setImageBitmap(background);
			// This update carries only the background bitmap and goes to the SmsWidget component
			// as a whole.
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_message);
			views.setImageViewBitmap(R.id.backgroudImage, background);
			
			ComponentName thisWidget = new ComponentName(this,
					SmsWidget.class);

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, views);

	}

	/**
	 * Does nothing, because the colour follows every progress change rather than the start or end
	 * of a touch.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
