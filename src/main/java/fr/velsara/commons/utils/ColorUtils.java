package fr.velsara.commons.utils;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ColorUtils {
	
	// LIGHTING COLOR FILTER
	// original Drawable
	public static void tint(Drawable drawable, Context c, int colorId) {
		drawable.setColorFilter(c.getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
	}
	
	// ImageView
	public static void tint(ImageView image, Context c, int colorId) {
		Paint paint = new Paint();
		// Each channel is multiplied by the resource color.
		ColorFilter filter = new LightingColorFilter(c.getResources().getColor(colorId), 1);
		paint.setColorFilter(filter);
		image.setColorFilter(filter);
	}
	
	// COLOR MATRIX FILTERING
	// desaturate an ImageView
	public static void desaturate(ImageView iv) {
		ColorMatrix mx = new ColorMatrix();
		mx.setSaturation(0);
		ColorFilter colorFilter = new ColorMatrixColorFilter(mx);
		iv.setColorFilter(colorFilter);
	}
	
	// ALPHA
	// returns the RGB part of a color combined with the given alpha
	public static int getColorWithAlpha(int color, int alpha) {
	    // Keeps the low 24 RGB bits and puts alpha, masked to 0..255, in the top byte; e.g.
	    // (0xFF336699, 0x80) gives 0x80336699.
	    int baseColor = color & 0xffffff;
	    return (alpha & 0xff)<<24 | baseColor;
	}

	// builds an RGB value from an angle in degrees, one component ramping per 60 degree sector
	public static int degreeToHue(int degree) {
		
		int[] components = new int[3];
		components[1] = 255;
		components[2] = (int) (degree / 180f) % 2 * 255;
		
		// Maps 0..59 onto 0..255, since 59 * 255/59 = 255.
		float multiplicator = 255 / 59f;
		
		// index wraps every 360 degrees, and t picks which component ramps in this sector.
		int t = (int) (degree / 60f) % 3;
		int index = (int) (degree / 60f) % 6;
		
		if(index >= 1 && index <= 3)
			components[0] = 255;
		
		if(index >= 2 && index <= 4)
			components[1] = 0;
		
		if((int) (degree / 60f) % 2 == 0) {
			components[t] = (int) ((degree % 60) * multiplicator);
		} else {
			components[t] = 255 - (int) ((degree % 60) * multiplicator);
		}
		
		// components[1] goes to the top byte, components[0] to the middle, components[2] to the
		// low byte, with no alpha; e.g. 90 gives 0x7EFF00.
		return components[1] << 16 | components[0] << 8 | components[2];
		
	}
}
