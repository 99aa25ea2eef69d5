/*
 * Keeps blacklisted contacts in one preferences string in which each entry is followed by "_qqq_",
 * plus a flag saying whether any entry was added since the last clear.
 */
package com.cyvitra.textdrive.managers;

import com.cyvitra.textdrive.TextDriveApplication;

/**
 *
 * Class responsible of checking the blacklist.
 *
 */
public class BlackListManager {

    private static final BlackListManager ourInstance = new BlackListManager();

    private BlackListManager() {
    }

    public static BlackListManager getInstance() {
        return ourInstance;
    }

    public boolean isContactBlackListed(String contact) {
        final String blackListSet = TextDriveApplication.preferences.getString("blacklist", "");
        final String delimeter = "_qqq_";
        for (String curr : blackListSet.split(delimeter)) {
            // Exact, case-sensitive match. Example: "a_qqq_b_qqq_" splits to [a, b], since split
            // drops trailing empty strings, so "b" matches and "B" does not.
            if (curr.equals(contact))
                return true;
        }
        return false;
    }

    public void clearBlackList() {
        TextDriveApplication.preferences.edit().putString("blacklist", "").apply();
        TextDriveApplication.preferences.edit().putBoolean("blacklistWasSet", false).apply();
    }

    public boolean isBlackListSet() {
        return TextDriveApplication.preferences.getBoolean("blacklistWasSet", false);
    }

    public void setBlackListContact(String contact) {
        String origSet = TextDriveApplication.preferences.getString("blacklist", "");
        final String delimeter = "_qqq_";
        // No duplicate check: adding a contact twice stores it twice, and lookups still match.
        final String full = origSet + contact + delimeter;
        TextDriveApplication.preferences.edit().putBoolean("blacklistWasSet", true).apply();
        TextDriveApplication.preferences.edit().putString("blacklist", full).apply();
    }

}
