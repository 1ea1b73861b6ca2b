package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.StringUtil;

public class AppModel {

    public static final String PREFERENCES_FILE = "preferences.json";
    public static final String MACHINE_FILE = "machine.json";
    public static final String DATA_FILE = "cache.json";

    public static enum TimerType {
        NONE,
        DEVELOPMENT,
        MODULATION
    }

    public static enum Hint {
        COMMENTS,
        @Deprecated BETWEEN_BATCH_RESET
    }

    public static enum AutoStartMode {
        AUTO_DETECTION, // connected roaster device has no signal for auto-start --> auto-detection required
        MACHINE_EVENT,  // connected roaster device has signal for auto-start
        NONE            // no auto-start
    }

    private final Log _log = LogFactory.getLog(AppModel.class);

    private final Version _version;
    private URI _uri;
    private boolean _demoMode;
    private String _user;
    private String _userName;
    private String _password;
    private boolean _rememberPassword;
    private String _refreshToken; // Refresh Token for CSAR
    private boolean _rememberMe;
    private String _clientId;
    private long _score = 0;
    private long _count = 0;

    private Preferences _preferences = new Preferences();
    /**
     * The data object is only ever swapped as a whole, and volatile makes a new one visible to
     * other threads.
     */
    private volatile Data _data = new Data();
    private File _dataDirectory;
    private volatile String _selectedRoastingPerson;
    private volatile Long _selectedProfileId;
    private volatile Long _currentScheduledId;
    private volatile List<Roast> _recentRoasts;
    private Map<Long, Scheduled> _scheduledRoasts;
    private volatile Collection<WorkerTask> _tasks;
    private volatile BetweenBatchModel _betweenBatchModel;
    private volatile UnsavedBetweenBatchLog _betweenBatchLog;
    private final EnumSet<Hint> _hints = EnumSet.noneOf(Hint.class);

    private volatile long _syncTime = -1;
    private volatile Date _loginThresholdDate;
    private volatile boolean _restartRequired;
    private RoastPersister _roastPersister;

    private AutoStartMode _autoStartMode = AutoStartMode.NONE;
    private Class<? extends MeasurementSourceFactory> _autoStartSourceFactory = null;

    private List<MeasurementSourceFactory> unconnectedConnectors = new ArrayList<>();

    /**
     * Copy-on-write sets let listeners add or remove themselves while an event is being fired.
     * Adding the same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<CsarDataListener> _csarDataListeners = new CopyOnWriteArraySet<CsarDataListener>();

    private final CopyOnWriteArraySet<SettingsListener> _settingsListeners = new CopyOnWriteArraySet<>();

    public AppModel(Version version) throws URISyntaxException {
        _version = version;
        _uri = new URI("https://csar-service.example");
        _recentRoasts = new CopyOnWriteArrayList<>();
        _scheduledRoasts = Collections.emptyMap();
        _tasks = new CopyOnWriteArrayList<>();
    }

    public Version getVersion() {
        return _version;
    }

    public void activate() {
        try {
            // Any failure here is logged and swallowed, including a roast persister that was never
            // set. The recent roasts then stay as they were.
            setRecentRoasts(_roastPersister.loadRecentRoasts(_preferences.getMaxRoastCount()));
        } catch (Exception ex) {
            _log.error("Error loading recent roasts", ex);
        }
    }

    public boolean isDemoMode() {
        return _demoMode;
    }

    public void setDemoMode(boolean demoMode) {
        this._demoMode = demoMode;
    }

    /**
     * Return true when we are logged in in demo mode on the public CSAR
     * instance. It is possible to log in to the public CSAR in demo mode to use
     * example profiles while still using CSAR environment locally. The user
     * won't be able to create or update anything in that case, therefore we
     * call it "read-only".
     *
     * @return true when the public CSAR instance is used in demo mode
     */
    public boolean isReadOnlyConnection() {
        // The constructor's default URI points to this host, so demo mode with the default URI is
        // always read-only. The host comparison ignores case.
        return _demoMode && _uri.getHost().equalsIgnoreCase("csar-service.example");
    }

    public long getSyncTime() {
        return _syncTime;
    }

    public void setSyncTime(long syncTime) {
        this._syncTime = syncTime;
    }

    public Date getLoginThresholdDate() {
        return _loginThresholdDate;
    }

    public void setLoginThresholdDate(Date loginThresholdDate) {
        this._loginThresholdDate = loginThresholdDate;
    }

    public boolean isRestartRequired() {
        return _restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        this._restartRequired = restartRequired;
    }

    public RoastPersister getRoastPersister() {
        return _roastPersister;
    }

    public void setRoastPersister(RoastPersister roastPersister) {
        this._roastPersister = roastPersister;
    }

    public void setCurrentScheduledId(Long id) {
        _log.info("Selecting scheduled " + id);
        _currentScheduledId = id;
        // The lookup goes through the current scheduled map, so an id that is not in it selects
        // nothing and leaves the weight unit untouched.
        Scheduled scheduled = getCurrentScheduled();
        if (scheduled != null && scheduled.getWeight() != null) {
            // If weight of scheduled has another unit, we take over this unit.
            _preferences.setWeightUnit(scheduled.getWeight().getUnit());
        }
    }

    public String getRoastInfo(Roast roast) {
        Profile profile = null;
        if (roast.getProfile() != null) {
            profile = _data.getProfiles().get(roast.getProfile());
        }
        // Example result: "Profile | 2 Lot(s) | 1,234.50 kg". The profile part is left out when
        // the roast has no profile or the profile is unknown. The number grouping follows the
        // default locale.
        return String.format("%s%d Lot(s) | %,.2f %s",
                (profile != null ? profile + " | " : ""), roast.getLot().getSources().size(),
                roast.getStartWeight().getAmount(),
                roast.getStartWeight().getUnit()).trim();
    }

    public synchronized Roast getCurrentReference() {
        if (_selectedProfileId != null) {
            return _data.getReferences().get(_selectedProfileId);
        }
        return null;
    }

    public Map<Long, Scheduled> getScheduledRoasts() {
        return _scheduledRoasts;
    }

    public synchronized void setScheduledRoasts(Collection<Scheduled> scheduledRoasts) {
        Map<Long, Scheduled> scheduledMap = CollectionUtil.toMap(scheduledRoasts);
        // Remove scheduled roasts which have already been performed and
        // persisted in cache
        for (Roast roast : _recentRoasts) {
            if (roast.getScheduledId() != null) {
                scheduledMap.remove(roast.getScheduledId());
            }
        }
        // The stored map is read-only. Callers must pass a new collection through this setter to
        // change it.
        _scheduledRoasts = Collections.unmodifiableMap(scheduledMap);
    }

    public List<Roast> getRecentRoasts() {
        return _recentRoasts;
    }

    public void setRecentRoasts(List<Roast> roasts) {
        // The same list instance is cleared and refilled, so references already handed out by
        // getRecentRoasts stay current. Between the two calls a reader can see an empty list.
        _recentRoasts.clear();
        _recentRoasts.addAll(roasts);
    }

    public void addRecentRoast(Roast currentRoast) {
        // The newest roast is at index 0, so the oldest one is the one dropped.
        _recentRoasts.add(0, currentRoast);
        // Do not keep so many roasts in memory!
        if (_recentRoasts.size() > 100) {
            _recentRoasts.remove(_recentRoasts.size() - 1);
        }
    }

    public Collection<WorkerTask> getTasks() {
        return _tasks;
    }

    public void setTasks(Collection<WorkerTask> tasks) {
        // Copies the given tasks, so later changes to the caller's collection do not show up here.
        _tasks = new CopyOnWriteArrayList<>(tasks);
    }

    public BetweenBatchModel getBetweenBatchModel() {
        return _betweenBatchModel;
    }

    public void setBetweenBatchModel(BetweenBatchModel betweenBatchModel) {
        this._betweenBatchModel = betweenBatchModel;
    }

    public UnsavedBetweenBatchLog getBetweenBatchLog() {
        return _betweenBatchLog;
    }

    public void setBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
        this._betweenBatchLog = betweenBatchLog;
    }

    public EnumSet<Hint> getHints() {
        // Returns the mutable set itself, so callers change the hints directly.
        return _hints;
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    public Data getData() {
        return _data;
    }

    public void setData(Data data) {
        // Data must never be null, because many getters dereference it without checking.
        if (data == null) {
            throw new IllegalArgumentException("Parameter data must not be null");
        }
        _data = data;
    }

    public void setPreferences(Preferences preferences) {
        if (preferences == null) {
            throw new IllegalArgumentException("Parameter preferences must not be null");
        }
        _preferences = preferences;
    }

    /**
     * Calculate whether the given list of enabled comment types (array should be pre-sorted) contains the
     * given event type or not.
     *
     * @param enabledEvents the list of enabled event types as a sorted string array
     * @param comment       the comment which should be checked whether the given event is enabled
     * @return true when the event type is enabled, else false
     */
    private boolean isCommentEnabled(String[] enabledEvents, RoastingComment comment) {
        // The turning point, the end and any event with at least one character before "control" or
        // "Control" always count as enabled, whatever the preference array holds.
        if (comment.getEvent() != null) {
            return "turningPoint".equals(comment.getEvent()) || "end".equals(comment.getEvent())
                    || comment.getEvent().matches(".+[cC]ontrol")
                    || Arrays.binarySearch(enabledEvents, comment.getEvent()) >= 0;
        }
        // A comment with no event is a text comment, so it is looked up under "TEXT_COMMENT".
        return Arrays.binarySearch(enabledEvents, "TEXT_COMMENT") >= 0;
    }

    /**
     * Returns true when the comment type is enabled in preferences, else false.
     *
     * @param comment the comment which should be checked whether the given audit trail entry is enabled
     * @return true when the event type is enabled, else false
     */
    public boolean isEventEnabledInPopup(RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsPopup(), comment);
    }

    /**
     * Returns true when the comment type is enabled in preferences, else false.
     *
     * @param comment the comment which should be checked whether the given audit trail entry is enabled
     * @return true when the event type is enabled, else false
     */
    public boolean isCommentEnabledInChart(RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsChart(), comment);
    }

    /**
     * Returns true when the comment type is enabled in preferences, else false.
     *
     * @param comment the comment which should be checked whether the given audit trail entry is enabled
     * @return true when the event type is enabled, else false
     */
    public boolean isCommentEnabledInSidebar(RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsSidebar(), comment);
    }

    public double getStartThreshold(Unit unit) {
        final Unit tempUnit = _preferences.getPreferredUnit(Unit.CELSIUS);
        BigDecimal startThreshold = BigDecimal.valueOf(_preferences.getStartThreshold());
        // calculate relative differences, so don't take absolute values (use BigDecimal for calculation)
        startThreshold = unit.fromRelative(startThreshold, tempUnit);
        return startThreshold.doubleValue();
    }

    public double getTurningPointThreshold(Unit unit) {
        // there is no turning point threshold configurable in settings view
        // --> use company defaults
        if (Unit.FAHRENHEIT.equals(unit)) {
            // Caution: don't use unit.fromRelative(Defaults.TEMPERATURE_RISE_TURNINGPOINT, unit)
            // because we want to convert a *difference* in temperature, so
            // converting the absolute value "0" to °F wouldn't be correct here!
            return Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_RISE_TURNINGPOINT, Unit.CELSIUS).doubleValue();
        }
        // Every unit other than Fahrenheit gets the Celsius default unchanged.
        return Defaults.TEMPERATURE_RISE_TURNINGPOINT.doubleValue();
    }

    public double getEndThreshold(Unit unit) {
        final Unit tempUnit = _preferences.getPreferredUnit(Unit.CELSIUS);
        BigDecimal endThreshold = BigDecimal.valueOf(_preferences.getEndThreshold());
        // calculate relative differences, so don't take absolute values (use BigDecimal for calculation)
        endThreshold = unit.fromRelative(endThreshold, tempUnit);
        return endThreshold.doubleValue();
    }

    public File getDataDirectory() {
        // setDataDirectory must have succeeded before this is called. The directory is created
        // again if it was deleted in the meantime.
        if (!_dataDirectory.exists()) {
            _dataDirectory.mkdirs();
        }
        return _dataDirectory;
    }

    public void setDataDirectory(String dataDirectoryPath) {
        File dataDirectory = new File(dataDirectoryPath);
        if (!dataDirectory.exists()) {
            dataDirectory.mkdirs();
        }
        // A path that cannot be created as a directory is ignored, and the previous directory
        // stays in use.
        if (dataDirectory.isDirectory()) {
            _dataDirectory = dataDirectory;
        }
    }

    private File getSubDirectory(String subDirName) {
        File subDirectory = new File(getDataDirectory(), subDirName);
        if (!subDirectory.exists()) {
            subDirectory.mkdirs();
        }
        return subDirectory;
    }

    public File getOutboxDirectory() {
        return getSubDirectory("outbox");
    }

    public File getSentDirectory() {
        return getSubDirectory("sent");
    }

    public URI getUri() {
        return _uri;
    }

    public void setUri(URI uri) {
        this._uri = uri;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(String user) {
        this._user = user;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public boolean areCredentialsSet() {
        return !StringUtil.isBlank(_userName) && !StringUtil.isBlank(_password);
    }

    /**
     * @return Refresh token for CSAR connections
     */
    public String getRefreshToken() {
        return _refreshToken;
    }

    /**
     * Setter for the refresh token for CSAR connections
     *
     * @param refreshToken
     */
    public void setRefreshToken(String refreshToken) {
        this._refreshToken = refreshToken;
    }

    /**
     * Returns true if a non-blank token is set
     *
     * @return true if a non-blank token is set
     */
    public boolean isTokenSet() {
        return !StringUtil.isBlank(_refreshToken);
    }

    /**
     * Should users be able to log in with remember me flag? Used for storing
     * the users login
     *
     * @return true if users should remember login
     */
    public boolean isRememberMe() {
        return _rememberMe;
    }

    /**
     * Setter to set if user wants to remember login or not
     *
     * @param rememberMe
     */
    public void setRememberMe(boolean rememberMe) {
        this._rememberMe = rememberMe;
    }

    public String getUserInfo() {
        // Falls back from the roasting person to the user and then to the user name. Values are
        // neither trimmed nor checked for blanks, unlike in getWorker.
        String userInfo = _selectedRoastingPerson;
        if (userInfo == null) {
            userInfo = _user;
        }
        if (userInfo == null) {
            userInfo = _userName;
        }
        return userInfo;
    }

    public String getClientId() {
        return _clientId;
    }

    public void setClientId(String clientId) {
        this._clientId = clientId;
    }

    public String getUserId() {
        // Gives a stable id without exposing the user name. A SHA3-224 digest is 28 bytes, which
        // Base64 turns into 40 characters ending in "==".
        return _userName != null ? Base64.encodeBase64String(DigestUtils.sha3_224(_userName)) : null;
    }

    public long getScore() {
        return _score;
    }

    public void setScore(long score) {
        this._score = score;
    }

    public long getCount() {
        return _count;
    }

    public void setCount(long count) {
        this._count = count;
    }

    public void persistRoast(Roast roast) throws IOException {
        // Only synced roasts may be written. Any other roast is rejected before it is changed.
        if (!roast.isSynced()) {
            throw new IllegalArgumentException("Roast not synced");
        }
        // Remove NULL measures
        for (Iterator<Measure> it = roast.getMeasures().values().iterator(); it.hasNext();) {
            Measure measure = it.next();
            if (measure == null) {
                it.remove();
            }
        }
        _roastPersister.save(roast);
    }

    public Long getCurrentScheduledId() {
        return _currentScheduledId;
    }

    public Scheduled getCurrentScheduled() {
        if (_currentScheduledId != null) {
            return _scheduledRoasts.get(_currentScheduledId);
        }
        return null;
    }

    public Collection<Channel> getActiveChannels() {
        final List<Channel> channels = _preferences.getChannels().stream().filter(c -> c.isActive()).collect(Collectors.toList());
        return channels;
    }

    public Collection<Channel> getVisibleChannels(Channel.Visibility visibility) {
        final List<Channel> channels = _preferences.getChannels().stream().filter(c -> c.isActive() && c.isVisible(visibility)).collect(Collectors.toList());
        return channels;
    }

    public Channel getChannel(String channelName) {
        final Channel channel = _preferences.getChannels().stream().filter(c -> c.getName().equals(channelName)).findFirst().orElse(null);
        return channel;
    }

    public Set<Channel> getChannelsBySource(Class<? extends MeasurementSourceFactory> clazz) {
        final Set<Channel> channels = _preferences.getChannels().stream().filter(c -> clazz.equals(c.getSourceFactory())).collect(Collectors.toSet());
        return channels;
    }

    public boolean isChannelActive(String channelName) {
        final Channel channel = getChannel(channelName);
        return channel != null && channel.isActive();
    }

    public boolean isControlActive() {
        return isChannelActive("gasControl") || isChannelActive("airflowControl") || isChannelActive("drumPressureControl") || isChannelActive("fanSpeedControl");
    }

    /**
     * <p>Merges the given new channel order into the current channel order. This
     * will preserve channels not found in the new channel order and try to keep the
     * order of the preserved channels as unmodified as possible.</p>
     *
     * <p>This is done by looking at the absolute position of preserved
     * channels in the current order and trying to put it in the new order at
     * the predecessor to the current channel which also exists in the new
     * channel order.</p>
     *
     * @param channelOrder the new channel order, if a channel exists in the
     * current order but not in the given order, it will be preserved
     */
    public void mergeChannelOrder(String... channelOrder) {
        // Keeps every channel of the current order that the new order leaves out, placing it right
        // after its nearest preceding channel that is already placed. With current A,B,C,D and new
        // D,A: B goes after A, giving D,A,B; then C goes after B, giving D,A,B,C.
        final List<String> channelOrderList = Arrays.asList(channelOrder);
        // The leftover channels stay in their current relative order, so one that is already
        // placed can serve as the predecessor for the next.
        final Queue<String> missingChannels = new LinkedList<>(CollectionUtils.subtract(Arrays.asList(_preferences.getChannelOrder()), channelOrderList));
        final List<String> currentOrder = Arrays.asList(_preferences.getChannelOrder());
        // The LinkedHashSet drops duplicate names from the new order and keeps the first
        // occurrence of each.
        final LinkedList<String> mergedOrder = new LinkedList<>(new LinkedHashSet(channelOrderList));
        while (!missingChannels.isEmpty()) {
            boolean merged = false;
            final String channel = missingChannels.poll();
            final int index = currentOrder.indexOf(channel);
            // The walk starts at the channel itself, which is never in the merged list yet, and
            // moves toward the front of the current order.
            for (int i = index; i >= 0; i--) {
                final int predecessorIndex = mergedOrder.indexOf(currentOrder.get(i));
                if (predecessorIndex >= 0) {
                    mergedOrder.add(predecessorIndex + 1, channel);
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                // element was not found, put it at the end
                mergedOrder.add(channel);
            }
        }
        _preferences.setChannelOrder(mergedOrder.toArray(new String[mergedOrder.size()]));
    }

    public Collection<ControlState> getEnabledStates() {
        return _preferences.getStates().stream().map(ControlStateConfiguration::getState).toList();
    }

    public Set<ControlState> getStatesBySource(Class<? extends MeasurementSourceFactory> clazz) {
        return _preferences.getStates().stream().map(ControlStateConfiguration::getState).filter(c -> clazz.equals(c.getSourceFactory()))
                .collect(Collectors.toSet());
    }

    public boolean getRememberPassword() {
        return _rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this._rememberPassword = rememberPassword;
    }

    public synchronized Machine getSelectedMachine() {
        if (_preferences.getSelectedMachineId() != null) {
            return _data.getMachines().get(_preferences.getSelectedMachineId());
        }
        return null;
    }

    public void setSelectedMachine(Machine machine) {
        _preferences.setSelectedMachineId(machine != null ? machine.getId() : null);
    }

    public Double getMaxStartWeight() {
        Machine machine = getSelectedMachine();
        if (machine != null && machine.getCapacity() != null) {
            // maxStartWeight is given in the machine capacity, so we perform a unit conversion to the active unit
            return machine.getCapacity().toUnit(_preferences.getWeightUnit()).getAmount();
        }
        return null;
    }

    public String[] getAvailableChannels() {
        if (getSelectedMachine() != null && getSelectedMachine().getChannels() != null) {
            return getSelectedMachine().getChannels();
        }
        // Never returns null, so callers can iterate without a null check.
        return new String[0];
    }

    public String getWorker() {
        // Blank names are skipped and the result is trimmed. There is no fallback to the user
        // name.
        if (StringUtils.isNotBlank(_selectedRoastingPerson)) {
            return _selectedRoastingPerson.trim();
        } else if (StringUtils.isNotBlank(_user)) {
            return _user.trim();
        } else {
            return null;
        }
    }

    public String getSelectedRoastingPerson() {
        return _selectedRoastingPerson;
    }

    public void setSelectedRoastingPerson(String selectedRoastingPerson) {
        this._selectedRoastingPerson = selectedRoastingPerson;
    }

    public Long getSelectedProfileId() {
        return _selectedProfileId;
    }

    public void setSelectedProfileId(Long selectedProfileId) {
        this._selectedProfileId = selectedProfileId;
    }

    public Profile getSelectedProfile() {
        return _data.getProfiles().get(_selectedProfileId);
    }

    public void setSelectedProfile(Profile profile) {
        // The id is only replaced when it differs, and null clears the selection.
        if (profile != null && !profile.getId().equals(_selectedProfileId)) {
            _selectedProfileId = profile.getId();
        } else if (profile == null) {
            _selectedProfileId = null;
        }
    }

    public AutoStartMode getAutoStartMode() {
        return _autoStartMode;
    }

    public void setAutoStartMode(AutoStartMode autoStartMode) {
        this._autoStartMode = autoStartMode;
    }

    public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
        return _autoStartSourceFactory;
    }

    public void addCsarDataListener(CsarDataListener listener) {
        _csarDataListeners.add(listener);
    }

    public void removeCsarDataListener(CsarDataListener listener) {
        _csarDataListeners.remove(listener);
    }

    public void fireCsarDataReceived() {
        _csarDataListeners.forEach(l -> l.dataReceived(_data));
    }

    public void fireCsarTasksReceived() {
        // Listeners get the live collection. setTasks replaces it with a new copy, so a collection
        // a listener kept will not see later task lists.
        _csarDataListeners.forEach(l -> l.tasksReceived(_tasks));
    }

    public void fireRoastsUploaded(final int numRoastsUploaded, final Throwable exception) {
        _csarDataListeners.forEach(l -> l.roastsUploaded(numRoastsUploaded, exception));
    }

    public void addSettingsListener(SettingsListener settingsListener) {
        _settingsListeners.add(settingsListener);
    }

    public void removeSettingsListener(SettingsListener settingsListener) {
        _settingsListeners.remove(settingsListener);
    }

    public void fireSettingsChanged() {
        for (SettingsListener settingsListener : _settingsListeners) {
            settingsListener.settingsChanged(this);
        }
    }

    public void updateAutoStartMode() {
        final Class<? extends MeasurementSourceFactory> autoStartSourceFactory = findAutoStartSourceFactory();
        AutoStartMode mode = AutoStartMode.NONE;
        // Machine-event start needs both a capable factory and auto-start switched on. Otherwise
        // auto-detection is used if enabled, else no auto-start.
        if (autoStartSourceFactory != null && getPreferences().isAutoStartEnabled()) {
            mode = AutoStartMode.MACHINE_EVENT;
        } else if (getPreferences().isAutoDetectionEnabled()) {
            mode = AutoStartMode.AUTO_DETECTION;
        }
        this._autoStartMode = mode;
        // The factory is stored even when the chosen mode is not MACHINE_EVENT.
        this._autoStartSourceFactory = autoStartSourceFactory;
    }

    /**
     * Searches for an auto start enabled measurement source factory.
     *
     * @return The measurement source factory or `null` if not found.
     */
    private Class<? extends MeasurementSourceFactory> findAutoStartSourceFactory() {
        final List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = new ArrayList<>();
        for (final Channel channel : getActiveChannels()) {
            final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            final Set<SourceParameter> parameters = sourceFactory.getParameters();
            // Factories with no parameters are treated as not supporting auto-start.
            if (parameters != null && sourceFactory.supportsAutoStart(parameters)) {
                autoStartSourceFactories.add(channel.getSourceFactory());
            }
        }
        // The first active channel whose factory supports auto-start wins, in the order of the
        // preference channel list. The same factory can be listed more than once, which does not
        // matter here.
        return autoStartSourceFactories.size() > 0 ? autoStartSourceFactories.get(0) : null;
    }

    public boolean isReplayAvailable(final Profile profile) {
        if (profile == null) {
            return false;
        }
        final Roast reference = getData().getReferences().get(profile.getId());
        if (reference == null) {
            return false;
        }
        // Replay needs a reference roast for the profile with a gas or set-temperature control
        // curve, and the matching channel must be active.
        return (reference.getCurves().containsKey("gasControl") && isChannelActive("gasControl")) || (reference.getCurves().containsKey("setTemperatureControl")
                && isChannelActive("setTemperatureControl"));
    }

    public List<MeasurementSourceFactory> getUnconnectedConnectors() {
        return unconnectedConnectors;
    }

}
