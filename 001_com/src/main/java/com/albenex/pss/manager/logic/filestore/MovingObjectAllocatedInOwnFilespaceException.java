package com.albenex.pss.manager.logic.filestore;

/**
 * Space for a moving object would be reserved in the file space it is being moved out of.
 */
public class MovingObjectAllocatedInOwnFilespaceException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown instead of reserving, since the reservation would be released with the object's old
     * place.
     */
    public MovingObjectAllocatedInOwnFilespaceException(String message) {
        super(message);
    }
}
