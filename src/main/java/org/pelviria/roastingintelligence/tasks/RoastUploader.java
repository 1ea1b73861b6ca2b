/*
 * Uploads pending work from the outbox. It sends the user and machine preference files first. Each
 * roast file then goes through two stages: it is started on the server if it has no lot id, and
 * finished once it has an end date. Afterwards the recent roasts are reloaded, the upload count is
 * reported, and between-batch log files are sent. A thread interrupt, checked before and after the
 * start stage of each file, ends the run early.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.util.Collect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.BetweenBatchLogFilters;

public class RoastUploader extends AbstractMessagePublisher implements Runnable
{
	private static final Log _log = LogFactory.getLog(RoastUploader.class);

	/**
	 * Shared by all instances and never reset here, so every finished upload widens later reloads
	 * of recent roasts. With a maximum of 20 and 3 earlier uploads, 23 roasts are loaded.
	 */
	private static final AtomicInteger _syncedCounter = new AtomicInteger();

	private final AppModel _appModel;
	private final CsarConnection _connection;
	private final RoastPersister _roastPersister;
	private final File[] _files;

	public RoastUploader(AppModel appModel, CsarConnection connection, RoastPersister roastPersister, File... files)
	{
		_appModel = appModel;
		_connection = connection;
		_roastPersister = roastPersister;
		_files = files;
	}

	/**
	 * Parses the JSON, stores it as the user's preferences and moves the file to the sent
	 * directory. Any failure is only logged, so the file stays in the outbox and roast uploads
	 * still run.
	 */
	private void uploadPreferences(File file)
	{
		try
		{
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode rootNode = objectMapper.readTree(new FileReader(file, Defaults.CHARSET));
			_log.info("Uploading preferences for user " + _appModel.getUserName());
			_connection.storeUserPreferences(objectMapper.writeValueAsString(rootNode));
			file.renameTo(new File(_appModel.getSentDirectory(), file.getName()));
		}
		catch (Exception ex)
		{
			_log.error("Error uploading user preferences", ex);
		}
	}

	private void uploadMachinePreferences(File file)
	{
		try
		{
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode rootNode = objectMapper.readTree(new FileReader(file, Defaults.CHARSET));
			// The machine id is read from the selectedMachineId field. If that field is missing,
			// the null node causes an exception that the catch below logs.
			long machineId = rootNode.get("selectedMachineId").asLong();
			_log.info("Uploading preferences for machine " + machineId);
			_connection.storeMachinePreferences(machineId, objectMapper.writeValueAsString(rootNode));
			file.renameTo(new File(_appModel.getSentDirectory(), file.getName()));
		}
		catch (Exception ex)
		{
			_log.error("Error uploading machine preferences", ex);
		}
	}

	@Override
	public void run()
	{
		// upload preferences first...
		File preferencesFile = new File(_appModel.getOutboxDirectory(), "preferences.json");
		if (preferencesFile.exists())
			uploadPreferences(preferencesFile);

		File machinePreferencesFile = new File(_appModel.getOutboxDirectory(), "machine.json");
		if (machinePreferencesFile.exists())
			uploadMachinePreferences(machinePreferencesFile);

		int counter = 0;
		try
		{
			for (File file : _files)
			{
				// Thread.interrupted clears the flag. Returning here skips the roast reload and
				// the uploaded event, but the finally summary still logs.
				if (Thread.interrupted())
					return;

				Roast roast = _roastPersister.load(file);

				// check if it was started already
				if (roast.getLot().getId() == null)
				{
					_log.info("Uploading new file " + file.getName());
					Lot roastedLot = _connection.startRoast(roast);
					roast.setLot(roastedLot);
					_roastPersister.save(roast);
				}

				if (Thread.interrupted())
					return;

				// only finished roasts that have been started on the server are uploaded
				if (roast.getLot().getId() != null && roast.getEndDate() != null)
				{
					_log.info("Uploading file " + file.getName());

					// skip measures with invalid amounts
					for (Iterator<Measure> it = roast.getMeasures().values().iterator(); it.hasNext();)
					{
						Measure measure = it.next();
						Double amount = measure.getAmount();
						if (amount.isNaN() || amount.isInfinite())
						{
							_log.warn("Skipping invalid measure: " + measure);
							it.remove();
						}
					}

					_connection.finishRoast(roast);

					// complete scheduled
					if (roast.getScheduledId() != null)
					{
						// The schedule is marked done by id alone, together with the roast's lot.
						Scheduled scheduled = new Scheduled();
						scheduled.setId(roast.getScheduledId());
						scheduled.setDone(true);
						_connection.updateScheduled(scheduled, roast.getLot());
					}

					_log.info(String.format("Uploaded %s successfully to C-sar with ID %s", file.getName(),
					        roast.getLot().getIdTag()));
					// The roast is already finished on the server, so a failure to move or compact
					// the file is logged without stopping the upload.
					try
					{
						_roastPersister.move(roast);
					}
					catch (Exception ex)
					{
						_log.error("Error moving roast", ex);
					}
					try
					{
						_roastPersister.compact(roast);
					}
					catch (Exception ex)
					{
						_log.error("Error compacting roast", ex);
					}

					// Each source lot found in the local data is sent back to the server; unknown
					// lots are skipped.
					for (LotTransaction transaction : roast.getLot().getSources())
					{
						Lot lot = _appModel.getData().getLots().get(transaction.getLot());
						if (lot != null)
							_connection.updateLot(lot);
					}

					try
					{
						// Copies the checks map and replaces this lot's entry with the first check
						// returned. Any failure, such as an unknown machine, is only logged.
						Map<Long, LotConsistencyCheck> checks = new LinkedHashMap<Long, LotConsistencyCheck>(_appModel
						        .getData().getChecks());
						Collection<LotConsistencyCheck> roastChecks = _connection.getLotConsistencyChecks(_appModel
						        .getData().getMachines().get(roast.getMachine()).getGroup().getCode(),
						        Arrays.asList(roast.getLot().getId()));
						checks.put(roast.getLot().getId(), Collect.first(roastChecks));
						_appModel.getData().setChecks(checks);
					}
					catch (Exception ex)
					{
						_log.error("Error fetching checks", ex);
					}

					// The counter counts this run only, while the static counter grows across
					// runs.
					counter++;
					_syncedCounter.incrementAndGet();
				}
			}
			try
			{
				// load the recent roasts plus all roasts that have been uploaded
				_appModel.setRecentRoasts(_roastPersister.loadRecentRoasts(_appModel.getPreferences()
				        .getMaxRoastCount() + _syncedCounter.get()));
			}
			catch (Exception ex)
			{
				_log.error("Error loading roasts", ex);
			}
			// Reports this run's count after the reload, whether or not the reload succeeded.
			_appModel.fireRoastsUploaded(counter, null);

			try
			{
				File[] betweenBatchLogFiles = _roastPersister.getFilesToUpload(BetweenBatchLogFilters.FILE_FILTER);
				if (betweenBatchLogFiles != null)
				{
					for (File betweenBatchLogFile : betweenBatchLogFiles)
					{
						_log.info("Uploading file " + betweenBatchLogFile.getName());
						UnsavedBetweenBatchLog betweenBatchLog = _roastPersister
						        .loadBetweenBatchLog(betweenBatchLogFile);
						// A log whose previous and next batch are equal is not sent, but its file
						// is deleted either way. The first failure stops the remaining logs.
						if (!betweenBatchLog.getPreviousBatch().equals(betweenBatchLog.getNextBatch()))
						{
							_connection.storeBetweenBatchLog(betweenBatchLog);
						}
						else
						{
							_log.warn("Discarding empty between batch log");
						}
						betweenBatchLogFile.delete();
					}
				}
			}
			catch (Exception ex)
			{
				_log.error("Error uploading between batch log", ex);
			}
		}
		catch (Exception ex)
		{
			// Reports -1 with the cause and rethrows wrapped, so the caller sees the failure.
			_appModel.fireRoastsUploaded(-1, ex);
			throw new RuntimeException("Error uploading roasts", ex);
		}
		finally
		{
			// Runs on success, failure or interrupt, and logs the uploaded count against the
			// number of files given.
			if (counter > 0 || _files.length > 0)
				_log.info(String.format("Uploaded %s of %s files from the outbox", counter, _files.length));
			else
				_log.info("Outbox empty. No files uploaded.");
		}
	}
}
