/*
 * Tests that a sliding animation which is sliding back in still ends in the IN state when
 * showColumns(0) is called mid-slide. It slides the region out and waits a second for that to
 * finish. Then it starts the slide in together with showColumns(0) and waits again before reading
 * the status on the FX thread.
 */
package com.pelviria.roastingintelligence.ui.util;

import static com.pelviria.roastingintelligence.ui.FxTestSupport.onFxThread;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.util.SlidingAnimation.SlidingDirection;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation.SlidingStatus;

import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/**
 * The sliding animation shows and hides a region beside the pane it shrinks.
 */
class SlidingAnimationTest {

	@Test
	void noColumnsWhileSlidingInEndsIn() throws Exception {
		final SlidingAnimation animation = onFxThread(() -> {
			final GridPane region = new GridPane();
			region.setPrefWidth(100);
			final Pane pane = new Pane(region);
			// The pane has no scene, so no layout pass sizes it or its child. resize sets the
			// bounds directly.
			pane.resize(400, 300);
			final SlidingAnimation sliding = new SlidingAnimation(region, pane, SlidingDirection.LTR);
			// The region is resized after the animation is built, so when sliding starts it has a
			// width of 100 against the pane's 400.
			region.resize(100, 300);
			sliding.slideOut();
			return sliding;
		});
		Thread.sleep(1000);
		onFxThread(() -> {
			assertEquals(SlidingStatus.OUT, animation.getStatus());
			animation.slideIn();
			// showColumns(0) is called right after slideIn, while the slide-in animation is still
			// running.
			animation.showColumns(0);
			return null;
		});
		Thread.sleep(1000);
		assertEquals(SlidingStatus.IN, onFxThread(animation::getStatus));
	}
}
