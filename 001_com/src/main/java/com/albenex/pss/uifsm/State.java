/*
 * Holds one state as a name, an optional initial flag and lists of entry and exit actions. Actions
 * are kept as Gson JSON trees rather than as Action objects, and each one is converted when it is
 * added. Every Enum and String constructor funnels into the four-argument String constructor. The
 * copy constructor deep-copies each tree so a copy never shares action elements with its source.
 */
package com.albenex.pss.uifsm;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class State {
  public String name;
  public Boolean initial;
  public List<JsonElement> entryActions;
  public List<JsonElement> exitActions;

  /**
   * Leaves every field null, including both action lists.
   */
  protected State() {
  }

  public State(Enum<?> name) {
    // Uses toString(), so an enum that overrides toString gives that text as the name, not its
    // constant name.
    this(name.toString());
  }

  public State(Enum<?> name, boolean initial) {
    this(name.toString(), initial);
  }

  public State(Enum<?> name, List<Action> entryActions, List<Action> exitActions) {
    this(name.toString(), false, entryActions, exitActions);
  }

  public State(Enum<?> name, boolean initial, List<Action> entryActions, List<Action> exitActions) {
    this(name.toString(), initial, entryActions, exitActions);
  }

  public State(String name) {
    this(name, false);
  }

  public State(String name, boolean initial) {
    this(name, initial, null, null);
  }

  public State(String name, boolean initial, List<Action> entryActions, List<Action> exitActions) {
    this.name = name;
    // False is stored as null, never as Boolean.FALSE, so readers must treat null as not initial.
    this.initial = initial ? true : null;
    if (entryActions != null) {
      for (Action action : entryActions) {
        addEntryAction(action);
      }
    }
    if (exitActions != null) {
      for (Action action : exitActions) {
        addExitAction(action);
      }
    }
  }

  /**
   * A null action list in the source stays null here rather than becoming an empty list.
   */
  public State(State state) {
    name = state.name;
    initial = state.initial;
    if (state.entryActions != null) {
      entryActions = new ArrayList<>();
      for (JsonElement e : state.entryActions) {
        entryActions.add(e.deepCopy());
      }
    }
    if (state.exitActions != null) {
      exitActions = new ArrayList<>();
      for (JsonElement e : state.exitActions) {
        exitActions.add(e.deepCopy());
      }
    }
  }

  public void addEntryAction(Action entryAction) {
    // Created on first add, so a state built without entry actions keeps entryActions null.
    if (entryActions == null) {
      entryActions = new ArrayList<>();
    }
    entryActions.add(Utils.GSON.toJsonTree(entryAction));
  }

  public void addExitAction(Action exitAction) {
    if (exitActions == null) {
      exitActions = new ArrayList<>();
    }
    exitActions.add(Utils.GSON.toJsonTree(exitAction));
  }
}
