/*
 * Connects TMP1200 temperature-sensor channels, found by a shared device detector, to per-channel
 * sensor objects. The constructor registers this source with the detector. filter picks which
 * discovered channels belong here. attachHandler records each accepted channel by hub port and,
 * when a configured channel matches that port, builds and opens a sensor for it. detachHandler
 * closes and drops that sensor again. The inherited _attachedDevices and _sensors maps are both
 * keyed by port number, and that number is also used as the channel index, so a channel is served
 * only through the port equal to its index.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelClass;
import com.phidget22.DeviceID;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.RTDType;
import com.phidget22.RTDWireSetup;
import com.phidget22.TemperatureSensor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.Tmp1200SensorPhidget22;

public class PhidgetTmp1200Source extends AbstractManagedPhidget22Source {

  private static final Log _log = LogFactory.getLog(PhidgetTmp1200Source.class);
  
  /**
   * Wire setup handed to every sensor this source creates; never null once construction finishes.
   */
  protected RTDWireSetup _wireSetup;

  public PhidgetTmp1200Source(MeasurementSourceFactory factory,
      RTDWireSetup wireSetup, PhidgetDeviceDetector deviceDetector) {
    // Null host and port select local devices, which filter enforces through getIsRemote.
    this(factory, wireSetup, null, null, deviceDetector);
  }
  
  public PhidgetTmp1200Source(MeasurementSourceFactory factory,
      RTDWireSetup wireSetup, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
    super(factory, host, port, deviceDetector);
    
    if (wireSetup == null) {
      throw new IllegalArgumentException("RTD wire setup not set");
    }
    _wireSetup = wireSetup;
    // Registers this source with the detector under the factory's simple class name, so filter and
    // the attach and detach handlers below receive its devices.
    _detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
  }

  @Override
  protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
    // valueOf throws IllegalArgumentException unless the channel's probe type is exactly an
    // RTDType name, such as those the factory lists in getTypes.
    RTDType rtdType = RTDType.valueOf(channel.getProbeType());
    TemperatureSensor phidget = (TemperatureSensor) _attachedDevices.get(channel.getIndex());
    // Null when no TMP1200 has attached on the port equal to the channel index; attachHandler logs
    // that case.
    if (phidget == null) {
      return null;
    } else {
      return new Tmp1200SensorPhidget22(phidget, rtdType, _wireSetup, _host, _port);
    }
  }

  @Override
  public boolean filter(Phidget phidget) throws PhidgetException {
    // Accepts only TMP1200 temperature channels whose remote flag matches the setup: with both
    // host and port set only networked channels, otherwise only local ones.
    return 
        DeviceID.PN_TMP1200.equals(phidget.getDeviceID()) 
        && ChannelClass.TEMPERATURE_SENSOR.equals(phidget.getChannelClass()) 
        && phidget.getIsRemote() == (_host != null && _port != null);
  }

  @Override
  public void attachHandler(Phidget phidget) {
    try {
      // Stored first because createSensor reads the device back out of this map.
      _attachedDevices.put(phidget.getHubPort(), (TemperatureSensor) phidget);
      Channel channel = getChannels().get(phidget.getHubPort());
      // A device on a port with no configured channel stays in the map but gets no sensor.
      if (channel != null) {
        SensorPhidget22 sensor = createSensor(channel);
        if (sensor != null) {
          // The listener is set and the sensor registered before open is called.
          sensor.setListener(this);
          _sensors.put(channel.getIndex(), sensor);
          sensor.open();
        } else {
          _log.error("Error creating sensor " + channel.getIndex());
        }
      }
    } catch (PhidgetException e) {
      _log.error("Error: ", e);
    }
  }

  @Override
  public void detachHandler(Phidget phidget) {
    try {
      // Integer.valueOf makes remove treat the port as a key object, not as a list position.
      _attachedDevices.remove(Integer.valueOf(phidget.getHubPort()));
      SensorPhidget22 sensor = _sensors.get(phidget.getHubPort());
      if (sensor != null) {
        // If close throws, the sensor stays in _sensors and the error is only logged.
        sensor.close();
        _sensors.remove(Integer.valueOf(phidget.getHubPort()));
      }
    } catch (PhidgetException e) {
      _log.error("Error: ", e);
    }
  }
}
