/*
 * One fixed what's-new page summarising refinements to interface styles, colours and clarity,
 * without listing specific changes.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N17_Cards extends AbstractPage {

	public N17_Cards() {
		// A double newline separates the body into two paragraphs, and the body and heading both
		// pass through Messages.m_.
		super(Messages.m_("User interface improvements"),
		Messages.m_("Clarity, consistency, and hierarchy are core principles of Roasting Intelligence. We continuously refine interface elements, styles, and colors to improve data readability and support confident, distraction-free decision-making.\n\nThis release includes several UI improvements focused on clarity, structure, and usability."));
	}

}
