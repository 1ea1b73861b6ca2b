/*
 * Migrates stored settings forward when the application version changes. run makes two passes,
 * each caught and logged on its own. updateConfig rewrites entries in a Java Preferences node
 * according to the version stored there, then stores the current version. updatePreferences reads
 * preferences.json from the data directory and queues edits based on the file's own version. Only
 * when an edit is queued does it apply them, rewrite the file with the current version and copy it
 * into the outbox directory.
 */
package org.pelviria.roastingintelligence;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Smoothing;

public class ConfigUpdater implements Runnable {
    private static final Log _log = LogFactory.getLog(ConfigUpdater.class);
    private static final String KILL_SWITCH_KEY = "roastingMachineIDs";
    private static final String PREF_CLEANING_FILES_DONE = "cleaningFilesDone";
    private static final long MAX_CLEANING_TIME = 60000L;

    /**
     * Splits on the "___" separator and turns entries spelled "null" or blank into null; for
     * example "a___null___ " yields {"a", null, null}, while String.split drops trailing empty
     * strings, so "a___" yields just {"a"}.
     */
    private static String[] decodeStringArray(String dataString) {
        String[] result = dataString.split("___");
        for (int i = 0; i < result.length; i++) {
            if ((result[i] != null) && (result[i].equals("null") || result[i].trim().length() == 0)) {
                result[i] = null;
            }
        }
        return result;
    }

    /**
     * Each "___" entry is "r;g;b" in decimal; an entry without exactly three parts leaves null in
     * its slot, so "255;0;0___bad" gives {red, null}, whereas a non-numeric or out-of-range part
     * throws from parseInt or the Color constructor.
     */
    private static Color[] decodeColorArray(String dataString) {

        String[] colorStrings = dataString.split("___");
        if (colorStrings != null) {
            // de-serialize colors
            Color[] result = new Color[colorStrings.length];
            for (int i = 0; i < colorStrings.length; i++) {
                String[] rgbArray = colorStrings[i].split(";");
                if (rgbArray != null && rgbArray.length == 3) {
                    result[i] = new Color(Integer.parseInt(rgbArray[0]),
                            Integer.parseInt(rgbArray[1]),
                            Integer.parseInt(rgbArray[2]));
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so entries such as "1" or "yes"
     * decode as false.
     */
    private static boolean[] decodeBooleanArray(String dataString) {
        String[] boolArray = dataString.split("___");
        if (boolArray != null) {
            boolean[] result = new boolean[boolArray.length];
            for (int i = 0; i < boolArray.length; i++) {
                try {
                    result[i] = Boolean.parseBoolean(boolArray[i]);
                } catch (NumberFormatException e) {
                    // nothing we can do about it
                }
            }

            return result;
        }
        return null;
    }

    /**
     * Entries that fail to parse keep the array default 0, so "3___x___7" gives {3, 0, 7}, and a
     * real zero can't be told apart from a bad entry.
     */
    private static int[] decodeIntArray(String dataString) {
        String[] intArray = dataString.split("___");
        if (intArray != null) {
            int[] result = new int[intArray.length];
            for (int i = 0; i < intArray.length; i++) {
                try {
                    result[i] = Integer.parseInt(intArray[i]);
                } catch (NumberFormatException e) {
                    // nothing we can do about it
                }
            }

            return result;
        }

        return null;
    }

    /**
     * As with the int version, an unparseable entry stays 0.0 instead of failing the whole decode.
     */
    private static double[] decodeDoubleArray(String dataString) {
        String[] doubleArray = dataString.split("___");
        if (doubleArray != null) {
            double[] result = new double[doubleArray.length];
            for (int i = 0; i < doubleArray.length; i++) {
                try {
                    result[i] = Double.parseDouble(doubleArray[i]);
                } catch (NumberFormatException e) {
                    // nothing we can do about it
                }
            }

            return result;
        }

        return null;
    }

    private final Version _version;
    private final Preferences _preferences;
    private final File _dataDirectory;
    private final ObjectMapper _preferencesMapper;

    public ConfigUpdater(final Version version, final Preferences preferences, final File dataDirectory) {
        _version = version;
        _preferences = preferences;
        _dataDirectory = dataDirectory;

        // Used only for preferences.json, written with indented output.
        _preferencesMapper = new ObjectMapper();
        _preferencesMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        _preferencesMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    @Override
    public void run() {
        // The passes are caught separately so a failure migrating the Preferences node still lets
        // preferences.json be migrated.
        try {
            updateConfig();
        } catch (Exception ex) {
            _log.error("Error updating configuration", ex);
        }

        try {
            updatePreferences();
        } catch (Exception ex) {
            _log.error("Error updating preferences", ex);
        }
    }

    private void updateConfig() {
        String preferencesVersion = _preferences.get("version", "0");
        // A stored version that doesn't match Version.PATTERN skips every migration step below,
        // but the current version is still stored at the end.
        if (Version.PATTERN.matcher(preferencesVersion).matches()) {
            Version version = new Version(preferencesVersion);

            // Each step compares against the release that introduced its change, so the steps add
            // up: a node stored at 4.0 runs every step from the 4.1.8 one onward, in order.
            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                // round off old RoR sample intervals
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    String jsonChannels = _preferences.get("channels", null);
                    // The regex admits only a non-empty array text, so a missing value or "[]"
                    // skips the loop; each channel's ror maps 2 to 5, 20 to 15 and 25 to 30, and
                    // any other value is left alone.
                    if ((jsonChannels != null) && (jsonChannels.matches("\\[.+\\]"))) {
                        String[] channels = objectMapper.readValue(jsonChannels, String[].class);
                        for (String channel : channels) {
                            String key = String.format("Channel.%s.ror", channel);
                            int ror = _preferences.getInt(key, 0);
                            if (ror == 2) {
                                _preferences.putInt(key, 5);
                            } else if (ror == 20) {
                                _preferences.putInt(key, 15);
                            } else if (ror == 25) {
                                _preferences.putInt(key, 30);
                            }
                        }
                    }
                } catch (Exception ex) {
                    _log.error("Error migrating RoR preferences", ex);
                }
            }

            if (version.compareTo(new Version("4.0-beta-1")) < 0) {
                // The same syncTime reset happens again for nodes older than 4.11.2, so meeting
                // either condition is enough.
                _preferences.putLong("syncTime", 0L);
            }

            if (version.compareTo(new Version("4.1.8")) < 0) {
                String enablePlc = _preferences.get("ImfPlcSourceFactory.host", null);
                String legacyPlc = _preferences.get("ImfPlcSourceFactory.legacyPlc", null);
                // Sets the legacy flag only when a PLC host is configured and no flag exists yet;
                // an existing flag keeps its value.
                if ((enablePlc != null) && (legacyPlc == null)) {
                    _preferences.put("ImfPlcSourceFactory.legacyPlc", "true");
                }
            }

            if (version.compareTo(new Version("4.2.7-beta-12")) < 0) {
                // back up logging.properties and remove it on exit
                try {
                    Path logConfigFile = Paths.get(_dataDirectory.getAbsolutePath(), "logging.properties");
                    if (Files.exists(logConfigFile)) {
                        Path logConfigFileBak = logConfigFile.resolveSibling("logging.properties.bak");
                        // The copy is made before deleteOnExit is registered, so the backup
                        // remains while the original is deleted when the JVM exits normally.
                        Files.copy(logConfigFile, logConfigFileBak, StandardCopyOption.REPLACE_EXISTING);
                        new File(logConfigFile.toString()).deleteOnExit();
                    }
                } catch (IOException ex) {
                    _log.error("Error backing up logging.properties", ex);
                }
            }

            if (version.compareTo(new Version("4.4-beta-12")) < 0) {
                // Both lists are overwritten with all six event types, replacing any earlier
                // selection.
                String allEvents = "[\"TEXT_COMMENT\",\"airflow\",\"colorChange\",\"firstCrack\",\"gas\",\"secondCrack\"]";
                _preferences.put("enabledEventsChart", allEvents);
                _preferences.put("enabledEventsSidebar", allEvents);
            }

            if (version.compareTo(new Version("4.5")) < 0) {
                // The bean-temperature channel's interval, default 60, becomes the global "ror".
                // For a 3.x node listing that channel with 20, the first step already changed it
                // to 15, which matches no case here, so ror becomes 15 with the smoothing left as
                // read.
                int ror = _preferences.getInt("Channel.beanTemperature.ror", 60);
                String rorSmoothing = _preferences.get("rorSmoothing", Smoothing.STANDARD.name());
                if ("MEDIUM".equals(rorSmoothing)) {
                    // translate MEDIUM to STANDARD
                    rorSmoothing = Smoothing.STANDARD.name();
                }

                if (version.compareTo(new Version("4.0")) < 0) {
                    // 3.x format to 4.5 format
                    switch (ror) {
                    case 2:
                        ror = 5;
                        rorSmoothing = Smoothing.LOW.name();
                        break;
                    case 10:
                    case 5:
                        rorSmoothing = Smoothing.LOW.name();
                        break;
                    case 60:
                        rorSmoothing = Smoothing.HIGH.name();
                        break;
                    }
                }

                _preferences.putInt("ror", ror);
                _preferences.put("rorSmoothing", rorSmoothing);
            }

            if (version.compareTo(new Version("4.8")) < 0) {
                // migrate from minutes to seconds
                long tempTime = _preferences.getLong("tempTime", -1);
                long time = _preferences.getLong("time", -1);
                // Converts only when tempTime is positive and time is unset (the -1 default), so
                // tempTime 3 becomes time 180; tempTime is removed either way.
                if ((tempTime > 0) && (time < 0)) {
                    _preferences.putLong("time", tempTime * 60);
                }
                _preferences.remove("tempTime");
            }

            if (version.compareTo(new Version("4.11.2")) < 0) {
                _preferences.putLong("syncTime", 0L);
            }

            if (version.compareTo(new Version("5.8-beta-4")) < 0) {
                _preferences.remove("clientId");
            }
        }

        try {
            // Runs even when no step matched; flush pushes the changes to the backing store and
            // sync makes later reads reflect that store.
            _preferences.put("version", _version.toString());
            _preferences.flush();
            _preferences.sync();
        } catch (BackingStoreException ex) {
            _log.error("Failed updating Java prefs", ex);
        }
    }

    private void updatePreferences() throws IOException {
        // Edits are gathered as closures and applied only after every check, so the file is
        // rewritten only when at least one change exists.
        Collection<Runnable> updates = new ArrayList<>();

        File preferencesFile = new File(_dataDirectory, "preferences.json");
        if (preferencesFile.exists()) {
            ObjectNode rootNode = _preferencesMapper.readValue(new FileReader(preferencesFile, Defaults.CHARSET), ObjectNode.class);

            // The JSON file carries its own version, checked separately from the one in the
            // Preferences node.
            Version version = new Version(rootNode.get("version").asText());
            if (version.compareTo(new Version("4.15-beta-8")) < 0) {
                try {
                    JsonNode printQrCodePositionNode = rootNode.get("printQrCodePosition");
                    if (printQrCodePositionNode != null) {
                        // Only these two positions are renamed, to BOTTOM and TOP; any other value
                        // is left as it is.
                        if ("BOTTOM_RIGHT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "BOTTOM"));
                        } else if ("TOP_LEFT".equals(printQrCodePositionNode.asText())) {
                            updates.add(() -> rootNode.put("printQrCodePosition", "TOP"));
                        }
                    }
                } catch (Exception ex) {
                    _log.error("Error updating preferences", ex);
                }
            }

            if (!updates.isEmpty()) {
                _log.info(String.format("Applying %s updates to preferences.json", updates.size()));
                for (Runnable update : updates) {
                    update.run();
                }

                // The version is stamped only when updates were applied, so a file needing no
                // change keeps its old version and is checked again on the next run.
                rootNode.put("version", _version.toString());

                _preferencesMapper.writeValue(new FileWriter(preferencesFile, Defaults.CHARSET), rootNode);

                File outboxDirectory = new File(_dataDirectory, "outbox");
                File preferencesOutboxFile = new File(outboxDirectory, "preferences.json");
                // The outbox copy is taken after the rewrite so it holds the migrated content; a
                // missing outbox directory makes Files.copy throw, which run catches and logs.
                Files.copy(preferencesFile.toPath(), preferencesOutboxFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
