/*
 * Keeps one ControlSwitch per configured control state and shows them in the preferences' order.
 * setSources supplies the candidate sources; updateControls then builds a switch only for a
 * configuration that some source supports, reuses switches already built, drops those no longer
 * configured, and refills the children with separators between them. getControlSwitches gives a
 * per-state view of the same switches.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.model.SeparatorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.ControlState;

/**
 * A Bar to show {@link ControlSwitch}s.
 */
public class ControlStateBar extends VBox {
    /**
     * Keyed by configuration, so a switch survives across updateControls calls as long as an equal
     * configuration stays in the preferences.
     */
    private final Map<ControlStateConfiguration, ControlSwitch> controlSwitches = new HashMap<>();
    private final Set<ControlStateSource> sources = new HashSet<>();
    private final Log log = LogFactory.getLog(ControlStateBar.class);

    /**
     * Update the visibility of all control states and arrange them in the model's order.
     *
     * @param appModel The model containing information about the shown states.
     * @return True if any control switch is visible, false otherwise.
     */
    public boolean updateControls(AppModel appModel) {
        // Starts as every existing key; each configuration still present is struck off, and what
        // remains is dropped from the map.
        List<ControlStateConfiguration> toBeRemoved = new ArrayList<>(controlSwitches.keySet());
        List<ControlStateConfiguration> stateConfigurations = appModel.getPreferences().getStates();
        stateConfigurations.forEach(configuration -> {
            ControlSwitch controlSwitch = controlSwitches.get(configuration);
            if (controlSwitch == null) {
                ControlStateSource controlStateSource = sourceFor(configuration);
                if (controlStateSource != null) {
                    // A source is only looked up for a new switch; existing switches keep the
                    // source they were built with.
                    controlSwitch = new ControlSwitch(configuration, controlStateSource);
                    controlSwitches.put(configuration, controlSwitch);
                    getChildren().add(controlSwitch);
                } else {
                    log.warn("No source found for control state " + configuration.getState().getName() +
                            " (" + configuration.getState().getSourceFactory().getSimpleName() + ")");
                }
            }
            toBeRemoved.remove(configuration);
        });
        toBeRemoved.forEach(controlSwitches::remove);

        // Children are rebuilt entirely, so their order always matches the preferences list.
        getChildren().clear();
        for (int i = 0; i < stateConfigurations.size(); i++) {
            ControlStateConfiguration stateConfiguration = stateConfigurations.get(i);
            // An ABOVE separator is skipped for the first entry and when the last child is already
            // a separator. Example: BELOW on entry 1 and ABOVE on entry 2 yield a single
            // separator.
            if (i > 0 && stateConfiguration.getSeparator() == SeparatorType.ABOVE &&
                    !getChildren().isEmpty() &&
                    !(getChildren().get(getChildren().size() - 1) instanceof Separator)) {
                getChildren().add(new Separator());
            }
            ControlSwitch controlSwitch = controlSwitches.get(stateConfiguration);
            if (controlSwitch != null) {
                controlSwitch.updateSwitch();
                getChildren().add(controlSwitch);
            }
            // A BELOW separator is skipped for the last entry so the bar never ends with one; it
            // is still added when this entry has no switch.
            if (i < stateConfigurations.size() - 1 &&
                    stateConfiguration.getSeparator() == SeparatorType.BELOW) {
                getChildren().add(new Separator());
            }
        }
        return controlSwitches.values().stream().anyMatch(Node::isVisible);
    }

    /**
     * Returns the available control switches by state. States not shown have no entry.
     *
     * @return A map of {@link ControlState} to {@link ControlSwitch}
     */
    public Map<ControlState, ControlSwitch> getControlSwitches() {
        // Builds a new map on each call; if two configurations share a state, only one of their
        // switches survives, depending on iteration order.
        return controlSwitches.entrySet().stream()
                .map(entry -> Map.entry(entry.getKey().getState(), entry.getValue()))
                .collect(HashMap::new, (m, e) -> m.put(e.getKey(), e.getValue()), Map::putAll);
    }

    /**
     * Sets the attached sources, keeping only those that provide control states.
     *
     * @param sources The sources available, only relevant for their {@link ControlState}s.
     */
    public void setSources(Set<MeasurementSource> sources) {
        // Replaces the whole set rather than adding to it.
        this.sources.clear();
        this.sources.addAll(sources.stream()
                .filter(ControlStateSource.class::isInstance)
                .map(ControlStateSource.class::cast)
                .toList());
    }

    private ControlStateSource sourceFor(ControlStateConfiguration stateConfiguration) {
        ControlState controlState = stateConfiguration.getState();
        // Picks the first source whose factory supports the state for its current parameters;
        // since the set is a HashSet, which of several matches wins is not fixed.
        return sources.stream()
                .filter((s) -> List.of(s.getFactory().getSupportedStates(s.getFactory().getParameters()))
                        .contains(controlState))
                .findFirst()
                .orElse(null);
    }
}
