/*
 * Merges JSON trees with override trees, and renders objects as JSON with selected fields
 * redacted. For merging, source and override are walked together. Objects merge property by
 * property. Arrays are replaced unless a leading mergeAction object asks for remove, append,
 * key-based merge or condition-based patch. Primitives are replaced. For redaction, reflection
 * over fields and their JsonRedact annotations builds a RedactionInfo tree per type, cached in a
 * shared static map, which then rewrites the Gson tree of an object before it is printed.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utilities for merging json trees with overrides and for producing redacted
 * json listings of objects.
 */
public class JsonElementUtil {
	//
	// Managing overrides and patches, where a json tree is merged with an
	// override tree.
	//
	private static final String ACTION = "mergeAction";
	private static final String MERGE_PROP = "mergeKey";

	/**
	 * Values of the mergeAction property, matched by exact, case-sensitive name; an unknown name
	 * counts as no action.
	 */
	private enum Action {
		remove, replace, append, merge, patch
	}

	/**
	 * Parses the json src and the json overrides, applies the overrides to the
	 * src and returns the merged result as json.
	 */
	public static String applyOverrides(String src, String override, Gson gson) {
		// Both inputs are parsed as IntPreservedObject.TYPE and turned back into trees before
		// merging, so source and override are read the same way.
		JsonElement objTree = gson.toJsonTree(gson.fromJson(src, IntPreservedObject.TYPE));
		JsonElement overrideTree = gson.toJsonTree(gson.fromJson(override, IntPreservedObject.TYPE));
		JsonElement resultTree = applyOverrides(objTree, overrideTree);

		return gson.toJson(resultTree);
	}

	/**
	 * Applies the json overrides to the src object, to provide an overridden
	 * version.
	 */
	public static <T> T applyOverrides(T src, JsonElement override, Type type, Gson gson) {
		JsonElement objTree = gson.toJsonTree(src);
		JsonElement resultTree = applyOverrides(objTree, override);
		return gson.fromJson(resultTree, type);
	}

	/**
	 * Merges a JsonElement with an override from the configuration, allowing rules
	 * that may specifically remove values or array elements.
	 */
	public static JsonElement applyOverrides(JsonElement src, JsonElement override) {
		// A missing or JSON-null source takes the override as is, and a missing override keeps the
		// source; a null result from this method means the value is removed.
		if (src == null || src.isJsonNull())
			return override;
		if (override == null)
			return src;
		if (src.isJsonObject()) {
			JsonObject srcObj = src.getAsJsonObject();
			// The mergeAction marker is stripped from the override object in place, so the
			// caller's override tree is changed and the marker never reaches the result.
			Action action = getGsonAction(override);
			if (action == null) {
				action = Action.merge;
			} else {
				override.getAsJsonObject().remove(ACTION);
			}
			switch (action) {
			case remove:
				return null;
			case replace:
				return override;
			case merge:
			case append:
				// Merge and append behave alike on objects. Example: src {"a":1,"b":2} with
				// override {"b":{"mergeAction":"remove"},"c":3} gives {"a":1,"c":3}, since b
				// resolves to null and is dropped while c is new.
				if (override.isJsonObject())
					return mergeObjects(srcObj, override.getAsJsonObject());
				return override;
			case patch:
				throw new Error("Invalid " + ACTION + ":patch on non-array");
			}
		} else if (src.isJsonArray()) {
			JsonArray srcArray = src.getAsJsonArray();
			JsonArray overrideArray;
			JsonElement actionElement;
			// For arrays, the action comes from the first override element, or from the override
			// itself when it is a single object; an empty override array replaces the source with
			// an empty array.
			if (override.isJsonArray()) {
				overrideArray = override.getAsJsonArray();
				if (overrideArray.size() == 0)
					return overrideArray;
				actionElement = overrideArray.get(0);
			} else if (override.isJsonObject()) {
				actionElement = override;
				overrideArray = null;
			} else
				return override;
			Action action = getGsonAction(actionElement);
			// Without an action, the override array replaces the source whole; with one, the
			// leading action element is dropped from the override before use.
			if (action == null) {
				action = Action.replace;
			} else if (overrideArray != null) {
				override = overrideArray = removeFirstElement(overrideArray);
			} else {
				override.getAsJsonObject().remove(ACTION);
			}
			switch (action) {
			case remove:
				return null;
			case replace:
				return override;
			case merge:
				if (overrideArray == null)
					throw new Error("Invalid " + ACTION + ":merge on non-array");
				// The key property name is read from mergeKey on the same leading action element.
				String mergeKey = getGsonMergePropertyName(actionElement);
				return mergeArrays(srcArray, overrideArray, mergeKey);
			case append:
				// Append adds to the source array in place and returns it, so the source tree is
				// changed.
				if (overrideArray != null)
					srcArray.addAll(overrideArray);
				else
					srcArray.add(override);
				return srcArray;
			case patch:
				if (overrideArray == null)
					throw new Error("Invalid " + ACTION + ":merge on non-array");
				return patchArrays(srcArray, overrideArray);
			}
		} else if (src.isJsonPrimitive()) {
			// A primitive source is replaced by any override, unless that override is an object
			// whose mergeAction is remove.
			Action action = getGsonAction(override);
			if (action == Action.remove)
				return null;
			return override;
		}
		return null;
	}

	/**
	 * Properties keep source order. Each is merged with its override entry, where null keeps the
	 * source value. Properties whose merge yields null are dropped, and override-only properties
	 * are appended afterwards.
	 */
	private static JsonObject mergeObjects(JsonObject obj, JsonObject override) {
		JsonObject result = new JsonObject();
		HashSet<String> properties = new HashSet<String>();
		for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
			String propName = entry.getKey();
			JsonElement newValue = applyOverrides(entry.getValue(), override.get(propName));
			if (newValue != null)
				result.add(propName, newValue);
			properties.add(propName);
		}
		for (Map.Entry<String, JsonElement> entry : override.entrySet()) {
			String propName = entry.getKey();
			if (!properties.contains(propName))
				result.add(entry.getKey(), entry.getValue());
		}
		return result;
	}

	/**
	 * Override elements are indexed by the value of their mergeKey property; non-objects and
	 * elements without that property are collected separately and appended at the end.
	 */
	private static JsonArray mergeArrays(JsonArray array, JsonArray overrideArray, String mergeKey) {
		LinkedHashMap<JsonElement, JsonElement> overridesByKey = new LinkedHashMap<>();
		ArrayList<JsonElement> unkeyedOverrides = new ArrayList<>();

		for (JsonElement override : overrideArray) {
			JsonElement keyValue = null;
			if (override != null && override.isJsonObject()) {
				keyValue = override.getAsJsonObject().get(mergeKey);
			}
			// Keys are compared as JsonElement values, so equal values match; with duplicate
			// override keys the later override wins.
			if (keyValue != null)
				overridesByKey.put(keyValue, override);
			else
				unkeyedOverrides.add(override);
		}

		JsonArray result = new JsonArray();
		// Source elements without a key pass through unchanged; keyed ones merge with their
		// override, which is removed from the map so it isn't appended again. Example with
		// mergeKey id: src [{"id":1,"v":"a"},{"id":2}] and overrides [{"id":2,"v":"b"},{"id":3}]
		// give [{"id":1,"v":"a"},{"id":2,"v":"b"},{"id":3}].
		for (JsonElement src : array) {
			JsonElement keyValue = null;
			if (src != null && src.isJsonObject()) {
				keyValue = src.getAsJsonObject().get(mergeKey);
			}
			if (keyValue == null)
				result.add(src);
			else {
				JsonElement newValue = applyOverrides(src, overridesByKey.remove(keyValue));
				if (newValue != null)
					result.add(newValue);
			}
		}
		// Overrides whose key matched no source element follow in override order, then the unkeyed
		// ones.
		for (JsonElement override : overridesByKey.values()) {
			result.add(override);
		}
		for (JsonElement override : unkeyedOverrides) {
			result.add(override);
		}
		return result;
	}

	/**
	 * Each source element takes the override of the first patch entry it matches; elements
	 * matching none are copied unchanged, and patching never adds elements.
	 */
	private static JsonArray patchArrays(JsonArray array, JsonArray overrideArray) {
		List<PatchEntry> overrides = parsePatchEntries(overrideArray);

		JsonArray result = new JsonArray();
		for (JsonElement src : array) {
			JsonElement override = null;
			for (PatchEntry patch : overrides) {
				if (patch.matches(src)) {
					override = patch.override;
					break;
				}
			}
			if (override == null)
				result.add(src);
			else
				result.add(applyOverrides(src, override));
		}
		return result;
	}

	/**
	 * Conditions hold the patchKey-prefixed properties with the prefix stripped, and override
	 * holds the rest; an entry with no conditions matches every element.
	 */
	private static class PatchEntry {
		JsonObject override = new JsonObject();
		JsonObject conditions = null;

		/**
		 * Each condition is checked with ObjectUtil.areEqual against the element's property of the
		 * same name, and the first mismatch rejects the element.
		 */
		boolean matches(JsonElement el) {
			JsonObject obj = el.getAsJsonObject();
			if (obj == null)
				return false;
			if (conditions != null) {
				for (Map.Entry<String, JsonElement> condition : conditions.entrySet()) {
					if (!ObjectUtil.areEqual(obj.get(condition.getKey()), condition.getValue())) {
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Example: {"patchKeyname":"x","v":5} becomes conditions {"name":"x"} and override {"v":5}.
	 */
	private static List<PatchEntry> parsePatchEntries(JsonArray overrideArray) {
		ArrayList<PatchEntry> patches = new ArrayList<>();
		for (JsonElement el : overrideArray) {
			JsonObject obj = el.getAsJsonObject();
			if (obj == null)
				continue;
			PatchEntry pe = new PatchEntry();
			patches.add(pe);
			for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
				String propName = entry.getKey();
				if (propName.startsWith(PATCH_PREFIX)) {
					if (pe.conditions == null)
						pe.conditions = new JsonObject();
					pe.conditions.add(propName.substring(PATCH_PREFIX.length()), entry.getValue());
				} else {
					pe.override.add(propName, entry.getValue());
				}
			}
		}
		return patches;
	}

	private static final String PATCH_PREFIX = "patchKey";

	/**
	 * Builds a new array without the first element, leaving the input array untouched.
	 */
	private static JsonArray removeFirstElement(JsonArray a) {
		JsonArray result = new JsonArray();
		for (int i = 1; i < a.size(); i++)
			result.add(a.get(i));
		return result;
	}

	/**
	 * Returns null unless the element is an object with a string mergeAction that names an Action
	 * constant.
	 */
	private static Action getGsonAction(JsonElement override) {
		if (!override.isJsonObject())
			return null;
		JsonObject overrideObj = override.getAsJsonObject();
		JsonElement action = overrideObj.get(ACTION);
		if (action == null || !action.isJsonPrimitive())
			return null;
		JsonPrimitive actionPrimitive = action.getAsJsonPrimitive();
		if (!actionPrimitive.isString())
			return null;
		try {
			return Action.valueOf(actionPrimitive.getAsString());
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Returns null unless the element is an object with a string mergeKey property.
	 */
	private static String getGsonMergePropertyName(JsonElement override) {
		if (!override.isJsonObject())
			return null;
		JsonObject overrideObj = override.getAsJsonObject();
		JsonElement mergeKeyElement = overrideObj.get(MERGE_PROP);
		if (mergeKeyElement == null || !mergeKeyElement.isJsonPrimitive())
			return null;
		JsonPrimitive mergeKeyPrimitive = mergeKeyElement.getAsJsonPrimitive();
		if (!mergeKeyPrimitive.isString())
			return null;
		return mergeKeyPrimitive.getAsString();
	}

	//
	// These methods allow redacted versions of arbitrary objects to be listed.
	// They use reflection to determine which fields have what rules. The rules
	// themselves are specified in annotations placed on fields, see JsonRedact.
	//
	private static HashMap<Type, RedactionInfo> redactionInfo = new HashMap<>();
	/**
	 * Holds the types whose info is being built; meeting such a type again means it refers to
	 * itself, which fails with an Error.
	 */
	private static HashSet<Type> generatingRedactionInfo = new HashSet<Type>();

	/**
	 * Returns a string that lists the object, except that any redacted data is
	 * suppressed.
	 */
	public static String toString(Gson gson, Object obj) {
		// The runtime class is used, so a generic object's type arguments are unknown and a
		// top-level list gets no element redaction; a top-level HIDE yields an empty string.
		if (obj == null)
			return "null";
		Class<?> c = obj.getClass();
		RedactionInfo ri = getRedactionInfo(c);
		JsonElement el = gson.toJsonTree(obj);
		el = redact(el, ri);
		if (el == null)
			return "";
		return gson.toJson(el);
	}

	/**
	 * Lookups and builds run under the map's lock, which nested calls on the same thread re-enter.
	 * A null entry is also cached, meaning nothing to redact, which is why containsKey is checked
	 * rather than the value.
	 */
	private static RedactionInfo getRedactionInfo(Type t) {
		synchronized (redactionInfo) {
			if (redactionInfo.containsKey(t)) {
				return redactionInfo.get(t);
			}

			if (!generatingRedactionInfo.add(t)) {
				throw new Error("Recursive redaction info generation: " //
						+ StringUtil.cList(generatingRedactionInfo));
			}

			try {
				// The finally block clears the in-progress mark even when building throws.
				RedactionInfo ri = buildRedactionInfo(t);
				redactionInfo.put(t, ri);
				return ri;
			} finally {
				generatingRedactionInfo.remove(t);
			}
		}
	}

	/**
	 * A single-argument parameterized type is unwrapped to its raw class, with the argument as
	 * element type. Other non-class types, such as Map<K,V> or a type variable, yield null.
	 */
	public static RedactionInfo buildRedactionInfo(Type t) {
		RedactionInfo result = new RedactionInfo();
		Type paramType = null;
		if (t instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) t;
			if (pt.getActualTypeArguments().length == 1) {
				paramType = pt.getActualTypeArguments()[0];
				t = pt.getRawType();
			}
		}

		if (t instanceof Class<?>) {
			Class<?> c = (Class<?>) t;
			if (c.isArray()) {
				paramType = c.getComponentType();
			}
			final Class<?> finalc = c;
			// Arrays and lists are filtered only when their element type needs redaction; a raw
			// list has no element type and stays shown.
			if (c.isArray() || List.class.isAssignableFrom(c)) {
				if (paramType != null) {
					RedactionInfo elementRi = getRedactionInfo(paramType);
					if (elementRi != null) {
						result.action = RedactionAction.FILTER_ARRAY;
						result.elementRedaction = elementRi;
					}
				}
			} else if ( //
			finalc == String.class // strings, primitives and their wrappers
					|| finalc == Boolean.class || finalc == boolean.class //
					|| finalc == Integer.class || finalc == int.class //
					|| finalc == Byte.class || finalc == byte.class //
					|| finalc == Short.class || finalc == short.class //
					|| finalc == Long.class || finalc == long.class //
					|| finalc == Float.class || finalc == float.class //
					|| finalc == Double.class || finalc == double.class //
					|| Map.class.isAssignableFrom(finalc)//
			) {
				// no redaction needed
			} else {
				// Fields come from the class and each superclass up to Object, skipping transient
				// and static ones. An annotation sets the field's own rule; otherwise the field's
				// declared type is examined recursively. Entries are keyed by Java field name,
				// which redact matches against JSON property names.
				while (c != null && c != Object.class) {
					for (Field f : c.getDeclaredFields()) {
						if (Modifier.isTransient(f.getModifiers()))
							continue;
						if (Modifier.isStatic(f.getModifiers()))
							continue;
						RedactionInfo ri = null;
						JsonRedact redactAnnotation = f.getAnnotation(JsonRedact.class);
						if (redactAnnotation != null) {
							ri = new RedactionInfo(redactAnnotation);
						} else {
							ri = getRedactionInfo(f.getGenericType());
						}
						if (ri != null) {
							result.action = RedactionAction.FILTER_OBJECT;
							result.properties.put(f.getName(), ri);
						}
					}
					c = c.getSuperclass();
				}
			}
			// A result still at SHOW is returned as null, so parents and the cache treat it as
			// nothing to redact.
			if (result.action == RedactionAction.SHOW)
				return null;
			else
				return result;
		}
		return null;
	}

	/**
	 * Redacts a json element for listing, where any redactions that are not needed
	 * have no redaction info.
	 */
	public static JsonElement redact(JsonElement el, RedactionInfo ri) {
		// A null info means the subtree is shown unchanged.
		if (ri == null || el == null)
			return el;

		RedactionAction action = ri.action;
		// DEFAULT_REDACT is resolved by shape: an array is shown as its count, anything else as an
		// ellipsis.
		if (action == RedactionAction.DEFAULT_REDACT) {
			if (el.isJsonArray()) {
				action = RedactionAction.COUNT;
			} else {
				action = RedactionAction.ELLIPSIS;
			}
		}
		switch (action) {
		case SHOW:
		case RENAME_PROPERTY:
			return el;
		case FILTER_OBJECT:
			// Properties are copied in order and those with info are redacted. A HIDE result drops
			// the property, and RENAME_PROPERTY keeps the value but replaces hipss with pss3 in
			// the name. A non-object gets the marker .?1.
			if (el.isJsonObject()) {
				JsonObject src = el.getAsJsonObject();
				JsonObject result = new JsonObject();
				for (Map.Entry<String, JsonElement> entry : src.entrySet()) {
					String propertyName = entry.getKey();
					JsonElement childEl = entry.getValue();
					RedactionInfo childRi = ri.properties.get(propertyName);
					if (childRi != null) {
						childEl = redact(childEl, childRi);
						if (childRi.action == RedactionAction.RENAME_PROPERTY)
							propertyName = propertyName.replaceAll("hipss", "pss3");
					}
					if (childEl != null)
						result.add(propertyName, childEl);
				}
				return result;
			} else
				return new JsonPrimitive(".?1");
		case FILTER_ARRAY:
			if (el.isJsonArray()) {
				JsonArray src = el.getAsJsonArray();
				JsonArray result = new JsonArray();
				// Each element is redacted with the shared element info; a hidden element is added
				// as null, which JsonArray stores as JSON null, so indexes keep their place.
				for (int i = 0; i < src.size(); i++) {
					JsonElement childEl = src.get(i);
					if (childEl != null)
						childEl = redact(childEl, ri.elementRedaction);
					result.add(childEl);
				}
				return result;
			} else
				return new JsonPrimitive(".?2");
		case KEYS:
			if (el.isJsonObject()) {
				// Shows only the property names, after the word keys, joined by StringUtil.cList.
				return new JsonPrimitive("keys " + StringUtil.cList(//
						el.getAsJsonObject().entrySet().stream() //
								.map(e -> e.getKey())//
								.collect(Collectors.toList())) //
				);
			} else
				return new JsonPrimitive(".?3");
		case COUNT:
			if (el.isJsonArray()) {
				// Example: a three-element array becomes the string 3 entries; an object counts
				// its properties instead.
				return new JsonPrimitive(el.getAsJsonArray().size() + " entries");
			} else if (el.isJsonObject()) {
				return new JsonPrimitive(el.getAsJsonObject().entrySet().size() + " entries");
			} else
				return new JsonPrimitive(".?4");
		case HIDE:
			return null;
		case ELLIPSIS:
			return new JsonPrimitive("...");
		}
		// Once DEFAULT_REDACT is resolved, every current constant has a case above, so this marker
		// is only reached by a constant without one.
		return new JsonPrimitive(".?" + action + "?");
	}

	/**
	 * SHOW means no redaction, and FILTER_OBJECT and FILTER_ARRAY descend into children; the other
	 * constants replace or hide the value itself.
	 */
	public enum RedactionAction {
		SHOW, //
		DEFAULT_REDACT, //
		FILTER_OBJECT, //
		FILTER_ARRAY, //
		HIDE, //
		COUNT, //
		KEYS, //
		ELLIPSIS, //
		RENAME_PROPERTY //
	}

	/**
	 * @see JsonRedact
	 */
	public static class RedactionInfo {
		/**
		 * The default redaction action for this property if it is non-collective, and
		 * the default collective redaction action if this property is an array.
		 */
		public RedactionAction action = RedactionAction.SHOW;

		/**
		 * Specifies any non-default redactions for any subproperties.
		 */
		public HashMap<String, RedactionInfo> properties = new HashMap<>();

		/**
		 * The default redaction action for elements in an array.
		 */
		public RedactionInfo elementRedaction;

		public RedactionInfo() {
			properties = new HashMap<>();
		}

		/**
		 * Maps each annotation action to its RedactionAction; properties stays empty and
		 * elementRedaction null, so an annotated field is never filtered further.
		 */
		public RedactionInfo(JsonRedact annotation) {
			switch (annotation.action()) {
			case DEFAULT:
				action = RedactionAction.DEFAULT_REDACT;
				break;
			case COUNT:
				action = RedactionAction.COUNT;
				break;
			case ELLIPSIS:
				action = RedactionAction.ELLIPSIS;
				break;
			case HIDE:
				action = RedactionAction.HIDE;
				break;
			case KEYS:
				action = RedactionAction.KEYS;
				break;
			case RENAME:
				action = RedactionAction.RENAME_PROPERTY;
				break;
			}
		}
	}
}
