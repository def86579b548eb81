/*
 * Contract for a settings-screen controller: lifecycle hooks, lookup of preference entries,
 * summary refresh, click and change handling, dialog button callbacks, an activity result and a
 * query for a pending-update flag that init resets.
 */
package jp.co.telteno.android.bsreader.hybrid.bookshelf.impl;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

public interface IBookShelfPreference {
	public void onCreate(Bundle savedInstanceState);
	public void onPause();
	public void prepareLayout();
	public void setPreferenceMark();
	public boolean onPreferenceClick(Preference preference);
	public boolean onPreferenceChange(Preference preference, Object newValue);
	public void onSaveInstanceState(Bundle outState);
	public void onRestoreInstanceState(Bundle savedInstanceState);
	public void init();
	public boolean isUpdate();
	public void onPositiveClick(View view, long id);
	public void onNegativeClick(View view, long id);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
