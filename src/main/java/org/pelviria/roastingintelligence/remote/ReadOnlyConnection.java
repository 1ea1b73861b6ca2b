package org.pelviria.roastingintelligence.remote;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;

/**
 * Connection that keeps the inherited reads but answers every write locally, so nothing is stored
 * remotely.
 */
public class ReadOnlyConnection extends CsarConnectionImpl {

    /**
     * Ids start at 1 and rise by one per startRoast on this instance. They are not stored
     * anywhere, so a new connection starts again at 1.
     */
    private final AtomicLong _ids = new AtomicLong(1L);

    public ReadOnlyConnection(Version clientVersion, URI baseUri) {
        super(clientVersion, baseUri);
    }

    @Override
    public void markReference(Long profileId, Long lotId) {
        // reference marks are not possible in read-only mode
    }

    @Override
    public synchronized boolean updateScheduled(Scheduled scheduled) {

        // does not get written into database
        return true;
    }

    @Override
    public synchronized boolean updateScheduled(Scheduled scheduled, Lot roastedLot) {

        // does not get written into database
        return true;
    }

    @Override
    public synchronized Lot startRoast(Roast roast) {

        // does not get written into database
        long id = _ids.getAndIncrement();

        // The roast's own lot is changed in place and returned; the roast must carry a lot.
        Lot roastedLot = roast.getLot();

        roastedLot.setId(id);
        roastedLot.setName("Roast #" + id);
        roastedLot.setWeight(roast.getEndWeight());
        // Id 7 gives "PR-0007". Ids beyond four digits simply widen, so 12345 gives "PR-12345".
        roastedLot.setIdTag(String.format("PR-%04d", id));

        return roastedLot;
    }

    @Override
    public synchronized void finishRoast(Roast roast) {

        // does not get written into database
        roast.setSynced(true);
    }

    @Override
    public synchronized void update(Roast roast) {

        // does not get written into database
    }

    @Override
    public synchronized void updateLot(Lot lot) {

        // does not get written into database
    }

    @Override
    public Lot createBlendWithProfile(long profileId, String notes, List<LotTransaction> components) {
        // not possible in read-only mode
        return null;
    }

    @Override
    public Lot createManualBlend(String name, String notes, List<LotTransaction> components) {
        // not possible in read-only mode
        return null;
    }

    @Override
    public void storeBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
        // does not get written into database
    }
}
