package com.albenex.pss.manager.metadata;

import java.util.List;

/**
 * A batch of vehicle config rows, plus some metadata about them.
 *
 */
public class VehicleConfigsMetadata
{
      /**
       * Sequence number this batch continues from, for fetching the next batch.
       */
      public int prevSeqNo;   // For continuation.
      /**
       * Highest sequence number that exists now; compare it with prevSeqNo to tell whether more
       * rows remain.
       */
      public int maxSeqNo;    // For current max.
      public List<VehicleConfigMetadata> configs;
}
