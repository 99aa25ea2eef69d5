// Stand-in for the onegravity contact picker library, which can't be had here: how to sort the
// contacts. The stand-in picker always sorts by display name and does not read it.
package com.onegravity.contactpicker.contact;

public enum ContactSortOrder {
    AUTOMATIC
}
