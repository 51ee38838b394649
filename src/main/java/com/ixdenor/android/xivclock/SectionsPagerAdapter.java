/*
 * Supplies the five pages of the pager: each position becomes a NodeListFragment whose section
 * number is that position. Each page's title is the matching string resource, upper-cased for the
 * default locale.
 */
package com.ixdenor.android.xivclock;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.Locale;

/*
* A {@link FragmentStatePagerAdapter} that returns a fragment corresponding to
* one of the sections/tabs/pages.
*/
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

	private Activity activity;

	public SectionsPagerAdapter(FragmentManager fm, Activity act) {
		super(fm);
		activity = act;
	}

	@Override
	public Fragment getItem(int position) {
		return NodeListFragment.newInstance(position, activity);
	}

	@Override
	public int getCount() {
		// Five pages cover FRAGMENT_ values 0 to 4; a position outside them gets a null title.
		return 5;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Locale l = Locale.getDefault();
		switch (position) {
		case Common.FRAGMENT_MINER:
			return activity.getString(R.string.title_miner).toUpperCase(l);
		case Common.FRAGMENT_BOTANIST:
			return activity.getString(R.string.title_botanist).toUpperCase(l);
		case Common.FRAGMENT_FISHER:
			return activity.getString(R.string.title_fisher).toUpperCase(l);
		case Common.FRAGMENT_TT:
			return activity.getString(R.string.title_tt).toUpperCase(l);
		case Common.FRAGMENT_FOCUS:
			return activity.getString(R.string.title_focus).toUpperCase(l);
		}
		return null;
	}
}
