package com.albenex.pss.user.importer.tool.web.client;

import org.apache.cxf.logging.FaultListener;
import org.apache.cxf.message.Message;

// Returning false stops CXF from logging faults itself.
public class CustomFaultListener  implements FaultListener {
	
    /**
     * Returning false stops CXF from logging the fault itself.
     */
    @Override
    public boolean faultOccurred(Exception exception, String description, Message message) {
    	return false;
    }

}
