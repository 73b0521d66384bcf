package com.zalnodor.syaikh.mishary.rashid;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Sets the screens' images.
 */
public class ImageHelper {

	/**
	 * Shows the drawable resource in the image view.
	 */
	public static void setImageFromResource(ImageView imageView, Resources resources, int resId) {
		imageView.setImageDrawable(resources.getDrawable(resId));
	}
}
