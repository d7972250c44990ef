/*
 * Drawer entries; each constant's ordinal is its drawer list position.
 */
package it.norvevia.android;

public enum NavigationDrawerItem
{
	HOME,
	SETTINGS,
	HISTORY,
	USER_QUESTION_LIST,
	GO_TO_WEBSITE,
	CHI_SIAMO,
	TERMINI_CONDIZIONI,
	INFO_PRIVACY
}
