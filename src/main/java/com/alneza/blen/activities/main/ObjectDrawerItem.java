package com.alneza.blen.activities.main;

/**
 * One row of the drawer list shown by MainKeyListActivity.DrawerItemCustomAdapter: an icon
 * resource and a name.
 */
public class ObjectDrawerItem {
	public int icon;
	public String name;
}
