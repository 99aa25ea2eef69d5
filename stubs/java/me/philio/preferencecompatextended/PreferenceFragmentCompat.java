// Stand-in for me.philio's preference-compat-extended library, which can't be had here. The app
// (activities/settings/Reply.java) uses only what androidx.preference.PreferenceFragmentCompat
// already has, so this adds nothing to it.
package me.philio.preferencecompatextended;

public abstract class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {
}
