package fr.velsara.itineraires;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import fr.velsara.commons.utils.ColorUtils;

/**
 * Picks a color on the hue wheel of ColorUtils.degreeToHue (0 to 359 degrees). The "color" extra
 * gives the starting color; OK returns the picked one, opaque, in the "color" extra.
 */
public class PickColorActivity extends Activity {

	/** Color of a new place type: degree 0 of the wheel (red), opaque. */
	public static final int DEFAULT_COLOR = 0xffff0000;

	private int color;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_color);

		color = getIntent().getIntExtra("color", DEFAULT_COLOR);
		findViewById(R.id.colorPreview).setBackgroundColor(color);

		SeekBar hueBar = (SeekBar) findViewById(R.id.hueBar);
		hueBar.setMax(359);
		// The bar starts on the wheel degree that gives the current color, or 0 if none does. It is
		// set before the listener, so a color off the wheel is kept until the bar moves.
		hueBar.setProgress(degreeOf(color));
		hueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				color = ColorUtils.getColorWithAlpha(ColorUtils.degreeToHue(progress), 0xff);
				findViewById(R.id.colorPreview).setBackgroundColor(color);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	private static int degreeOf(int color) {
		for (int degree = 0; degree < 360; degree++) {
			if (ColorUtils.degreeToHue(degree) == (color & 0xffffff)) {
				return degree;
			}
		}
		return 0;
	}

	public void clickOk(View view) {
		setResult(RESULT_OK, new Intent().putExtra("color", color));
		finish();
	}

	public void clickCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
