/*
 * Records one edge between two states as their names, an event and a list of actions. The event
 * and each action are held as Gson JSON trees. An InputEvent becomes an object tree, while Event,
 * Enum and String events become a JSON string of their name. All public constructors except the
 * copy constructor funnel into the private one. equals and hashCode use only state, event and
 * nextState. Two transitions that differ only in their actions are therefore equal, and a HashSet
 * keeps just one of them.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.events.InputEvent;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class Transition {
  public String state;
  public JsonElement event;
  public String nextState;
  public List<JsonElement> actions;

  protected Transition() {
  }

  public Transition(State state, State nextState, InputEvent event) {
    this(state, nextState, Utils.GSON.toJsonTree(event), List.of());
  }

  public Transition(State state, State nextState, InputEvent event, List<Action> actions) {
    this(state, nextState, Utils.GSON.toJsonTree(event), actions);
  }

  public Transition(State state, State nextState, Event event) {
    this(state, nextState, Utils.GSON.toJsonTree(event.name()), List.of());
  }

  public Transition(State state, State nextState, Enum<?> event) {
    this(state, nextState, Utils.GSON.toJsonTree(event.name()), List.of());
  }

  public Transition(State state, State nextState, Enum<?> event, Action action) {
    // List.of rejects null, so passing a null action throws NullPointerException here.
    this(state, nextState, Utils.GSON.toJsonTree(event.name()), List.of(action));
  }

  public Transition(State state, State nextState, String event, Action action) {
    this(state, nextState, Utils.GSON.toJsonTree(event), List.of(action));
  }

  public Transition(State state, State nextState, Enum<?> event, List<Action> actions) {
    this(state, nextState, Utils.GSON.toJsonTree(event.name()), actions);
  }

  public Transition(State state, State nextState, String event, List<Action> actions) {
    this(state, nextState, Utils.GSON.toJsonTree(event), actions);
  }

  /**
   * Only the state names are kept, not the State objects; state, nextState and actions must be
   * non-null.
   */
  private Transition(State state, State nextState, JsonElement event, List<Action> actions) {
    this.state = state.name;
    this.nextState = nextState.name;
    this.event = event;
    // An empty list adds nothing, so actions stays null rather than empty.
    for (Action action : actions) {
      addAction(action);
    }
  }

  public Transition(Transition transition) {
    state = transition.state;
    // The source event must be non-null, because deepCopy is called on it unconditionally.
    event = transition.event.deepCopy();
    nextState = transition.nextState;
    if (transition.actions != null) {
      actions = new ArrayList<>();
      for (JsonElement e : transition.actions) {
        actions.add(e.deepCopy());
      }
    }
  }

  public void addAction(Action action) {
    if (actions == null) {
      actions = new ArrayList<>();
    }
    actions.add(Utils.GSON.toJsonTree(action));
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof Transition) {
      var otherTransition = (Transition) other;
      // Assumes this object's three fields are non-null. JsonElement equality compares tree
      // contents, so the same event serialized twice still matches.
      return state.equals(otherTransition.state) && event.equals(otherTransition.event) &&
          nextState.equals(otherTransition.nextState);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the same three fields as equals with the usual 31 multiplier, so equal transitions
    // hash alike. Null fields contribute 0.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((state == null) ? 0 : state.hashCode());
    result = prime * result + ((event == null) ? 0 : event.hashCode());
    result = prime * result + ((nextState == null) ? 0 : nextState.hashCode());
    return result;
  }
}
