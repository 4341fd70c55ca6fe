package com.tallera.android.lib.fragments.face;

import com.tallera.android.lib.activity.MainActivity;

/**
 * To be applied to fragments that are on the paged interface on the {@link MainActivity MainActivity}.
 */
public interface MainActivityFragmentInterface extends TalleraFragmentInterface {
    /**
     * Returns the activity
     *
     * @return The activity
     */
    MainActivity getMainActivity();

    /**
     * Title used for this fragment's page in the paged interface.
     */
    String getTitle();
}
