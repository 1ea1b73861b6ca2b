/*
 * Rebuilds the application's data for one machine from the remote connection and then tells
 * listeners that new data has arrived. The run resolves the machine from cached data or the
 * server. If the machine's group is on hold, it publishes an error, installs an empty data set and
 * stops. Otherwise it starts from the current data and replaces the workers, profiles, lots, group
 * member, references, analyses, between-batch logs, goals and consistency checks. It then stores
 * the sync start time and the new data. References and between-batch logs from the previous sync
 * are reused when still current, so the prior sync time and data decide what gets fetched.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

public class DataLoader extends AbstractMessagePublisher implements Runnable
{
	private static final Log _log = LogFactory.getLog(DataLoader.class);
	private final CsarConnection _connection;
	private final Long _machineId;
	private final AppModel _appModel;

	public DataLoader(CsarConnection connection, Long machineId, AppModel appModel)
	{
		_connection = connection;
		_machineId = machineId;
		_appModel = appModel;
	}

	/**
	 * Prepares a fetched reference roast for display. It appends an "end" comment at the roast's
	 * duration. If the roast has a "gas" curve, each change of gas value becomes a percent
	 * comment, but these comments are added only when their count is at most the threshold in the
	 * preferences.
	 */
	private void pimpReference(Roast reference)
	{
		// add an end comment to the reference
		reference.addComment(new RoastingComment(reference.getDuration(), "end", null));
		
		Curve gasCurve = reference.getCurves().get("gas");
		if (gasCurve != null)
		{
			// The curve value is divided by 100 before a percent format multiplies it back, so
			// 45.5 prints as 45.5%, with at most two fraction digits and half-even rounding.
			NumberFormat percentFormat = NumberFormat.getPercentInstance();
			percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);
			percentFormat.setMinimumFractionDigits(0);
			percentFormat.setMaximumFractionDigits(2);

			Double lastValue = null;
			// A LinkedHashSet keeps the gas comments in curve order until the threshold check
			// decides whether any are added.
			Set<RoastingComment> comments = new LinkedHashSet<>();
			for (Map.Entry<Long, Double> entry : gasCurve.entrySet())
			{
				// Only the first point and points that differ from the last emitted value produce
				// a comment, so values 50, 50, 60 give comments at the first 50 and at 60.
				if (lastValue == null || Math.abs(entry.getValue() - lastValue) > 0f)
				{
					// just pick any unused time...
					Long time = entry.getKey();
					// If a comment already sits at this time, the gas comment moves 1000 earlier
					// when that slot is free and the time is at least 1000, otherwise 1000 later.
					// If the later slot is also taken, the change is dropped without updating
					// lastValue, so the next point is compared with the older value.
					if (reference.getComment(time) != null)
					{
						if (time >= 1000 && reference.getComment(time - 1000) == null)
							time -= 1000;
						else
						{
							if (reference.getComment(time + 1000) != null)
								continue;
							
							time += 1000;
						}							
					}
					
					RoastingComment gasComment = new RoastingComment(time, "gas", percentFormat.format(entry.getValue() / 100));
					comments.add(gasComment);
					lastValue = entry.getValue();
				}
			}

			// only add comments for small curves
			if (comments.size() <= _appModel.getPreferences().getGasCurveAsCommentsThreshold())
				for (RoastingComment gasComment : comments)
					reference.addComment(gasComment);
		}
	}

	/**
	 * Each collaborator is queried in turn and the results go into a new Data. Listeners are
	 * notified only at the very end, or right away in the on-hold branch.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void run()
	{
		// The time is captured before any fetching, so the stored sync time marks the start of
		// this sync. A reference changed while the sync runs is then newer than the sync time and
		// is refetched next time.
		long syncStartTime = NanoTime.currentTimeMillis();
		// The cached machine list is tried first and the server is asked only when the id is
		// missing there. A machine found in neither place ends the task with an exception.
		Machine machine = _appModel.getData().getMachines().get(_machineId);
		if (machine == null)
			machine = _connection.getMachine(_machineId);
		
		if (machine == null)
			throw new IllegalStateException(Messages.m_("Machine not found!"));
		_log.info("Using machine " + machine + (machine.getType() != null ? " (" + machine.getType() + ")" : ""));

		String groupCode = machine.getGroup().getCode();
		
		// On hold, the task publishes the error, replaces the data with an empty Data and fires
		// the data event so listeners show the cleared state. It returns before the sync time is
		// updated.
		if(_connection.isGroupOnHold(groupCode))
		{
			String manageGroupURL = "mailto:sales@vendor.example?cc=accounting@vendor.example&subject=Acct%20hold%20"+groupCode;
			
			String accoumtingURL = "mailto:accounting@vendor.example?subject=Acct%20hold%20"+groupCode; 
			
			// The first placeholder receives the link addressed to accounting, and the second
			// receives the link that has accounting in copy. Both links carry the group code in
			// their subject.
			String suspensionMessageFormat2 = Messages.m_("Your account has been put on hold!") + "\n\n"
			        + Messages.m_("We have recently attempted to contact your business regarding your Pelviria account multiple times, but have yet to receive a reply. Please contact {0} for assistance in quickly regaining access to your account. If you are reading this message outside US business hours (7:00 am-5:00 pm PST) or EU business hours (8:00 am-6:00 pm CET) please copy {1} in your email to our accounting department.",
							accoumtingURL,
			                manageGroupURL)
					+ "\n\n"
					+ Messages.m_("Please note, all of your data is intact and will be instantly accessible once this issue is resolved. We value our relationship with you tremendously and apologize in advance for any interruption to your business activities.");
			
			publishMessage(MessageListener.MessageType.ERROR, suspensionMessageFormat2);
			_appModel.setData(new Data());
			_appModel.fireCsarDataReceived();
			return;
		}
		// Starts from the current data rather than from an empty Data; only the members set below
		// are replaced.
		Data data = new Data(_appModel.getData());
		data.setWorkers(_connection.getRoastPersons(machine));
		data.setProfiles(CollectionUtil.toMap(_connection.getProfiles(_machineId)));
		data.setLots(CollectionUtil.toMap(_connection.getLots(machine, machine.isForSamples())));
		// The group list is only checked for emptiness. The member map that follows holds just the
		// machine's own group.
		Collection<Group> groups = _connection.getGroups();
		if(groups.isEmpty())
		{
			throw new IllegalStateException(Messages.m_("User does not belong to any group!"));
		}
		// Map.of builds an immutable one-entry map and throws if the member lookup returns null.
		data.setGroupMembers(Map.of(groupCode, _connection.getCurrentUserGroupMember(groupCode)));

		// Collects the lot ids of the recent roasts; the consistency check request further down
		// uses them.
		Collection<Long> syncedRoastIds = new ArrayList<>();
		Lot lot = null;
		for (Roast roast : _appModel.getRecentRoasts())
		{
			lot = roast.getLot();
			if (lot != null && lot.getId() != null)
				syncedRoastIds.add(lot.getId());
		}

		// Holds reference lot ids in profile order without duplicates; they decide which
		// between-batch logs are reused or fetched.
		Set<Long> referenceIds = new LinkedHashSet<>();
		Map<Long, Roast> referencesByProfile = new LinkedHashMap<>();
		Map<Long, BetweenBatchLog> betweenBatchLogsByLot = new HashMap<Long, BetweenBatchLog>();
		Map<Long, Analysis> analysesByLot = new LinkedHashMap<Long, Analysis>();
		// Every profile gets an empty goal set up front, so each profile has an entry even with no
		// goals, and goals are attached only to this machine's profiles.
		Map<Long, Collection<Goal>> goalMap = new HashMap<Long, Collection<Goal>>();
		for (Profile profile : data.getProfiles().values())
		{
			goalMap.put(profile.getId(), new LinkedHashSet<Goal>());
			if (profile.getReferenceId() != null)
			{
				referenceIds.add(profile.getReferenceId());
				// reuse reference if last modified date hasn't changed, unless it is the selected profile
				Roast previousReference = _appModel.getData().getReferences().get(profile.getId());
				// The previous reference is reused only when all of these hold: the same reference
				// lot, a profile other than the selected one, and a known last-modified time
				// earlier than the last sync. For example, with the last sync at time T, an edit
				// at T minus five minutes is reused but an edit after T is refetched. The cupping
				// analysis is fetched again in either case.
				if (previousReference != null && profile.getReferenceId().equals(previousReference.getLot().getId())
				        && !profile.getId().equals(_appModel.getSelectedProfileId())
				        && profile.getReferenceLastModified() != null
				        && profile.getReferenceLastModified().getTime() < _appModel.getSyncTime())
				{
					referencesByProfile.put(profile.getId(), previousReference);
					Long previousLotId = previousReference.getLot().getId();
					analysesByLot.put(previousLotId, _connection.getLatestCuppingAnalysis(previousLotId));
				}
				else
				{
					_log.info("Fetching reference for profile " + profile.getName());
					// The reference is fetched in the preferred unit, with Celsius as the default.
					// A null result leaves the profile without a reference and without a cupping
					// analysis.
					Roast referenceRoast = _connection.getProcessingRecord(profile.getReferenceId(), _appModel
					        .getPreferences().getPreferredUnit(Unit.CELSIUS));
					if (referenceRoast != null)
					{
						pimpReference(referenceRoast);
						referencesByProfile.put(profile.getId(), referenceRoast);

						Analysis latestCuppingAnalysis = _connection.getLatestCuppingAnalysis(referenceRoast.getLot()
						        .getId());
						analysesByLot.put(referenceRoast.getLot().getId(), latestCuppingAnalysis);
					}
				}
				// This runs only for profiles that have a reference id, and only the first lot of
				// each component is used. Its physical analysis replaces any cupping analysis
				// already stored under the same lot id.
				for (BlendComponent component : profile.getComponents())
				{
					if (component.getLotIds().isEmpty())
						continue;
					Long lotId = Collect.first(component.getLotIds());
					Analysis latestPhysicalAnalysis = _connection.getLatestPhysicalAnalysis(lotId);
					analysesByLot.put(lotId, latestPhysicalAnalysis);
				}
			}
		}
		data.setReferences(referencesByProfile);
		data.setAnalyses(analysesByLot);
		
		List<Long> referenceIdsToUpdate = new LinkedList<>();
		// Between-batch logs already held under a reference id are reused, and the rest are queued
		// for fetching.
		for (Long referenceId : referenceIds)
		{
			if (_appModel.getData().getBetweenBatchLogs().containsKey(referenceId))
				betweenBatchLogsByLot.put(referenceId, _appModel.getData().getBetweenBatchLogs().get(referenceId));
			else
				referenceIdsToUpdate.add(referenceId);
		}
		
		_log.info(String.format("Fetching between batch logs for %s references", referenceIdsToUpdate.size()));
		int splitIndex;
		List<Long> referenceIdsToFetch;
		// Fetches in chunks of at most 100: 250 ids give requests of 100, 100 and 50. Each subList
		// is a view that narrows the previous one.
		while(!referenceIdsToUpdate.isEmpty())
		{	
			// fetch in chunks of at most 100 references
			splitIndex = Math.min(100, referenceIdsToUpdate.size());
			referenceIdsToFetch = referenceIdsToUpdate.subList(0, splitIndex);
			referenceIdsToUpdate = referenceIdsToUpdate.subList(splitIndex, referenceIdsToUpdate.size());
			Collection<BetweenBatchLog> fetchedBetweenBatchLogs = _connection.getBetweenBatchLogs(referenceIdsToFetch);
			for(BetweenBatchLog bbl: fetchedBetweenBatchLogs)
				betweenBatchLogsByLot.put(bbl.getNextBatch(), bbl);
			_log.info(String.format("Fetched %s between batch logs", fetchedBetweenBatchLogs.size()));
		}
		
		data.setBetweenBatchLogs(betweenBatchLogsByLot);
		
		//We fetch the goals of the whole group without knowing which profile is selected.
		//Then we sort them by profiles that they are related to.
		//Goals that are for all profiles are saved to the same map in the same form.
		for(Goal goal: _connection.getGoals(groupCode))
		{
			// A global goal goes to every profile in goalMap except those it lists. A non-global
			// goal goes only to the listed profiles that belong to this machine.
			if(goal.isGlobal())
			{
				for (Map.Entry<Long, Collection<Goal>> goalsOfProfile: goalMap.entrySet())
				{	
					// If this goal is global, and does not contain the profile specifically, we can simply add it
					if(goal.getProfiles() == null || !goal.getProfiles().contains(goalsOfProfile.getKey()))
						goalsOfProfile.getValue().add(goal);
				}
			}
			else
			{
				// If this goal is not global it contains a list of profiles in it and we just need to add the goals to this list.
				if(goal.getProfiles() != null)
				{ 
					for(Long profileId: goal.getProfiles()){
						if(goalMap.containsKey(profileId))
							goalMap.get(profileId).add(goal);
					}
				}
			}
		}
		
		data.setGoals(goalMap);

		// Checks are requested for the lot ids of the recent roasts. Collectors.toMap throws if
		// two checks share a lot. When the result is empty or null, setChecks is not called.
		Collection<LotConsistencyCheck> checks = _connection.getLotConsistencyChecks(machine.getGroup().getCode(), syncedRoastIds);

		if (CollectionUtils.isNotEmpty(checks))
		{
			Map<Long, LotConsistencyCheck> checksByLot = checks.stream()
			        .collect(Collectors.toMap(LotConsistencyCheck::getLot, Function.identity()));
			data.setChecks(checksByLot);
		}

		Collection<Scheduled> schedules = _connection.getSchedules(_machineId);
		// Schedules go straight into the app model, before the new data is installed.
		_appModel.setScheduledRoasts(schedules);

		if (_appModel.getPreferences().isCurvePredictionEnabled())
		{
			int curvePredictionInterval = _connection.getCurvePredictionInterval();
			// A negative interval from the server leaves the preference unchanged.
			if (curvePredictionInterval >= 0)
				_appModel.getPreferences().setCurvePredictionRequestInterval(curvePredictionInterval);
		}

		// The sync time and data are both set before listeners are notified, so handlers see a
		// consistent state.
		_appModel.setSyncTime(syncStartTime);
		_appModel.setData(data);

		_log.info("Data synced from server");

		_appModel.fireCsarDataReceived();
	}
}
