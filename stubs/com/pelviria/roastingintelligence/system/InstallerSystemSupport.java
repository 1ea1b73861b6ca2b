// Stand-in for the installer's SystemSupport (the installer the program runs in is not available here): checks the
// server's version file, "downloads" a newer version and starts the program again after it has closed.
package com.pelviria.roastingintelligence.system;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * Registered in {@code META-INF/services}. The latest version is the first line of the version file that
 * {@link VersionChecker} reads from the {@code com.pelviria.roastingintelligence.codebase} address; the running
 * version is the system property {@code org.pelviria.roastingintelligence.version}.
 */
public class InstallerSystemSupport implements SystemSupport {

	/** Version "downloaded" in this run; ServiceLoader makes a new instance for each look-up. */
	private static volatile String _downloadedVersion;

	@Override
	public Map<String, Object> checkForUpdate() {
		final Version running = new Version(System.getProperty("org.pelviria.roastingintelligence.version"));
		final VersionChecker checker = new VersionChecker((type, message) -> { }, running);
		checker.run();
		final Version latest = checker.getLatestVersion();
		if (latest == null) {
			return null;
		}
		if (running.compareTo(latest) >= 0) {
			return Map.of();
		}
		final String version = latest.toString();
		final boolean downloaded = version.equals(_downloadedVersion);
		final Map<String, Object> update =
				new HashMap<>(Map.of("update-version", version, "update-downloaded", downloaded));
		if (downloaded) {
			return update;
		}
		update.put("update-callback", (Consumer<DoubleConsumer>) progress -> {
			for (int step = 1; step < 20; step++) {
				progress.accept(step / 20.0);
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			_downloadedVersion = version;
			progress.accept(1.0);
		});
		return update;
	}

	/** Starts the running command line again once this process has ended (it holds the data folder's lock). */
	@Override
	public void restart() throws Exception {
		final List<String> command = new ArrayList<>(List.of("sh", "-c",
				"while kill -0 \"$0\" 2>/dev/null; do sleep 0.2; done; exec \"$@\"",
				Long.toString(ProcessHandle.current().pid())));
		// ProcessHandle.Info leaves the arguments out on Linux once the command line is longer than a page
		final Path cmdline = Path.of("/proc/self/cmdline");
		if (Files.isReadable(cmdline)) {
			command.addAll(List.of(Files.readString(cmdline).split("\0")));
		} else {
			final ProcessHandle.Info info = ProcessHandle.current().info();
			command.add(info.command().orElseThrow());
			command.addAll(List.of(info.arguments().orElse(new String[0])));
		}
		new ProcessBuilder(command).inheritIO().start();
	}
}
