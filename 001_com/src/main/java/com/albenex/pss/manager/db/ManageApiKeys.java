/*
 * Implements an administrator-only command-line tool that adds, lists and deletes API keys in the
 * local database. main checks for an OS administrator, parses the arguments into a command plus
 * positional values and flags, and checks the argument counts. It then opens a ManageApiKeys,
 * which connects through ManageWithDb, and runs addApiKey, listApiKeys or removeApiKeys inside
 * try-with-resources so the database is shut down afterwards. Each add, update or delete is
 * recorded through audit. Outcomes map to exit codes: 0 for success, 2 for a problem, 3 for a
 * non-administrator or login failure, 99 for a usage error and 1 for anything else.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.ApiKeyAdto;
import com.albenex.pss.util.ApiKeyUtil;
import com.albenex.pss.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * Command-line tool to add, list and delete API keys.
 */
public class ManageApiKeys extends ManageWithDb {
    private static final Log LOG = Log.makeLog();

    /**
     * Commands accepted as the first non-option argument, matched case-insensitively because the
     * argument is upper-cased before valueOf.
     */
    enum Action {
        ADD, DELETE, LIST;
    }

    /**
     * Signals bad command-line input; main catches it, prints the optional message and the usage
     * text, then exits with 99.
     */
    private static class UsageException extends Exception {
        private static final long serialVersionUID = 535601837216833145L;

        public UsageException() {
        }

        public UsageException(String message) {
            super(message);
        }
    }

    public static void main(String[] args) {
        try {
            // The tool stops with exit code 3 unless the logged-in subject is an OS administrator;
            // a failed login surfaces as LoginException, which also exits with 3.
            Subject subject = Authorisation.loginIfRequired();
            if (!Authorisation.isOsAdminSubject(subject)) {
                System.err.println("You must be an administrator to use this tool");
                System.exit(3);
                return;
            }

            // keyRole stays null until a role argument is seen, and role holds the raw role name
            // only when that argument is not a built-in ApiKeyRole.
            Action action = null;
            String name = null;
            ApiKeyRole keyRole = null;
            String role = null;
            String key = null;
            String secret = null;
            boolean replace = false;
            boolean passcode = false;
            boolean audit = false;

            for (String arg: args) {
                // Any argument starting with - or / is an option and may appear anywhere on the
                // line; only the three flags are accepted, so for example /replace is rejected as
                // an unexpected option.
                if (arg.startsWith("-") || arg.startsWith("/")) {
                    if (arg.equals("--replace")) {
                        replace = true;
                    } else if (arg.equals("--passcode")) {
                        passcode = true;
                    } else if (arg.equals("--audit")) {
                        audit = true;
                    } else {
                        throw new UsageException("Unexpected option " + arg);
                    }
                } else {
                    if (action == null) {
                        try {
                            action = Action.valueOf(arg.toUpperCase());
                        } catch (IllegalArgumentException e) {
                            throw new UsageException("Invalid command: " + arg);
                        }
                    } else {
                        // Later positional arguments fill slots for each command: LIST takes none,
                        // DELETE takes one name, and ADD takes name, role, key and secret in that
                        // order; one argument more than that is a usage error.
                        switch(action) {
                        case LIST:
                            throw new UsageException("Too many arguments");
                        case DELETE:
                            if (name == null) {
                                name = arg;
                            } else {
                                throw new UsageException("Too many arguments");
                            }
                            break;
                        case ADD:
                            if (name == null) {
                                name = arg;
                            } else if (keyRole == null) {
                                // A role that names an ApiKeyRole constant is used directly; any
                                // other word becomes USES_SYSTEM_ROLE, with the word kept as the
                                // system role name that addApiKey looks up later.
                                try {
                                    keyRole = ApiKeyRole.valueOf(arg.toUpperCase());
                                } catch (IllegalArgumentException e) {
                                    keyRole = ApiKeyRole.USES_SYSTEM_ROLE;
                                    role = arg;
                                }
                            } else if (key == null) {
                                key = arg;
                            } else if (secret == null) {
                                secret = arg;
                            } else {
                                throw new UsageException("Too many arguments");
                            }
                            break;
                        default:
                            throw new UsageException("Unknown command " + action);
                        }
                    }
                }
            }

            // No command at all gives a usage error with no message, so only the usage text is
            // printed.
            if (action == null) {
                throw new UsageException();
            }

            switch(action) {
            case DELETE:
                if (name == null) {
                    throw new UsageException("Too few arguments");
                }
                break;
            case ADD:
                // A missing role means ADD got fewer than two arguments, because name is filled
                // first. Key and secret are optional but must come as a pair; without them,
                // addApiKey creates a new key.
                if (keyRole == null) {
                    throw new UsageException("Too few arguments");
                }
                if (key != null && secret == null) {
                    throw new UsageException("If you provide the key, you must also provide the secret");
                }
                break;
            default:
            }

            // Constructing the tool connects to the database and checks that no schema upgrade is
            // required; try-with-resources calls close to shut the database down even when the
            // command throws.
            try (ManageApiKeys obj = new ManageApiKeys()) {
                switch(action) {
                case ADD:
                    obj.addApiKey(name, keyRole, role, key, secret, replace, passcode, audit);
                    break;
                case LIST:
                    obj.listApiKeys();
                    break;
                case DELETE:
                    if (name == null) {
                        throw new UsageException("Too few arguments");
                    }
                    obj.removeApiKeys(name);
                    break;
                }
            }

            System.exit(0);
        } catch (ManageWithDb.ProblemException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        } catch (LoginException e) {
            System.err.println(e.getMessage());
            System.exit(3);
        } catch (UsageException e) {
            // The usage path opens its own database connection so it can list the system roles
            // after the built-in ones; if that fails, the error is logged and the exit code is 1
            // instead of 99.
            try (ManageApiKeys usage = new ManageApiKeys()) {
                if (e.getMessage() != null) {
                    System.err.println(e.getMessage());
                }
                System.err.println("Usage:");
                System.err.println("ManageApiKeys add <name> <role> [--passcode] [--audit] [ [--replace] <key> <secret> ]");
                System.err.println("ManageApiKeys list");
                System.err.println("ManageApiKeys delete <name-or-key>");
                System.err.println("");
                System.err.println("Valid roles are: ");
                for (ApiKeyRole keyRole: ApiKeyRole.values()) {
                    System.err.println("  " + keyRole.name().toLowerCase());
                }
                usage.validRoles();
            } catch (Exception e1) {
                LOG.error(e1, "Unexpected error");
                System.exit(1);
            }
            System.exit(99);
        } catch (FileNotFoundException e) {
            LOG.error(e, "You must run this as administrator to use this tool.");
            System.exit(1);
        } catch (Throwable t) {
            LOG.error(t, "Unexpected error");
            System.exit(1);
        }
    }

    /**
     * Has no body of its own: the implicit super() call runs ManageWithDb's no-argument
     * constructor, which connects and sets up the audit user, hence the checked exceptions
     * declared here.
     */
    private ManageApiKeys() throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, LoginException, SQLException, IOException {
    }

    /**
     * Prints one row per stored key, with the key right-aligned in 16 characters, the role
     * left-aligned in 21, then the name.
     */
    private void listApiKeys() {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            System.out.println("Key              Role                  Description");
            System.out.println("=======================================================");
            for (ApiKey key: ctxt.db.apiKeys.findAll()) {
                // For USES_SYSTEM_ROLE keys the role column shows the linked PssRole name instead
                // of the enum name.
                String role = key.getKeyRole() != ApiKeyRole.USES_SYSTEM_ROLE ? key.getKeyRole().name() : key.getRole().getName();
                System.out.println(String.format("%16s %-21s %s", key.getKey(), role, key.getName()));
            }
        }
    }

    /**
     * Prints the system role names to standard error beneath the usage text, wrapping any name
     * that contains a space in double quotes, so Site Admin prints as "Site Admin".
     */
    private void validRoles() {
        try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
            List<PssRole> roles = ctxt.db.pssRoles.getPssRoles();
            for (PssRole role: roles) {
                System.err.println("  " + ( role.getName().contains(" ") ? ("\"" + role.getName() + "\"") : role.getName() ));
            }
        }
    }

    /**
     * Deletes every key that findByText matches for the given text, which the usage text describes
     * as a name or key, and audits each deletion. Nothing is printed when nothing matches.
     */
    private void removeApiKeys(String name) {
        try (PssHibernateThreadContext ctxt = createContext()) {
            for (ApiKey key: ctxt.db.apiKeys.findByText(name)) {
                System.out.println("Deleting key: " + key.getKey() + " (" + key.getName() + ")");
                ctxt.db.apiKeys.delete(key);
                audit(AuditLog.apiKeyEvent(AuditEntry.EventType.API_KEY_DELETE, getAuditSession(), "Removed API key", key));
            }
            // The deletes are committed together after the loop, while each audit entry is saved
            // and committed in its own context by audit.
            ctxt.commit();
        }
    }

    /**
     * Creates a key, or with --replace overwrites an existing key found by its key value, then
     * commits and prints the key and secret.
     */
    private void addApiKey(String name, ApiKeyRole keyRole, String roleName, String keyName, String secret, boolean replace, boolean passcode, boolean auditNominated) throws ProblemException {
        try (PssHibernateThreadContext ctxt = createContext()) {
            // The existing key is looked up only when the caller supplied a key value; otherwise
            // the else branch below creates a new key.
            ApiKey key = keyName == null ? null : ctxt.db.apiKeys.findByKey(keyName);
            PssRole role = null;
            if (roleName != null) {
                role = ctxt.db.pssRoles.find(roleName);
                // The ProblemException is thrown before commit, so the add is not committed and
                // main exits with 2.
                if (role == null) {
                    throw new ProblemException("Role " + roleName + " does not exist");
                }
            }

            if (key != null) {
                if (!replace) {
                    throw new ProblemException("Key " + keyName + " already exists");
                }

                // Every field of the existing key is overwritten, including role, which becomes
                // null when the new role is a built-in ApiKeyRole.
                key.setSecret(secret);
                key.setName(name);
                key.setKeyRole(keyRole);
                key.setRole(role);
                key.setAudit(auditNominated);

                audit(AuditLog.apiKeyEvent(AuditEntry.EventType.API_KEY_UPDATE, getAuditSession(), "Updating API key", key));
            } else {
                // When no key value was given, keyName and secret are both null here, because main
                // fills them only as a pair. Whatever key and secret the entity then holds come
                // from the ApiKey constructor, and they are printed at the end.
                key = new ApiKey(name, keyRole, role, keyName, secret, auditNominated);
                ctxt.db.apiKeys.save(key);

                audit(AuditLog.apiKeyEvent(AuditEntry.EventType.API_KEY_ADD, getAuditSession(), "Created API key", key));
            }
            ctxt.commit();

            // The passcode is derived after commit from a DTO copy of the key, with the secret
            // copied in explicitly; a generation failure is printed and does not undo the saved
            // key.
            if (passcode) {
                try {
                    ApiKeyAdto apiKeyAdto = new ApiKeyAdto(key);
                    apiKeyAdto.secret = key.getSecret();
                    ApiKeyUtil.ApiKeyPasscodeAdto adto = ApiKeyUtil.passcodeFromApiKey(apiKeyAdto);

                    System.out.println("Passcode: " + adto.passcode);
                    System.out.println("Data: " + adto.data);
                } catch (ApiKeyUtil.ApiKeyException e) {
                    System.out.println("Error generating passcode : " + e.getMessage());
                }
            }

            // Read from the entity rather than from the arguments, so values set by the ApiKey
            // constructor are shown as well.
            System.out.println("Key: " + key.getKey());
            System.out.println("Secret: " + key.getSecret());
        }
    }

}
