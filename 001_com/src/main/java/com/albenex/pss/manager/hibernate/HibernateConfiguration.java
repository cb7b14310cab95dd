/*
 * Builds the Hibernate configuration for the manager and produces validated schema DDL from it.
 * Class loading first sets system properties for the whole JVM. The constructor then registers
 * settings, naming and column-ordering strategies, the identity interceptor, entity classes,
 * auxiliary objects and join classes. getDdlForDatabaseType sends the schema script into a buffer
 * and builds a session factory to run the export. It then normalises and validates the result and
 * caches it per database type.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.output.NullWriter;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.relational.AuxiliaryDatabaseObject;
import org.hibernate.boot.model.relational.ColumnOrderingStrategyLegacy;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Constraint;
import org.hibernate.mapping.PrimaryKey;

public class HibernateConfiguration extends Configuration {
	private static final Log LOG = Log.makeLog();
	private static final boolean LOG_ANNOTATIONS = false;

	private static final boolean LOG_SQL = false;

	static {
		// Runs once at class load, before any instance exists, so these system properties apply to
		// every configuration built in this JVM; the dialect set here reflects the database type
		// current at that moment.
		Log.setLogLevel("org.hibernate", Level.SEVERE);
		System.setProperty("hibernate.dialect", getDialectClassName());
		System.setProperty("jakarta.persistence.schema-generation.scripts.action", "create");
		System.setProperty("hibernate.hbm2ddl.auto", "create");
		System.setProperty("hibernate.query.sql.jdbc_style_params_base", "true");
		System.setProperty("hibernate.jdbc.time_zone", "UTC"); // All dates fetched will be in UTC.
	}

	/**
	 * Validated DDL per database type; a repeat request for a type returns the stored list without
	 * building a session factory.
	 */
	private final HashMap<DatabaseType, List<String>> schemaDdlCache = new HashMap<>();

	HibernateConfiguration(Proxool connectionPool, Set<Class<? extends HibernateEntityBase>> annotatedClasses,
			List<AuxiliaryDatabaseObject> auxilliaryObjects, IdentityInterceptor identityInterceptor,
			Set<Class<? extends HibernateJoinEntity>> joinClasses) {
		super(new MetadataSources());
		setupProperties(connectionPool);
		setPhysicalNamingStrategy(ImprovedPhysicalNamingStrategy.INSTANCE);
		setImplicitNamingStrategy(ImprovedImplicitNamingStrategy.INSTANCE);
		// The primary key columns of the pss_user_principals join table are emitted in reverse order
		setColumnOrderingStrategy(new ColumnOrderingStrategyLegacy() {
			@Override
			public List<Column> orderConstraintColumns(Constraint constraint, Metadata metadata) {
				if (constraint instanceof PrimaryKey && constraint.getTable().getName().equals("pss_user_principals"))
					return new ArrayList<Column>(constraint.getColumns()) {
						{
							Collections.reverse(this);
						}
					};
				else
					return super.orderConstraintColumns(constraint, metadata);
			}
		});
		setInterceptor(identityInterceptor);
		for (Class<? extends HibernateEntityBase> annotatedClass : annotatedClasses) {
			if (LOG_ANNOTATIONS)
				logAnnotations(annotatedClass, annotatedClass);
			addAnnotatedClass(annotatedClass);
		}
		if (auxilliaryObjects != null) {
			for (AuxiliaryDatabaseObject obj : auxilliaryObjects) {
				addAuxiliaryDatabaseObject(obj);
			}
		}
		// A null auxiliary list is skipped, but joinClasses must not be null.
		for (Class<? extends HibernateJoinEntity> joinClass : joinClasses) {
			addAnnotatedClass(joinClass);
		}
		Properties myProps = new Properties();
		// During ordinary builds, scripts from the create action are written to a discarding
		// writer; getDdlForDatabaseType swaps in a buffer to capture them.
		myProps.put("jakarta.persistence.schema-generation.scripts.create-target", NullWriter.INSTANCE);
		addProperties(myProps);
	}

	/**
	 * Fixed settings: no second-level cache, SQL logging governed by LOG_SQL, and connections
	 * supplied by ManagedConnectionProvider for the pool's alias.
	 */
	private void setupProperties(Proxool connectionPool) {
		Properties props = new Properties();

		props.setProperty("hibernate.cache.use_second_level_cache", "false");
		props.setProperty("hibernate.show_sql", Boolean.toString(LOG_SQL));
		props.setProperty("hibernate.format_sql", "true");
		props.setProperty("hibernate.proxool.pool_alias", connectionPool.getAlias());
		props.setProperty("hibernate.connection.provider_class", ManagedConnectionProvider.class.getName());
		props.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
		addProperties(props);

	}

	/**
	 * Recurses before logging, so annotations print from the hierarchy root down to the entity,
	 * each prefixed with the entity's name.
	 */
	private void logAnnotations(final Class<? extends HibernateEntityBase> entityClass, final Class<?> currentClass)
			throws SecurityException {
		Class<?> superclass = currentClass.getSuperclass();
		if (superclass != null)
			logAnnotations(entityClass, superclass);
		for (Annotation ann : currentClass.getDeclaredAnnotations())
			LOG.info(entityClass.getName() + ": " + ann);

		for (Method method : currentClass.getDeclaredMethods()) {
			for (Annotation ann : method.getDeclaredAnnotations())
				LOG.info(entityClass.getName() + "." + method.getName() + "(): " + ann);
		}

	}

	public List<String> getDdlForDatabaseType(final DatabaseType type) throws Exception {
		if (schemaDdlCache.containsKey(type))
			return schemaDdlCache.get(type);
		DatabaseType currentType = DatabaseType.getThreadLocalDatabaseType();
		try {
			// The thread-local type is switched before the dialect is recomputed; both are
			// restored in finally, so the caller's type survives a failure.
			DatabaseType.setThreadLocalDatabaseType(type);
			Properties props = getProperties();
			props.setProperty("hibernate.dialect", HibernateConfiguration.getDialectClassName());
			StringWriter receiver = new StringWriter();
			// - Generate the DDL for the relevant database type:-
			Properties myProps = new Properties();
			myProps.put("jakarta.persistence.schema-generation.scripts.create-target", receiver);
			addProperties(myProps);
			// Building the factory runs the create action into the receiver buffer; it is closed
			// at once because only the script is wanted.
			buildSessionFactory().close(); // Forces schema to be exported, using the
																			// properties we set
			final String[] split = receiver.getBuffer().toString().split("\\r?\\n");
			ArrayList<String> schemaDdl = new ArrayList<>();
			for (String s : split) {
				String trimmedDdl = s.trim().toLowerCase(Locale.ROOT);
				if (!StringUtil.isEmpty(trimmedDdl))
					schemaDdl.add(trimmedDdl);
			}
			Schema schema = SchemaParser.createSchema(StringUtil.join(schemaDdl, System.lineSeparator()), "ddl");
			try {
				// On a validation failure the whole DDL is logged, the original throwable is
				// rethrown and nothing is cached.
				schema.checkValid();
			} catch (Throwable t) {
				LOG.info("DDL:\n%s", StringUtil.join(schemaDdl, System.lineSeparator()));
				throw t;
			}
			schemaDdlCache.put(type, schema.getDdl());
			return schema.getDdl();
		}

		finally {
			// - Reset the properties:-
			DatabaseType.setThreadLocalDatabaseType(currentType);
			Properties props = getProperties();
			props.setProperty("hibernate.dialect", HibernateConfiguration.getDialectClassName());
		}

	}

	/**
	 * Any database type other than SQL Server or Postgres raises IncompatibleClassChangeError.
	 */
	static String getDialectClassName() {
		String name;
		switch (DatabaseType.get()) {
		case SQLSERVER:
			name = SQLServerExtendedDialect.class.getName();
			break;
		case POSTGRES:
			name = PostgresExtendedSQLDialect.class.getName();
			break;
		default:
			throw new IncompatibleClassChangeError();
		}
		return name;
	}

}
