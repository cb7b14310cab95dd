/*
 * Feed events keyed by integer, alongside this set's id and next id.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.Map;

public class FeedEventSetAdto {

  public int id;
  public int nextId;
  public Map<Integer, FeedEventAdto> data;

}
