package com.lorraria.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CropPagerAdapter extends FragmentPagerAdapter {
	
	CharSequence TITLES[]; // Tab titles, passed in when the adapter is created
	int NumbOfTabs; // Number of tabs, passed in when the adapter is created

	public CropPagerAdapter(FragmentManager fm,CharSequence mTitles[], int mNumbOfTabs) {
		super(fm);
		this.TITLES = mTitles;
		this.NumbOfTabs = mNumbOfTabs;
	}


	@Override
	public Fragment getItem(int position) {
			// Position 0 gives SlowVideoFragment; every other position gives a new
			// VideoCropFragment on each call.
			if(position==0){ 
				return new SlowVideoFragment();
			}else{
				return new VideoCropFragment();
			}
	}

	
	@Override
	public int getCount() {
		// Taken from the constructor, not from TITLES.length.
		return NumbOfTabs;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		// position must be below TITLES.length.
		return TITLES[position];
	}
}
