package com.albenex.pss.spring;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * Class to handle creation and initialisation of the Spring application context used by the PSS.
 * Initialised once and then shared by the rest of the code.
 */
public enum ApplicationContextHolder {
	/**
	 * Enum singleton: the JVM creates INSTANCE once, so both contexts exist before init is called,
	 * though neither is refreshed yet.
	 */
	INSTANCE;

	/**
	 * Only these packages are scanned for components in the child context. Classes outside them
	 * must be registered another way, for example as beans in LogicDependenciesConfiguration.
	 */
	private static final String[] BASE_PACKAGES_TO_SCAN = { "com.albenex.pss.spring", "com.albenex.pss.manager.webserver.api", "com.albenex.pss.manager.logic" };
	
	private final Log log = Log.makeLog();

	private final GenericWebApplicationContext genericApplicationContext;
	private final AnnotationConfigWebApplicationContext applicationContext;

	/**
	 * Volatile so a thread that sees true also sees the refreshed contexts. It is set only after
	 * both refreshes return; if a refresh throws, it stays false.
	 */
	private volatile boolean initialised;

	ApplicationContextHolder() {
		log.info("Creating Spring application context.");
		genericApplicationContext = new GenericWebApplicationContext();
		applicationContext = new AnnotationConfigWebApplicationContext();
		log.info("Spring application context created.");
	}

	/**
	 * Initialises the Spring application context. Subsequent calls only log a warning.
	 * 
	 * @param logic the Logic instance to register as a bean in the parent context
	 */
	public static synchronized void init(final Logic logic) {
		if (INSTANCE.initialised) {
			INSTANCE.log.warn("Spring application context already initialised.");
			return;
		}
		final long startTime = System.currentTimeMillis();
		INSTANCE.log.info("Initialising Spring application context.");

		// Register the given Logic instance in the generic parent context.
		INSTANCE.genericApplicationContext.registerBean(Logic.class, () -> logic);
		// The parent must be refreshed before the child, so that child beans, such as the
		// LogicDependenciesConfiguration constructor, can resolve Logic from it.
		INSTANCE.genericApplicationContext.refresh();

		// Parent first, then scan, then refresh. Bean lookups in the child fall back to the
		// parent, which is how the scanned configuration receives the Logic registered above.
		INSTANCE.applicationContext.setParent(INSTANCE.genericApplicationContext);
		INSTANCE.applicationContext.scan(BASE_PACKAGES_TO_SCAN);
		INSTANCE.applicationContext.refresh();

		final long endTime = System.currentTimeMillis();
		INSTANCE.log.info("Spring application context initialised in " + (endTime - startTime) + " ms.");
		
		// Set last, so a repeat call only warns once both contexts are fully refreshed.
		INSTANCE.initialised = true;
	}

	/**
	 * Get an instance of a given class from the Spring context.
	 * 
	 * @param beanClass the class to return an instance for
	 * @return an instance of the given class
	 */
	public static <T> T getBean(final Class<T> beanClass) {
		return INSTANCE.applicationContext.getBean(beanClass);
	}
}
