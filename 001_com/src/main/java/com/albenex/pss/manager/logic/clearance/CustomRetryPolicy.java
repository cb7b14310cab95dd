/*
 * Azure Storage retry policy that retries only requests answered with HTTP 403, at most 10 times,
 * waiting the 30000 ms base interval after clamping. Any other status, or an exhausted count,
 * returns null and so gives no further attempt.
 */
package com.albenex.pss.manager.logic.clearance;

import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.RetryContext;
import com.microsoft.azure.storage.RetryInfo;
import com.microsoft.azure.storage.RetryPolicy;

public class CustomRetryPolicy extends RetryPolicy {

    public CustomRetryPolicy() {
        super(30000,10);
    }

    @Override
    public RetryInfo evaluate(RetryContext retryContext, OperationContext operationContext) {
        boolean secondaryNotFound = evaluateLastAttemptAndSecondaryNotFound(retryContext);

        int statusCode = retryContext.getLastRequestResult().getStatusCode();
        if (retryContext.getCurrentRetryCount() < this.maximumAttempts && statusCode == 403){
            // Clamps the base interval into 3000..90000 ms; the constructor's 30000 stays 30000.
            long retryInterval = Math.max(Math.min(this.deltaBackoffIntervalInMs, 90000), 3000);
            return this.evaluateRetryInfo(retryContext, secondaryNotFound, retryInterval);
        } else {
            return null;
        }
    }

    @Override
    public RetryPolicy createInstance(OperationContext operationContext) {
        return new CustomRetryPolicy();
    }

}
