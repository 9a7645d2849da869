// Stands in for MaterialStyledDialogs' com.github.javiersantos.materialstyleddialogs.enums.Style.
package com.github.javiersantos.materialstyleddialogs.enums;

/** What the dialog's header shows. */
public enum Style {
	HEADER_WITH_NONE, HEADER_WITH_TITLE, HEADER_WITH_ICON_TITLE
}
