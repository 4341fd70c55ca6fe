package com.ixmevik.miscandroid.pager.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper adapter for controlled creation of a pager with Fragment content
 *
 * @param <T> the type of objects for which a Fragment can be created
 */
public abstract class FragmentingPagerAdapter<T> extends FragmentPagerAdapter {

    /**
     * items and fragments are kept in parallel; each add and remove changes both at the same
     * index.
     */
    public List<T> items = new ArrayList<>();
    public List<Fragment> fragments = new ArrayList<>();

    public FragmentingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment getFragmentForItem(T t);

    @Override
    public Fragment getItem(int position) {
        // This returns null only when there are no fragments; an out-of-range position on a
        // non-empty list throws.
        return fragments.isEmpty() ? null : fragments.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // A fragment no longer in the list maps to POSITION_NONE so the pager drops it after
        // notifyDataSetChanged.
        int index = fragments.indexOf(object);

        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * This does not call notifyDataSetChanged; the caller must do so.
     */
    public void remove(int position) {
        items.remove(position);
        Fragment fragmentToRemove = fragments.remove(position);
        // A fragment that was never attached has no manager, so it is only dropped from the lists.
        FragmentManager fm = fragmentToRemove.getFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragmentToRemove);
            ft.commitAllowingStateLoss();
            // Run at once: a fragment added next at this position must not be found under the removed one's tag.
            fm.executePendingTransactions();
        }
    }

    public void add(T object) {
        Fragment fragment = getFragmentForItem(object);
        // A null fragment means the item is skipped entirely, so both lists stay the same length.
        if (fragment != null) {
            items.add(object);
            fragments.add(fragment);
        }
    }

    public void clean() {
        // Removal runs from the end so the remaining indices stay valid.
        for (int i = getCount() - 1; i >= 0; i--)
            remove(i);
    }
}
