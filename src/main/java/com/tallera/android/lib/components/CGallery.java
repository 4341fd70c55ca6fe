/*
 * Builds a swipeable image gallery row from a JSON list of image keys. The constructor only stores
 * the keys. getView resolves each key to a file name and path through StringManager and
 * FileLoader, wraps one non-zooming SubsamplingScaleImageView per image in a FrameLayout, and adds
 * them in order to a SimplePagerAdapter. Previous/next buttons, a page-change listener and an
 * "n/N" indicator all work through the same pager, and tapping an image that was found opens
 * ImageActivity with its file name.
 */
package com.tallera.android.lib.components;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.ixmevik.miscandroid.pager.HeightWrappingViewPager;
import com.ixmevik.miscandroid.pager.adapter.SimplePagerAdapter;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tallera.android.lib.R;
import com.tallera.android.lib.activity.ImageActivity;
import com.tallera.android.lib.files.FileLoader;
import com.tallera.android.lib.files.Location;
import com.tallera.android.lib.fragments.ComponentPageFragment;
import com.tallera.android.lib.pages.Tab;
import com.tallera.android.lib.strings.StringManager;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class CGallery extends Component {
	public static final int VERSION = 1;
	
	private static final String COMPONENT_KEY_FILES = "files";
	
	/**
	 * Keys in JSON order; the same order gives the page order in the pager.
	 */
	private ArrayList<String> imageIDs = new ArrayList<String>();

	public CGallery(JSONObject comp, Tab parentScreen) {
		super(comp, parentScreen);
		
		JSONArray jsonArray = (JSONArray)comp.get(COMPONENT_KEY_FILES);
		
		// A missing "files" key leaves the gallery empty. Each element is cast to String as it is
		// iterated, so a non-string entry throws here.
		if(jsonArray != null)
		for(String id:(Iterable<String>)jsonArray){
			imageIDs.add(id);
		}
	}

	@Override
	public RelativeLayout getView(final Context context, ViewGroup parent, ComponentPageFragment fragment) {
		RelativeLayout box = null;
		
		if(isVisible() && isCompatible()){
			LayoutInflater inflater = LayoutInflater.from(Components.getContext());
			box = (RelativeLayout) inflater.inflate(R.layout.cgallery, parent, false);
			
			final FrameLayout prevButt = (FrameLayout) box.findViewById(R.id.prvBtn);
			final FrameLayout nextButt = (FrameLayout) box.findViewById(R.id.nxtBtn);
			final TextView indicatorText = (TextView)box.findViewById(R.id.indicatorView);
			View galleryOverlay = (View)box.findViewById(R.id.galleryOverlay);
			final HeightWrappingViewPager pager = (HeightWrappingViewPager)box.findViewById(R.id.galleryPager);
			pager.setBlockSwipe(false);
			
			int minSize = MiscMethods.getDisplayMinSize(context);
			// Divides before multiplying, so results step in multiples of 60 and 30: a min display
			// size of 1080 gives max 600 and min 300, and any size below 100 gives 0 for both.
			pager.setMaxHeight((minSize / 100) * 60);
			pager.setMinHeight((minSize / 100) * 30);
			
			//Determine which background to use according to the location on the list
			if((getPreviousSiblingType()==Sibling.NONE || getPreviousSiblingType()==Sibling.HR) && 
					(getNextSiblingType()==Sibling.NONE || getNextSiblingType()==Sibling.HR)){
				// Same neighbour rule as other components, but the overlay drawable is switched
				// together with the box background so their corner shapes match.
				galleryOverlay.setBackgroundResource(R.drawable.component_overlay_single);
				box.setBackgroundResource(R.drawable.component_background_single);
			}else if(getPreviousSiblingType()==Sibling.NONE || getPreviousSiblingType()==Sibling.HR){
				box.setBackgroundResource(R.drawable.component_background_first);
				galleryOverlay.setBackgroundResource(R.drawable.component_overlay_first);
			}else if(getNextSiblingType()==Sibling.NONE || getNextSiblingType()==Sibling.HR){
				galleryOverlay.setBackgroundResource(R.drawable.component_overlay_last);
				box.setBackgroundResource(R.drawable.component_background_last);
			}else{
				galleryOverlay.setBackgroundResource(R.drawable.component_overlay_middle);
				box.setBackgroundResource(R.drawable.component_background_middle);
			}
			
			nextButt.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					// Passes the pager's getItem(+1) result to setCurrentItem with smooth
					// scrolling; the previous button does the same with -1.
					pager.setCurrentItem(pager.getItem(+1), true);
				}
				
			});
			
			prevButt.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					pager.setCurrentItem(pager.getItem(-1), true);
				}
				
			});
			
			final SimplePagerAdapter adapter = new SimplePagerAdapter(context);
			
			for(int i=0; i < imageIDs.size(); i++){
				// The resolved file name is used both to look up the path and as the extra handed
				// to ImageActivity.
				final String fileName = StringManager.getInstance().getString(imageIDs.get(i));
				String filePath = FileLoader.getInstance().getPath(context, fileName, null);
				Log.d("arra","Links: "+ filePath);
				SubsamplingScaleImageView fileView = new SubsamplingScaleImageView(context);
				
				FrameLayout.LayoutParams paramsForMiddle = new FrameLayout.LayoutParams(
			            ViewGroup.LayoutParams.MATCH_PARENT,
			            ViewGroup.LayoutParams.MATCH_PARENT
			    );
				
				paramsForMiddle.gravity = Gravity.CENTER;
				
				fileView.setLayoutParams(paramsForMiddle);
				// Zoom and pan are turned off on each image view.
				fileView.setZoomEnabled(false);
				fileView.setPanLimit(1);
				fileView.setPanEnabled(false);
				fileView.setMinimumScaleType(3);
				
				Location location = FileLoader.getInstance().getLocation(context, fileName, null);
				// A file that is not found is replaced by the missing-image placeholder, and no
				// tap listener is attached, so the placeholder cannot be opened full screen.
				if(location == null) {
					filePath = FileLoader.getInstance().getPath(context, "__system_image_missing.png", null);
					location = FileLoader.getInstance().getLocation(context, "__system_image_missing.png", null);
				}else{
					fileView.setOnClickListener(new OnClickListener(){
	
						@Override
						public void onClick(View v) {
							Intent image = new Intent(context, ImageActivity.class);
					        // Sends the file name, not the resolved path, so ImageActivity has to
					        // resolve it again itself.
					        image.putExtra("image_path", fileName);
					        context.startActivity(image);
						}
						
					});
				}
				// If even the placeholder has no location, the page is still added but shows no
				// image.
				if(location == null) {
					Log.d("arra","NULL");
				}else
				switch(location){
				case ASSETS:
					Log.d("arra","ASSETS");
					fileView.setImage(ImageSource.asset(filePath));
					break;
				case FILESYSTEM:
					Log.d("arra","FILESYSTEM");
					fileView.setImage(ImageSource.uri(filePath));
					break;
				// Any other location value also leaves the view without an image source.
				default:
					break;
				}
				
				FrameLayout layout = new FrameLayout(context);
				ViewGroup.LayoutParams paramsForLayout = new ViewGroup.LayoutParams(
			            ViewGroup.LayoutParams.MATCH_PARENT,
			            ViewGroup.LayoutParams.MATCH_PARENT
			    );
				layout.setLayoutParams(paramsForLayout);
				layout.addView(fileView);
				// Pages are appended in imageIDs order, so page index i shows key i.
				adapter.add(layout);
			}
			
			pager.setAdapter(adapter);
			// Starts at "1/N"; with no images it reads "1/0".
			indicatorText.setText("1/" + adapter.getCount());
			
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// Button visibility is only updated here, on scroll callbacks, so until the
					// first one fires the buttons keep their layout visibility. With three pages,
					// reaching index 2 hides next and index 0 hides previous.
					if (pager.getCurrentItem() == 0){
						prevButt.setVisibility(View.GONE);
					}else{
						prevButt.setVisibility(View.VISIBLE);
					}
					
					if (pager.getCurrentItem() == pager.getAdapter().getCount()-1) {
						nextButt.setVisibility(View.GONE);
					}else{
						nextButt.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onPageSelected(int position) {
					// position is zero-based, hence +1: the second page shows "2/3".
					indicatorText.setText((position+1) + "/" + adapter.getCount());
				}
				
			});
			box.setTag(this);
		}
		
		return box;
	}

	@Override
	public String receiveCommand(Context context, String command) {return null;}

	@Override
	public boolean isCompatible() {
		// True when VERSION (1) is at least the version the component declares it needs; otherwise
		// getView returns null.
		if (VERSION >= getCompatibility())return true;
		return false;
	}
}
