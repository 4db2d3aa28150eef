/*
 * Screens subclass this base, and onCreate calls their hooks in a fixed order: setContentLayout,
 * then getActivityTitle, then hasParentActivity for the Up arrow. The same hasParentActivity
 * decides whether Home navigates up. The colour and ad hooks do nothing here until a screen
 * overrides them.
 */
package com.bellaria.laguevietamala;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the title and the Up arrow, and holds the hooks
 * that each screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * A value worked out once and kept between instances.
	 */
	public static class ActivityState
	{
		public boolean hasCachedValue;
		public boolean cachedValue;
	}

	protected abstract boolean hasParentActivity();

	public abstract String[] getActivityClasses();

	protected abstract String getActivityTitle();

	protected abstract void setContentLayout();

	protected abstract String getActivityType();

	/**
	 * Colours the screen's parts.
	 *
	 * @param background The background colour, or -1 to keep it.
	 * @param primary The colour of the prominent controls, or -1 to take it from the theme.
	 */
	protected void applyColors(int background, int primary)
	{
	}

	public void refreshAds()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentLayout();
		setTitle(getActivityTitle());
		ActionBar actionBar = getSupportActionBar();
		// A theme without an action bar gives null, so the Up arrow is set only when one exists.
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(hasParentActivity());
	}

	/**
	 * Ends the menu chain of a screen that has inflated its own items.
	 */
	protected boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu)
	{
		// Calls the AppCompat onCreateOptionsMenu directly, which bypasses any subclass override;
		// the inflater is not used here.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home is handled only when the screen has a parent; otherwise the item falls through to
		// the default handling.
		if (item.getItemId() == android.R.id.home && hasParentActivity())
		{
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
