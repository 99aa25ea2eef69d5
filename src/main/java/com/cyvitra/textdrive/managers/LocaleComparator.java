/*
 * Orders locales alphabetically, ignoring case, by each locale's name written in its own language,
 * so "Deutsch" sorts before "English".
 */
package com.cyvitra.textdrive.managers;

import java.util.Comparator;
import java.util.Locale;

class LocaleComparator implements Comparator<Locale>
{
	@Override
	public int compare(Locale lhs, Locale rhs)
	{
		return lhs.getDisplayName(lhs).compareToIgnoreCase(rhs.getDisplayName(rhs));
	}
}
