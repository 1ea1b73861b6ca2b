package org.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.exception.BetaAccessDeniedException;
import com.pelviria.roastingintelligence.remote.Authenticator;
import com.pelviria.util.model.Unit;

import java.io.Closeable;
import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.BlendProfile;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Extends Closeable, so a connection can be released with close() or in try-with-resources.
 * ReadOnlyConnection overrides the writing calls so that they leave the database untouched.
 */
public interface CsarConnection extends Closeable {

    public void init(Authenticator authenticator);

    public void open();

    public void invalidate();

    public void log() throws BetaAccessDeniedException;

    public URL createSupportTicket(String subject, String description, File attachment);

    public User getUser(String username);

    public User getCurrentUser();

    public GroupMember getCurrentUserGroupMember(String groupCode);

    public Collection<Group> getGroups();

    public String getGroupAccountManager(String groupCode);

    public boolean isGroupOnHold(String groupCode);

    public Machine getMachine(Long machineId);

    public Collection<Machine> getMachines();

    public Collection<String> getRoastPersons(Machine machine);

    /**
     * The final modifier on an interface parameter does not bind implementations; they may declare
     * it either way.
     */
    public Collection<Profile> getProfiles(final Long machineId);

    public Lot getLot(Long id);

    public Collection<Lot> getLots(Machine machine, boolean samplesOnly);

    public void updateLot(Lot lot);

    public Roast getProcessingRecord(Long lotId, Unit temperatureUnit);

    public Collection<BetweenBatchLog> getBetweenBatchLogs(Collection<Long> roastIds);

    public Analysis getLatestCuppingAnalysis(Long lotId);

    public Analysis getLatestPhysicalAnalysis(Long lotId);

    public Collection<Scheduled> getSchedules(Long machineId);

    public Collection<Goal> getGoals(String groupCode);

    public Collection<LotConsistencyCheck> getLotConsistencyChecks(final String groupCode, final Collection<Long> lotIds);

    public void markReference(Long profileId, Long lotId);

    /**
     * Two overloads; one also passes the lot produced by the roast. The read-only implementation
     * returns true from both without writing.
     */
    public boolean updateScheduled(Scheduled scheduled, Lot roastedLot);

    public boolean updateScheduled(Scheduled scheduled);

    /**
     * The read-only implementation returns the roast's own lot, renumbered with a locally counted
     * id.
     */
    public Lot startRoast(Roast roast);

    /**
     * The read-only implementation only marks the roast as synced.
     */
    public void finishRoast(Roast roast);

    public void update(Roast roast);

    public void update(WorkerTask task);

    public void storeBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog);

    public Collection<WorkerTask> getTasks(Long machineId);

    public int getCurvePredictionInterval();

    public double[] getCurvePrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve);

    public long[] getFirstCrackPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve);

    public Double getFlickPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve);

    public String loadPreferences(long machineId);

    public String loadAlarmsPreferences();

    public void storeUserPreferences(String content);

    public void storeMachinePreferences(long machineId, String content);

    public void storeAlarmsPreferences(String alarmsPreferences);

    /**
     * Creates a manual blend with given components and notes
     *
     * @param name title of the resulting lot
     * @param notes notes of the resulting lot
     * @param components components, i.e., the source lots with valid "merge"-type transactions
     *
     * @return the newly created blend lot, or null, if creation fails
     */
    public Lot createManualBlend(String name, String notes, List<LotTransaction> components);

    /**
     * Blends components according to the specified blend profile and creates the resulting lot.
     *
     * @param profileId id of the blend profile according to which the blend is created
     * @param notes notes of the resulting lot
     * @param components components, i.e., the source lots with valid "merge"-type transactions or null, if components are to be retrieved from blend profile
     *
     * @return the newly created blend lot, or null, if creation fails
     */
    public Lot createBlendWithProfile(long profileId, String notes, List<LotTransaction> components);

    public Collection<Lot> getBlends(String groupCode, String user);

    public Collection<BlendProfile> getBlendProfiles(String groupCode);

}
