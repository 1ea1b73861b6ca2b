/*
 * One fixed what's-new page about layout choices for slider controls: a single column or all
 * sliders shown together.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N16_SliderControlsLayout extends AbstractPage {

	public N16_SliderControlsLayout() {
		// This is the only constructor, and it hands the heading and body to AbstractPage.
		super(Messages.m_("Customize your Slider controls layout"),
		Messages.m_("We’ve added layout options for Slider controls to match your screen size and workflow. Choose between a one-column view or display all sliders at once, so even on smaller devices, you stay comfortable and in control."));
	}

}
