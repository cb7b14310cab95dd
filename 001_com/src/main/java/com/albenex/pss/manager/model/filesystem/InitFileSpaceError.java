/*
 * Reports a failed file space initialisation as a connection error with code FILE_SPACE_DIR_ERROR.
 * It carries the settings that were being applied and, when known, the failing category, its path
 * and the validation outcome. Instances come only from the three static factories, which differ in
 * how much of that detail they fill in.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.validation.ValidationResult;

public class InitFileSpaceError extends ServerConnectionException {

    private static final long serialVersionUID = 1189873808767093492L;

    private final LogicImpl.FileSpaceInitSettings problemSettings;
    private final Filesystem.FileSpaceCategory problemFileSpace;
    private final String problemPath ;
    private final ValidationResult validationResult;

    private InitFileSpaceError( LogicImpl.FileSpaceInitSettings problemSettings, Filesystem.FileSpaceCategory problemFileSpace, String problemPath, ValidationResult validationResult ) {
        super( ServerConnectionException.ConErr.FILE_SPACE_DIR_ERROR, "Error initialising File space directory" );
        this.problemSettings = problemSettings ;
        this.problemFileSpace = problemFileSpace ;
        this.problemPath = problemPath ;
        this.validationResult = validationResult ;
    }

    /**
     * Builds a new ValidationResult from the given outcome and message, so callers need not make
     * one; category and path stay null.
     */
    public static InitFileSpaceError error( LogicImpl.FileSpaceInitSettings fsSettings, ValidationResult.Result result, String error ) {
        return new InitFileSpaceError( fsSettings, null, null, new ValidationResult( result, error ) ) ;
    }

    /**
     * The fullest form: all four details are kept exactly as given.
     */
    public static InitFileSpaceError initError( LogicImpl.FileSpaceInitSettings fsSettings, Filesystem.FileSpaceCategory cat, String path, ValidationResult result ) {
        return new InitFileSpaceError( fsSettings, cat, path, result ) ;
    }

    /**
     * Only the settings are kept, so getValidationResult, getProblemFileSpace and getProblemPath
     * all return null.
     */
    public static InitFileSpaceError undefined( LogicImpl.FileSpaceInitSettings fsSettings ) {
        return new InitFileSpaceError( fsSettings, null, null, null ) ;
    }

    public LogicImpl.FileSpaceInitSettings getProblemSettings() { return problemSettings; }
    public Filesystem.FileSpaceCategory getProblemFileSpace() { return problemFileSpace; }
    public String getProblemPath() { return problemPath; }
    public ValidationResult getValidationResult() { return validationResult; }


}
