/*
 * Decides which optional features this machine's imported licences grant, when expiry warnings
 * apply, and when licences must next be evaluated. For each record, the row hash is checked, the
 * signed envelope is verified against the static trust anchors and parsed, and the licence scope
 * is checked against machine info to derive validity, invalid date and expiry. Changed rows are
 * written back and re-hashed. Usable records become GrantedLicence entries in a live list and an
 * expired/invalid list, which applyGrantedLicences sorts and folds into GrantedFeatures, a global
 * expiry state and the next evaluation time. The static trust anchor and feature sets are filled
 * by staticReset from the static initializer and are shared by every instance.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssLicence;
import com.albenex.pss.licence.model.PssLicenceEnvelope;
import com.albenex.pss.licence.model.PssLicenceGrant;
import com.albenex.pss.licence.model.PssLicenceMachineInfo;
import com.albenex.pss.licence.model.PssLicenceScope;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.metadata.CvmLicenceValidationMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SimpleContextLogger;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jose.JwsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class LicenceEvaluatorImpl implements LicenceEvaluator {

	private static final Log LOG = Log.makeLog();

	/**
	 * Days an out-of-scope licence keeps working after its invalid date before it becomes INVALID;
	 * an invalid date on day 1 gives a grace end on day 6.
	 */
	private static final int INVALID_GRACE_PERIOD_DAYS = 5;
	// Before Pending Expiry Date starts
	private static final int LICENCE_EXPIRING_SOON_WARNING_DAYS = 7;
	// Before Pending Expiry Date ends (even if notifying)
	private static final int LICENCE_EXPIRING_SOON_NOTIFY_DAYS = 28;
	

	/**
	 * Rebuilds the three shared static sets in place, clearing each first so repeated calls do not
	 * pile up entries. A certificate parse failure or an unknown branded feature name throws
	 * Error, so class initialisation fails rather than running with a partial set.
	 */
	public static void staticReset() {
		// Set up trust anchors
		try {
			TRUST_ANCHORS.clear();
			
			// PEM text of the root certificate added as a trust anchor below; JwsUtil.verify
			// checks licence envelope signatures against TRUST_ANCHORS.
			String rootCertText = "-----BEGIN CERTIFICATE-----" + "\n" +
				"MIIBfjCCASagAwIBAgIJAOCPt8L/WntWMAkGByqGSM49BAEwPDEhMB8GA1UEAxMYRWRlc2l4IFZpZGVvTWFuYWdlciBSb290MRcwFQYDVQQKEw5FZGVzaXggTGltaXRlZDAgFw0xODA0MDMxNDM0MjhaGA8yMTE4MDMxMDE0MzQyOFowPDEhMB8GA1UEAxMYRWRlc2l4IFZpZGVvTWFuYWdlciBSb290MRcwFQYDVQQKEw5FZGVzaXggTGltaXRlZDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABMniVLAk9OB5kPJtl28U17BGa/YPM7kRmw3BcDeK84K3cPsh8A0wV798Co64ECcuu9Ls2aAzcKBMmk/cpV+SA7yjEDAOMAwGA1UdEwQFMAMBAf8wCQYHKoZIzj0EAQNHADBEAiB+uv2/13TSjYIaDewT5AgfdkVf1LvjFkNEmGw2uaoT+gIgYe5fEShNdZkFrQDIa2KThaNAIjFm5G7Az3chJmqD8j4=" + "\n" +
				"-----END CERTIFICATE-----";

			X509Certificate rootCert = JwsUtil.parsePemCertificate(rootCertText);
			// Null name constraints: the anchor places no name restrictions on the chains it
			// validates.
			TRUST_ANCHORS.add(new TrustAnchor(rootCert, null));

		} catch (CertificateException | IOException e) {
			// Cannot function without decent trust anchors
			LOG.error(e, "Cannot parse root license certificate - all licensed features will be disabled");
			throw new Error(e);
		}

		BRAND_LICENSED_FEATURES.clear();
		
		// The brand string is comma separated, and every entry must map to a known feature; these
		// features are later auto-granted on every evaluation.
		for (String featureName : Brand.getLicencedFeatures().split(",")) {
			PssOptionalFeature feature = PssOptionalFeature.fromFeatureName(featureName);
			if (feature == null) {
				throw new Error("Invalid licensed feature in branding: " + featureName);
			}
			BRAND_LICENSED_FEATURES.add(feature);
		}

		// Fixed set of five features, rebuilt on each reset.
		NON_CONNECT_FEATURES.clear();
		NON_CONNECT_FEATURES.add(PssOptionalFeature.INCIDENTS);
		NON_CONNECT_FEATURES.add(PssOptionalFeature.ASSET_IMPORT);
		NON_CONNECT_FEATURES.add(PssOptionalFeature.ASSISTED_REDACTION);
		NON_CONNECT_FEATURES.add(PssOptionalFeature.MEDIA_PREPARATIONS);
		NON_CONNECT_FEATURES.add(PssOptionalFeature.NESTED_INCIDENTS);
	}

	public static final Set<TrustAnchor> TRUST_ANCHORS = new HashSet<>();
	public static final Set<PssOptionalFeature> NON_CONNECT_FEATURES = new HashSet<>();
	public static final Set<PssOptionalFeature> BRAND_LICENSED_FEATURES = new HashSet<>();

	private final Logic logic;
	private final boolean replicateLicences;

	static {
		// Runs after the set initialisers above because static initialisers run in textual order;
		// staticReset needs those sets to be non-null before it clears and fills them.
		staticReset();
	}

	public LicenceEvaluatorImpl(Logic logic) {
		this.logic = logic;
		// False when logic is null, so evaluation then adds no records to licencesForSites.
		this.replicateLicences = (logic != null) && (logic.getInitSettings().getReplicateEstateState());
	}

	@Override
	public PssLicenceMachineInfo getMachineInfo(String customerName) {
		PssLicenceMachineInfo r = new PssLicenceMachineInfo();
		// Scope checks reject any licence whose scope level is above this value, so 2 is the
		// highest licence level this build accepts.
		r.level = 2;
		r.version = Version.desc(null);
		r.effectiveBuildDate = Version.getSoftwareAssuranceEffectiveBuildDate();
		r.hardwareId = computeHardwareId();
		r.customerName = customerName;

		// Without logic, publicWebAddress and basestationId stay null, so a scope that lists
		// either of them fails its check.
		if (this.logic != null) {
			r.publicWebAddress = logic.getSettings().getPublicWebUriOrNull();
			r.basestationId = Basestation.LOCAL.getUuid();
		}

		r.dateCreated = new Date();

		PlatformInfo pi = PlatformInfo.get();
		// platformSerial stays null when no platform info is available, which fails any scope that
		// lists platform serials.
		if (pi != null) {
			r.platformSerial = pi.serialNumber;
		}

		// Dev mode switched on iff we're running in a dev tree
		if (OsUtil.RUNNING_IN_DEV_TREE) {
			r.dev = true;
		}

		return r;
	}

	/**
	 * A usable licence paired with the date it stops working and flags for why: an invalid grace
	 * end sets isInvalid, and a CVM validation expiry sets isCvmValidityExpiry.
	 */
	private static class GrantedLicence {
		/**
		 * Orders licences that never stop first, then from latest to earliest stop date, so the
		 * last element stops soonest; stop dates null, day 90 and day 30 sort as null, day 90, day
		 * 30.
		 */
		public static final Comparator<? super GrantedLicence> COMPARATOR = (l1, l2) -> {
			// Null stopsWorkingDate comes before any actual date
			if (l1.stopsWorkingDate == null) {
				return (l2.stopsWorkingDate == null) ? 0 : -1;
			} else if (l2.stopsWorkingDate == null) {
				return 1;
			} else {
				// Reverse order if both non-null
				return -DateUtil.compare(l1.stopsWorkingDate, l2.stopsWorkingDate);
			}
		};
		public PssLicenceRecord record;
		public Date stopsWorkingDate;
		public boolean isInvalid;
		public boolean isCvmValidityExpiry;
		public PssLicenceGrant grant;

		/**
		 * An INVALID record stops at its recorded invalid date. Otherwise a grace end earlier than
		 * the expiry, or present with no expiry, replaces it. A CVM validation expiry earlier than
		 * the expiry, or present with no expiry, then takes over and clears isInvalid.
		 */
		public GrantedLicence(PssLicenceRecord record, Date expiryDate, Date cvmValidationExpiry,
				Date invalidGracePeriodExpiryDate, PssLicenceGrant grant) {
			this.record = record;

			this.stopsWorkingDate = expiryDate;

			if (record.getValidity() == PssLicenceRecord.LicenceValidityState.INVALID) {
				this.stopsWorkingDate = record.getInvalidDate();
				this.isInvalid = true;
			} else if (invalidGracePeriodExpiryDate != null && (expiryDate == null || DateUtil.isBefore(invalidGracePeriodExpiryDate, expiryDate))) {
				this.stopsWorkingDate = invalidGracePeriodExpiryDate;
				this.isInvalid = true;
			}
			if (cvmValidationExpiry != null && (expiryDate == null || DateUtil.isBefore(cvmValidationExpiry, expiryDate))) {
				this.stopsWorkingDate = cvmValidationExpiry;
				this.isInvalid = false;
				this.isCvmValidityExpiry = true;
			}

			this.grant = grant;
		}
	}

	/**
	 * Mutable holder filled by evaluateLicences and applyGrantedLicences; the getters hand out the
	 * live lists and objects, not copies.
	 */
	private class EvalResult implements EvaluationResult {
		private List<PssLicenceStatus> licences = new ArrayList<>();
		private List<PssLicenceRecord> licencesForSites = new ArrayList<>();
		private GrantedFeatures grantedFeatures;
		private GlobalLicenceExpiryState globalLicenceState;
		private Date nextLicenceEvalTime;

		@Override
		public List<PssLicenceStatus> getLicences() {
			return licences;
		}

		@Override
		public List<PssLicenceRecord> getLicencesForSites() {
			return licencesForSites;
		}

		@Override
		public GrantedFeatures getGrantedFeatures() {
			return grantedFeatures;
		}

		@Override
		public GlobalLicenceExpiryState getGlobalLicenceState() {
			return globalLicenceState;
		}

		@Override
		public Date getNextLicenceEvalTime() {
			return nextLicenceEvalTime;
		}
	}

	@Override
	public EvaluationResult evaluateLicences() {
		// The customer name starts null because evaluateLicences sets it from each record.
		// Committing persists the row changes made during evaluation (validity, dates, cleared CVM
		// info, new hashes); if evaluation throws, the context closes without committing.
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			PssLicenceMachineInfo machineInfo = getMachineInfo(null);
			EvaluationResult result = evaluateLicences(ctxt.db.pssLicenceRecords.findVisible(), machineInfo, false);
			ctxt.commit();
			return result;
		}
	}

	@Override
	public EvaluationResult evaluateLicences(List<PssLicenceRecord> records, PssLicenceMachineInfo machineInfo, boolean ignoreCvmExpiry) {
		EvalResult result = new EvalResult();
		ArrayList<GrantedLicence> grantedLicenses = new ArrayList<>();
		ArrayList<GrantedLicence> expiredLicenses = new ArrayList<>();
		ArrayList<PssLicenceStatus> licenceStatuses = new ArrayList<>();

		for (PssLicenceRecord lr : records) {
			// Overwrites the caller's machine info per record, so each scope's customer name is
			// compared against the name stored on its own record.
			machineInfo.customerName = lr.getCustomerName();

			try {
				// Runs before any parsing; a row whose stored hash no longer matches its fields
				// throws here and grants nothing.
				verifyLicenseRowHash(lr);

				PssLicenceEnvelope le = MetadataGsonBuilder.createSimpleGson().fromJson(lr.getLicenceEnvelope(), PssLicenceEnvelope.class);

				PssLicence l = verifyLicenseEnvelope(le);
				// Ties the signed payload to this row, so a genuine envelope stored under another
				// licence ID is rejected.
				if (!StringUtil.areEqual(lr.getLicenceId(), l.id)) {
					throw new Exception("Row has wrong license ID");
				}

				boolean updatedRow = false;

				// dryRun is false here, so a scope customer name with an empty record name makes
				// the licence invalid instead of just flagging it.
				ScopeCheckResult scopeResult = checkIfLicenseInScopeAndComputeExpiryDate(l, lr, machineInfo, false);

				if ((lr.getValidity() != scopeResult.validity) || !DateUtil.areEqual(lr.getInvalidDate(), scopeResult.invalidDate)) {
					LOG.info("License %s has become %s %s", lr.getLicenceId(), scopeResult.validity, scopeResult.invalidDate);
					lr.setValidity(scopeResult.validity);
					lr.setInvalidDate(scopeResult.invalidDate);
					updatedRow = true;
				}
				// Only ever sets the expired flag here; the expiry date is rewritten when it
				// differs from the stored one.
				if (scopeResult.expired) {
					if (!lr.isExpired() || !DateUtil.areEqual(lr.getExpiryDate(), scopeResult.expiryDate)) {
						lr.setExpired(true);
						lr.setExpiryDate(scopeResult.expiryDate);
						updatedRow = true;
					}
				}

				// INVALID with no invalid date means the licence grants nothing, not even as an
				// expired grant for the warning flags.
				if (lr.getValidity() == PssLicenceRecord.LicenceValidityState.INVALID && lr.getInvalidDate() == null) {
					// Ignore the licence.
					// No reason to further process the license.
				} else if (scopeResult.cvmValidationExpired && !ignoreCvmExpiry) {
					// Clearing the info changes the row hash input for CVM records, so the
					// updatedRow flag makes sure the hash is recomputed below.
					if (!StringUtil.areEqual(lr.getCvmValidationInfo(), "")) {
						// Clearing the data out of the cvmValidationInfo is a signal to cause CVM to pick up this licence and revalidate.
						lr.setCvmValidationInfo("");
						updatedRow = true;
					}
				} else {
					GrantedLicence grantedLicence = new GrantedLicence(lr, scopeResult.expiryDate, scopeResult.cvmValidationExpiry, scopeResult.invalidGracePeriodEnd, l.grant);

					// INVALID_GRACE_PERIOD licences are not INVALID, so they stay in the live list
					// and keep granting features until their grace ends.
					if (lr.isExpired() || (lr.getValidity() == PssLicenceRecord.LicenceValidityState.INVALID)) {
						// Expired/Invalid graces
						expiredLicenses.add(grantedLicence);
					} else {
						// Live grace
						grantedLicenses.add(grantedLicence);
					}
				}

				// A CVM licence whose validation has lapsed gets no status entry, even when
				// ignoreCvmExpiry lets it grant features above.
				if (!scopeResult.cvmValidationExpired) {
					// We ignore CVM licences which have expired their cvm validation info, so they don't block genuinely issued licences of better types.
					// This will effectively ignore expired CVM licences with no CVM validation info at all.
					licenceStatuses.add(new PssLicenceStatus(lr, l, scopeResult, null, null, new GrantedFeatures(l.grant, lr.isFromCvm()), l.grant.type));
				}

				// The row hash covers validity, dates, the expired flag and CVM info, so any
				// change above must be re-hashed or the next verify would reject the row.
				if (updatedRow) {
					updateLicenseRowHash(lr);
				}

			} catch (InvalidLicenceException t) {
				LOG.error("Ignoring license %s - %s %s", //
						lr.getLicenceId(), t.getClass(), t.getMessage());
			} catch (Throwable t) {
				LOG.error(t, "Ignoring license %s - %s", //
						lr.getLicenceId(), t.getMessage());
			}
		}

		// Statuses are set before applyGrantedLicences, which fills in the remaining fields of the
		// same result.
		result.licences = licenceStatuses;
		applyGrantedLicences(grantedLicenses, expiredLicenses, result);

		return result;
	}

	@Override
	public ScopeCheckResult checkIfLicenseInScopeAndComputeExpiryDate(PssLicence l, PssLicenceRecord lr, PssLicenceMachineInfo mi, boolean dryRun) {
		ScopeCheckResult result = new ScopeCheckResult();

		PssLicenceScope s = l.scope;
		Date expiryDate = null;
		CvmLicenceValidationMetadata cvmMi = null;

		Date now = DateUtil.getNow();

		// A missing scope returns straight away, so no CVM expiry, invalid grace date or expiry
		// date is computed.
		if (s == null) {
			result.setInvalid("no scope for licence", false);
			return result;
		}

		// If we have a CVM validation in it we use it to fetch the information
		// instead, except for grants, start-date and any customer information we
		// always use the local version.
		// We use the local version of the information for these because those
		// ones are the big one for stopping people doing bad things and things
		// might have changed with the licence since it was first generated so
		// we want to check against the current information.
		assert lr.getImportDate() != null;
		// For CVM records the basestation, public address, hardware ID and serial come from the
		// stored validation snapshot, while level and customer name still come from the local
		// machine info.
		if (lr.isFromCvm()) {
			cvmMi = MetadataGsonBuilder.createSimpleGson().fromJson(lr.getCvmValidationInfo(), CvmLicenceValidationMetadata.class);
			if (cvmMi != null) {
				PssLicenceMachineInfo newMi = new PssLicenceMachineInfo();
				newMi.level = mi.level;
				newMi.customerName = mi.customerName;
				newMi.basestationId = cvmMi.basestationId;
				newMi.publicWebAddress = cvmMi.publicWebAddress;
				newMi.hardwareId = cvmMi.hardwareId;
				newMi.platformSerial = cvmMi.platformSerial;
				mi = newMi;
			}
			if (cvmMi != null && cvmMi.dateCreated != null) {
				// Validation runs from midnight UTC of the snapshot date for the grant's
				// site-offline days; with 30 days, a snapshot from day 0 lapses on day 30 and
				// counts as expired once now passes it. With no grant, it lapses on the creation
				// day.
				Date createTime = Date.from(cvmMi.dateCreated.atStartOfDay().atZone(ZoneOffset.UTC).toInstant());
				int validForDays = l.grant != null ? l.grant.getSiteOfflineDays() : 0;
				Date invalidityDate = DateUtil.nDaysAfter(createTime, validForDays, TimeZone.getDefault(), Locale.ROOT);
				result.cvmValidationExpiry = invalidityDate;
				result.cvmValidationExpired = DateUtil.isAfter(now, result.cvmValidationExpiry);
			} else {
				// Indicates that a CVM licence really is expired because there should always
				// be date information in cvm_validation_info for a valid CVM licence.
				result.cvmValidationExpiry = now;
				result.cvmValidationExpired = true;
			}
		}

		// An empty machine customer name is treated as missing rather than wrong, which allows the
		// dry-run path above.
		if ((s.customerName != null) && !StringUtil.areEqual(s.customerName, mi.customerName)) {
			if (StringUtil.isEmpty(mi.customerName))
			{
				if (dryRun) {
					result.customerNameRequired = true;
				} else {
					result.setInvalid("Customer name required", false);
				}
			} else {
				result.setInvalid("Wrong customer name", false);
			}
		}

		if ((s.basestationIds != null) && !s.basestationIds.contains(mi.basestationId)) {
			result.setInvalid("Wrong basestation id", false);
		}

		// 86400000 ms is one day, so a start date up to a day ahead of now is still accepted.
		if ((s.startDate != null) && DateUtil.isAfter(s.startDate, new Date(now.getTime() + 86400000L))) {
			// +1 day of leeway
			result.setInvalid("Start date " + s.startDate + " in future", false);
		}

		if ((s.platformSerials != null) && !s.platformSerials.contains(mi.platformSerial)) {
			result.setInvalid("Wrong serial number", false);
		}

		if ((s.dev != null) && s.dev) { // only validate a true 'dev' setting
			if (!OsUtil.RUNNING_IN_DEV_TREE)
			{
				result.setInvalid("Dev only licence", false);
			}
		}

		if ((s.level != null) && (s.level > mi.level)) {
			result.setInvalid("License level " + s.level + " is not understood by this system", true);
		}

		// A null hardware ID on the machine fails any scope that lists hardware IDs.
		if ((s.hardwareIds != null) && !((mi.hardwareId != null) && s.hardwareIds.contains(mi.hardwareId))) {
			result.setInvalid("Wrong hardware ID", false);
		}

		if ((s.publicWebAddresses != null) && !s.publicWebAddresses.contains(mi.publicWebAddress)) {
			result.setInvalid("Wrong public address", true);
		}

		// On a first failure for a stored, non-INVALID row, an earlier recorded invalid date is
		// kept, otherwise now is used. The grace period then runs five days from it: an invalid
		// date on day 1 gives INVALID_GRACE_PERIOD until day 6 and INVALID after. Transient rows
		// and rows already INVALID get no grace and keep their stored invalid date.
		if (result.validity != PssLicenceRecord.LicenceValidityState.VALID) {
			if (!lr.isTransient() && (lr.getValidity() != PssLicenceRecord.LicenceValidityState.INVALID)) {
				//If the date has already been marked as invalid then use that date.
				if (lr.getInvalidDate() != null && !DateUtil.isBefore(now, lr.getInvalidDate())) {
					result.invalidDate = lr.getInvalidDate();
				} else {
					result.invalidDate = now;
				}

				result.invalidGracePeriodEnd = DateUtil.nDaysAfter(result.invalidDate, INVALID_GRACE_PERIOD_DAYS, TimeZone.getDefault(), Locale.ROOT);

				if (DateUtil.isAfter(now, result.invalidGracePeriodEnd)) {
					result.validity = PssLicenceRecord.LicenceValidityState.INVALID;
				} else {
					result.validity = PssLicenceRecord.LicenceValidityState.INVALID_GRACE_PERIOD;
				}
			} else {
				result.validity = PssLicenceRecord.LicenceValidityState.INVALID;
				result.invalidDate = lr.getInvalidDate();
			}
		}

		// Expiry is sticky: once a row is marked expired, its stored date is reused, so a later
		// scope change cannot revive it here.
		if (lr.isExpired()) {
			// From previous eval
			result.expired = lr.isExpired();
			result.expiryDate = lr.getExpiryDate();
			if (result.expiryDate == null) {
				// Expired without a recorded expiry date
				result.expiryDate = now;
			}
		} else {
			// An explicit scope expiry date wins over validForDays, which counts from the import
			// date; validForDays 30 on a licence imported on day 0 expires on day 30.
			if (s.expiryDate != null) {
				expiryDate = s.expiryDate;
			} else if (s.validForDays != null) {
				expiryDate = (DateUtil.nDaysAfter(lr.getImportDate(), s.validForDays, TimeZone.getDefault(), Locale.ROOT));
			}

			result.expired = ((expiryDate != null) && DateUtil.isAfter(now, expiryDate));
			result.expiryDate = expiryDate;
		}

		return result;
	}

	/**
	 * Must be called after any change to the hashed fields, or verifyLicenseRowHash will reject
	 * the row next time.
	 */
	static void updateLicenseRowHash(PssLicenceRecord lr) {
		lr.setRowHash(computeLicenseRowHash(lr));
	}

	private void verifyLicenseRowHash(PssLicenceRecord lr) throws Exception {
		if (!StringUtil.areEqual(lr.getRowHash(), computeLicenseRowHash(lr))) {
			throw new Exception("Invalid row hash");
		}
	}

	/**
	 * Concatenates the fields with no separators and hashes them with SHA-256. Including the local
	 * basestation UUID means a row copied to another basestation fails verification there.
	 */
	private static String computeLicenseRowHash(PssLicenceRecord lr) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (OutputStreamWriter osw = new OutputStreamWriter(baos, StandardCharsets.UTF_8);
			PrintWriter pw = new PrintWriter(osw);) {
				pw.print(Basestation.LOCAL.getUuid());
				pw.print(lr.getLicenceId());
				pw.print(lr.getLicenceEnvelope());
				// Requires a non-null import date; a null date throws here.
				pw.print(lr.getImportDate().getTime());
				pw.print(lr.getValidity());
				if (lr.getInvalidDate() != null) {
					pw.print(lr.getInvalidDate().getTime());
				}
				if (lr.getExpiryDate() != null) {
					pw.print(lr.getExpiryDate().getTime());
				}
				if (lr.isExpired()) {
					pw.print("expired");
				}
				if (lr.getDeletionDate() != null) {
					pw.print(lr.getDeletionDate().getTime());
				}
				if (lr.isFromCvm()) {
					pw.print("cvm");
					pw.print(lr.getCvmValidationInfo());
				}
			}
			byte[] data = baos.toByteArray();
			// Uses the string form of the first digest returned for the SHA-256 request.
			return DigestController.createDigestData(new ByteArrayInputStream(data), Digest.DigestType.SHA_256).get(0).toString();

		} catch (IOException e) {
			// Should never happen on regular byte array IO
			throw new Error(e);
		}
	}

	@Override
	public PssLicence verifyLicenseEnvelope(PssLicenceEnvelope le) throws InvalidLicenceException {
		if ((le == null) || (le.payload == null) || (le.signatures == null)) {
			throw new InvalidLicenceException(InvalidLicenceReason.INVALID_FILE, "Invalid licence file");
		}

		SimpleContextLogger log = new SimpleContextLogger(LOG);
		log.setContext("verify-license-" + le.licenceId);
		JwsUtil.CertificateVerificationResult r = JwsUtil.verify(le, TRUST_ANCHORS, log);
		if ((r == null) || (r.payload == null)) {
			throw new InvalidLicenceException(InvalidLicenceReason.SIGNING_ERROR, "Failed to validate JWS signature");
		}

		PssLicence licence = MetadataGsonBuilder.createSimpleGson().fromJson(r.payload, PssLicence.class);

		if (licence != null) {
			licence.fixupAfterDeserialize();
		}

		return licence;
	}

	/**
	 * Package-private and non-static, so the hardware ID source can be replaced by overriding this
	 * method.
	 */
	String computeHardwareId() {
		return OsUtil.computeHardwareId();
	}

	/**
	 * Computes granted features and the global expiry state, and places
	 * licencesForSites information into the result.
	 */
	private void applyGrantedLicences(ArrayList<GrantedLicence> grantedLicences, ArrayList<GrantedLicence> expiredLicences, EvalResult result) {
		// Sorting puts the soonest-stopping licence last, so the loop grants from longest-lived to
		// shortest and firstToExpire ends as the soonest-stopping licence whose grant addGrant
		// accepted.
		grantedLicences.sort(GrantedLicence.COMPARATOR);
		expiredLicences.sort(GrantedLicence.COMPARATOR);

		GrantedLicence firstToExpire = null;

		GrantedFeatures g = new GrantedFeatures();
		for (GrantedLicence gl : grantedLicences) {
			// Only licences for which addGrant returns true are replicated to sites or can become
			// firstToExpire.
			if (g.addGrant(gl.grant, gl.record.isFromCvm())) {
				if (gl.grant.shouldReplicateToSite() && this.replicateLicences) {
					result.licencesForSites.add(gl.record);
				}

				firstToExpire = gl;
			}
		}
		for (GrantedLicence el : expiredLicences) {
			g.addExpiredGrant(el.grant);
		}

		// Branded features are auto-granted regardless of which licences are present.
		for (PssOptionalFeature f : BRAND_LICENSED_FEATURES) {
			g.addAutograntedFeature(f);
		}

		Date nextLicenceWarningChangeTime = null;
		Date firstLicenceExpiryTime = null;

		// Taken from the last live licence even if its grant added nothing, so re-evaluation also
		// happens when a redundant licence stops.
		if (!grantedLicences.isEmpty()) {
			// list is sorted by remaining duration
			firstLicenceExpiryTime = grantedLicences.get(grantedLicences.size() - 1).stopsWorkingDate;
		}

		LOG.info("First to expire = %s %s", (firstToExpire != null), //
				((firstToExpire != null) ? firstToExpire.stopsWorkingDate : null));

		GlobalLicenceExpiryState gls = new GlobalLicenceExpiryState();

		// if no licences at all, then no first to expire
		if ((firstToExpire != null) && (firstToExpire.stopsWorkingDate != null)) {
			Date endDate = firstToExpire.stopsWorkingDate;

			gls.pendingExpiryDate = endDate;

			if (firstToExpire.isInvalid) {
				gls.expiryState = GlobalLicenceExpiryWarningState.INVALIDITY_GRACE_PERIOD_WARN;
			} else {
				Date warnDate = DateUtil.nDaysBefore(endDate, LICENCE_EXPIRING_SOON_WARNING_DAYS, TimeZone.getDefault(), Locale.ROOT);
				Date notifyDate = DateUtil.nDaysBefore(endDate, LICENCE_EXPIRING_SOON_NOTIFY_DAYS, TimeZone.getDefault(), Locale.ROOT);
				Date now = DateUtil.getNow();

				if (DateUtil.isAfter(now, warnDate)) {
					if (firstToExpire.isCvmValidityExpiry) {
						gls.expiryState = GlobalLicenceExpiryWarningState.CVM_VALIDITY_EXPIRY_WARN;
					} else {
						gls.expiryState = GlobalLicenceExpiryWarningState.PENDING_EXPIRY_WARN;
					}
				} else if (DateUtil.isAfter(now, notifyDate) && !firstToExpire.isCvmValidityExpiry) {
					gls.expiryState = GlobalLicenceExpiryWarningState.PENDING_EXPIRY_NOTIFY;
					nextLicenceWarningChangeTime = warnDate;
				} else {
					gls.expiryState = GlobalLicenceExpiryWarningState.NO_WARNING;
					nextLicenceWarningChangeTime = firstToExpire.isCvmValidityExpiry ? warnDate : notifyDate;

					// If we have no warning then we may not have a true pending expiry date so null
					// it out.
					if (firstToExpire.isCvmValidityExpiry) {
						gls.pendingExpiryDate = null;
					}
				}
			}
		} else {
			gls.expiryState = GlobalLicenceExpiryWarningState.NO_WARNING;
		}

		// Adds expired and invalid grants to a copy of the live features; a true result means that
		// licence would have given something not already granted, which raises the matching
		// warning flag.
		GrantedFeatures expired = g.clone();
		for (GrantedLicence gl : expiredLicences) {
			if (expired.addGrant(gl.grant, gl.record.isFromCvm())) {
				if (gl.isInvalid) {
					gls.invalidLicence = true;
				} else {
					gls.expiredLicence = true;
				}
			}
		}

		final Date nextLicenceEvalTime;
		// Re-evaluate at the earlier of the soonest live stop date and the next warning change;
		// with a stop on day 30 and a warning change on day 23, evaluation is due on day 23. Both
		// null means no scheduled re-evaluation.
		if ((firstLicenceExpiryTime != null) && ((nextLicenceWarningChangeTime == null) || DateUtil.isBefore(firstLicenceExpiryTime, nextLicenceWarningChangeTime))) {
			// when licence technically expires, we need to move onto the next licence. or maybe none is left
			nextLicenceEvalTime = firstLicenceExpiryTime;
		} else {
			// when next warnings occur
			nextLicenceEvalTime = nextLicenceWarningChangeTime;
		}

		result.grantedFeatures = g;
		result.globalLicenceState = gls;
		result.nextLicenceEvalTime = nextLicenceEvalTime;
	}
}
