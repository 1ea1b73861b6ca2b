/*
 * Holds the application's data sets in one object, most keyed by numeric id, and Jackson
 * serializes them through the annotated getters. Every setter copies its argument into a fresh
 * collection wrapped as unmodifiable, and the matching getter returns that wrapper directly. So
 * callers change the contents only by passing a whole new collection to a setter, never by editing
 * what a getter returned. The copy constructor and clone both share those wrappers with the new
 * instance instead of copying them.
 */
package com.pelviria.roastingintelligence;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Fixes the order in which Jackson writes the properties, so output keeps a stable layout whatever
 * order the fields are declared in.
 */
@JsonPropertyOrder({ "machines", "workers", "profiles", "lots", "references", "betweenBatchLogs", "analyses", "goals", "checks", "groupMembers" })
public class Data implements Cloneable
{
	// Each field starts as an empty immutable collection, so a getter called before its setter
	// returns an empty result rather than null.
	private Map<Long, Machine> _machines = Collections.emptyMap();
	// Stored as a set although the setter takes any collection, so duplicates are dropped and the
	// first occurrence keeps its place, for example [a, b, a] becomes [a, b].
	private Set<String> _workers = Collections.emptySet();
	private Map<Long, Profile> _profiles = Collections.emptyMap();
	private Map<Long, Lot> _lots = Collections.emptyMap();
	private Map<Long, Roast> _references = Collections.emptyMap();
	private Map<Long, BetweenBatchLog> _betweenBatchLogs = Collections.emptyMap();
	private Map<Long, Analysis> _analyses = Collections.emptyMap();
	// Only the outer map is copied by the setter; the inner goal collections are the caller's own
	// instances.
	private Map<Long, Collection<Goal>> _goals = Collections.emptyMap();
	private Map<Long, LotConsistencyCheck> _checks = Collections.emptyMap();
	private Map<String, GroupMember> _groupMembers = Collections.emptyMap();

	public Data()
	{ /* empty */
	}

	/** Creates a new instance that only carries over the machines and group members of the given data. */
	public Data(final Data data)
	{
		// The two maps are shared, not copied, which works because the setters only ever store
		// unmodifiable wrappers; every other field keeps its empty default.
		this();
		_machines = data._machines;
		_groupMembers = data._groupMembers;
	}

	@JsonProperty
	public Map<Long, Machine> getMachines()
	{
		return _machines;
	}

	public synchronized void setMachines(final Map<Long, Machine> machines)
	{
		// Copying into a LinkedHashMap keeps the caller's iteration order and cuts ties with later
		// changes to the argument, and a null argument throws NullPointerException here.
		_machines = Collections.unmodifiableMap(new LinkedHashMap<>(machines));
	}

	@JsonProperty
	public Collection<String> getWorkers()
	{
		return _workers;
	}

	public synchronized void setWorkers(final Collection<String> workers)
	{
		_workers = Collections.unmodifiableSet(new LinkedHashSet<>(workers));
	}

	@JsonProperty
	public Map<Long, Profile> getProfiles()
	{
		return _profiles;
	}

	public synchronized void setProfiles(final Map<Long, Profile> profiles)
	{
		_profiles = Collections.unmodifiableMap(new LinkedHashMap<>(profiles));
	}

	@JsonProperty
	public Map<Long, Lot> getLots()
	{
		return _lots;
	}

	public synchronized void setLots(final Map<Long, Lot> lots)
	{
		_lots = Collections.unmodifiableMap(new LinkedHashMap<>(lots));
	}

	@JsonProperty
	public Map<Long, Roast> getReferences()
	{
		return _references;
	}

	public synchronized void setReferences(final Map<Long, Roast> references)
	{
		_references = Collections.unmodifiableMap(new LinkedHashMap<>(references));
	}

	@JsonProperty
	public Map<Long, BetweenBatchLog> getBetweenBatchLogs()
	{
		return _betweenBatchLogs;
	}

	public synchronized void setBetweenBatchLogs(final Map<Long, BetweenBatchLog> betweenBatchLogs)
	{
		_betweenBatchLogs = Collections.unmodifiableMap(new LinkedHashMap<>(betweenBatchLogs));
	}

	@JsonProperty
	public Map<Long, Analysis> getAnalyses()
	{
		return _analyses;
	}

	public synchronized void setAnalyses(final Map<Long, Analysis> analyses)
	{
		_analyses = Collections.unmodifiableMap(new LinkedHashMap<>(analyses));
	}

	@JsonProperty
	public Map<Long, Collection<Goal>> getGoals()
	{
		return _goals;
	}

	public synchronized void setGoals(final Map<Long, Collection<Goal>> goals)
	{
		_goals = Collections.unmodifiableMap(new LinkedHashMap<>(goals));
	}

	@JsonProperty
	public Map<Long, LotConsistencyCheck> getChecks()
	{
		return _checks;
	}

	public synchronized void setChecks(final Map<Long, LotConsistencyCheck> checks)
	{
		_checks = Collections.unmodifiableMap(new LinkedHashMap<>(checks));
	}

	@Override
	public Data clone()
	{
		try
		{
			// The copy is shallow and points at the same unmodifiable collections; a later setter
			// call on either object replaces only that object's field.
			return (Data) super.clone();
		}
		catch (final CloneNotSupportedException e)
		{
			// Cannot occur, since Data implements Cloneable, so the checked exception is rethrown
			// as an Error.
			throw new Error(e);
		}
	}

	public Map<String, GroupMember> getGroupMembers()
	{
		return _groupMembers;
	}

	public void setGroupMembers(final Map<String, GroupMember> groupMembers)
	{
		// Uses a plain HashMap, so unlike the other setters the caller's iteration order of group
		// members is not kept.
		_groupMembers = Collections.unmodifiableMap(new HashMap<>(groupMembers));
	}
}
