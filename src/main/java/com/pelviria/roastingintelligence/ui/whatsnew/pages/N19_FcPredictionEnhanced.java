/*
 * One fixed what's-new page announcing refined first crack prediction algorithms meant to make
 * predictions more reliable.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N19_FcPredictionEnhanced extends AbstractPage {

	public N19_FcPredictionEnhanced() {
		// The body is a single paragraph without newlines, and heading and body both pass through
		// Messages.m_ before reaching AbstractPage.
		super(Messages.m_("Pelviria's First Crack Prediction, enhanced"),
				Messages.m_("As pioneers in introducing machine learning to roasting, we’re now taking it further. We’ve refined our original algorithms to improve the reliability of First crack prediction. Spend less time guessing and fewer batches dialing in coffees with AI that understands your unique roasting environment better than ever before."));
	}

}
