/*
 * One fixed what's-new page announcing switch controls for turning machine functions on or off
 * remotely.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N15_SwitchControls extends AbstractPage {
	
	public N15_SwitchControls() {
		// Heading and body pass through Messages.m_, and the body's double newline splits it into
		// two paragraphs.
		super(Messages.m_("Switch controls: more remote control from RI"),
		Messages.m_("Switch controls are the newest addition to Roasting Intelligence, letting you switch machine functions on or off—without standing at the machine.\n\nAvailability depends on your machine’s manufacturer, but we’ll continue expanding support with future integrations."));
	}
	
}
