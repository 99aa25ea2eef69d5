// Stand-in for the onegravity contact picker library, which can't be had here: a picked contact,
// as returned in the picker's "RESULT_CONTACT_DATA" list.
package com.onegravity.contactpicker.contact;

import java.io.Serializable;

public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String displayName;

    public Contact(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
