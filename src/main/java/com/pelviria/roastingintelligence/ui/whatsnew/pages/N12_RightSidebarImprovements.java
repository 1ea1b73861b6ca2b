/*
 * One fixed what's-new page whose heading and bulleted body describe the draggable right sidebar
 * width, the readouts divider and a condensed readouts option.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N12_RightSidebarImprovements extends AbstractPage {

	public N12_RightSidebarImprovements() {
		// Both strings pass through Messages.m_, and the body is one concatenated string of four
		// newline-separated lines.
		super(Messages.m_("One more step in customisation: RI Right Sidebar"),
		 Messages.m_("We continue adding ways to customise RI to your needs:\n" +
				 "• Drag to adjust the width of the Right Sidebar.\n" +
				 "• Drag to resize the division between readouts & the reference box, allowing you to visualize & scroll through all reference comments at once.\n" +
				 "• Plus, on small screens, enable a condensed readouts layout (Preferences > Interface > Measurement Readouts)."));
		
	}

}
