package com.brameto.lagudemybanyuwangioffline;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook and makes the
 * layout's Toolbar the action bar. The screen answers the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether the app's theme is of the named family, by the theme's resource name.
	 */
	public static class ThemeChecker
	{
		public boolean isThemeEnabled(Context context, String name)
		{
			int theme = context.getApplicationInfo().theme;
			return theme != 0 && context.getResources().getResourceEntryName(theme)
					.toLowerCase().contains(name.toLowerCase());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ConnectivityChecker.setContext(this);
		setContentView();
		if (isToolbarEnabled())
		{
			Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null)
				setSupportActionBar(toolbar);
		}
	}

	protected void setToolbarTitle(int titleRes)
	{
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(titleRes);
		else
			setTitle(titleRes);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu)
	{
		return showMenu && super.onCreateOptionsMenu(menu);
	}

	// Called when the toolbar's colours are known: the background, and a colour readable on it.
	protected void onToolbarSwatchReady(int backgroundColor, int contrastColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
