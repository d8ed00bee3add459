/*
 * Shows a series of image resources one at a time, with a next button at the bottom right. Each
 * press shows the next image, and a press on the last image removes the button.
 */
package de.tordevo.dropya.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.tordevo.dropya.R;

public class HelpView extends RelativeLayout {

	private int[] helpImages;

	// views
	private ImageButton bt_next;
	private ImageView iv_help;

	private int currentImage = 0;

	public HelpView(Context context, int... helpImages) {
		super(context);
		this.helpImages = helpImages;

		iv_help = new ImageView(context);
		iv_help.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// At least one image resource is required; with none, this index fails.
		iv_help.setImageResource(helpImages[0]);
		addView(iv_help);

		bt_next = new ImageButton(context);
		bt_next.setImageResource(R.drawable.next);
		LayoutParams bt_next_params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bt_next_params.addRule(ALIGN_PARENT_RIGHT);
		bt_next_params.addRule(ALIGN_PARENT_BOTTOM);
		bt_next.setLayoutParams(bt_next_params);
		bt_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextImage();
			}
		});
		addView(bt_next);

		// Measuring with UNSPECIFIED gives the first image's natural size, which becomes this
		// view's own width and height.
		iv_help.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setLayoutParams(new LayoutParams(iv_help.getMeasuredWidth(), iv_help
				.getMeasuredHeight()));
	}

	private void nextImage() {
		// Example with 3 images: presses move the index from 0 to 1 and then to 2, and the third
		// press removes the button.
		if (currentImage + 1 < helpImages.length) {
			iv_help.setImageResource(helpImages[++currentImage]);
		} else {
			removeView(bt_next);
		}
	}
}
