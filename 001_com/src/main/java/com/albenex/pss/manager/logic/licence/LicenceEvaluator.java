package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.licence.model.PssLicence;
import com.albenex.pss.licence.model.PssLicenceEnvelope;
import com.albenex.pss.licence.model.PssLicenceMachineInfo;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;

import java.util.Date;
import java.util.List;

/**
 * Evaluates a set of licences into the granted features and global licence state of the
 * installation.
 */
public interface LicenceEvaluator {
    /**
     * One snapshot of an evaluation. getNextLicenceEvalTime gives when the result should next be
     * recomputed.
     */
    interface EvaluationResult {
        GrantedFeatures getGrantedFeatures();

        GlobalLicenceExpiryState getGlobalLicenceState();

        List<PssLicenceStatus> getLicences();

        List<PssLicenceRecord> getLicencesForSites();

        Date getNextLicenceEvalTime();
    }


    PssLicenceMachineInfo getMachineInfo(String machineId);

    PssLicence verifyLicenseEnvelope(PssLicenceEnvelope envelope) throws InvalidLicenceException;

    /**
     * Checks if a licence is in scope for the given machine and computes its expiry date.
     */
    ScopeCheckResult checkIfLicenseInScopeAndComputeExpiryDate(
            PssLicence licence, PssLicenceRecord licenceRecord, PssLicenceMachineInfo machineInfo, boolean checkTimestamps);

    /**
     * Computes the licence state.
     *
     * @return the evaluation result.
     */
    EvaluationResult evaluateLicences();

    /**
     * Evaluates the given input licences.
     *
     * @param inputLicences the input licences.
     * @param machineInfo the target machine to evaluate for.
     * @param fromCvm whether the licences come from the Control Manager.
     * @return the evaluation result.
     */
    EvaluationResult evaluateLicences(List<PssLicenceRecord> inputLicences, PssLicenceMachineInfo machineInfo, boolean fromCvm);
}
