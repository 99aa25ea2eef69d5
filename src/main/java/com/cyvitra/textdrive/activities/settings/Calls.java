/*
 * Declares an empty settings class with no fields or methods.
 */
package com.cyvitra.textdrive.activities.settings;

public class Calls {}
