package com.albenex.pss.manager.model.filesystem;

public class FilesystemFull extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * category and spaceRequired are ignored.
     */
    public FilesystemFull( Filesystem.FileSpaceCategory category, long spaceRequired ) {
        // Generic message - category and space required are not included.
        this( "Filesystem full" );
    }

    public FilesystemFull( String msg ) { super( msg ) ; }

    /**
     * The user-facing text is fixed, whatever message the exception was built with.
     */
    public String getUserMessage() { return "Filesystem is Full." ; }
}
