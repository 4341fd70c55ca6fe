/*
 * Builds an action bar for a standalone screen: a single left close button that finishes the
 * fragment's hosting activity, with the right bar left empty and configuration changes ignored.
 */
package com.tallera.android.lib.activity.actionbar;

import android.content.res.Configuration;
import android.view.View;

import com.tallera.android.lib.R;
import com.tallera.android.lib.fragments.face.TalleraFragmentInterface;

public class SoloActivityActionBarHelper extends AbstractActionBarHelper {

	private TalleraFragmentInterface talleraFragment;
	
	public SoloActivityActionBarHelper(View leftBar, TalleraFragmentInterface talleraFragment) {
		super(leftBar);
		this.talleraFragment = talleraFragment;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	
	@Override
	public void initButtons() {
		// Both bars are emptied first, so calling this more than once does not stack duplicate
		// close buttons.
		leftBar.removeAllViews();
		rightBar.removeAllViews();
				
		View tmp = createLeftButton(leftBar.getContext(), leftBar, R.drawable.ic_action_close);
		tmp.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				talleraFragment.getActivity().finish();
			}
		});
		leftBar.addView(tmp);
	}

}
