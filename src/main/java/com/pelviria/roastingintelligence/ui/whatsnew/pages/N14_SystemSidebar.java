/*
 * One fixed what's-new page describing the System sidebar, which reports system status, suggested
 * actions and available updates.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N14_SystemSidebar extends AbstractPage {

	public N14_SystemSidebar() {
		// The body embeds <b> tags and curly quotes directly in the string passed through
		// Messages.m_.
		super(
				Messages.m_("Stay informed with the new “System” sidebar"),
				Messages.m_("The new <b>“System” sidebar</b> keeps you updated with your system’s status—whether it’s fully operational or facing issues. It provides clear information, suggested actions, and notifications of any new updates available so that you can stay in control and avoid production surprises.")
		);

	}

}
