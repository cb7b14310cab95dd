/*
 * Command-line tool that logs the local basestation's random id and UUID. Only when run with
 * --do-it-now does it also replace both through the database layer and commit. main checks the
 * arguments, exits with -1 on any unknown argument or any thrown error, and closes the tool
 * through try-with-resources after the run. The read-only context is closed before the writing
 * context opens.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.sql.SQLException;

import javax.security.auth.login.LoginException;

public class ChangeBasestationId extends ManageWithDb {
    private static final String DO_IT_NOW_ARG = "--do-it-now";

    private static final Log LOG = Log.makeLog();

    /**
     * Set once from the command line; false makes the run report the current ids only.
     */
    private boolean apply;

    public ChangeBasestationId(boolean apply) throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, LoginException, SQLException, IOException {
        this.apply = apply;
    }

    /**
     * Always logs the current ids first, so a run without the flag is a dry run that only prints a
     * hint. With the flag, changeLocalIds returns the updated basestation, commit() is called
     * before the context closes, and a warning asks for a service restart.
     */
    private void changeBasestationId() {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            Basestation basestation = ctxt.db.basestation.getLocal();
            // randomId is printed as eight hex digits, for example 255 shows as 0x000000ff.
            LOG.info("Existing local basestation: randomId=0x%08x uuid=%s", basestation.getRandomId(), basestation.getUuid());
        }

        if (!apply) {
            LOG.info("To change add %s to the command line", DO_IT_NOW_ARG);
            return;
        }

        try (PssHibernateThreadContext ctxt = createContext()) {
            Basestation basestation = ctxt.db.basestation.changeLocalIds();
            ctxt.commit();

            LOG.info("New local basestation: randomId=0x%08x uuid=%s", basestation.getRandomId(), basestation.getUuid());
        }

        LOG.warn("Now restart the service");
    }

    public static void main(String[] args) {
        try {
            boolean apply = false;

            // Every argument must equal DO_IT_NOW_ARG, and repeating it is harmless. Any other
            // argument exits with -1 before the tool is constructed.
            for (String arg : args) {
                if (arg.equals(DO_IT_NOW_ARG)) {
                    apply = true;
                } else {
                    LOG.error("Unrecognised argument: %s", arg);
                    System.exit(-1);
                }
            }

            // try-with-resources closes the tool after changeBasestationId, whether that returns
            // or throws.
            try (ChangeBasestationId app = new ChangeBasestationId(apply)) {
                app.changeBasestationId();
            }
        } catch (Throwable t) {
            LOG.error(t, "Unexpected error");
            System.exit(-1);
        }
    }
}
