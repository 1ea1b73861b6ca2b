/* Stand-in for Phidgets' native driver libphidget22 (not served here): only Phidget_getLibraryVersion, which
 * Phidget22SourceFactory calls through JNA to check that the driver is installed. The build compiles it with gcc into
 * the class path's JNA folder of the machine's platform (linux-x86-64, linux-aarch64); the devices themselves are
 * simulated by the com.phidget22 stand-in. */

/* The driver's version in the driver's own form, dated when this stand-in was built. */
static const char version[] = "Phidget22 - Version 1.9 - Built " __DATE__ " " __TIME__;

int Phidget_getLibraryVersion(const char **libraryVersion) {
	*libraryVersion = version;
	return 0;
}
