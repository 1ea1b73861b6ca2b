/*
 * Assembles the onboarding tour as one PopOverTour and adds its pages in a fixed call order. Most
 * pages are anchored by a key with an arrow location, and a few are added as detached pages
 * without an arrow. The preferences are read once, to choose between two forms of the next-batch
 * page. The dividers page also passes getSplitterDivider, which turns a found node into the
 * SplitPane divider when there is one.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.components.PopOverTour;

import javafx.scene.Node;
import javafx.scene.control.SplitPane;

import org.controlsfx.control.PopOver;

public final class Tours {

    public static PopOverTour onboardingTour(Preferences preferences) {
        // The same tour instance is filled by each call below, in this order, and then returned.
        final PopOverTour tour = new PopOverTour("onboarding", 380);

        tour.addPage(
                "sidebars",
                PopOver.ArrowLocation.LEFT_CENTER,
                m_("Menu sidebars and shortcuts"),
                m_("On the upper section of the main menu (below the Pelviria logo) you’ll find the RI sidebars: key elements to help you handle your production, task prompts, comments created while roasting a batch, and more. You can detach and minimize them as needed.\n\nOn the lower section, you’ll find quick access to preferences or to perform a sync at any time.")
        );

        // Detached pages take no ArrowLocation argument, unlike addPage.
        tour.addDetachedPage(
                "pre-roast",
                m_("Two-columns pre-roast screen layout"),
                m_("Adjust the split layout to your needs:\n\n• With Between Batch Protocol (BBP) enabled on the left side, you can control your machine's conditions while you prepare the next batch on the right.\n• Without BBP, prepare the next batch on the left and observe the profile reference information on the right.")
        );

        {
            // Both branches share this title and content, so the preference changes only the page
            // key and its placement.
            String title = m_("Setting up the next roast (and its reference)");
            String content = m_("Select the profile and batch size for the upcoming roast, as well as the green inventory lots involved. If the available weight of the green lots is less than the start weight for the batch, RI will inform you without interfering if you wish to go ahead.\n\nCustomize the information to be shown about the reference set for the selected profile.");
            // With Between Batch Protocol enabled, the page is anchored as "next-batch" with a
            // right-center arrow; otherwise it becomes the detached "next-batch-split" page.
            if (preferences.isBetweenBatchProtocolEnabled()) {
                tour.addPage("next-batch", PopOver.ArrowLocation.RIGHT_CENTER, title, content);
            } else {
                tour.addDetachedPage("next-batch-split", title, content);
            }
        }

        tour.addPage(
                "readouts",
                PopOver.ArrowLocation.RIGHT_CENTER,
                m_("Customizing readouts"),
                m_("The measurement readouts are vital to control the conditions of your roast. Enable your measurement readouts, define their size and rearrange them to match your needs in the program's Preferences.")
        );

        tour.addPage(
                "playerbar",
                PopOver.ArrowLocation.BOTTOM_CENTER,
                m_("Roast playerbar"),
                m_("One of the essential parts of Roasting Intelligence:\n\n• Control your roast progress with the Start, Abort, Stop and Upload command buttons.\n• Turn any enabled Smart assistant On or Off.\n• Observe your roast KPIs like duration, development, between batch timer, and more.")
        );

        // This detached page has no key argument and passes its content as a one-element String
        // array.
        tour.addDetachedPage(
                m_("New keyboard shortcuts"),
                new String[] { m_("We have made changes to RI keyboard shortcuts to ensure they are easier to discover, memorize and don't conflict with those of other programs, actions within RI, or potential new shortcuts added in the future.\n\nIf you are used to old shortcuts, we suggest reviewing the new list, which can be found under \"Help -> Keyboard shortcuts\".") }
        );

        // The null is cast to Runnable to give that argument a type, and getSplitterDivider is
        // handed over so the page can map a node to its divider.
        tour.addPage(
                "dividers",
                PopOver.ArrowLocation.RIGHT_CENTER,
                m_("Adjust your interface using RI's dividers"),
                (Runnable) null,
                Tours::getSplitterDivider,
                m_("Some sections of the interface can be resized. Drag dividers to resize the interface to your needs. If needed, double-click to reset. Adjust the space for your Next roast section, measurement readout values, and reference box during roasting. Discover the dividers by hovering over them as they change color, making them easy to locate.")
        );

        tour.addPage(
                "system-sidebar",
                PopOver.ArrowLocation.LEFT_TOP,
                m_("The System sidebar"),
                m_("At the top of the main menu, you’ll find the <b>Pelviria button</b>. Clicking it gives you access to key system information, including the logged-in  user, last synchronization time, system version, and available updates.")
        );

        return tour;
    }

    /**
     * Falls back to the given node in every case but one: null returns null, a non-SplitPane
     * returns itself, and an empty SplitPane or one with no match returns the pane.
     */
    private static Node getSplitterDivider(Node splitter) {
        if ((splitter == null) || !(splitter instanceof SplitPane splitPane)) {
            return splitter;
        }
        if (splitPane.getItems().isEmpty()) {
            return splitter;
        }
        // Node.lookup checks this node and its descendants and yields the first match, so with
        // several dividers only one is returned.
        Node divider = splitter.lookup(".split-pane-divider");
        return divider != null ? divider : splitter;
    }

    private Tours() {
        // static class, not constructable
    }

}
