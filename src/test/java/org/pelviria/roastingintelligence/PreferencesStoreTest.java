/*
 * Tests for PreferencesStore against a scratch node under the user preferences root, so no real
 * settings are read or changed. The first test writes raw strings and checks how load parses them
 * into AppModel and Preferences, with defaults for keys that were not written and per-channel
 * settings. The second saves an account, loads it into a fresh model and checks each value,
 * including that a cleared client id is read back as null. After each test, tearDown deletes the
 * node and puts the base-URL system property back, because load writes that property.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.net.URI;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.impl.TemperaturePhidgetSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * The preferences store loads the settings kept in the Java preferences into the app model and saves the account
 * data there.
 */
class PreferencesStoreTest {

	/**
	 * The system property that load sets from the stored baseUrl.
	 */
	private static final String BASE_URL = "org.pelviria.roastingintelligence.baseUrl";

	/**
	 * JUnit makes a new instance for each test, but the node path is the same each time, so
	 * tearDown must remove it for the next test to start empty.
	 */
	private final java.util.prefs.Preferences _prefs =
			java.util.prefs.Preferences.userRoot().node("pelviria-tests/PreferencesStoreTest");

	/**
	 * Read when the instance is built, before any test changes the property, so tearDown can
	 * restore it.
	 */
	private final String _baseUrl = System.getProperty(BASE_URL);

	@AfterEach
	void tearDown() throws Exception {
		// removeNode deletes the node with all its keys and child nodes.
		_prefs.removeNode();
		if (_baseUrl == null) {
			System.clearProperty(BASE_URL);
		} else {
			System.setProperty(BASE_URL, _baseUrl);
		}
	}

	@Test
	void loadsSettingsAndChannels() throws Exception {
		// Cleared so the property's value at the end can only have been written by load.
		System.clearProperty(BASE_URL);
		// Map.of takes at most ten pairs, and this call uses all ten. The trailing space in
		// baseUrl checks that the URI is trimmed while the property keeps the raw text.
		Map.of("baseUrl", "http://127.0.0.1:8090 ", "syncTime", "123", "selectedRoastingPerson", "Rita",
				"selectedProfileId", "7", "hints", "1", "temperatureUnit", "FAHRENHEIT", "startDetectionThreshold", "-20",
				"roastingMachineId", "3", "enabledEventsChart", "[\"firstCrack\"]", "ror", "30")
				.forEach(_prefs::put);
		// The channel list is stored as a JSON array of names. Settings for each channel go under
		// keys starting with "Channel.<name>.".
		_prefs.put("channels", "[\"beanTemperature\",\"exhaustTemperature\",\"gas\",\"gasControl\"]");
		Map.of("sourceFactory", TemperaturePhidgetSourceFactory.class.getName(), "index", "2", "type", "K",
				"color", "ff0000", "visibility", "1", "offset", "1.5")
				.forEach((key, value) -> _prefs.put("Channel.beanTemperature." + key, value));
		// The exhaust channel gets only a ror key. Going by the assertion message below, this
		// legacy sample-interval value turns its rate of rise on.
		_prefs.put("Channel.exhaustTemperature.ror", "30");
		// Hex 00ff00 is red 0, green 255, blue 0, which is what Color.GREEN holds. In the same
		// way, ff0000 gives Color.RED for the bean channel.
		_prefs.put("Channel.gas.color", "00ff00");
		final AppModel appModel = new AppModel(new Version("5.2"));
		// A one-element array, so the listener lambda can set the flag even though the variable is
		// final.
		final boolean[] settingsChanged = { false };
		appModel.addSettingsListener(model -> settingsChanged[0] = true);

		new PreferencesStore(_prefs, appModel).load();

		assertEquals(new URI("http://127.0.0.1:8090"), appModel.getUri());
		assertEquals("http://127.0.0.1:8090 ", System.getProperty(BASE_URL), "the address goes to the property");
		assertEquals(123L, appModel.getSyncTime());
		assertEquals("Rita", appModel.getSelectedRoastingPerson());
		assertEquals(7L, appModel.getSelectedProfileId());
		assertEquals(EnumSet.of(AppModel.Hint.COMMENTS), appModel.getHints());
		final Preferences preferences = appModel.getPreferences();
		assertEquals(Unit.FAHRENHEIT, preferences.getTemperatureUnit());
		assertEquals(-20.0, preferences.getStartThreshold());
		// No end threshold was stored, so load falls back to the default temperature drop.
		assertEquals(Defaults.TEMPERATURE_DROP_END.doubleValue(), preferences.getEndThreshold());
		assertEquals(3L, preferences.getSelectedMachineId());
		assertArrayEquals(new String[] { "firstCrack" }, preferences.getEnabledEventsChart());
		assertArrayEquals(Defaults.ENABLED_EVENTS, preferences.getEnabledEventsSidebar());
		assertEquals(30, preferences.getRor());

		final Map<String, Channel> channels = preferences.getChannels().stream()
				.collect(Collectors.toMap(Channel::getName, channel -> channel));
		final Channel bean = channels.get("beanTemperature");
		assertEquals(TemperaturePhidgetSourceFactory.class, bean.getSourceFactory());
		assertEquals(2, bean.getIndex());
		assertEquals("K", bean.getProbeType());
		assertEquals(Color.RED, bean.getColor());
		assertEquals(EnumSet.of(Channel.Visibility.STATUS), bean.getVisibility());
		assertEquals(1.5, bean.getOffset());
		assertTrue(bean.isRorEnabled(), "the bean temperature's rate of rise is on by default");
		assertTrue(channels.get("exhaustTemperature").isRorEnabled(), "a legacy sample interval turns it on");
		assertFalse(channels.get("gas").isRorEnabled());
		// The exhaust channel has no stored color, so it gets the entry at index 1 of the default
		// colors.
		assertEquals(Defaults.COLORS[1], channels.get("exhaustTemperature").getColor());
		// gasControl has no stored color and takes gas's 00ff00.
		assertEquals(Color.GREEN, channels.get("gasControl").getColor(), "a control takes the color of its channel");
		// load must notify the settings listeners once the settings are applied.
		assertTrue(settingsChanged[0]);
	}

	@Test
	void savesTheAccountForTheNextLoad() throws Exception {
		final AppModel appModel = new AppModel(new Version("5.2"));
		appModel.setUser("rita");
		appModel.setUserName("rita@roastworks.example");
		appModel.setRefreshToken("token");
		appModel.setRememberMe(true);
		appModel.setClientId("client");
		appModel.setScore(42);
		appModel.setSyncTime(123);
		appModel.setLoginThresholdDate(new Date(5000));
		appModel.setSelectedRoastingPerson("Rita");
		appModel.getHints().add(AppModel.Hint.COMMENTS);
		new PreferencesStore(_prefs, appModel).save();
		// No password was set on this model, and save must not write a password key.
		assertNull(_prefs.get("password", null));

		// A fresh model reads the same node, so every value below must have passed through the
		// stored preferences.
		final AppModel loaded = new AppModel(new Version("5.2"));
		new PreferencesStore(_prefs, loaded).load();
		assertEquals("rita", loaded.getUser());
		assertEquals("rita@roastworks.example", loaded.getUserName());
		assertEquals("token", loaded.getRefreshToken());
		assertTrue(loaded.isRememberMe());
		assertEquals("client", loaded.getClientId());
		assertEquals(42, loaded.getScore());
		assertEquals(123L, loaded.getSyncTime());
		assertEquals(new Date(5000), loaded.getLoginThresholdDate());
		assertEquals("Rita", loaded.getSelectedRoastingPerson());
		assertEquals(EnumSet.of(AppModel.Hint.COMMENTS), loaded.getHints());

		// Clearing the client id and saving again checks how a null value is stored, not just a
		// missing one.
		loaded.setClientId(null);
		new PreferencesStore(_prefs, loaded).save();
		final AppModel reloaded = new AppModel(new Version("5.2"));
		new PreferencesStore(_prefs, reloaded).load();
		assertNull(reloaded.getClientId(), "no client id is kept as none, not as the text \"null\"");
	}
}
