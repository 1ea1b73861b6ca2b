/*
 * One fixed what's-new page announcing post-roast blending of finished batches, either manually or
 * from a blend profile.
 */
package com.pelviria.roastingintelligence.ui.whatsnew.pages;

import com.pelviria.roastingintelligence.ui.whatsnew.AbstractPage;

import org.pelviria.roastingintelligence.util.Messages;

public class N18_BlendCreation extends AbstractPage {

	public N18_BlendCreation() {
		// The constructor takes no arguments, so the page's whole content comes from these two
		// literal strings.
		super(Messages.m_("Post-roast blends directly in RI"),
				Messages.m_("Once you’ve finished roasting multiple batches, you can now blend them directly in the software. Create blends manually or by following a post-roast blend profile, and easily visualize how much roasted coffee is available for future blends."));
	}

}
