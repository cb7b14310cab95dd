package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.db.dao.FileSpaceDao;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.util.Log;

/**
 * Keeps the file space allocation table in step with the objects stored in file spaces: space is
 * reserved when an object is placed, adjusted when its size is known, and released when it goes.
 * Every change is made in the caller's transaction.
 */
public class ReservationLogicHelper {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    public ReservationLogicHelper(Logic logic) {
        this.logic = logic;
    }

    /**
     * Reserves space for the object and records the allocation on it.
     *
     * @param size Bytes to reserve.
     * @param checkSpaceAvailable Refuse when no file space has room; otherwise one with room is
     *            preferred, but a full one is taken if none has.
     * @param fileSpace The file space to reserve in, or null to choose one of the object's
     *            category.
     * @throws FilesystemFull if no space could be reserved.
     */
    public void doReserveSpace(PssHibernateThreadContext ctxt, FileSpaceObject obj, long size, boolean checkSpaceAvailable, FileSpace fileSpace) throws FilesystemFull {
        // When a file space is given, it is used as is. Otherwise the database picks one of the
        // object's category and reserves in the same call, so no other reservation can take the
        // space between choosing and reserving.
        if (fileSpace == null) {
            // Object storage is only offered while its licensed capacity is kept.
            boolean allowObjectStorage = !logic.licenceLogic().getObjectStorageSpaceBreach();
            FileSpaceDao.FilespaceReservationResult result = ctxt.db.fileSpaces.selectFileSpaceAndReserveSpace(obj.getFileSpaceCategory(), size, checkSpaceAvailable, allowObjectStorage);
            if (!result.successful()) {
                LOG.error("Failed to reserve %s bytes for %s; %s available of %s allocated", size, obj, result.availableBytes, result.allocatedBytes);
                throw new FilesystemFull(obj.getFileSpaceCategory(), size);
            }
            // The id is resolved only after a successful reservation.
            fileSpace = logic.fileStorageLogic().getFileSpaceFromId(result.getFilespaceId());
        } else if (!ctxt.db.fileSpaces.increaseFilespaceReservation(fileSpace, 0, size)) {
            if (checkSpaceAvailable) {
                throw new FilesystemFull(obj.getFileSpaceCategory(), size);
            }
            // Counted as the space the file consumes in this file space, which is the same measure
            // update and unreserve take back.
            ctxt.db.fileSpaces.updateReservationUnchecked(fileSpace.getId(), 0, fileSpace.getSpaceConsumedByFile(size));
        }
        // The entity comes from this transaction's session, so the object refers to the managed
        // row.
        obj.setFileSpaceAllocation(ctxt.db.fileSpaces.getEntity(fileSpace), size);
    }

    /**
     * Changes the object's reservation from its recorded size to its new one.
     */
    public void doUpdateFileSpaceObjectSize(PssHibernateThreadContext ctxt, FileSpaceObject obj, long size) {
        FileSpace fs = obj.getFileSpace();
        if (fs == null) {
            LOG.error("Cannot update the size of %s: it has no file space", obj);
            return;
        }
        fs = ctxt.db.fileSpaces.getEntity(fs);
        // A null recorded size is treated as nothing reserved. The table moves by the difference
        // of consumed space, e.g. old 0 and new N adds the consumption of N.
        Long oldSize = obj.getSize();
        ctxt.db.fileSpaces.updateReservationUnchecked(fs.getId(), fs.getSpaceConsumedByFile(oldSize == null ? 0 : oldSize), fs.getSpaceConsumedByFile(size));
        obj.setFileSpaceAllocation(fs, size);
    }

    /**
     * Releases the object's reservation.
     *
     * @param removeFromFileSpace Also clear the object's file space, not just its size.
     */
    public void doUnreserveSpace(PssHibernateThreadContext ctxt, FileSpaceObject obj, boolean removeFromFileSpace) {
        // Without a file space or a size, nothing was counted, and only the object is cleared.
        FileSpace fs = obj.getFileSpace() == null ? null : ctxt.db.fileSpaces.getEntity(obj.getFileSpace());
        Long size = obj.getSize();
        if (fs != null && size != null) {
            ctxt.db.fileSpaces.updateReservationUnchecked(fs.getId(), fs.getSpaceConsumedByFile(size), 0);
        }
        // The size is always cleared; the file space is kept unless removal is asked for.
        obj.setFileSpaceAllocation(removeFromFileSpace ? null : fs, null);
    }
}
