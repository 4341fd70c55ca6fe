package com.tallera.android.lib.components;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevik.miscandroid.MinMaxHeightRelativeLayout;
import com.ixmevik.miscandroid.MiscMethods;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.ImageActivity;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.Location;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * Shows an image file named by the "file" string ID; the overlay opens it full screen in
 * ImageActivity when it is found.
 */
public class CImage extends Component {
	/**
	 * Scale type of the image.
	 * 
	 * @see #CENTER_INSIDE The image will be scaled down while keeping the aspect ratio intact so it all fits inside the available space.
	 * @see #FIT_XY The default option. The image will take all available width.
	 */
	public enum ScaleType {
		/** The image will be scaled down while keeping the aspect ratio intact so it all fits inside the available space. */
		CENTER_INSIDE,
		
		/** The default option. The image will take all available width. */
		FIT_XY
	}
	
	
	/* Keys. */
	private static final String COMPONENT_KEY_FILE = "file";
	private static final String COMPONENT_KEY_SCALE_TYPE = "scale_type";
	
	/* Component constants. */
	public static final int VERSION = 1;
	
	
	
	/* Constructors. **/
	public CImage(@SuppressWarnings("unchecked") JSONObject componentJSONObject, Tab parentTab) {
		super(componentJSONObject, parentTab);
	}
	
	
	
	
	/* Getters. */
	/**
	 * Get the image file name.
	 * 
	 * @return The image file name.
	 */
	public String getFile() {
		return (String)getJsonObject().get(COMPONENT_KEY_FILE);
	}
	
	/**
	 * Get the image scale type.
	 * 
	 * @return The image scale type.
	 */
	public ScaleType getScaleType() {
		String scaleType = (String)getJsonObject().get(COMPONENT_KEY_SCALE_TYPE);
		if (scaleType == null) {
			return ScaleType.FIT_XY;
		} else {
			// The value must match an enum name ignoring case, e.g. "center_inside"; any other
			// value throws IllegalArgumentException.
			return ScaleType.valueOf(scaleType.toUpperCase(Locale.ROOT));
		}
	}


	/* Public methods. **/
	
	@Override
	public View getView(final Context context, final ViewGroup root, @SuppressWarnings("unused") final ComponentPageFragment fragment) {
		/* If is not visible, return null. */
		if (!isVisible()) {
			return null;
		}
		
		/* If is not compatible, return null. */
		if (!isCompatible()) {
			return null;
		}
		
		/* Inflate the view. */
		MinMaxHeightRelativeLayout view = (MinMaxHeightRelativeLayout)LayoutInflater.from(context).inflate(R.layout.cimage, root, false);
		
		/* Set the min and max height of the view. */
		int phoneSize = MiscMethods.getDisplayMinSize(context);
		// Integer division first: a 1080px minimum display size gives 10*10=100... precisely
		// (1080/100)*10 = 100 min and (1080/100)*60 = 600 max.
		view.setMinHeight((phoneSize / 100) * 10);
		view.setMaxHeight((phoneSize / 100) * 60);
		
		/* Get the image view. */
		final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView)view.findViewById(R.id.imageView);
		
		/* Get image overlay. */
		final View overlay = view.findViewById(R.id.imageOverlay);
		
		/* Set the background drawable and overlay. */
		if ((Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) || (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType())) {
			if (Sibling.NONE != getPreviousSiblingType() && Sibling.HR != getPreviousSiblingType()) {
				if (Sibling.NONE != getNextSiblingType() && Sibling.HR != getNextSiblingType()) {
					view.setBackgroundResource(R.drawable.component_background_middle);
					overlay.setBackgroundResource(R.drawable.component_overlay_middle_selector);
				} else {
					view.setBackgroundResource(R.drawable.component_background_last);
					overlay.setBackgroundResource(R.drawable.component_overlay_last_selector);
				}
			} else {
				view.setBackgroundResource(R.drawable.component_background_first);
				overlay.setBackgroundResource(R.drawable.component_overlay_first_selector);
			}
		} else {
			view.setBackgroundResource(R.drawable.component_background_single);
			overlay.setBackgroundResource(R.drawable.component_overlay_single_selector);
		}
		
		/* Set image properties. */
		imageView.setZoomEnabled(false);
		imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
		imageView.setPanEnabled(false);
		
		/* Build final image view. */
		switch (getScaleType()) {
			case CENTER_INSIDE:
				imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
				break;
			default:
				// For FIT_XY the parent is widened to match_parent so the custom scale can fill
				// the width.
				imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
				((ViewGroup)imageView.getParent()).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				break;
		}
		
		/* Initialize image path and location. */
		final String fileName = StringManager.getInstance().getString(getFile());
		String imagePath = FileLoader.getInstance().getPath(context, fileName, null);
		Location imageLocation = FileLoader.getInstance().getLocation(context, fileName, null);
		
		/* Check if image exists. */
		if (imageLocation == null) {
			// A missing image falls back to the system placeholder, and no click listener is added
			// so the placeholder cannot be opened full screen.
			imagePath = FileLoader.getInstance().getPath(context, "__system_image_missing.png", null);
			imageLocation = FileLoader.getInstance().getLocation(context, "__system_image_missing.png", null);
		}
		else {
			/* Add onClick listener. */
			overlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(@SuppressWarnings("unused") View v) {
					Intent intent = new Intent(context, ImageActivity.class);
					intent.putExtra("image_path", fileName);
					context.startActivity(intent);
				}
			});
		}
		
		/* Set the image file. */
		if (imageLocation != null) {
			// A location other than ASSETS or FILESYSTEM leaves the image empty but still returns
			// the view.
			switch (imageLocation) {
				case ASSETS:
					imageView.setImage(ImageSource.asset(imagePath));
					break;
				case FILESYSTEM:
					imageView.setImage(ImageSource.uri(imagePath));
					break;
				default:
					break;
			}

			/* Save the component. */
			view.setTag(this);
			
			/* Return the final view. */
			return view;
		}

		/* Not even the missing-image placeholder could be found. */
		return null;
	}

	@Override
	public String receiveCommand(Context context, String command) {
		return null;
	}

	@Override
	public boolean isCompatible() {
		return VERSION >= getCompatibility() ? true : false;
	}
}
