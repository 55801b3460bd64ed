/*
 * Static helpers that put fragments into R.id.fragment_container, using each fragment class's name
 * as its manager tag. Lookups by that tag let replaceFragment and addFragment return an instance
 * that is already present instead of creating a second one. New instances come from reflection, so
 * any failure while building or committing makes the helpers return null.
 */
package com.quadara.yogrt.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.quadara.yogrt.android.sdk.R;

import java.util.List;

public class FragmentSwitcher {

	/**
	 * The cast is unchecked: the result is whatever fragment holds the class-name tag, or null
	 * when none does.
	 */
	public static <T> T getFragment(FragmentActivity activity,
			Class<T> fragmentClass) {
		Fragment fragment = activity
				.getSupportFragmentManager()
				.findFragmentByTag(
						fragmentClass.getName());
		return (T) fragment;
	}

	public static <T> T replaceFragment(FragmentActivity activity,
			Class<T> fragmentClass) {
		return replaceFragment(activity, fragmentClass, null);
	}

	/**
	 * Returns an existing fragment with the same tag unchanged, so the new argument bundle is
	 * ignored in that case.
	 */
	public static <T> T replaceFragment(FragmentActivity activity,
			Class<T> fragmentClass, Bundle argument) {

		T fragment = getFragment(activity, fragmentClass);

		if (fragment != null) {
			return fragment;
		}

		try {
			// newInstance needs a public no-arg constructor; any exception here or in the
			// transaction makes the method return null.
			fragment = fragmentClass.newInstance();
			((Fragment) fragment).setArguments(argument);
			// The replace is not added to the back stack, and commitAllowingStateLoss lets it
			// commit even after the activity has saved its state.
			activity.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, (Fragment) fragment,
							fragmentClass.getName()).commitAllowingStateLoss();
		} catch (Exception e) {
			return null;
		}

		return fragment;
	}

	/**
	 * Unlike replaceFragment, always creates a fresh instance and never reuses one found by tag.
	 */
	public static <T> T replaceFragmentToPreviousOne(FragmentActivity activity,
			Class<T> fragmentClass, Bundle argument) {

		T fragment = null;

		try {
			fragment = fragmentClass.newInstance();
			((Fragment) fragment).setArguments(argument);
			activity.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_container, (Fragment) fragment,
							fragmentClass.getName()).commitAllowingStateLoss();
		} catch (Exception e) {
			return null;
		}

		return fragment;
	}

	public static void popbackFragment(FragmentActivity activity) {
		activity.getSupportFragmentManager().popBackStack();
	}

	public static <T> T addFragment(FragmentActivity activity,
			Class<T> fragmentClass, Fragment origin) {

		return addFragment(activity, fragmentClass, origin, null);
	}

	/**
	 * When the manager already holds fragments, the new one is added on top and recorded on the
	 * back stack, so back returns to the previous screen. With no fragments it falls back to
	 * replaceFragment.
	 */
	public static <T> T addFragment(FragmentActivity activity,
			Class<T> fragmentClass, Fragment origin, Bundle argument) {

		List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

		if (fragments != null) {
			if (fragments.size() > 0) {
				T fragment = getFragment(activity, fragmentClass);
				
				if (fragment != null) {
					return fragment;
				}
				
				try {
					fragment = fragmentClass.newInstance();
					((Fragment) fragment).setArguments(argument);
					
					// Hiding origin in the same transaction keeps it alive under the new fragment;
					// popping the back stack reverses both the add and the hide.
					if (origin != null) {
						activity.getSupportFragmentManager()
								.beginTransaction()
								.hide(origin)
								.add(R.id.fragment_container,
										(Fragment) fragment,
										fragmentClass.getName())
								.addToBackStack(null).commitAllowingStateLoss();
					} else {
						activity.getSupportFragmentManager()
								.beginTransaction()
								.add(R.id.fragment_container,
										(Fragment) fragment,
										fragmentClass.getName())
								.addToBackStack(null).commitAllowingStateLoss();
					}
				} catch (Exception e) {
					return null;
				}

				return fragment;
			} else {
				return replaceFragment(activity, fragmentClass, argument);
			}
		}
		return replaceFragment(activity, fragmentClass, argument);
	}
}
