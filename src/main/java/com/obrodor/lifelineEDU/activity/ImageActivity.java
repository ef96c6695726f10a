/*
 * Shows one image full-screen with no title bar, taking its path from the "image" intent extra; an
 * empty string leaves the view blank, otherwise ImageLoader.DisplayImage fills it.
 */
package com.obrodor.lifelineEDU.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.obrodor.lifelineEDU.R;
import com.obrodor.lifelineEDU.lazyloader.ImageLoader;

public class ImageActivity extends BaseActivity {
	
	ImageView image;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image);
	
		String imagePath = getIntent().getExtras().getString("image");
		
		image = (ImageView) findViewById(R.id.image);
		
		if (!imagePath.equals("")) {
			ImageLoader imageLoader = new ImageLoader(this);
			imageLoader.DisplayImage(imagePath, image);
		}	
	}

}
