/*
 * Shows the app's settings screen, built from an XML preference resource. It also keeps the
 * summary of each list preference showing the entry that is currently chosen. The summary of the
 * default play mode is set whenever the screen resumes. A change listener, registered only between
 * onResume and onPause, updates summaries as the values change. Other code reads the chosen play
 * mode through the static getPlayMode.
 */
package com.zalnodor.syaikh.mishary.rashid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class PodcastPreferences extends SherlockPreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
  
  private ListPreference playModePreference;
  
  /**
   * Returns the default play mode stored in the default shared
   * preferences, or STREAM if the preferences aren't available.
   *
   * @param context
   */
  public static PlayMode getPlayMode(Context context) {
    PlayMode playMode = PlayMode.STREAM;
    SharedPreferences prefs = PreferenceManager.
        getDefaultSharedPreferences(context);
    if (prefs != null) {
      // A missing key gives the name of STREAM, so the result is STREAM, as when no preferences
      // are available. A stored string that is not the name of a PlayMode makes valueOf throw
      // IllegalArgumentException.
      playMode = PlayMode.valueOf(prefs.getString(
        "DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
    }
    return playMode;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.podcast_prefs);
    
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setDisplayOptions(actionBar, true, false);
      ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
      actionBar.setHomeButtonEnabled(false);
    }
    
    // The default play mode preference, whose summary shows the current choice.
    playModePreference = (ListPreference)
      getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }
  
  @Override
  protected void onResume() {
    
    super.onResume();
    // Set summary to current preference value
    playModePreference.setSummary(playModePreference.getEntry().toString());
    // Register for notifications
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    if (sp != null) {
      sp.registerOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Unregister; onResume registers again
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    if (sp != null) {
      sp.unregisterOnSharedPreferenceChangeListener(this);
    }
  }
  
  @Override
  public void onSharedPreferenceChanged(
      SharedPreferences sharedPreferences, String key) {
    // For a key with no preference on this screen, findPreference gives null; the instanceof check
    // fails and nothing changes.
    Preference preference = findPreference(key);
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      preference.setSummary(listPreference.getEntry());
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    ActivityLifecycleHelper.onActivityStopped(this);
  }
}
