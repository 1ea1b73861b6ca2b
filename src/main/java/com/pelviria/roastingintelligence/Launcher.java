/*
 * Calls computeAndSetMaxVram first, then runs the application in console mode when the first
 * argument is exactly "--console" and otherwise starts it through launch.
 */
package com.pelviria.roastingintelligence;

import org.pelviria.roastingintelligence.RoastingIntelligenceApp;

public final class Launcher
{
	private Launcher()
	{ /* empty */
	}

	public static void main(final String[] args)
	{
		RoastingIntelligenceApp.computeAndSetMaxVram();

		if ((args != null) && (args.length > 0) && args[0].equals("--console"))
		{
			final RoastingIntelligenceApp application = new RoastingIntelligenceApp();
			application.run("console");
		}
		else
		{
			RoastingIntelligenceApp.launch(RoastingIntelligenceApp.class, args);
		}
	}
}
