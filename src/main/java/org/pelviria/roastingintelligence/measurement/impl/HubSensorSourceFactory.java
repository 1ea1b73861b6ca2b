/*
 * Base for hub-based sensor factories. It fixes eight channels and a single "Default" type, and it
 * adds a hub choice between VINT Hub and InterfaceKit ahead of the superclass parameters. setup
 * stores that choice in _phidgetHub for subclasses. checkMinMaxValues is a shared static helper
 * that validates a minimum/maximum pair from a parameter set and returns it as a two-element
 * array.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

public abstract class HubSensorSourceFactory extends AbstractPhidgetNetworkingSourceFactory {
    
    public static final String PARAM_PHIDGET_HUB = "phidgetHub";

    public static final String INTERFACEKIT = "InterfaceKit";
    public static final String HUB = "VINT Hub";    
    
    /**
     * Defaults to the VINT Hub option; setup replaces it with any non-null text the parameter
     * holds, without checking it against the two options.
     */
    protected String _phidgetHub = HUB;
    
    @Override
    public int getChannelCount() {
        return 8;
    }

    @Override
    public String[] getTypes() {
        return new String[] { "Default" };
    }
    
    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters= new LinkedHashSet<SourceParameter>();
        SourceParameter phidgetHubParameter = new SourceParameter(PARAM_PHIDGET_HUB, String.class, _phidgetHub);
        phidgetHubParameter.setOptions(new String[] { HUB, INTERFACEKIT });
        // The hub choice is added before the superclass parameters, so the insertion-ordered set
        // lists it first.
        parameters.add(phidgetHubParameter);

        parameters.addAll(super.getParameters());

        return Collections.unmodifiableSet(parameters);
    }
    
    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
                
        for (SourceParameter parameter : parameters) {
            if (parameter.getValue() == null) {
                continue;
            }

           if (PARAM_PHIDGET_HUB.equals(parameter.getName())) {
                _phidgetHub = parameter.getValue();
            }
        }
    }
    
    /**
     * Scans the parameters for the two named entries, each of which must be non-blank, numeric and
     * at least zero; Double.valueOf throws NumberFormatException for other text. Both must be
     * present and min must be strictly below max, so min 0 and max 100 give {0.0, 100.0}, while 5
     * and 5 are rejected.
     */
    public static Double[] checkMinMaxValues(Set<SourceParameter> parameters, String paramMin, String paramMax) throws IllegalArgumentException {
        Double minValue = null, maxValue = null;

        for (SourceParameter parameter : parameters) {
            if (paramMin.equals(parameter.getName())) {
                if (StringUtils.isBlank(parameter.getValue())) {
                    throw new IllegalArgumentException(Messages.m_("Minimum value required"));
                }

                minValue = Double.valueOf(parameter.getValue());
                if (minValue < 0) {
                    throw new IllegalArgumentException(Messages.m_("Minimum value must be a positive value"));
                }
            } else if(paramMax.equals(parameter.getName())) {
                if (StringUtils.isBlank(parameter.getValue())) {
                    throw new IllegalArgumentException(Messages.m_("Maximum value required"));
                }

                maxValue = Double.valueOf(parameter.getValue());
                if (maxValue < 0) {
                    throw new IllegalArgumentException(Messages.m_("Maximum value must be a positive value"));
                }
            }
        }

        // Reached when the parameter set lacks either named entry entirely.
        if (minValue == null || maxValue == null) {
            throw new IllegalArgumentException(Messages.m_("Minimum/maximum value required"));
        }

        if (minValue >= maxValue) {
            throw new IllegalArgumentException(Messages.m_("Minimum value must be lower than maximum value"));
        }

        return new Double[] {minValue, maxValue};
    }

}
