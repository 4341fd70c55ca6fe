/*
 * Builds and manages a custom action bar found inside a given layout, plus static helpers for the
 * views placed on it. The constructor binds the bar's child views, colours the bar from the app
 * config, hides the title and starts loading the logo; subclasses then add their buttons in
 * initButtons and adjust them in onConfigurationChanged. Each createLeftButton and
 * createRightButton overload ends in createButton. showListPopupWindow opens a drop-down list
 * anchored to such a button and locks the button until the list closes. SelectionAdapter feeds
 * such lists, keeping one boolean per item and an optional leading "all" row.
 */
package com.tallera.android.lib.activity.actionbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmevik.miscandroid.MiscMethods;
import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.files.LoadIconTask;
import com.tallera.android.lib.strings.StringManager;

import java.util.List;

public abstract class AbstractActionBarHelper {

	protected ViewGroup actionBar = null;
	protected LinearLayout rightBar = null;
	protected LinearLayout leftBar = null;
	protected TextView titleView = null;
	protected ImageView logoView = null;
	protected RelativeLayout mainABLayout = null;
	protected RelativeLayout titleLayout = null;
	
	/**
	 * Expects the layout to contain the action bar and every child id used below; findViewById
	 * returns null for a missing id, so the calls that follow throw.
	 */
	public AbstractActionBarHelper(View layout) {
		this.actionBar = (ViewGroup)layout.findViewById(R.id.actionbarLayout);
		this.actionBar.setBackgroundColor(Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderLight()));
		this.rightBar = (LinearLayout)this.actionBar.findViewById(R.id.actionbarRightButtonsLayout);
		this.leftBar = (LinearLayout)this.actionBar.findViewById(R.id.actionbarLeftButtonsLayout);
		this.mainABLayout = (RelativeLayout)this.actionBar.findViewById(R.id.actionbarMainLayout);
		this.titleLayout = (RelativeLayout)this.actionBar.findViewById(R.id.actionbarTitleLayout);
		this.titleView = (TextView)this.actionBar.findViewById(R.id.actionbarTitleView);
		this.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A marquee only scrolls while the TextView is selected, so the selected flag is set along
		// with the ellipsize mode.
		this.titleView.setSelected(true);
		this.titleView.setText(StringManager.getInstance().getString(AppConfig.getInstance().getAppName()));
		// The title starts hidden and holds the app name; subclasses show it and hide the logo for
		// pages outside the content pager.
		this.titleView.setVisibility(View.GONE);
		this.logoView = (ImageView)this.actionBar.findViewById(R.id.actionbarLogoView);
		this.logoView.setVisibility(View.VISIBLE);
		String actionBarLogoTemplate = StringManager.getInstance().getString(AppConfig.getInstance().getDesignImagesLogo());
		// The logo is not set here; a LoadIconTask built from the configured logo template is
		// started to fill logoView.
		MiscMethods.startTask(new LoadIconTask(layout.getContext(), actionBarLogoTemplate, this.logoView, null));
	}
	
	public abstract void initButtons();
	
	public ViewGroup getActionBar() {
		return this.actionBar;
	}
	
	public LinearLayout getRightBar() {
		return this.rightBar;
	}
	
	public LinearLayout getLeftBar() {
		return this.leftBar;
	}
	
	public TextView getTitleView() {
		return this.titleView;
	}
	
	public RelativeLayout getMainABLayout() {
		return mainABLayout;
	}

	public RelativeLayout getTitleLayout() {
		return titleLayout;
	}
	
	public ImageView getLogoView() {
		return logoView;
	}
	
	/**
	 * Decodes the drawable resource to a Bitmap and passes it on, so the header-dark config colour
	 * ends up as both divider and pressed highlight.
	 */
	public static View createRightButton(Context context, ViewGroup container, int resourceId) {
		return createRightButton(context, container, BitmapFactory.decodeResource(context.getResources(), resourceId));
	}
	
	public static View createRightButton(Context context, ViewGroup container, Bitmap bitmap) {
		int colorDark = Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark());
		return createButton(context, container, bitmap, null, true, colorDark, colorDark);
	}
	
	public static View createLeftButton(Context context, ViewGroup container, int resourceId) {
		return createLeftButton(context, container, BitmapFactory.decodeResource(context.getResources(), resourceId));
	}
	
	public static View createLeftButton(Context context, ViewGroup container, Bitmap bitmap) {
		int colorDark = Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark());
		return createButton(context, container, bitmap, null, false, colorDark, colorDark);
	}
	
	/**
	 * Text-only button: the null bitmap makes createButton hide the icon area and show the
	 * caption. Only the right side has a caption overload.
	 */
	public static View createRightButton(Context context, ViewGroup container, String caption) {
		int colorDark = Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark());
		return createButton(context, container, null, caption, true, colorDark, colorDark);
	}
	
	/**
	 * Same as the resource overload above, but with caller-chosen divider and highlight colours
	 * instead of the config colour.
	 */
	public static View createRightButton(Context context, ViewGroup container, int resourceId, int dividerColor, int selectorColor) {
		return createRightButton(context, container, BitmapFactory.decodeResource(context.getResources(), resourceId), dividerColor, selectorColor);
	}
	
	public static View createRightButton(Context context, ViewGroup container, Bitmap bitmap, int dividerColor, int selectorColor) {
		return createButton(context, container, bitmap, null, true, dividerColor, selectorColor);
	}
	
	public static View createLeftButton(Context context, ViewGroup container, int resourceId, int dividerColor, int selectorColor) {
		return createLeftButton(context, container, BitmapFactory.decodeResource(context.getResources(), resourceId), dividerColor, selectorColor);
	}
	
	public static View createLeftButton(Context context, ViewGroup container, Bitmap bitmap, int dividerColor, int selectorColor) {
		return createButton(context, container, bitmap, null, false, dividerColor, selectorColor);
	}
	
	/**
	 * Inflates the left or right button layout with attachToRoot false, so container only supplies
	 * layout parameters and the caller must add the returned view itself. A null bitmap hides the
	 * icon block and a null caption hides the text view. The lint suppression covers
	 * setBackground, which the SDK check below confines to API 16 and up.
	 */
	@SuppressLint("NewApi")
	private static View createButton(Context context, ViewGroup container, Bitmap bitmap, String caption, boolean right, int dividerColor, int selectorColor) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View view;
		if(right)
			view = layoutInflater.inflate(R.layout.actionbar_button_right, container, false);
		else view = layoutInflater.inflate(R.layout.actionbar_button_left, container, false);
		
		View divider = view.findViewById(R.id.actionbarButtonDivider);
		divider.setBackgroundColor(dividerColor);
		
		ImageView iconView = (ImageView)view.findViewById(R.id.actionbarButtonIconView);
		iconView.setImageBitmap(bitmap);
		if(bitmap == null)
			view.findViewById(R.id.actionbarButtonIconLayout).setVisibility(View.GONE);
		
		TextView titleView = (TextView)view.findViewById(R.id.actionbarButtonTitleView);
		if(caption == null)
			titleView.setVisibility(View.GONE);
		else titleView.setText(caption);
		
		StateListDrawable selector = AbstractActionBarHelper.getSelector(selectorColor);
		// setBackground exists from API 16; older versions only have setBackgroundDrawable, which
		// sets the same background.
		if(Build.VERSION.SDK_INT >= 16)
			view.setBackground(selector);
		else view.setBackgroundDrawable(selector);
		
		return view;
	}

	/**
	 * StateListDrawable uses the first entry whose states all match the view, so the empty state
	 * array, which matches anything, must stay last as the transparent fallback. A pressed button
	 * matches the first entry and shows color; an idle one falls through to transparent.
	 */
	public static StateListDrawable getSelector(int color) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(color));
		selector.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(color));
		selector.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(color));
		selector.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return selector;
	}
	
	/**
	 * Same as the seven-argument version with dismissPopupOnClick true, so a tap on an item closes
	 * the list.
	 */
	public static ListPopupWindow showListPopupWindow(final Context context, final View buttonView, ListAdapter adapter, final AdapterView.OnItemClickListener itemClickListener, int backgroundColor, int dividerColor) {
		return showListPopupWindow(context, buttonView, adapter, itemClickListener, backgroundColor, dividerColor, true);
	}
	
	public static ListPopupWindow showListPopupWindow(final Context context, final View buttonView, ListAdapter adapter, final AdapterView.OnItemClickListener itemClickListener, int backgroundColor, int dividerColor, final boolean dismissPopupOnClick) {
		final ListPopupWindow popupWindow = new ListPopupWindow(context);
		popupWindow.setListSelector(new ColorDrawable(Color.TRANSPARENT));
		// LayerDrawable draws its layers in array order, so the shadow border is painted first and
		// the solid background colour on top of it.
		Drawable[] drawables = new Drawable[] {context.getResources().getDrawable(R.drawable.shadow_border), new ColorDrawable(backgroundColor)};
		popupWindow.setBackgroundDrawable(new LayerDrawable(drawables));
		popupWindow.setModal(true);
		// Width is 300 dp converted to pixels for the screen density, e.g. 600 px at density 2.0.
		popupWindow.setWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics()));
		popupWindow.setAnimationStyle(R.style.TalleraPopupAnimation);
		popupWindow.setAnchorView(buttonView);
		popupWindow.setAdapter(adapter);
		// Wraps the caller's listener so the popup closes before the caller's code runs; with
		// dismissPopupOnClick false the list stays open for further taps.
		popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(dismissPopupOnClick) {
					popupWindow.dismiss();
				}
				itemClickListener.onItemClick(parent, view, position, id);
			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				// The button becomes clickable again 300 ms after dismissal. This keeps the touch
				// that closed the popup from reopening it at once. It runs on the UI thread, which
				// alone may change the view.
				buttonView.postDelayed(new Runnable() {
					public void run() {
						buttonView.setClickable(true);
					}
				}, 300);
				// Selection is cleared at once, dropping the highlight, while clickability returns
				// only after the delay.
				buttonView.setSelected(false);
			}
		});
		// While the popup is open the button keeps its state_selected highlight and ignores
		// clicks, so a second tap cannot open another popup.
		buttonView.setSelected(true);
		buttonView.setClickable(false);
		popupWindow.show();
		// ListPopupWindow creates its list view in show(), so the divider colour and the 1 dp
		// divider height can only be set after it.
		popupWindow.getListView().setDivider(new ColorDrawable(dividerColor));
		popupWindow.getListView().setDividerHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics()));
		
		return popupWindow;
	}
	
	public abstract void onConfigurationChanged(Configuration newConfig);
	
	/**
	 * ArrayAdapter that draws a checkbox per row from a boolean array the caller passes in; the
	 * reference is kept, so select() writes into the caller's array. The array needs one entry per
	 * item. With more than one item and enableCheckAllItem set, an extra "all" row sits at
	 * position 0 and every item moves down one row.
	 */
	public static class SelectionAdapter<T> extends ArrayAdapter<T> {
		private int resource;
		protected int textViewResourceId;
		private int checkResourceId;
		private boolean[] selection;
		private boolean enableCheckAllItem = true;
		/**
		 * When true a tap can clear a selected row, leaving nothing selected; when false every tap
		 * leaves at least one item selected.
		 */
		private boolean enableSelectNothing = true;

		public SelectionAdapter(Context context, int resource, int textViewResourceId, int checkResourceId, List<T> objects, boolean[] selection, boolean enableCheckAllItem) {
			super(context, resource, textViewResourceId, objects);
			this.resource = resource;
			this.textViewResourceId = textViewResourceId;
			this.checkResourceId = checkResourceId;
			this.selection = selection;
			this.enableCheckAllItem = enableCheckAllItem;
		}
		
		public SelectionAdapter(Context context, int resource, int textViewResourceId, int checkResourceId, T[] objects, boolean[] selection, boolean enableCheckAllItem) {
			super(context, resource, textViewResourceId, objects);
			this.resource = resource;
			this.textViewResourceId = textViewResourceId;
			this.checkResourceId = checkResourceId;
			this.selection = selection;
			this.enableCheckAllItem = enableCheckAllItem;
		}
		

		public void setEnableSelectNothing(boolean enableSelectNothing) {
			this.enableSelectNothing = enableSelectNothing;
		}
		
		/**
		 * The "all" row has no item behind it, so it is inflated from the item resource (or reused
		 * from convertView) and labelled with the "filter_all" string. ArrayAdapter fills the
		 * other rows through getItem, which this class overrides to apply the one-row shift.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			if(super.getCount() > 1 && this.enableCheckAllItem) {
				if(position == 0) {
					if(convertView == null)
						view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.resource, parent, false);
					else view = convertView;
					((TextView)view.findViewById(this.textViewResourceId)).setText(StringManager.getInstance().getString("filter_all"));
				} else view = super.getView(position, convertView, parent);
			} else view = super.getView(position, convertView, parent);
			
			CheckBox checkBox = ((CheckBox)view.findViewById(this.checkResourceId));
			// When every item is selected only the "all" row shows a check: {true,true,true} gives
			// row 0 checked and rows 1 to 3 unchecked, while {true,false,true} gives row 0
			// unchecked and rows 1 and 3 checked.
			boolean allChecked = this.isAllChecked();
			if(super.getCount() > 1 && this.enableCheckAllItem) {
				if(position == 0)
					checkBox.setChecked(allChecked);
				else checkBox.setChecked(allChecked ? false : this.selection[position-1]);
			} else checkBox.setChecked(this.selection[position]);
			return view;
		}
		
		/**
		 * An empty array also counts as all checked, since the loop finds no unselected entry.
		 */
		private boolean isAllChecked() {
			for(boolean selected : this.selection) {
				if(!selected)
					return false;
			}
			return true;
		}
		
		// With more than one item and the "all" entry enabled, position 0 is the "all" entry
		@Override
		public int getCount() {
			// E.g. 3 items give 4 rows, while 1 item gives 1 row and no "all" row.
			return super.getCount() > 1 && this.enableCheckAllItem ? super.getCount() + 1 : super.getCount();
		}
		
		@Override
		public T getItem(int position) {
			// Returns null for the "all" row; item rows map to item position-1.
			return super.getCount() > 1 && this.enableCheckAllItem ? (position == 0 ? null : super.getItem(position-1)) : super.getItem(position);
		}
		
		/**
		 * Inserting is refused by throwing IllegalAccessError; the selection array has a fixed
		 * length and is not extended here.
		 */
		@Override
		public void insert(T object, int index) {
			throw new IllegalAccessError("Method insert(T object, int index) unimplemented.");
		}
		
		/**
		 * Applies a tap on a row to the selection array, using the same row numbers as getView.
		 * Tapping the "all" row toggles every item when enableSelectNothing is set, otherwise
		 * selects them all. Tapping an item row clears all others, so at most one item stays
		 * selected.
		 */
		public void select(int position) {
			boolean allChecked = isAllChecked();
			if(super.getCount() > 1 && this.enableCheckAllItem) {
				if(position == 0) {
					for(int i = 0; i < this.selection.length; i++) {
						this.selection[i] = this.enableSelectNothing ? !allChecked : true;
					}
				} else {
					boolean selected = this.selection[position-1];
					for(int i = 0; i < this.selection.length; i++) {
						this.selection[i] = false;
					}
					
					// From {true,true,true} a tap on row 2 gives {false,true,false}; from
					// {false,true,false} a tap on row 2 gives {false,false,false} with
					// enableSelectNothing, or {false,true,false} without it.
					if(allChecked)
						this.selection[position-1] = true;
					else this.selection[position-1] = this.enableSelectNothing ? !selected : true;
				}
			} else {
				// Without an "all" row the position is the item index itself.
				boolean selected = this.selection[position];
				for(int i = 0; i < this.selection.length; i++) {
					this.selection[i] = false;
				}
				
				// A tap selects only the tapped item, or with enableSelectNothing clears it if it
				// was already set; e.g. {false,true} tapped at 1 gives {false,false}.
				if(allChecked && !this.enableSelectNothing)
					this.selection[position] = true;
				else this.selection[position] = this.enableSelectNothing ? !selected : true;
			}
		}
		
	}

}
