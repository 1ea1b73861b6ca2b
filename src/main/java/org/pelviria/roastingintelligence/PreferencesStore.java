/*
 * Bridges a java.util.prefs node and the application model: load copies stored values, or
 * defaults, into the AppModel and its Preferences object, then fires a settings-changed event, and
 * save writes back the session, credential, score, roasting-person and hint values. Typed helpers
 * for ids, JSON arrays, enums, colors and enum bit sets encode each value as one string or number
 * under a key. Refresh token, password, client id, score and count are stored DES-encrypted and
 * Base64-encoded through encrypt and decrypt, which share the key spec built in the constructor.
 * Channel settings are kept as a JSON list of names plus one group of keys per name.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class PreferencesStore {
   private static final Log _log = LogFactory.getLog(PreferencesStore.class);

   public static final String PREF_SELECTED_PROFILE = "selectedProfileId";

   @Deprecated
   static final String PREF_DATA_DIRECTORY = "dataDirectory";
   static final String PREF_BASE_URL = "baseUrl";
   static final String PREF_SYNC_TIME = "syncTime";
   static final String PREF_LOGIN_THRESHOLD = "";
   static final String PREF_ROASTING_PERSON = "selectedRoastingPerson";
   static final String PREF_MACHINE_ID = "roastingMachineId";
   static final String PREF_USER = "user";
   static final String PREF_USER_NAME = "userName";
   static final String PREF_PASSWORD = "password";
   static final String PREF_REFRESH_TOKEN = "refreshToken";
   static final String PREF_CLIENT_ID = "clientId";
   static final String PREF_SCORE = "score";
   static final String PREF_COUNT = "count";
   static final String PREF_WEIGHT_UNIT = "weightUnit";
   static final String PREF_ROASTVALUE_UNIT = "roastValueUnit";
   static final String PREF_ROASTVALUE2_UNIT = "roastValue2Unit";
   static final String PREF_TEMP_UNIT = "temperatureUnit";
   static final String PREF_PRESSURE_UNIT = "pressureUnit";
   static final String PREF_REPLAY_ENABLED = "replayEnabled";
   static final String PREF_THRESHOLD_RESET_GAS = "resetGasThreshold";
   static final String PREF_THRESHOLD_START = "startDetectionThreshold";
   static final String PREF_THRESHOLD_END = "endDetectionThreshold";
   static final String PREF_MIN_TEMP = "minTemp";
   static final String PREF_MAX_TEMP = "maxTemp";
   static final String PREF_MIN_RISE_RATE = "minRiseRate";
   static final String PREF_MAX_RISE_RATE = "maxRiseRate";
   static final String PREF_TIME = "time";
   static final String PREF_REFERENCE_COMMENT_HISTORY_HIDDEN = "referenceCommentHistoryHidden";
   static final String PREF_GAS_CURVE_AS_COMMENTS_THRESHOLD = "gasCurveAsCommentsThreshold";
   static final String PREF_EVENT_AUTO_MARKING = "eventAutoMarking";
   static final String PREF_COMMENTING_BY_TEMP = "commentingByTemp";
   static final String PREF_SOUND_ALARM_ON_EVENTS = "soundAlarmOnEvents";
   static final String PREF_ALARM_SOUND_REPETITIONS = "alarmSoundRepetitions";
   static final String PREF_ALARM_SOUND_VOLUME = "alarmSoundVolume";
   static final String PREF_ALARM_TOAST_NOTIFICATION = "alarmToastNotification";
   static final String PREF_STOP_ROASTING_CONFIRMATION = "stopRoastingConfirmationEnabled";
   static final String PREF_CURVE_PREDICTION = "curvePredictionEnabled";
   static final String PREF_FIRSTCRACK_PREDICTION = "firstCrackPredictionEnabled";
   static final String PREF_FLICK_PREDICTION = "flickPredictionEnabled";
   static final String PREF_BETWEEN_BATCH_PROTOCOL = "betweenBatchProtocol";
   static final String PREF_DEVELOPMENT_TIME = "developmentTimeEnabled";
   static final String PREF_TIMER_TYPE = "timerType";
   static final String PREF_AUTO_DETECTION = "autoDetectionEnabled";
   static final String PREF_AUTO_START = "autoStartEnabled";
   static final String PREF_MAX_ROAST_COUNT = "maxRoastCount";
   static final String PREF_TIME_LAPSE = "timeLapse";
   static final String PREF_HINTS = "hints";
   static final String PREF_PREFILLS = "preFills";
   static final String PREF_ENABLED_EVENTS = "enabledEvents";
   static final String PREF_ENABLED_EVENTS_SIDEBAR = "enabledEventsSidebar";
   static final String PREF_ENABLED_EVENTS_CHART = "enabledEventsChart";
   static final String PREF_CHANNELS = "channels";
   static final String PREF_ROR_SMOOTHING = "rorSmoothing";
   static final String PREF_ROR = "ror";
   
   public static final String PREF_PRINTERJOB_PRINTER = "PrinterJob.printer";
   public static final String PREF_PRINTERJOB_ORIENTATION = "PrinterJob.orientation";
   public static final String PREF_PAGEFORMAT_WIDTH = "PrintDialog.pageFormat.width";
   public static final String PREF_PAGEFORMAT_HEIGHT = "PrintDialog.pageFormat.height";

   /**
    * Format for per-channel key prefixes; combined with a suffix below, a channel named
    * beanTemperature stores its color under "Channel.beanTemperature.color".
    */
   private static final String CHANNEL_PATTERN = "Channel.%s.";
   private static final String SUFFIX_FACTORY = "sourceFactory";
   private static final String SUFFIX_INDEX = "index";
   private static final String SUFFIX_TYPE = "type";
   private static final String SUFFIX_COLOR = "color";
   private static final String SUFFIX_VISIBILITY = "visibility";
   private static final String SUFFIX_OFFSET = "offset";
   private static final String SUFFIX_ROR = "ror";

   private static final String ENCRYPTION_ALGORITHM = "DES";

   /**
    * Built once in the constructor and reused by encrypt and decrypt; it stays null if building it
    * fails, and then every encrypt or decrypt call fails inside its try block and returns null.
    */
   private DESKeySpec _keySpec;

   private final Preferences _preferences;
   private final ObjectMapper _objectMapper = new ObjectMapper();
   private final AppModel _appModel;

   /**
    * A failure to build the key is only logged, so construction always succeeds and load and save
    * still work for all unencrypted values.
    */
   public PreferencesStore(Preferences preferences, AppModel appModel) {
      super();
      _preferences = preferences;
      _appModel = appModel;
      try {
         _keySpec = new DESKeySpec("pelviria".getBytes("UTF8"));
      } catch (Exception ex) {
         _log.warn("Error creating encryption key.", ex);
      }
   }

   public Preferences getPreferences() {
      return _preferences;
   }

   /**
    * The password entry is taken out of the node before export so the exported data omits it, and
    * the finally block puts it back even when exportNode throws; when no password was stored,
    * nothing is restored.
    */
   public void exportPreferences(OutputStream stream) throws IOException, BackingStoreException {
      String password = _preferences.get(PREF_PASSWORD, null);
      _preferences.remove(PREF_PASSWORD);
      try {
         _preferences.exportNode(stream);
      } finally {
         if (password != null) {
            _preferences.put(PREF_PASSWORD, password);
         }
      }
   }

   /**
    * Missing keys read as -1, so any value of zero or below, stored or defaulted, comes back as
    * null; a stored 0 therefore reads the same as no entry.
    */
   public Long getId(String key) {
      long value = _preferences.getLong(key, -1);
      return value > 0 ? value : null;
   }

   /**
    * Storing null removes the key, which getId then reports as null again, so the two methods
    * round-trip null.
    */
   public void setId(String key, Long value) {
      if (value != null) {
         _preferences.putLong(key, value);
      } else {
         _preferences.remove(key);
      }
   }

   /**
    * Falls back to the default both when the key is absent and when its JSON cannot be parsed,
    * since the overload below returns null in both cases.
    */
   public <T> T[] getArray(String key, Class<T[]> clazz, T[] defaultValue) {
      T[] array = getArray(key, clazz);
      return array != null ? array : defaultValue;
   }

   /**
    * Values are JSON text written by setArray; parse errors are logged rather than thrown.
    */
   public <T> T[] getArray(String key, Class<T[]> clazz) {
      String string = _preferences.get(key, null);
      if (string != null) {
         try {
            // parse array at once using Jackson and converting the value to array type
            // on-the-fly
            return _objectMapper.readValue(string, clazz);
         } catch (Exception ex) {
            _log.error("Error reading value " + string, ex);
         }
         return null;
      }
      return null;
   }

   /**
    * Null removes the key; if Jackson cannot serialize the object, the error is logged and the
    * previously stored value stays in place.
    */
   public void setArray(String key, Object object) {
      try {
         if (object != null) {
            _preferences.put(key, _objectMapper.writeValueAsString(object));
         } else {
            _preferences.remove(key);
         }
      } catch (Exception ex) {
         _log.error("Error writing value " + object, ex);
      }
   }

   /**
    * The enum class comes from the default, so def must not be null; a stored name that matches no
    * constant makes Enum.valueOf throw IllegalArgumentException.
    */
   public <T extends Enum<T>> T getEnum(String key, T def) {
      String enumName = _preferences.get(key, null);
      if (enumName != null) {
         return Enum.valueOf(def.getDeclaringClass(), enumName);
      } else {
         return def;
      }
   }

   /**
    * Like the overload above, but it takes the enum class explicitly and returns null when the key
    * is absent.
    */
   public <T extends Enum<T>> T getEnum(String key, Class<T> enumClazz) {
      String enumName = _preferences.get(key, null);
      if (enumName != null) {
         return Enum.valueOf(enumClazz, enumName);
      } else {
         return null;
      }
   }

   /**
    * Enums are stored by name() rather than ordinal, so reordering constants does not change what
    * is read back, while renaming one does.
    */
   public <T extends Enum<T>> void setEnum(String key, T value) {
      if (value != null) {
         _preferences.put(key, value.name());
      } else {
         _preferences.remove(key);
      }
   }

   /**
    * Reads six hex digits as 0xRRGGBB; Color(int) ignores any alpha bits, so the result is always
    * opaque, and text that is not hex makes Integer.parseInt throw NumberFormatException.
    */
   public Color getColor(String key, Color def) {
      String colorHexString = _preferences.get(key, null);
      if (colorHexString != null) {
         return new Color(Integer.parseInt(colorHexString, 16));
      } else {
         return def;
      }
   }

   /**
    * Masking with 0xffffff drops alpha, and leftPad keeps the width at six digits: pure blue gives
    * getRGB() & 0xffffff = 0xff, toHexString "ff", stored "0000ff".
    */
   public void setColor(String key, Color value) {
      if (value != null) {
         _preferences.put(key, StringUtils.leftPad(Integer.toHexString(value.getRGB() & 0xffffff), 6, "0"));
      } else {
         _preferences.remove(key);
      }
   }

   /**
    * Each constant maps to bit 2^ordinal of a stored int; the default 2^0 + 2^1 = 3 selects the
    * first two constants, and a stored 5 (binary 101) selects ordinals 0 and 2.
    */
   public <E extends Enum<E>> EnumSet<E> getEnumSet(String key, Class<E> enumClass) {
      int intValue = _preferences.getInt(key, (int) Math.pow(2, 0) + (int) Math.pow(2, 1));
      EnumSet<E> enumSet = EnumSet.noneOf(enumClass);
      for (E e : enumClass.getEnumConstants()) {
         int mask = (int) Math.pow(2, e.ordinal());
         if ((intValue & mask) > 0) {
            enumSet.add(e);
         }
      }
      return enumSet;
   }

   /**
    * Inverse of getEnumSet: ORs one bit per member, so an empty set stores 0 and reads back empty,
    * while null removes the key so the reader's default of 3 applies again.
    */
   public <E extends Enum<E>> void setEnumSet(String key, EnumSet<E> enumSet) {
      if (enumSet != null) {
         int intValue = 0; 
         for (E e : enumSet) {
            int mask = (int) Math.pow(2, e.ordinal());
            intValue |= mask;
         }
         _preferences.putInt(key, intValue);
      } else {
         _preferences.remove(key);
      }
   }

   /**
    * A system property for the base URL overrides the stored one; otherwise the stored or default
    * URL is published as that property. Either way both end up agreeing, and the value is trimmed
    * before parsing, with URISyntaxException passed to the caller.
    */
   public void load() throws URISyntaxException {
      String url = _preferences.get(PREF_BASE_URL, "https://sync-service.example");
      if (System.getProperty("org.pelviria.roastingintelligence.baseUrl") != null) {
         url = System.getProperty("org.pelviria.roastingintelligence.baseUrl");
      } else {
         System.setProperty("org.pelviria.roastingintelligence.baseUrl", url);
      }
      _appModel.setUri(new URI(url.trim()));
      _appModel.setSyncTime(_preferences.getLong(PREF_SYNC_TIME, -1));
      // The login threshold and selected profile are applied only when positive, so a missing key
      // (read as -1) leaves the model's own value untouched.
      long loginThresholdDate = _preferences.getLong(PREF_LOGIN_THRESHOLD, -1);
      if (loginThresholdDate > 0) {
         _appModel.setLoginThresholdDate(new Date(loginThresholdDate));
      }
      _appModel.setSelectedRoastingPerson(_preferences.get(PREF_ROASTING_PERSON, null));
      long profileId = _preferences.getLong(PREF_SELECTED_PROFILE, -1);
      if (profileId > 0) {
         _appModel.setSelectedProfileId(profileId);
      }
      // Hints are added to the model's existing set rather than replacing it.
      _appModel.getHints().addAll(getEnumSet(PREF_HINTS, AppModel.Hint.class));

      String user = _preferences.get(PREF_USER, null);
      String username = _preferences.get(PREF_USER_NAME, null);
      String password = _preferences.get(PREF_PASSWORD, null);
      String refreshToken = _preferences.get(PREF_REFRESH_TOKEN, null);
      String clientId = _preferences.get(PREF_CLIENT_ID, null);
      String score = _preferences.get(PREF_SCORE, null);
      String count = _preferences.get(PREF_COUNT, null);
      _appModel.setUser(user);
      _appModel.setUserName(username);
      // A stored refresh token takes precedence; the password is decrypted, and remember-password
      // switched on, only when no token exists. Because decrypt returns null on failure, a
      // corrupted entry yields a null token or password rather than an exception.
      if (refreshToken != null) {
         _appModel.setRefreshToken(decrypt(refreshToken));  
      } else if (password != null) {
         _appModel.setPassword(decrypt(password));
         _appModel.setRememberPassword(true);
      }
      // Remember-me is on when no user name is stored at all, or when the model reports a token
      // set after the step above.
      _appModel.setRememberMe(username == null || _appModel.isTokenSet());
      _appModel.setClientId(clientId != null ? decrypt(clientId) : null);
      // Blank or missing score and count default to 0; otherwise the decrypted text is parsed as a
      // long.
      _appModel.setScore(StringUtils.isNotBlank(score) ? Long.valueOf(decrypt(score)) : 0);
      _appModel.setCount(StringUtils.isNotBlank(count) ? Long.valueOf(decrypt(count)) : 0);

      com.pelviria.roastingintelligence.Preferences preferences = _appModel.getPreferences();
      // Unit.valueOf throws IllegalArgumentException if a stored unit name is not a Unit constant,
      // which aborts the rest of load.
      preferences.setPreferredUnit(Unit.valueOf(_preferences.get(PREF_TEMP_UNIT, Unit.CELSIUS.name())));
      preferences.setPreferredUnit(Unit.valueOf(_preferences.get(PREF_PRESSURE_UNIT, Unit.PASCAL.name())));
      preferences.setWeightUnit(Unit.valueOf(_preferences.get(PREF_WEIGHT_UNIT, Unit.KG.name())));
      preferences.setRoastValueUnit(Unit.valueOf(_preferences.get(PREF_ROASTVALUE_UNIT, Defaults.ROAST_VALUE_UNIT.name())));
      preferences.setRoastValue2Unit(Unit.valueOf(_preferences.get(PREF_ROASTVALUE2_UNIT, (Defaults.ROAST_VALUE_UNIT.name()))));
      preferences.setReplayEnabled(_preferences.getBoolean(PREF_REPLAY_ENABLED, true));
      preferences.setResetGasThreshold(_preferences.getInt(PREF_THRESHOLD_RESET_GAS, -1));
      preferences.setStartThreshold(_preferences.getDouble(PREF_THRESHOLD_START, Defaults.TEMPERATURE_DROP_START.doubleValue()));
      preferences.setEndThreshold(_preferences.getDouble(PREF_THRESHOLD_END, Defaults.TEMPERATURE_DROP_END.doubleValue()));
      preferences.setMinTemp(_preferences.getDouble(PREF_MIN_TEMP, 45));
      preferences.setMaxTemp(_preferences.getDouble(PREF_MAX_TEMP, 275));
      preferences.setMinRiseRate(_preferences.getDouble(PREF_MIN_RISE_RATE, 0.0));
      preferences.setMaxRiseRate(_preferences.getDouble(PREF_MAX_RISE_RATE, Defaults.MAX_RISE_RATE));
      // The default for time is 17 * 60 = 1020.
      preferences.setTime(_preferences.getLong(PREF_TIME, 17 * 60));
      preferences.setReferenceCommentHistoryHidden(_preferences.getBoolean(PREF_REFERENCE_COMMENT_HISTORY_HIDDEN, true));
      preferences.setGasCurveAsCommentsThreshold(_preferences.getInt(PREF_GAS_CURVE_AS_COMMENTS_THRESHOLD, -1));
      preferences.setCommentingByTemp(_preferences.getBoolean(PREF_COMMENTING_BY_TEMP, true));
      preferences.setEventAutoMarking(_preferences.getBoolean(PREF_EVENT_AUTO_MARKING, false));
      preferences.setSoundAlarmOnEventsEnabled(_preferences.getBoolean(PREF_SOUND_ALARM_ON_EVENTS, false));
      preferences.setAlarmsSoundRepetitions(_preferences.getInt(PREF_ALARM_SOUND_REPETITIONS, 1));
      preferences.setAlarmsSoundVolume(_preferences.getDouble(PREF_ALARM_SOUND_VOLUME, 0.7));
      preferences.setAlarmsToastNotificationEnabled(_preferences.getBoolean(PREF_ALARM_TOAST_NOTIFICATION, true));
      preferences.setStopRoastingConfirmationEnabled(_preferences.getBoolean(PREF_STOP_ROASTING_CONFIRMATION, true));
      preferences.setCurvePredictionEnabled(_preferences.getBoolean(PREF_CURVE_PREDICTION, true));
      preferences.setFirstCrackPredictionEnabled(_preferences.getBoolean(PREF_FIRSTCRACK_PREDICTION, true));
      preferences.setFlickPredictionEnabled(_preferences.getBoolean(PREF_FLICK_PREDICTION, true));
      preferences.setBetweenBatchProtocolEnabled(_preferences.getBoolean(PREF_BETWEEN_BATCH_PROTOCOL, true));
      // ROR smoothing and timer type go through getEnum with the Defaults value, which supplies
      // the enum class and the fallback when the key is absent.
      preferences.setRorSmoothing(getEnum(PREF_ROR_SMOOTHING, Defaults.ROR_SMOOTHING));
      preferences.setRor(_preferences.getInt(PREF_ROR, 60));
      preferences.setTimerType(getEnum(PREF_TIMER_TYPE, Defaults.TIMER_TYPE));
      preferences.setAutoDetectionEnabled(_preferences.getBoolean(PREF_AUTO_DETECTION, true));
      preferences.setAutoStartEnabled(_preferences.getBoolean(PREF_AUTO_START, false));
      preferences.setMaxRoastCount(_preferences.getInt(PREF_MAX_ROAST_COUNT, 20));

      preferences.setTimeLapseEnabled(_preferences.getBoolean(PREF_TIME_LAPSE, false));

      // Applied only when positive, matching how the profile id is handled.
      long machineId = _preferences.getLong(PREF_MACHINE_ID, -1);
      if (machineId > 0) {
         preferences.setSelectedMachineId(machineId);
      }

      // The three event lists share one default array and fall back to it independently when their
      // key is missing or unparseable.
      preferences.setEnabledEventsPopup(getArray(PREF_ENABLED_EVENTS, String[].class, Defaults.ENABLED_EVENTS));
      preferences.setEnabledEventsSidebar(getArray(PREF_ENABLED_EVENTS_SIDEBAR, String[].class,
            Defaults.ENABLED_EVENTS));
      preferences.setEnabledEventsChart(getArray(PREF_ENABLED_EVENTS_CHART, String[].class, Defaults.ENABLED_EVENTS));
      
      // Pre-fills are only set when stored, leaving the model's existing value otherwise.
      String[] preFills = getArray(PREF_PREFILLS, String[].class);
      if (preFills != null) {
         preferences.setPreFills(preFills);
      }

      // Without a stored channel list, the model's channels are left unchanged.
      String[] channelNames = getArray(PREF_CHANNELS, String[].class);
      if (channelNames != null) {
         int i = 0;
         List<Channel> channels = new ArrayList<Channel>();
         for (String channelName : channelNames) {
            // Default colors are handed out in list order, and i only advances while colors
            // remain: with three default colors, channels four onward default to gray.
            Color defaultColor = i >= Defaults.COLORS.length ? Color.GRAY : Defaults.COLORS[i++];

            String prefix = String.format(CHANNEL_PATTERN, channelName);
            Channel channel = new Channel(channelName);
            String sourceFactoryClassName = _preferences.get(prefix + SUFFIX_FACTORY, null);

            // A class name that cannot be loaded is logged and the channel keeps no source factory
            // instead of failing the whole load.
            if (sourceFactoryClassName != null) {
               try {
                  channel.setSourceFactory((Class) Class.forName(sourceFactoryClassName));
               } catch (ClassNotFoundException ex) {
                  _log.error("Error loading preferences", ex);
               }
            }
            channel.setIndex(_preferences.getInt(prefix + SUFFIX_INDEX, 0));
            channel.setProbeType(_preferences.get(prefix + SUFFIX_TYPE, null));
            // Control channels get no stored color here; they inherit one in the second pass
            // below, after every ordinary channel has its color.
            if (!channel.isControlChannel()) {
               channel.setColor(getColor(prefix + SUFFIX_COLOR, defaultColor));
            }
            // Visibility uses the enum bit set encoding, so a channel without the key shows the
            // first two Visibility constants.
            channel.setVisibility(getEnumSet(prefix + SUFFIX_VISIBILITY, Channel.Visibility.class));
            channel.setOffset(_preferences.getDouble(prefix + SUFFIX_OFFSET, 0.0));
            // The ror key may hold an older integer or a boolean. getInt parses an integer such as
            // "1" as 1, giving true, while text like "true" fails to parse, so the default
            // applies: 1 for beanTemperature, else -1. getBoolean then returns the stored
            // "true"/"false" when present and otherwise falls back to this legacy result.
            boolean legacyRor = _preferences.getInt(prefix + SUFFIX_ROR, "beanTemperature".equals(channelName) ? 1 : -1) > 0;
            channel.setRorEnabled(_preferences.getBoolean(prefix + SUFFIX_ROR, legacyRor));
            channels.add(channel);
         }
         // control channels take the color of the first non-control channel whose name prefixes theirs
         for (Channel channel : channels) {
            // A second pass is needed because a control channel may come before the channel it
            // matches. A control channel named burnerSet takes the first ordinary channel whose
            // name it starts with, such as burner, and turns black when none matches.
            if (channel.isControlChannel()) {
               channels.stream().filter(c -> !c.isControlChannel()).filter(c -> channel.getName().startsWith(c.getName())).findFirst()
               .ifPresentOrElse(c -> channel.setColor(c.getColor()), () -> channel.setColor(Color.BLACK));
            }
         }
         preferences.setChannels(channels);
      }
      // Fired last so listeners see the fully loaded model.
      _appModel.fireSettingsChanged();
   }

   /**
    * Writes only the session, account, score and hint values; the unit, threshold and channel
    * settings that load reads are not written here.
    */
   public void save() {
      try {
         _preferences.putLong(PREF_SYNC_TIME, _appModel.getSyncTime());

         if (_appModel.getLoginThresholdDate() != null) {
            _preferences.putLong(PREF_LOGIN_THRESHOLD, _appModel.getLoginThresholdDate().getTime());
         } else {
            _preferences.remove(PREF_LOGIN_THRESHOLD);
         }

         // With a user name present, the user is written only when non-null, so an older stored
         // user survives a null one; without a user name, both keys are cleared.
         if (_appModel.getUserName() != null) {
            if (_appModel.getUser() != null) {
               _preferences.put(PREF_USER, _appModel.getUser());
            }
            _preferences.put(PREF_USER_NAME, _appModel.getUserName());
         } else {
            _preferences.remove(PREF_USER);
            _preferences.remove(PREF_USER_NAME);
         }
         
         // Only one credential is kept: a remembered token replaces any stored password, and
         // otherwise the token is removed and the password is kept only when remember-password is
         // set.
         if (_appModel.isTokenSet() && _appModel.isRememberMe()) {
            _preferences.put(PREF_REFRESH_TOKEN, encrypt(_appModel.getRefreshToken()));
            _preferences.remove(PREF_PASSWORD);
         } else {
            _preferences.remove(PREF_REFRESH_TOKEN);
            if (_appModel.getPassword() != null && _appModel.getRememberPassword()) {
               _preferences.put(PREF_PASSWORD, encrypt(_appModel.getPassword()));
            } else {
               _preferences.remove(PREF_PASSWORD);
            }
         }
         if (_appModel.getClientId() != null) {
            _preferences.put(PREF_CLIENT_ID, encrypt(_appModel.getClientId()));
         } else {
            _preferences.remove(PREF_CLIENT_ID);
         }
         // Score and count are always written, encrypted as their decimal text, which load parses
         // back with Long.valueOf.
         _preferences.put(PREF_SCORE, encrypt(String.valueOf(_appModel.getScore())));
         _preferences.put(PREF_COUNT, encrypt(String.valueOf(_appModel.getCount())));
         

         if (_appModel.getSelectedRoastingPerson() != null) {
            _preferences.put(PREF_ROASTING_PERSON, _appModel.getSelectedRoastingPerson());
         } else {
            _preferences.remove(PREF_ROASTING_PERSON);
         }
         // Hints are stored as a bit mask through setEnumSet.
         setEnumSet(PREF_HINTS, _appModel.getHints());

         // flush pushes pending changes to the backing store and sync then reloads from it; a
         // BackingStoreException from any step is logged and not rethrown, so callers cannot tell
         // that saving failed.
         _preferences.flush();
         _preferences.sync();
      } catch (BackingStoreException e) {
         _log.error("Execption saving preferences", e);
      }
   }

   /**
    * The key is rebuilt from _keySpec on every call; ciphertext is Base64-encoded so it fits a
    * string preference, and any failure, including a null key spec, is logged and turns into a
    * null result.
    */
   private String encrypt(String clearText) {
      try {
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);
         SecretKey key = keyFactory.generateSecret(_keySpec);

         byte[] clearTextBytes = clearText.getBytes("UTF-8");

         Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
         cipher.init(Cipher.ENCRYPT_MODE, key);

         byte[] encryptedBytes = cipher.doFinal(clearTextBytes);

         return Base64.encodeBase64String(encryptedBytes);
      } catch (Exception e) {
         _log.warn("Error encrypting password. Password not saved.", e);
         return null;
      }
   }

   /**
    * Reverses encrypt: Base64-decode, decrypt with the same key and read the bytes as UTF-8; input
    * that is not valid ciphertext, or a null key spec, yields null after a warning rather than an
    * exception.
    */
   private String decrypt(String encrypted) {
      try {
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ENCRYPTION_ALGORITHM);
         SecretKey key = keyFactory.generateSecret(_keySpec);

         byte[] encryptedBytes = Base64.decodeBase64(encrypted);

         Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
         cipher.init(Cipher.DECRYPT_MODE, key);

         byte[] clearTextBytes = cipher.doFinal(encryptedBytes);

         return new String(clearTextBytes, "UTF-8");
      } catch (Exception e) {
         _log.warn("Error decrypting password.", e);
         return null;
      }
   }
}
