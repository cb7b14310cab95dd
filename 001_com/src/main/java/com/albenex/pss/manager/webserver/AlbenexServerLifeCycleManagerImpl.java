/*
 * Installs a CXF server life-cycle manager that writes a ws-discovery-disable flag into each
 * server endpoint just before the server starts. registerExtension must run first: it stores the
 * supplier that startServer reads, and it adds this class to CXF's extension registry as the
 * ServerLifeCycleManager.
 */
package com.albenex.pss.manager.webserver;

import java.util.Collections;
import java.util.function.Supplier;

import org.apache.cxf.Bus;
import org.apache.cxf.bus.extension.Extension;
import org.apache.cxf.bus.extension.ExtensionRegistry;
import org.apache.cxf.bus.managers.ServerLifeCycleManagerImpl;
import org.apache.cxf.common.injection.NoJSR250Annotations;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.endpoint.ServerLifeCycleManager;

@NoJSR250Annotations
public class AlbenexServerLifeCycleManagerImpl extends ServerLifeCycleManagerImpl {

	private static Supplier<Boolean> disableDiscoverySupplier;
	
	public static void registerExtension(Supplier<Boolean> disableDiscoverySupplier) {
		AlbenexServerLifeCycleManagerImpl.disableDiscoverySupplier = disableDiscoverySupplier;
		Extension e = new Extension(AlbenexServerLifeCycleManagerImpl.class, ServerLifeCycleManager.class);
		ExtensionRegistry.addExtensions(Collections.singletonList(e));
		
	}
	
	public AlbenexServerLifeCycleManagerImpl(Bus b) {
		super(b);
	}

	@Override
	public void startServer(Server server) {
		// The supplier is read again on each server start, so the flag reflects its value at that
		// moment.
		assert disableDiscoverySupplier != null;
		server.getEndpoint().put("ws-discovery-disable", disableDiscoverySupplier.get().toString());
		super.startServer(server);
	}

}
