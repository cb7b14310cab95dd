/*
 * Public entry point that delegates the operator-info lookup to the impl package's Util.
 */
package com.albenex.devAgent;

import com.albenex.devAgent.impl.Util;

public class DevAgentUtil {
	public static DevAgentOperatorInfo getOperatorInfo(String base64BoxedName) {
		return Util.getOperatorInfo(base64BoxedName);
	}
}
