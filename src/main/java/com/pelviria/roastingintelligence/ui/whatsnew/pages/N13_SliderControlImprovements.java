/*
 * One fixed what's-new page announcing slider control changes: direct value entry, movable +/-
 * buttons and detachable sliders.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N13_SliderControlImprovements extends AbstractPage {

	public N13_SliderControlImprovements() {
		// A double newline splits the body into two paragraphs.
		super(Messages.m_("Slider controls: More flexibility & precision"),
				Messages.m_("Slider controls have greatly improved roasters' workflow, and we're making them even better!\n\n" +
						"Now, you can enter values directly, customize +/- button placement, and even detach sliders for multi-screen setups. More control, your way!"));
	}

}
