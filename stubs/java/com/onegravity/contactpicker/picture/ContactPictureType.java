// Stand-in for the onegravity contact picker library, which can't be had here: the shape of the
// contact badge. The stand-in picker shows no pictures and does not read it.
package com.onegravity.contactpicker.picture;

public enum ContactPictureType {
    ROUND
}
