/*
 * Loads the machine list from the server into the app data as a synchronized map. An authorization
 * failure publishes a warning and rethrows, so the existing machines stay in place. A failed hold
 * check is only logged, and the list is still stored.
 */
package org.pelviria.roastingintelligence.tasks;

import jakarta.ws.rs.NotAuthorizedException;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class MachineLoader extends AbstractMessagePublisher implements Runnable
{
	private static final Log _log = LogFactory.getLog(MachineLoader.class);
	private final CsarConnection _connection;
	private final AppModel _appModel;

	public MachineLoader(CsarConnection connection, AppModel appModel)
	{
		_connection = connection;
		_appModel = appModel;
	}

	@Override
	public void run()
	{
		Map<Long, Machine> machines;
		try
		{
			// The map is wrapped so that the put below and later access go through one lock.
			machines = Collections.synchronizedMap(CollectionUtil.toMap(_connection.getMachines()));
		}
		catch (NotAuthorizedException ex)
		{
			publishMessage(MessageListener.MessageType.WARN, Messages.AUTHORIZATION_FAILED_MESSAGE);
			throw ex;
		}
		try {
			// keep the currently selected machine in the list if its group is on hold
			Machine selectedMachine = _appModel.getSelectedMachine();
			if (selectedMachine != null)
			{
				// A selected machine whose group is on hold is put into the list under its id,
				// using the local instance, so it stays available.
				if (_connection.isGroupOnHold(selectedMachine.getGroup().getCode()))
					machines.put(selectedMachine.getId(), selectedMachine);
			}
		}
		catch (Exception ex) {
			_log.error("Error checking hold", ex);
		}

		// The machines are stored even when the hold check failed.
		_appModel.getData().setMachines(machines);
		_log.info("Machines loaded");
	}

}
