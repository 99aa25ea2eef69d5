// Stand-in for the onegravity contact picker library, which can't be had here: which detail to
// show under a contact's name. The stand-in picker shows names only and does not read it.
package com.onegravity.contactpicker.contact;

public enum ContactDescription {
    ADDRESS
}
