package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Writes a CSR subject template (attribute name to value, such as CN, O and C) as a distinguished
 * name string, e.g. "CN=user,O=Org,C=GB", with values escaped as RFC 4514 requires. The agent
 * puts that subject in its certificate request, which the server then checks against the same
 * template.
 */
public class CsrTemplateBuilder {

	/**
	 * Usual DN attribute order. Names not in this list go after all listed ones.
	 */
	private static final List<String> ORDER = List.of("CN", "OU", "O", "L", "ST", "C");

	/**
	 * A null template gives null, and an empty one gives "".
	 */
	public String build(final Map<String, String> csrTemplate) {
		if (csrTemplate == null) {
			return null;
		}
		List<String> names = new ArrayList<>(csrTemplate.keySet());
		// For example, keys {C, SERIALNUMBER, CN, O} come out as CN, O, C, SERIALNUMBER; unlisted
		// names sort among themselves by name.
		names.sort((a, b) -> {
			int ia = ORDER.indexOf(a);
			int ib = ORDER.indexOf(b);
			if (ia < 0 && ib < 0) {
				return a.compareTo(b);
			}
			return Integer.compare(ia < 0 ? ORDER.size() : ia, ib < 0 ? ORDER.size() : ib);
		});

		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			String value = csrTemplate.get(name);
			// A null value is written as an empty one. valueToString escapes characters such as
			// ',' and '+' so they cannot split the name.
			sb.append(name).append('=').append(IETFUtils.valueToString(new DERUTF8String(value == null ? "" : value)));
		}
		return sb.toString();
	}

}
