/*
 * Draws a resource or bitmap centred in a fixed width by height box and writes a one-line label
 * near the bottom edge, returning a new ARGB_4444 bitmap. Every entry point ends in one of the two
 * drawing overloads, and both use the width and height fields. Those fields come from the
 * five-argument constructor and are overwritten by each call to the six-argument overload, so that
 * call changes the box used by later two- and three-argument calls. Labels wider than the box are
 * cut short with an ellipsis, and images that do not fit are scaled down first.
 */
package com.bravebex.common.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Text2BitmapHandler {
	private int width = 0;
	private int height = 0;
	private final Context context;
	private final Paint mPaint;
	/**
	 * Default share of the box height that the two-argument overload gives to the image, leaving
	 * the rest for the label.
	 */
	private static final float fpartition = 0.85f;
	/**
	 * Leaves width and height at 0 and uses default paint settings, so the box must be set through
	 * the six-argument overload before the other overloads give a usable layout.
	 */
	public Text2BitmapHandler(Context context){
		this.context = context;
		mPaint = new Paint();
	}
	public Text2BitmapHandler(Context context, int color, float size, int width, int height){
		this.context = context;
		mPaint = new Paint();
		mPaint.setColor(color);
		mPaint.setTextSize(size);
		this.width = width;
		this.height = height;
	}
	/**
	 * A null label or an id of 0 skips labelling and returns the decoded resource as it is.
	 * Otherwise the decoded bitmap goes to the two-argument overload with the constructor's paint
	 * and box.
	 */
	public Bitmap buildLabeledBitmap(int id, String str){
	    if(str == null || id == 0)
	    {
		return BitmapFactory.decodeResource(context.getResources(), id);
	    }
	    Bitmap image = BitmapFactory.decodeResource(context.getResources(), id);
	    return buildLabeledBitmap(image, str);
	}
	/**
	 * Uses its own paint, not mPaint, with the given size and colour. The image is centred in the
	 * whole box rather than a partition of it, and a half-transparent black strip behind the text
	 * helps the label stand out.
	 */
	public Bitmap buildLabeledBitmap(Bitmap image, String label, int color, float size, int width, int height){
        Paint paint = new Paint();
        paint.setTextSize(size);
        
        // These assignments persist and are read by adjustTextToBounds and scaleImageToBounds,
        // which is why they happen before the early return.
        this.width = width;
        this.height = height;
        
        if(label == null || image == null )
        {
        	return image;
        }

        String buffer = adjustTextToBounds(label, paint);
        
        Rect bounds = new Rect();
        
        paint.getTextBounds(buffer, 0, buffer.length(), bounds);
        
        
        
        // Centring example: a box 100 wide and an image 60 wide give offset (100-60)/2 = 20. A
        // negative result means the image is larger than the box.
        int offsetText = (width - bounds.width()) / 2;
		int offset = (width - image.getWidth()) / 2;
		int height_offset = (height - image.getHeight()) / 2;

			if (offset < 0 || height_offset < 0)
	        {
			 	// A factor of 1.0 lets the image use the full box height, because no space is kept
			 	// apart for the label here.
			 	image = scaleImageToBounds(image, 1.0f);
			 	offset = (width - image.getWidth()) / 2;
				height_offset = (height - image.getHeight()) / 2;
	        }
		
        Rect dest = new Rect(0, 0, width, height);
        
        Bitmap image2 = Bitmap.createBitmap(dest.width(), dest.height(), Bitmap.Config.ARGB_4444);
        
        Canvas cv = new Canvas(image2);
        cv.drawColor(Color.TRANSPARENT);
        
        cv.drawBitmap(image, offset, height_offset, null);
        // 0x80000000 is black at about half opacity. The strip covers the bottom 2×text height of
        // the box.
        paint.setColor(0x80000000);
        cv.drawRect(0f, dest.height() - bounds.height() * 2f, dest.width(), dest.height(), paint);
        paint.setColor(color);
        // The text baseline sits one text height above the bottom, inside the dark strip.
        cv.drawText(buffer, offsetText, dest.height() - bounds.height() , paint);
        return image2;

	}
	public Bitmap buildLabeledBitmap(Bitmap image, String label){
		return buildLabeledBitmap(image, label, fpartition);
	}
	/**
	 * The image is centred in the top partition×height band, and the text is drawn with mPaint
	 * below it. Example: height 100 and partition 0.85 give an 85 band, so an image 45 high starts
	 * at y (85-45)/2 = 20.
	 */
	public Bitmap buildLabeledBitmap(Bitmap image, String label, float partition){   
        if(label == null || image == null )
        {
        	return image;
        }
        String buffer = adjustTextToBounds(label, mPaint);
        
        Rect bounds = new Rect();
        
        mPaint.getTextBounds(buffer, 0, buffer.length(), bounds);
        
        int offsetText = (width - bounds.width()) / 2;
		int offset = (width - image.getWidth()) / 2;
		int height_offset = (int)(((height * partition) - image.getHeight()) / 2);

			if (offset < 0 || height_offset < 0)
	        {
			 	image = scaleImageToBounds(image, partition);
			 	offset = (width - image.getWidth()) / 2;
				height_offset = (int)(((height * partition) - image.getHeight()) / 2);
	        }
		
        Rect dest = new Rect(0, 0, width, height);
        
        Bitmap image2 = Bitmap.createBitmap(dest.width(), dest.height(), Bitmap.Config.ARGB_4444);
        
        Canvas cv = new Canvas(image2);
        cv.drawColor(Color.TRANSPARENT);
        
        cv.drawBitmap(image, offset, height_offset, null);
        cv.drawText(buffer, offsetText, dest.height() - bounds.height() , mPaint);
        return image2;

	}

	/**
	 * Estimates an average character width from the whole string, then drops enough characters to
	 * fit plus two more and appends an ellipsis. Example: 10 characters measuring 200 in a width
	 * of 150 give 20 per character and diff 200-150+20 = 70. That gives ceil(3.5) = 4, so 10-4-2 =
	 * 4 characters stay, followed by "…". An empty label gives 0/0 = NaN, the comparison is false,
	 * and it comes back unchanged.
	 */
	private String adjustTextToBounds(String label, Paint paint) {
		float wdth = paint.measureText(label);
        float symbol_wdth = wdth/label.length();
        String str = label;
        float diff_wdth = wdth - width + symbol_wdth;
        if (diff_wdth > 0)
        {
        	int symbol_count = (int)Math.ceil(diff_wdth /symbol_wdth);
        	str = label.substring(0, Math.max(0, label.length() -symbol_count - 2));
        	str = str.concat("\u2026");
        }
		return str;
	}
	/**
	 * Fits the image into width × (height·f) while keeping its aspect ratio. Wide images
	 * (height/width < 1) are sized by width and the rest by height. Images already inside the
	 * limit on that side are shrunk by the whole-number factor ceil(side/limit) instead. Example:
	 * box 100×100, f 0.85, image 200×100 gives kf 0.5 and width min(100, 85/0.5) = 100, so the
	 * result is 100×50.
	 */
	private Bitmap scaleImageToBounds(Bitmap image, float f) {
		int scaled_width = width;
		int scaled_height = (int)(height * f);
		double kf_image = ((double)image.getHeight()/(double)(image.getWidth()));
		if( kf_image < 1)
		{ //scale by width
			if (image.getWidth() > width)
			{
				scaled_width = (int)Math.min(width, height * f / kf_image);
				scaled_height = (int)(scaled_width * kf_image);
			}
			else
			{
				double kf = Math.ceil((double)image.getHeight()/(double)(scaled_height));
				scaled_width = (int)((double)image.getWidth()/kf);
				scaled_height = (int)((double)image.getHeight()/kf);
			}
		}
		else
		{ //scale by height
			if (image.getHeight() > scaled_height)
			{
				scaled_height = (int)(height * f);
				scaled_width = (int)(scaled_height/kf_image);
			}
			else
			{
				double kf = Math.ceil((double)image.getWidth()/(double)(scaled_width));
				scaled_width = (int)((double)image.getWidth()/kf);
				scaled_height = (int)((double)image.getHeight()/kf);
			}
		}
		// The last argument turns off filtering, so the scaled image is sampled without smoothing.
		return Bitmap.createScaledBitmap(image, scaled_width, scaled_height, false);
	}
	/**
	 * Measures the string at size 10 and scales the size in proportion so the text spans
	 * desiredWidth, clamped to [minSize, maxSize]. Example: 50 wide at size 10 with a target of
	 * 200 gives size 40 before clamping.
	 */
	private static void calibrateTextSize(Paint paint, String str,  float minSize,  float maxSize,  float desiredWidth)
	{
	    final float testTextSize = 10f;
	    paint.setTextSize(testTextSize);
	    paint.setTextSize(Math.max(Math.min((desiredWidth / paint.measureText(str)) * testTextSize, maxSize), minSize));
	}
}
