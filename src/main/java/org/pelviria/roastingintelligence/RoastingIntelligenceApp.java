/*
 * Bootstraps the roasting application: it prepares JVM-wide settings, takes a per-data-directory
 * file lock, configures logging, loads configuration and preferences, wires the measurement
 * sources, connection, persister and services, and then hands control to a JavaFX or console
 * controller. A static registry maps interface classes to registered instances, so other code can
 * look up services such as the storage service, roasting manager and notification bus. Startup
 * runs in a fixed order in `run`, because later steps read state that earlier steps leave in
 * system properties, preferences, the registry or the app model. Shutdown goes through a hook
 * given to the controller, which saves settings and caches, may trigger a restart and then exits
 * the JVM. Update checks publish notifications whose actions call back into this class.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.SystemProperties;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.remote.SegmentTracker;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.StorageServiceImpl;
import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.segment.analytics.Analytics;
import com.sun.prism.GraphicsPipeline;
import com.sun.prism.impl.PrismSettings;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.util.LogFormatter;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * JavaFX entry class that also runs headless when `main` gets `--console`; instance fields are
 * filled during `run` and used later by the shutdown hook and the update actions.
 */
public class RoastingIntelligenceApp extends Application {
  private static final String LOG_LINE_START = "******************** START ********************";

  /**
   * Process exit codes: 0 after a normal shutdown, 1 when another instance already holds the lock,
   * and 2 for any failure inside `run`, whichever controller type is in use.
   */
  private static final int EXIT_CODE_OK = 0;
  private static final int EXIT_CODE_ERROR_LOCK = 1;
  private static final int EXIT_CODE_ERROR_GUI = 2;

  /**
   * Classpath resource whose entries are copied into the system properties during `run`, unless
   * their values still start with '@'.
   */
  private static final String PROPERTIES_FILE = "/application.properties";
  public static final String PREF_LOCALE = "locale";
  public static final String PREF_TEMPERATURE_SOURCE = "temperatureSource";

  /**
   * Suffixes of settings that may arrive with a "jnlp." prefix; for "instance", `run` copies
   * "jnlp.org.pelviria.roastingintelligence.instance" into
   * "org.pelviria.roastingintelligence.instance".
   */
  private static final String[] JNLP_PROPERTIES =
      new String[] {"instance", "phidgets.ip", "phidgets.port"};

  /**
   * Warnings gathered from source factory setup, passed to the controller when it starts.
   */
  private final List<String> _setupWarnings = new ArrayList<>();

  /**
   * Assigned only in `setupLogging`, so code that runs earlier cannot log through it.
   */
  private static Log _log;

  /**
   * Non-null only while this process holds the lock on the data directory's lock file; `run` reads
   * null as another instance already running.
   */
  private static FileLock _lock;
  private static RandomAccessFile _lockFile;
  /**
   * Maps a lookup class to its instances; each set is a LinkedHashSet, so iteration follows
   * registration order.
   */
  private static final ConcurrentHashMap<Class<?>, Set<Object>> _serviceRegistry =
      new ConcurrentHashMap<>();
  /**
   * Set in `start`, so `showDocument` works only after the JavaFX application has started.
   */
  private static volatile HostServices hostServices;

  /**
   * Registers a service instance to be retrieved with the given interface.
   *
   * @param <S> service interface
   * @param <R> target assignable service interface
   * @param <T> source assignable service interface
   * @param serviceInterface class of service interface
   * @param service service implementation
   */
  @SuppressWarnings("unchecked")
  public static <S, R extends S, T extends S> void registerService(
      Class<R> serviceInterface, T service) {
    // Creates the set on the first registration for a key; registering the same instance twice
    // leaves a single entry.
    if (!_serviceRegistry.containsKey(serviceInterface)) {
      _serviceRegistry.put(serviceInterface, new LinkedHashSet<Object>());
    }
    _serviceRegistry.get(serviceInterface).add(service);
  }

  /** Unregisters a service instance. */
  @SuppressWarnings("unchecked")
  public static <S, R extends S, T extends S> void unregisterService(
      Class<R> serviceInterface, T service) {
    // Unknown keys are ignored, and an emptied set stays in the map.
    if (_serviceRegistry.containsKey(serviceInterface)) {
      _serviceRegistry.get(serviceInterface).remove(service);
    }
  }

  /**
   * Retrieves a set of service instances for a given interface.
   *
   * @param <S> service interface
   * @param serviceInterface class of service interface
   * @return a set of service instances
   */
  @SuppressWarnings("unchecked")
  public static <S> Set<S> retrieveService(Class<S> serviceInterface) {
    // Returns the registry's own set, not a copy, so later registrations under the same key show
    // up in it; an unknown key gives an immutable empty set.
    if (_serviceRegistry.containsKey(serviceInterface)) {
      return (Set<S>) (Set<?>) _serviceRegistry.get(serviceInterface);
    } else {
      return Collections.emptySet();
    }
  }

  /**
   * Retrieves a single service instance for a given interface.
   *
   * @param <S> service interface
   * @param serviceInterface class of service interface
   * @return a service instance, or null if none is registered
   * @throws IllegalStateException if more than one service is registered
   */
  @SuppressWarnings("unchecked")
  public static <S> S retrieveSingleton(Class<S> serviceInterface) {
    // Returns null when no instance is registered and throws when two or more are, so callers of a
    // shared service need exactly one registration.
    final Set<Object> services = _serviceRegistry.get(serviceInterface);
    if (services != null && !services.isEmpty()) {
      if (services.size() == 1) {
        return (S) services.iterator().next();
      }
      throw new IllegalStateException("No singelton: " + serviceInterface.getName());
    }
    return null;
  }

  /**
   * Delegates to the JavaFX host services captured in `start`; this requires that `start` has
   * already run.
   */
  public static void showDocument(String uri) {
    hostServices.showDocument(uri);
  }

  /**
   * Takes an exclusive lock on a file in the data directory, so two processes cannot share one
   * directory. `tryLock` returns null instead of blocking when another process holds it. Errors go
   * to stderr because logging is not configured yet. The file is marked for deletion on exit only
   * when this process owns the lock.
   */
  private static void acquireLock(String applicationDirectory) {
    try {
      final File lockFile = new File(applicationDirectory, ".roastingintelligence.lock");
      _lockFile = new RandomAccessFile(lockFile, "rw");
      _lock = _lockFile.getChannel().tryLock();
      if (_lock != null) {
        lockFile.deleteOnExit();
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }

  /**
   * Runs from the JVM shutdown hook that `run` adds only after the lock was taken, so `_lock` is
   * set when this is called.
   */
  private static void releaseLock() {
    try {
      _lock.release();
      _lockFile.close();
    } catch (IOException ex) {
      _log.error("Error releasing lock", ex);
    }
  }

  /**
   * Builds a preferences path from given instance name and other nodes.
   *
   * @param instance optional instance name
   * @return path of application preferences
   */
  public static String createSettingsPath(String instance) {
    final String suffix = instance != null ? File.separator + instance : "";
    return "org" + File.separator + "pelviria" + File.separator + "roastingintelligence" + suffix;
  }

  /**
   * Create the preferences node for application settings.
   *
   * @param instance optional instance name
   * @return user preferences for application setting
   */
  public static Preferences createSettings(String instance) {
    // Only lowercase letters and digits are accepted, so "lab2" passes while "Lab-2" throws;
    // "default" is then turned into null, so it shares the settings node of runs with no instance
    // name.
    if (instance != null && !instance.matches("[a-z0-9]+")) {
      throw new IllegalArgumentException(
          "Instance name must only contain the following characters: a-z0-9");
    }
    if ("default".equals(instance)) {
      instance = null;
    }
    return Preferences.userRoot().node(createSettingsPath(instance));
  }

  /**
   * Uses the instance name as the last folder and "default" when none is given, for example
   * "<user.home>/PelviriaRoastingIntelligence/default".
   */
  public static String createDataDirectory(String instance) {
    final String suffix = File.separator + (instance != null ? instance : "default");
    return System.getProperty("user.home")
        + File.separator
        + "PelviriaRoastingIntelligence"
        + suffix;
  }

  /**
   * Builds the directory text put into the logging template; "%h" is the java.util.logging
   * FileHandler token for the user's home directory, and the trailing separator marks the result
   * as a directory.
   */
  public static String createLoggingPropertiesPath(String instance) {
    final String suffix = File.separator + (instance != null ? instance : "default");
    return "%h"
        + File.separator
        + "PelviriaRoastingIntelligence"
        + suffix
        + File.separator
        + "log"
        + File.separator;
  }

  /**
   * Makes commons-logging use java.util.logging. When no logging config file is given on the
   * command line, this writes one into the data directory from the bundled template on first run
   * and then loads it. `_log` is assigned on both the success and the failure path. The default
   * uncaught exception handler is registered at the end, so errors in any thread reach the log.
   */
  private static void setupLogging(File dataDirectory, String loggingPath) {
    System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");

    try {
      // An explicit java.util.logging.config.file system property wins, and then no file is
      // written or read here.
      if (System.getProperty("java.util.logging.config.file") == null) {
        final File logConfFile = new File(dataDirectory, "logging.properties");

        // The template is written only once, so later edits to the file in the data directory are
        // kept.
        if (!logConfFile.exists()) {
          final InputStream templateStream =
              RoastingIntelligenceApp.class.getResourceAsStream("/logging.properties");
          String props = IOUtils.toString(templateStream, "UTF-8");
          // Inserts the log directory, either the "%h"-based default or a path inside a custom
          // data directory.
          props = props.replace("${PATH}", loggingPath);
          try (Writer writer =
              new OutputStreamWriter(
                  new FileOutputStream(logConfFile), StandardCharsets.ISO_8859_1)) {
            for (String line : props.split("\n")) {
              writer.write(StringEscapeUtils.escapeJava(line) + SystemUtils.LINE_SEPARATOR);
            }
          }
        }

        // The log directory must exist before the FileHandler opens its file there.
        new File(dataDirectory, "log").mkdirs();

        // Records the generated file as the active config, so the log message below and later
        // readers see its path.
        System.setProperty("java.util.logging.config.file", logConfFile.getAbsolutePath());
        LogManager.getLogManager().readConfiguration(new FileInputStream(logConfFile));

        final Logger rootLogger = Logger.getLogger("");
        if (rootLogger != null) {
          final Handler[] handlers = rootLogger.getHandlers();
          if (handlers != null) {
            // Applies the application's formatter to every root handler, replacing the format
            // taken from the config file.
            for (Handler handler : handlers) {
              handler.setFormatter(new LogFormatter());
            }
          }
        }
      }

      _log = LogFactory.getLog(RoastingIntelligenceApp.class);
      _log.info(LOG_LINE_START);
      _log.info("Initialized logging from " + System.getProperty("java.util.logging.config.file"));
    } catch (Exception ex) {
      // Falls back to the default logging setup, so later code can still use `_log`.
      _log = LogFactory.getLog(RoastingIntelligenceApp.class);
      _log.info(LOG_LINE_START);
      _log.error("Failed to initialize custom logging", ex);
    }

    Thread.setDefaultUncaughtExceptionHandler(
        new Thread.UncaughtExceptionHandler() {
          @Override
          public void uncaughtException(Thread t, Throwable e) {
            _log.error("Uncaught exception in thread " + t.getName(), e);
          }
        });
  }

  private void checkKillSwitch(Date warnDate, Date killDate) {
    final Date now = new Date();
    final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    final String killDateString = " " + dateFormat.format(killDate);
    final Hyperlink hyperlink = new Hyperlink("https://downloads.example");

    hyperlink.setOnAction(e -> getHostServices().showDocument("https://downloads.example"));

    if (now.compareTo(killDate) > 0) {
      final Alert alert =
          JavaFxUtil.createTextFlowAlert(
              AlertType.ERROR, Messages.m_("Version outdated") + killDateString, null, "button--error");
      alert
          .getDialogPane()
          .setContent(
              new TextFlow(
                  new Text(
                          Messages.m_(
                              "This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
                  hyperlink,
                  new Text("\n"),
                  new Text("\n"),
                  new Text(
                      Messages.m_(
                          "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software."))));
      alert.showAndWait();
      System.exit(4);
    } else if (now.compareTo(warnDate) > 0) {
      final Alert alert =
          JavaFxUtil.createTextFlowAlert(
              AlertType.WARNING, Messages.m_("Version outdated") + killDateString, null, "button--warning");
      alert
          .getDialogPane()
          .setContent(
              new TextFlow(
                  new Text(
                          Messages.m_(
                              "This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
                  hyperlink,
                  new Text("\n"),
                  new Text("\n"),
                  new Text(
                      Messages.m_(
                          "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.")),
                  new Text("\n"),
                  new Text("\n"),
                  new Text(Messages.m_("With {0} this version will be disabled!", killDateString))));
      alert.showAndWait();
    }
  }

  /**
   * Reads the active Prism graphics pipeline class; this relies on JavaFX internals, so
   * `logSystem` catches any failure.
   */
  private static String getCurrentGraphicsPipeline() {
    return GraphicsPipeline.getPipeline().getClass().getName();
  }

  /**
   * Formats the Prism VRAM limit in the largest unit the value exceeds, with integer division;
   * 1280 MB is 1342177280 bytes, which is above 1 GiB and so shows as "1 GB".
   */
  private static String getCurrentMaxVram() {
    long maxVram = PrismSettings.maxVram;
    long unit = 1024L * 1024 * 1024;
    if (maxVram > unit) {
      return String.format("%d GB", maxVram / unit);
    }
    unit = 1024 * 1024;
    if (maxVram > unit) {
      return String.format("%d MB", maxVram / unit);
    }
    unit = 1024;
    if (maxVram > unit) {
      return String.format("%d KB", maxVram / unit);
    }
    return String.format("%d B", maxVram);
  }

  /**
   * True when the limit is set on the command line or has been stored in the settings of the
   * current instance.
   */
  public static boolean isMaxVramSet() {
    if (System.getProperty("prism.maxvram") != null) {
      return true;
    }

    final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    final Preferences prefs = createSettings(instance);

    return prefs.get("prism.maxvram", null) != null;
  }

  /**
   * Must run before the JavaFX toolkit starts, because Prism reads prism.maxvram when it
   * initializes; `main` calls it first. A value given on the command line is never overridden.
   */
  public static void computeAndSetMaxVram() {
    if (System.getProperty("prism.maxvram") == null) {
      // On macOS, a value stored by an earlier run is reused; in every other case, including macOS
      // with nothing stored, the limit is computed from the screen count.
      if (SystemUtils.IS_OS_MAC_OSX && isMaxVramSet()) {
        // On macOS only a value already stored in the settings is applied.
        final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
        final Preferences prefs = createSettings(instance);

        final String maxVRam = prefs.get("prism.maxvram", null);
        if (maxVRam != null) {
          System.setProperty("prism.maxvram", maxVRam);
        }
      } else {
        /*
         * 512 MB base plus 384 MB for each screen.
         */
        final int screenCount = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
        // Two screens give 512 + 384 * 2 = 1280, written as "1280m".
        final int maxVRam = 512 + 384 * screenCount;

        System.setProperty("prism.maxvram", Integer.toUnsignedString(maxVRam) + "m");
      }
    }
  }

  /**
   * Stores the value computed from the current screen count for the next start instead of changing
   * the running process; the shutdown hook calls this only on macOS.
   */
  public static void updateMaxVram() {
    final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    final Preferences prefs = createSettings(instance);

    final int screenCount = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
    final int maxVRam = 512 + 384 * screenCount;

    prefs.put("prism.maxvram", Integer.toUnsignedString(maxVRam) + "m");
  }

  /**
   * Writes the environment into the log at startup; it needs `_log`, so `run` calls it only after
   * `setupLogging`.
   */
  private static void logSystem(File dataDirectory) {
    _log.info(
        String.format(
            "System: Java %s %s @ %s %s %s",
            System.getProperty("java.version"),
            System.getProperty("sun.arch.data.model") + "-bit",
            System.getProperty("os.name"),
            System.getProperty("os.arch"),
            System.getProperty("os.version")));

    _log.info("java.library.path=" + System.getProperty("java.library.path"));

    // The pipeline lookup uses internal JavaFX classes, so a failure is only logged, with the full
    // stack only at debug level.
    try {
      _log.info("JavaFX graphics pipeline: " + getCurrentGraphicsPipeline());
    } catch (Exception ex) {
      if (_log.isDebugEnabled()) {
        _log.debug("Error printing graphics pipeline", ex);
      } else {
        _log.warn("Error printing graphics pipeline: " + ex.getClass().getSimpleName());
      }
    }
    _log.info("JavaFX max VRAM: " + getCurrentMaxVram());

    // Divides by 1000000, so the reported megabytes are decimal.
    _log.info(
        String.format(
            "Data directory usable/free/total space: %d MB / %d MB / %d MB",
            dataDirectory.getUsableSpace() / 1000000,
            dataDirectory.getFreeSpace() / 1000000,
            dataDirectory.getTotalSpace() / 1000000));

    _log.info(
        MessageFormat.format(
            "Using locale {0} and timezone {1} ({2,date,Z})",
            Locale.getDefault(),
            TimeZone.getDefault().getID(),
            new Date(NanoTime.currentTimeMillis())));

    // The display and format locales are logged only when they differ from the default locale.
    if (!Locale.getDefault().equals(Locale.getDefault(Locale.Category.DISPLAY))) {
      _log.info(
          MessageFormat.format(
              "Using differing display locale {0}", Locale.getDefault(Locale.Category.DISPLAY)));
    }
    if (!Locale.getDefault().equals(Locale.getDefault(Locale.Category.FORMAT))) {
      _log.info(
          MessageFormat.format(
              "Using differing format locale {0}", Locale.getDefault(Locale.Category.FORMAT)));
    }

    _log.info("Using charset " + Charset.defaultCharset());
    _log.info("Using file encoding " + System.getProperty("file.encoding"));
  }

  /**
   * Replaces stderr or stdout with a file when a file name is configured; a relative name is
   * placed in the log directory. An existing file is first moved to "<name>.bak" in the same
   * directory, replacing an older backup, so the output of one earlier run is kept. Failures are
   * printed and the stream stays unchanged.
   */
  private static void redirectStream(
      File dir, String redirectFileName, Consumer<PrintStream> streamConsumer) {
    if (StringUtils.isEmpty(redirectFileName)) {
      return;
    }
    try {
      File redirectFile = new File(redirectFileName);
      File redirectBakFile = new File(dir, redirectFileName + ".bak");
      if (!redirectFile.isAbsolute()) {
        redirectFile = new File(dir, redirectFileName);
      }
      if (redirectFile.exists()) {
        if (redirectBakFile.exists()) {
          redirectBakFile.delete();
        }
        redirectFile.renameTo(redirectBakFile);
      }
      redirectFile.createNewFile();
      System.out.println(String.format("Redirecting stream to %s", redirectFile.getAbsolutePath()));
      streamConsumer.accept(new PrintStream(new FileOutputStream(redirectFile)));
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Creates one instance of each class in `Defaults.SOURCE_FACTORIES` with its no-argument
   * constructor and registers it twice: under the factory interface, so it can be iterated as a
   * group, and under its own class, so it can be found directly. A class that fails is logged and
   * reported in a setup alert, and the remaining classes are still tried.
   */
  private void createSourceFactories() {
    Class<? extends MeasurementSourceFactory> sourceFactoryClass = null;

    for (Class<?> element : Defaults.SOURCE_FACTORIES) {
      try {
        // Assigned before the instance is created, so the alert in the catch names the class that
        // failed.
        sourceFactoryClass = (Class<? extends MeasurementSourceFactory>) element;
        final MeasurementSourceFactory sourceFactory =
            sourceFactoryClass.getConstructor().newInstance();
        registerService(MeasurementSourceFactory.class, sourceFactory);
        // Also register under the concrete factory class.
        registerService(sourceFactory.getClass(), sourceFactory);
      } catch (Exception ex) {
        _log.error("Error creating measurement sources", ex);
        JavaFxUtil.showSetupAlert(null, sourceFactoryClass, ex);
      }
    }
  }

  private Map<String, Set<SourceParameter>> migrateSourceFactoryConfiguration(
      Preferences preferences) {
    final Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();

    final Set<MeasurementSourceFactory> sourceFactories =
        retrieveService(MeasurementSourceFactory.class);

    for (final MeasurementSourceFactory sourceFactory : sourceFactories) {
      if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
        continue;
      }

      _log.info("Migrating source factory configuration for " + sourceFactory.getClass().getName());

      final String prefix = sourceFactory.getClass().getSimpleName();
      final Set<SourceParameter> parameters = sourceFactory.getParameters();
      for (final SourceParameter parameter : parameters) {
        final String parameterKey = String.format("%s.%s", prefix, parameter.getName());
        final String parameterValue = preferences.get(parameterKey, null);
        if (StringUtils.isNotBlank(parameterValue)) {
          parameter.setValue(parameterValue);
        }
      }
      sourceConfigurations.put(prefix, parameters);
    }
    return sourceConfigurations;
  }

  /**
   * Calls `setup` on each registered factory that has channels or control states assigned, with
   * its configuration merged from the given preferences, and collects its warnings. A failing
   * factory is disabled by clearing it from its channels, so the other channels still work.
   * LinkageError is caught separately because native libraries that fail to load raise errors, not
   * exceptions.
   */
  private void setupSourceFactories(com.pelviria.roastingintelligence.Preferences preferences) {
    final Set<MeasurementSourceFactory> sourceFactories =
        retrieveService(MeasurementSourceFactory.class);
    for (final MeasurementSourceFactory sourceFactory : sourceFactories) {
      final Set<Channel> channels = _appModel.getChannelsBySource(sourceFactory.getClass());
      final Set<ControlState> states = _appModel.getStatesBySource(sourceFactory.getClass());

      if (channels.isEmpty() && states.isEmpty()) {
        continue;
      }

      boolean disable = false;
      try {
        _log.info("Setting up source factory " + sourceFactory.getClass().getName());
        sourceFactory.setup(preferences.merge(sourceFactory));
        _setupWarnings.addAll(sourceFactory.getSetupWarnings());
      } catch (LinkageError e) {
        disable = true;
        _log.error("Error loading native library", e);
        JavaFxUtil.showSetupAlert(null, e);
      } catch (Exception ex) {
        disable = true;
        _log.error("Error setting up measurement sources", ex);
        JavaFxUtil.showSetupAlert(null, sourceFactory.getClass(), ex);
      }
      /*
       * If the source factory could not be set up, remove it from the channels to ensure usability
       * of other channels.
       */
      if (disable) {
        for (final Channel channel : channels) {
          channel.setSourceFactory(null);
        }
      }
    }
  }

  private static void tearDownSourceFactories(AppModel appModel, Preferences preferences) {
    for (final MeasurementSourceFactory sourceFactory :
        retrieveService(MeasurementSourceFactory.class)) {
      final boolean used = !appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty();
      final String prefix = sourceFactory.getClass().getSimpleName();

      for (final SourceParameter parameter : sourceFactory.getParameters()) {
        final String parameterName = String.format("%s.%s", prefix, parameter.getName());
        if (parameter.getValue() != null && used) {
          preferences.put(parameterName, parameter.getValue());
        } else {
          /*
           * Clear preference if the factory is unused or the parameter has no value.
           */
          preferences.remove(parameterName);
        }
      }
    }
  }

  /**
   * Analytics start only when a write key is given as a system property; otherwise this only logs
   * a warning.
   */
  private void setupSegment() {
    final String segmentWriteKey =
        System.getProperty("com.pelviria.roastingintelligence.segment.writeKey", null);

    if (StringUtils.isBlank(segmentWriteKey)) {
      _log.warn("No analytics configured");
      return;
    }

    try {
      // A random 16-character client id is created once and kept in the app model, so later runs
      // report the same id when the model is saved.
      if (_appModel.getClientId() == null) {
        _appModel.setClientId(RandomStringUtils.randomAlphanumeric(16));
      }

      final Analytics analytics = Analytics.builder(segmentWriteKey).build();

      SegmentTracker.appOpened(analytics, _appModel.getClientId(), _appModel.getUserId());
      // Registered only after the app-opened event was sent; any failure is logged and startup
      // continues without analytics.
      registerService(Analytics.class, analytics);
    } catch (Exception ex) {
      _log.error("Error setting up Segment", ex);
    }
  }

  /**
   * Sets the VRAM limit before anything else, then either runs the console controller directly,
   * when the first argument is exactly "--console", or starts the JavaFX launcher, which calls
   * `start` on the FX thread.
   */
  public static void main(String[] args) {
    computeAndSetMaxVram();

    if (args != null && args.length > 0 && args[0].equals("--console")) {
      final RoastingIntelligenceApp application = new RoastingIntelligenceApp();
      application.run("console");
    } else {
      // Normal start, with GUI
      launch(RoastingIntelligenceApp.class, args);
    }
  }

  // Main stage
  private Stage stage;

  /**
   * Created in `run`, and registered as a service so other code can look it up.
   */
  private RoastingManager _roastingManager;

  private AppModel _appModel;

  /**
   * Either the console or the JavaFX controller; used by the shutdown path, the macOS quit handler
   * and the restart action.
   */
  private ApplicationController _controller;

  public Stage getStage() {
    return stage;
  }

  /**
   * Switch to another scene.
   *
   * @param title title to be appended
   * @param root new root node
   * @return the new scene
   */
  public Scene switchScene(String title, Parent root) {
    final Scene scene = new Scene(root);
    scene.getStylesheets().add(JavaFxController.STYLE_SHEET);

    String compositeTitle = Messages.m_("Pelviria Roasting Intelligence");
    if (title != null) {
      compositeTitle += " - " + title;
    }

    stage.setTitle(compositeTitle);
    stage.setScene(scene);
    return scene;
  }

  /**
   * Captures the stage and the host services before `run`, because the JavaFX controller and
   * `showDocument` rely on them.
   */
  @Override
  public void start(Stage stage) throws Exception {
    this.stage = stage;
    JavaFxUtil.setIcons(stage);

    hostServices = getHostServices();

    run("javafx");
  }

  /**
   * Runs the application.
   *
   * @param controllerType "javafx" or "console"
   */
  public void run(String controllerType) {
    // JNLP launches can only pass properties with a "jnlp." prefix, so these are copied to the
    // plain names before anything reads them.
    for (final String element : JNLP_PROPERTIES) {
      final String propertyName = "org.pelviria.roastingintelligence." + element;
      final String propertyValue = System.getProperty("jnlp." + propertyName);

      if (propertyValue != null) {
        System.setProperty(propertyName, propertyValue);
      }
    }

    final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
    final Preferences prefs = createSettings(instance);

    final String defaultDataDirectoryPath = createDataDirectory(instance);
    // A data directory stored in the settings overrides the default one; the three branches below
    // also decide where log files go.
    String dataDirectoryPath = prefs.get("dataDirectory", null);
    String loggingPath;
    if (dataDirectoryPath == null) {
      // If there is no custom directory configured, the loggingPath is the default for the current
      // data directory.
      dataDirectoryPath = defaultDataDirectoryPath;
      loggingPath = createLoggingPropertiesPath(instance);
    } else if (defaultDataDirectoryPath.equals(dataDirectoryPath)) {
      // If the configured data directory is identical to the default data directory, the
      // loggingPath is the default for the current data directory, and a stale customization of the
      // data directory is removed.
      loggingPath = createLoggingPropertiesPath(instance);
      prefs.remove("dataDirectory");
    } else {
      // If there is a custom directory and it differs from the default path the loggingPath should
      // also be located inside the custom directory.
      loggingPath = dataDirectoryPath + File.separator + "log" + File.separator;
    }

    final File dataDirectory = new File(dataDirectoryPath);

    // Both directories must exist before stream redirection, locking and logging write into them.
    dataDirectory.mkdirs();
    final File logDir = new File(dataDirectory, "log");
    logDir.mkdirs();

    redirectStream(
        logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stderr"), System::setErr);
    redirectStream(
        logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stdout"), System::setOut);

    // Ensure locale is set before logging is initialized.
    final String localeString = prefs.get(PREF_LOCALE, null);
    // Applied before logging and before the alerts below, so messages use the saved language.
    if (localeString != null) {
      Locale.setDefault(LocaleUtils.toLocale(localeString));
    }

    acquireLock(dataDirectory.getAbsolutePath());

    // Logging is only set up by the process that owns the lock, so a second instance cannot write
    // into the first one's log files.
    if (_lock != null) {
      setupLogging(dataDirectory, loggingPath);

      // Ensure that the lock is always released.
      Runtime.getRuntime()
          .addShutdownHook(
              new Thread("LockShutdownHook") {
                @Override
                public void run() {
                  releaseLock();
                }
              });
    }

    // A second instance stops here with exit code 1; this check must come before `logSystem`,
    // because without the lock `_log` has not been assigned.
    if (_lock == null) {
      System.err.println(
          Messages.m_("An instance of this program is already running. Please close that first."));
      JavaFxUtil.showAlert(
          AlertType.ERROR,
          null,
          Messages.m_("Error starting application"),
          Messages.m_("An instance of this program is already running. Please close that first."));
      System.exit(EXIT_CODE_ERROR_LOCK);
    }

    logSystem(dataDirectory);

    try {
      // Copy application properties into the system properties
      final Properties applicationProperties = new Properties();

      try {
        applicationProperties.load(
            RoastingIntelligenceApp.class.getResourceAsStream(PROPERTIES_FILE));

        for (final String propertyName : applicationProperties.stringPropertyNames()) {
          final String propertyValue = applicationProperties.getProperty(propertyName);

          if (propertyValue != null) {
            // A value starting with '@' means the build did not replace the placeholder, so it is
            // skipped and the existing system property is left unchanged.
            if (propertyValue.startsWith("@")) {
              _log.warn("Property not filtered during build: " + propertyName);
            } else {
              System.setProperty(propertyName, propertyValue);
            }
          }
        }
      } catch (IOException ex) {
        throw new RuntimeException("Error loading version from " + PROPERTIES_FILE, ex);
      }

      String versionProperty = System.getProperty(SystemProperties.PROPERTY_VERSION);

      // Without a version from the build, "99.0" is used and stored, so later code that reads the
      // property gets the same value.
      if (versionProperty == null) {
        versionProperty = "99.0";
        System.setProperty(SystemProperties.PROPERTY_VERSION, versionProperty);
      }

      final Version version = new Version(versionProperty);
      _log.info(String.format("Running Roasting Intelligence %s", version));

      // Settings and data are migrated to the current version before the app model and the
      // settings store read them.
      final ConfigUpdater configUpdater = new ConfigUpdater(version, prefs, dataDirectory);
      configUpdater.run();
      _appModel = new AppModel(version);
      _appModel.setDataDirectory(dataDirectory.getAbsolutePath());
      final PreferencesStore preferencesStore = new PreferencesStore(prefs, _appModel);
      preferencesStore.load();

      boolean autoUpdateSuspended = false;
      final String installerNodeName = "com.pelviria.roastingintelligence.install4j.ri5";
      final Preferences preferencesRoot = Preferences.userRoot();
      // Reads the auto-update flag kept by the installer in its own settings node; a version
      // classifier prefixes the key, so classifier "beta" reads "beta.autoUpdateSuspended".
      if (preferencesRoot.nodeExists(installerNodeName)) {
        final Preferences installerPreferences = preferencesRoot.node(installerNodeName);
        String autoUpdateSuspendedKey = "autoUpdateSuspended";
        if (version.getClassifier() != null) {
          autoUpdateSuspendedKey = version.getClassifier() + "." + autoUpdateSuspendedKey;
        }
        autoUpdateSuspended = installerPreferences.getBoolean(autoUpdateSuspendedKey, false);
        if (autoUpdateSuspended) {
          _log.warn("Install4j auto-update is disabled");
        }
      }

      // Factories must be registered before the migration and setup below, because both iterate
      // the registry.
      createSourceFactories();

      final StorageService storageService =
          new StorageServiceImpl(
              _appModel.getVersion(), dataDirectory, _appModel.getOutboxDirectory());
      registerService(StorageService.class, storageService);

      // Stored preferences replace the app model's preferences; only when none exist are source
      // settings migrated from the legacy settings.
      if (storageService.isPreferencesAvailable()) {
        loadPreferences(storageService);
      } else {
        _appModel.getPreferences().setSourceConfigurations(migrateSourceFactoryConfiguration(prefs));
      }

      Measures.initDefaultMeasureUnits(_appModel.getPreferences());

      // Machine preferences are loaded after the general ones, so their source configurations,
      // channels and states take precedence.
      loadMachinePreferences(storageService);

      // Runs after all preferences are loaded, because the channels and states assigned to each
      // factory come from them.
      setupSourceFactories(_appModel.getPreferences());

      // Demo mode is on exactly when at least one channel uses the demo source.
      _appModel.setDemoMode(!_appModel.getChannelsBySource(DemoSourceFactory.class).isEmpty());

      CsarConnection connection = null;
      if (_appModel.isReadOnlyConnection()) {
        connection = new ReadOnlyConnection(version, _appModel.getUri());
      } else {
        connection = new CsarConnectionImpl(version, _appModel.getUri());
      }
      // A cached data set from an earlier run is loaded into the model before the controller
      // starts; when there is none, the model keeps its current data.
      final Data cachedData = storageService.loadDataCache();

      if (cachedData != null) {
        _appModel.setData(cachedData);
      }

      _roastingManager = new RoastingManager();
      registerService(RoastingManager.class, _roastingManager);

      RoastPersister roastPersister = null;

      // With a read-only connection, roasts are written to outbox and sent folders under the
      // system temp directory instead of the app model's directories.
      if (_appModel.isReadOnlyConnection()) {
        final File demoDir = new File(FileUtils.getTempDirectory(), "roastingintelligence-demo");
        final File tempOutbox = new File(demoDir, "outbox");
        tempOutbox.mkdirs();

        final File tempSent = new File(demoDir, "sent");
        tempSent.mkdirs();

        roastPersister = new FilePersister(version, tempOutbox, tempSent);
      } else {
        roastPersister =
            new FilePersister(version, _appModel.getOutboxDirectory(), _appModel.getSentDirectory());
      }

      _roastingManager.setRoastPersister(roastPersister);
      _roastingManager.setConnection(connection);

      _appModel.setRoastPersister(roastPersister);

      setupSegment();

      // Exactly one notification bus implementation is expected through ServiceLoader; without
      // one, startup fails with the error alert below.
      final NotificationBusService notificationBusService =
          ServiceLoader.load(NotificationBusService.class)
              .findFirst()
              .orElseThrow(() -> new IllegalStateException("Notification bus service not found"));
      registerService(NotificationBusService.class, notificationBusService);

      notifyCurrentVersion(notificationBusService, versionProperty, autoUpdateSuspended);

      if ("console".equals(controllerType)) {
        _controller = new ConsoleController(_appModel, connection);
      } else {
        _controller = new JavaFxController(this, preferencesStore, _appModel, _roastingManager, connection);
      }

      // The controller listens to the roasting manager, so it is notified of roasting events.
      _roastingManager.listeners().add(_controller);

      // On macOS, the system Quit command is cancelled and routed to the controller's close, so
      // the app's own shutdown path runs.
      if (SystemUtils.IS_OS_MAC) {
        if (Desktop.isDesktopSupported()) {
          final Desktop desktop = Desktop.getDesktop();
          if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            desktop.setQuitHandler(
                (QuitEvent e, QuitResponse response) -> {
                  // Request shutdown
                  response.cancelQuit();
                  _controller.close();
                });
          } else {
            _log.warn("Java desktop quit handler not supported.");
          }
        } else {
          _log.warn("Java desktop integration not supported.");
        }
      }

      // The controller runs this hook when it closes. It writes source parameters into the legacy
      // settings and saves them, saves the data cache even when that save failed, stores the VRAM
      // limit on macOS, restarts when an update install was requested, and always ends the JVM
      // with exit code 0.
      _controller.setShutdownHook(
          new Runnable() {
            @Override
            public void run() {
              _log.info("Executing shutdown hook");
              try {
                tearDownSourceFactories(_appModel, prefs);
                _log.info("Saving legacy preferences");
                preferencesStore.save();
              } catch (Throwable ex) {
                _log.error("Failed saving preferences", ex);
              }
              storageService.saveDataCache(_appModel.getData());

              if (SystemUtils.IS_OS_MAC_OSX) {
                updateMaxVram();
              }

              // Set by the "Restart and install" action in `checkForUpdate`; the restart itself is
              // delegated to the SystemSupport provider found at this point.
              if (_appModel.isRestartRequired()) {
                try {
                  final ServiceLoader<SystemSupport> serviceLoader =
                      ServiceLoader.load(SystemSupport.class);
                  final SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
                  if (systemSupport != null) {
                    systemSupport.restart();
                  } else {
                    _log.warn("Skipping restart - no provider for SystemSupport found");
                  }
                } catch (Throwable t) {
                  _log.error("Error restarting application", t);
                }
              }
              System.exit(EXIT_CODE_OK);
            }
          });

      _controller.start(_setupWarnings);
    } catch (Throwable ex) {
      _log.error("Error starting application", ex);

      String errorMessage = Messages.m_("Error starting application") + ":";

      // Lists the whole cause chain, one line per cause; an IllegalStateException "x" caused by an
      // IOException without a message adds "IllegalStateException - x" and then "IOException".
      for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
        errorMessage += "\n" + cause.getClass().getSimpleName();

        if (cause.getMessage() != null) {
          errorMessage += " - " + cause.getMessage();
        }
      }
      JavaFxUtil.showAlert(
          AlertType.ERROR, null, Messages.m_("Error starting application"), errorMessage);
      exit(EXIT_CODE_ERROR_GUI);
    }
  }

  /**
   * Publishes the current version on the "system-update" topic. When a SystemSupport provider
   * exists, the notification also carries a "Check for updates" action that runs `checkForUpdate`
   * on a background task. Afterwards the action is enabled again on the FX thread.
   */
  private void notifyCurrentVersion(
      NotificationBusService notificationBusService, String versionProperty, boolean autoUpdateSuspended) {
    final ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
    final SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);

    if (systemSupport == null) {
      notificationBusService.publish(
          Notification.builder(NotificationType.SUCCESS)
              .withTitle(Messages.m_("Latest version installed"))
              .withProperty("version-current", versionProperty)
              .withProperty("auto-update-suspended", autoUpdateSuspended)
              .build(),
          "system-update");
    } else {
      // The callback has to be created before the action it enables again, so the action is passed
      // to it later through this reference.
      final AtomicReference<Runnable> actionEnablerCallback = new AtomicReference<>();

      final Runnable callback =
          () -> {
            PlatformScheduler.executeBackgroundTask(
                () -> {
                  checkForUpdate();
                  Platform.runLater(() -> actionEnablerCallback.get().run());
                });
          };
      final Action action =
          new ActionBuilder(Messages.m_("Check for updates"), callback)
              .disableOnCallback(true)
              .graphics(Icon.SYNC.load())
              .build();
      actionEnablerCallback.set(() -> action.setDisabled(false));
      notificationBusService.publish(
          Notification.builder(NotificationType.SUCCESS)
              .withTitle(Messages.m_("Latest version installed"))
              .withProperty("version-current", versionProperty)
              .withProperty("auto-update-suspended", autoUpdateSuspended)
              .withProperty("action", action)
              .build(),
          "system-update");
    }
  }

  /**
   * Asks the SystemSupport provider for update information and publishes the result as a
   * notification; synchronized, so checks started close together run one after another. A null map
   * or a missing key ends in a "no update" notification through `logAndNotify`. An empty map means
   * the installed version is the latest. "update-version" must be a String and "update-downloaded"
   * a Boolean; a value of another type throws, and the catch reports that as an error.
   */
  public synchronized void checkForUpdate() {
    final NotificationBusService notificationBusService =
        retrieveSingleton(NotificationBusService.class);
    try {
      final ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
      final SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);

      if (systemSupport == null) {
        logAndNotify(notificationBusService, "no provider for SystemSupport found");
        return;
      }

      final Map<String, Object> properties = systemSupport.checkForUpdate();
      if (properties == null) {
        logAndNotify(notificationBusService, "no properties returned");
        return;
      }
      if (properties.isEmpty()) {
        notificationBusService.publish(
            Notification.builder(NotificationType.SUCCESS)
                .withTitle(Messages.m_("Latest version installed"))
                .withProperty("version-update-not-found", true)
                .build(),
            "system-update");
        return;
      }

      final String version = (String) properties.get("update-version");
      if (version == null) {
        logAndNotify(notificationBusService, "missing update-version property");
        return;
      }
      final Boolean updateDownloaded = (Boolean) properties.get("update-downloaded");
      if (updateDownloaded == null) {
        logAndNotify(notificationBusService, "missing update-downloaded property");
        return;
      }

      // A downloaded update gets an action that marks a restart as required and closes the
      // controller, so the shutdown hook then calls the provider's restart.
      if (updateDownloaded) {
        // Install update
        final Runnable callback =
            () -> {
              _appModel.setRestartRequired(true);
              _controller.close();
            };
        final Action action =
            new ActionBuilder(Messages.m_("Restart and install"), callback)
                .disableOnCallback(true)
                .graphics(Icon.RESET.load())
                .build();
        notificationBusService.publish(
            Notification.builder(NotificationType.INFO)
                .withTitle(Messages.m_("New version downloaded"))
                .withMessage(
                    Messages.m_(
                        "The new version has been downloaded and it is ready to be installed on the next initialization."))
                .withProperty("version-ready", version)
                .withProperty("action", action)
                .build(),
            "system-update");
      } else {
        // Download update
        final Consumer<DoubleConsumer> callback =
            (Consumer<DoubleConsumer>) properties.get("update-callback");
        if (callback != null) {
          final DoubleConsumer progressCallback =
              (progress) -> {
                notificationBusService.publish(
                    Notification.builder(NotificationType.NONE)
                        .withProperty("progress", progress)
                        .build(),
                    "system-update-progress");
              };
          final Runnable actionCallback =
              () -> {
                // The download runs on a background task, so clicking the action does not block
                // the FX thread.
                PlatformScheduler.executeBackgroundTask(() -> callback.accept(progressCallback));
              };
          final Action action =
              new ActionBuilder(Messages.m_("Download new version"), actionCallback)
                  .disableOnCallback(true)
                  .graphics(Icon.DOWNLOAD.load())
                  .build();
          notificationBusService.publish(
              Notification.builder(NotificationType.INFO)
                  .withTitle(Messages.m_("New version available"))
                  .withMessage(
                      Messages.m_("The new version needs to be manually downloaded and installed."))
                  .withProperty("version-available", version)
                  .withProperty("action", action)
                  .build(),
              "system-update");
        } else {
          logAndNotify(notificationBusService, "missing update-callback property");
          return;
        }
      }
    } catch (Throwable ex) {
      logAndNotify(notificationBusService, "Error checking for update", ex);
    }
  }

  private void logAndNotify(NotificationBusService notificationBusService, String message) {
    logAndNotify(notificationBusService, message, null);
  }

  /**
   * Failures of the update check are always published as a success with
   * "version-update-not-found", carrying the exception when there is one. With an exception, the
   * plain message is logged as an error; without one, it is prefixed with "Skipping check for
   * update: " and logged as a warning.
   */
  private void logAndNotify(
      NotificationBusService notificationBusService, String message, Throwable ex) {
    final Notification.NotificationBuilder builder =
        Notification.builder(NotificationType.SUCCESS).withProperty("version-update-not-found", true);
    if (ex != null) {
      builder.withProperty("exception", ex);
      builder.withMessage(message);
      _log.error(message, ex);
    } else {
      message = "Skipping check for update: " + message;
      builder.withMessage(message);
      _log.warn(message);
    }
    notificationBusService.publish(builder.build(), "system-update");
  }

  /**
   * Copies only the source configurations, channels and states from the machine preferences file
   * into the current preferences. A null result leaves them unchanged. A read error shows an alert
   * and startup continues.
   */
  private void loadMachinePreferences(StorageService storageManager) {
    try {
      final com.pelviria.roastingintelligence.Preferences jsonPreferences =
          storageManager.loadMachinePreferences();
      if (jsonPreferences != null) {
        _appModel.getPreferences().setSourceConfigurations(jsonPreferences.getSourceConfigurations());
        _appModel.getPreferences().setChannels(jsonPreferences.getChannels());
        _appModel.getPreferences().setStates(jsonPreferences.getStates());
      }
    } catch (IOException ioex) {
      _log.error("Empty or unreadable machine preferences file", ioex);
      JavaFxUtil.showAlert(
          AlertType.ERROR,
          null,
          Messages.m_("Error loading preferences"),
          Messages.m_(
              "The machine configuration file could not be read.\nPlease select your machine to re-load the preferences."));
    }
  }

  /**
   * Replaces the whole preferences object when the file gives one, then applies its locale as the
   * JVM default. A read error shows an alert, and startup continues with the preferences already
   * in the model.
   */
  private void loadPreferences(StorageService storageManager) {
    try {
      final com.pelviria.roastingintelligence.Preferences jsonPreferences =
          storageManager.loadPreferences();
      if (jsonPreferences != null) {
        _appModel.setPreferences(jsonPreferences);
      }

      if (_appModel.getPreferences().getLocale() != null) {
        Locale.setDefault(_appModel.getPreferences().getLocale());
      }
    } catch (IOException ioex) {
      _log.error("Empty or unreadable preferences file", ioex);
      JavaFxUtil.showAlert(
          AlertType.ERROR,
          null,
          Messages.m_("Error loading preferences"),
          Messages.m_(
              "The preferences file could not be read.\nThe default preferences have been restored."));
    }
  }

  /**
   * Closes the controller when one was created, logging any failure, before exiting, so a failed
   * start still releases what the controller holds.
   */
  private void exit(int exitCode) {
    if (_controller != null) {
      try {
        _controller.close();
      } catch (Throwable t) {
        _log.error("Error closing controller", t);
      }
    }
    System.exit(exitCode);
  }
}
