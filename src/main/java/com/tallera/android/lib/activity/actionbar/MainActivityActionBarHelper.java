/*
 * Sets up the action bar for a fragment hosted in MainActivity. initButtons picks colours and
 * clears both button bars. It then adds a menu button on the first content page and a back button
 * on later content pages. Pages outside the content pager get a back button if needed and a
 * visible title instead of the logo. It ends with onConfigurationChanged, so the menu button
 * starts with the right visibility.
 */
package com.tallera.android.lib.activity.actionbar;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;

import com.tallera.android.lib.R;
import com.tallera.android.lib.application.AppConfig;
import com.tallera.android.lib.fragments.face.AbstractMainActivityListFragment;
import com.tallera.android.lib.fragments.face.MainActivityFragmentInterface;
import com.tallera.android.lib.strings.StringManager;

public class MainActivityActionBarHelper extends AbstractActionBarHelper {

	private View menuButton = null;
	private MainActivityFragmentInterface talleraFragment;
	
    public MainActivityActionBarHelper(View layout, MainActivityFragmentInterface talleraFragment) {
        super(layout);
		this.talleraFragment = talleraFragment;
	}
	
	public void initButtons() {
		// By default the divider and the pressed highlight both use the header-dark colour; list
		// fragments asking for dark layouts switch to the sidebar background, divider and selected
		// colours.
		int leftButtonsColor = Color.parseColor(AppConfig.getInstance().getDesignColorsHeaderDark());
		int clickedButtonsColor = leftButtonsColor;
		if(this.talleraFragment instanceof AbstractMainActivityListFragment) {
			AbstractMainActivityListFragment mainActivityListFragment = (AbstractMainActivityListFragment)this.talleraFragment;
			if(mainActivityListFragment.shouldUseDarkLayouts()) {
				this.actionBar.setBackgroundColor(mainActivityListFragment.getResources().getColor(R.color.sidebar_backgroundColor));
				leftButtonsColor = mainActivityListFragment.getResources().getColor(R.color.sidebar_dividerColor);
				clickedButtonsColor = mainActivityListFragment.getResources().getColor(R.color.sidebar_selectedColor);
			}
		}
        // Clearing both bars lets initButtons run again without stacking duplicate buttons.
        this.leftBar.removeAllViews();
        this.rightBar.removeAllViews();
        
		// indexOf is -1 when the fragment is not in the content pager; that case falls to the
		// sidebar branch.
		int navigationIndex = this.talleraFragment.getMainActivity().getContentPagerAdapter().fragments.indexOf(this.talleraFragment);
		if(navigationIndex == 0) {
			// Only this button is kept in a field, as it is the one onConfigurationChanged shows
			// or hides.
			this.menuButton = AbstractActionBarHelper.createLeftButton(this.talleraFragment.getMainActivity(), this.leftBar, R.drawable.ic_action_list, leftButtonsColor, clickedButtonsColor);
			this.menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivityActionBarHelper.this.talleraFragment.getMainActivity().toggleSideBar();
				}
			});
			this.leftBar.addView(this.menuButton);
		} else if(navigationIndex > 0) {
			View menuButton = AbstractActionBarHelper.createLeftButton(this.talleraFragment.getMainActivity(), this.leftBar, R.drawable.ic_action_arrow_left, leftButtonsColor, clickedButtonsColor);
			menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivityActionBarHelper.this.talleraFragment.getMainActivity().navigateBackContent();
				}
			});
			this.leftBar.addView(menuButton);
		} else if(navigationIndex < 0) {
			//Check if we have to show a "back" button for subnavigation
			if(this.talleraFragment.getMainActivity().getSideBarPagerAdapter().fragments.indexOf(this.talleraFragment) > 0) {
				View menuButton = AbstractActionBarHelper.createLeftButton(this.talleraFragment.getMainActivity(), this.leftBar, R.drawable.ic_action_arrow_left, leftButtonsColor, clickedButtonsColor);
				menuButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivityActionBarHelper.this.talleraFragment.getMainActivity().navigateBackSideBar();
					}
				});
				this.leftBar.addView(menuButton);
			}
			
			// The title key is resolved through StringManager; with no title the app name set in
			// the constructor stays.
			if(this.talleraFragment.getTitle() != null)
				this.titleView.setText(StringManager.getInstance().getString(this.talleraFragment.getTitle()));
			this.titleView.setVisibility(View.VISIBLE);
			this.logoView.setVisibility(View.GONE);
		}
        this.onConfigurationChanged(this.talleraFragment.getMainActivity().getResources().getConfiguration());
	}
	
	/**
	 * Hides the menu button while sidebar and content are visible together and shows it otherwise;
	 * it does nothing when no menu button was created.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if(this.menuButton != null) {
			if(this.talleraFragment.getMainActivity().isSidebarAndContentVisible())
				this.menuButton.setVisibility(View.GONE);
			else this.menuButton.setVisibility(View.VISIBLE);
		}
	}

}
