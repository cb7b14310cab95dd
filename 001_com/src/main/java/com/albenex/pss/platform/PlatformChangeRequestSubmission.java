/*
 * Pairs a change request envelope with a caller-supplied context string.
 */
package com.albenex.pss.platform;

public class PlatformChangeRequestSubmission
{
  public PlatformChangeRequestEnvelope request;
  public String submissionContext;
}
