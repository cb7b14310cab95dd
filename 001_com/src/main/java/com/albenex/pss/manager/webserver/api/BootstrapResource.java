/*
 * Serves the /bootstrap REST endpoints of the first-run setup wizard, all under the INITIAL auth
 * type except the license text. Database endpoints check the connection before handing a
 * connection string and database type to the logic layer. Certificate upload and unlock hand the
 * bytes or passphrase, with the current request, to CertificateResourceUtil and return SSL
 * details. finishSetup then looks up that uploaded certificate by its upload id, together with the
 * admin credentials, storage location and protocol policy, and passes them all to
 * completeInitialSetup in one call. The remaining GET endpoints return defaults and password rules
 * for the wizard to show.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.db.PssSqlServerDatabaseServer;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.selfservice.InvalidPasswordException;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.users.passwords.PasswordValidationReport;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.CertificateResourceUtil;
import com.albenex.pss.manager.webserver.api.dto.DatabaseSetupAdto;
import com.albenex.pss.manager.webserver.api.dto.InitialSetupAdto;
import com.albenex.pss.manager.webserver.api.dto.LicenseAgreementAdto;
import com.albenex.pss.manager.webserver.api.dto.PasswordComplexityRulesAdto;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.manager.webserver.api.dto.SecureProtocolConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.StorageLocationAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.springframework.stereotype.Controller;

@Controller
@Path("/bootstrap")
@PssPermissionRequired(type = ApiAuthType.INITIAL)
public class BootstrapResource extends PssRootResource {
    /**
     * Shared by both setup endpoints so that each IOException is logged with its stack trace.
     */
    private static final Log LOG = Log.makeLog();



    @POST
    @Path("/sql")
    public void setupSQL() {
        try {
            // Unlike /database, this endpoint runs no connection test and passes no connection
            // string, with true as the second argument where /database passes false.
            getLogic().setupInitialSystemForDatabaseServer(null, true, DatabaseType.SQLSERVER);
        } catch (IOException e) {
            LOG.error(e, "Error setting up the database");
            // The client gets only a generic 400 message; the cause appears only in the log.
            throw badRequest("Error setting up the database");
        }
    }

    @POST
    @Path("/database")
    public void setupSQL(DatabaseSetupAdto adto) {
        // This runs first, so a connection string that fails with SQLException aborts with
        // errorSqlServerConnection before any setup work starts.
        this.testConnection(adto);

        try {
            getLogic().setupInitialSystemForDatabaseServer(adto.connectionString, false, adto.databaseType);
        } catch (IOException e) {
            LOG.error(e, "Error setting up the database");
            throw badRequest("Error setting up the database");
        }
    }

    @POST
    @Path("/database/test-connection")
    public void testConnection(DatabaseSetupAdto adto) {
        try {
            // Only POSTGRES and SQLSERVER are tested; any other type reaches the empty default and
            // passes without a check.
            switch (adto.databaseType) {
                case POSTGRES:
                    PssPostgresDatabaseServer.testConnection(adto.connectionString);
                    break;
                case SQLSERVER:
                    PssSqlServerDatabaseServer.testConnection(adto.connectionString);
                    break;
                default:
                    break;
            }

        } catch (SQLException e) {
            // Failures from either database map to the same error key, with the driver's message
            // as its argument.
            throw new PssWebApplicationException("errorSqlServerConnection", e.getMessage());
        }
    }

    @GET
    @PssPermissionRequired(type = ApiAuthType.NONE_WEB)
    @Path("/license")
    public LicenseAgreementAdto getLicenseAgreement() throws IOException {
        LicenseAgreementAdto license = new LicenseAgreementAdto();
        // try-with-resources closes the license stream even when reading fails; an IOException
        // from reading goes back to the caller.
        try (InputStream licenseInputStream = Brand.getLicense()) {
            license.licenseText = IoUtil.readUtf8InputStream(licenseInputStream);
        }
        return license;
    }

    @POST
    @Path("/validate-admin-user")
    public void validateAdminUser(InitialSetupAdto initialSetupAdto) {
        // A null payload gives a plain 400, while a missing username or password gives the same
        // passwordChangeInvalid key that complexity failures use below.
        if (initialSetupAdto == null) throw badRequest("Must have non null payload");
        if (StringUtil.isEmpty(initialSetupAdto.username) || StringUtil.isEmpty(initialSetupAdto.password)) {
            throw new PssWebApplicationException("passwordChangeInvalid", "Must create a user with username and password");
        }

        try {
            // The policy's error message becomes the argument of passwordChangeInvalid.
            validateInitialPassword(initialSetupAdto.username, initialSetupAdto.password);
        } catch (InvalidPasswordException e) {
            throw new PssWebApplicationException("passwordChangeInvalid", e.getMessage());
        }
    }

    @POST
    @Path("/setup")
    public void finishSetup(InitialSetupAdto initialSetupAdto) {
        // Checks run in this order and the first failure wins: payload, license acceptance,
        // credentials, storage location, then path type.
        if (initialSetupAdto == null) throw badRequest("Must have non null payload");
        if (!initialSetupAdto.agreedToLicense) throw badRequest("Must accept to agreement license");
        if (StringUtil.isEmpty(initialSetupAdto.username) || StringUtil.isEmpty(initialSetupAdto.password)) {
            throw badRequest("Must create a user with username and password");
        }

        if (StringUtil.isEmpty(initialSetupAdto.storageLocation)) {
            throw badRequest("Must specify a storage location");
        }

        java.nio.file.Path path = Paths.get(initialSetupAdto.storageLocation);
        // A path that does not exist yet is accepted; only an existing non-directory is rejected,
        // so an existing file such as /data/store.txt fails while a missing /data/store passes.
        if (Files.exists(path) && !Files.isDirectory(path)) {
            throw new PssWebApplicationException("errorStorageLocationNotDirectory");
        }

        // Stays null when the payload has no certificate, and is passed on as null.
        VdsCertificate vdsCertificate = null;

        if (initialSetupAdto.certificate != null) {
            // Resolves the certificate that an earlier /certificate/upload call stored under this
            // upload id.
            vdsCertificate = CertificateResourceUtil.getUploadedCert(request, initialSetupAdto.certificate.uploadId);
        }

        try {
            getLogic().completeInitialSetup(initialSetupAdto.username, initialSetupAdto.password,
                    initialSetupAdto.encryptFileSpaces, initialSetupAdto.storageLocation, null,
                    initialSetupAdto.useSsl, vdsCertificate, initialSetupAdto.secureProtocolPolicy);
        } catch (InitFileSpaceError e) {
            // Reports the path that failed together with the validation result message.
            throw new PssWebApplicationException("errorFileSpaceInit", e.getProblemPath(), e.getValidationResult().getResultMessage());
        }
    }

    @GET
    @Path("/secure-protocol-config")
    public SecureProtocolConfigAdto getDefaultSecureProtocolConfig() {
        SecureProtocolConfigAdto config = new SecureProtocolConfigAdto();
        // Defaults only: secure protocol on, with the preferred policy; nothing is stored.
        config.useSecureProtocol = true;
        config.secureProtocolPolicy = SecureProtocolPolicy.getPreferredPolicy();
        return config;
    }

    @GET
    @Path("/storage")
    public StorageLocationAdto getDefaultStorageLocation() {
        StorageLocationAdto location = new StorageLocationAdto();
        // Returned as an absolute path so the wizard shows a full location.
        location.location = getLogic().getDefaultFileSpaceParentDir().getAbsolutePath();
        return location;
    }

    @GET
    @Path("/initial-password-rules")
    public PasswordComplexityRulesAdto getInitialPasswordComplexityRules() {
        // Uses the same initial user policy that validateInitialPassword checks against, with rule
        // text from the client's bundle.
        return new PasswordComplexityRulesAdto(getLogic().passwordComplexityLogic()
                .getPasswordComplexityRules(getClientBundle(), PasswordComplexity.initialUserPasswordPolicy()));
    }

    private void validateInitialPassword(String username, String password) throws InvalidPasswordException {
        // Builds a user from the username alone, with an empty second argument, so
        // username-dependent rules can be checked before any account exists.
        PasswordValidationReport report = PasswordComplexity.initialUserPasswordPolicy()
                .validate(PssUserOrGroup.user(Credentials.forAppUser(username), ""), null, password.toCharArray(), true, getClientBundle());
        // Any failed report becomes InvalidPasswordException carrying the report's message.
        if (!report.isSuccessful()) {
            throw new InvalidPasswordException(report.getErrorMessage());
        }
    }

    @POST
    @Path("/certificate/upload")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public SSLDetailAdto uploadCertificate(byte[] cert) {
        // The body is the raw certificate bytes, sent as an octet stream.
        return CertificateResourceUtil.uploadCertificate(cert, request);
    }

    @POST
    @Path("/certificate/unlock/{uploadId}")
    public SSLDetailAdto unlockCertificate(String passphrase, @PathParam("uploadId") String uploadId) {
        return CertificateResourceUtil.unlockCertificate(passphrase, uploadId, request);
    }
}
