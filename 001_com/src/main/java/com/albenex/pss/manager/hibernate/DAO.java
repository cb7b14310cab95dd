/*
 * Generic data access for one mapped entity class, built on the Hibernate Session that BaseDAO
 * supplies. Queries are built by lambdas that add conditions to a Predicates collector. They then
 * run as lists, unique results, counts or forward-only scrolls, and scrolled processing flushes
 * and clears the session every 100 rows. Write methods ask for getSession(true) and reads ask for
 * getSession(false); lock modes are applied only inside a non-read-only HibernateContext.
 * makeColumnNameList and makeValueSql produce a matching column list and a parameterised VALUES
 * block for inserting many rows with one SQL statement.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.metamodel.SingularAttribute;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.LockMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.metamodel.model.domain.spi.JpaMetamodelImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.BindableType;
import org.hibernate.query.Query;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.ComponentType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public abstract class DAO<E extends HibernateEntityBase> extends BaseDAO {

	private static final Log LOG = Log.makeLog();

	/**
	 * Callback type for merging one entity of type E into another; it is declared inner so
	 * implementations can reach the enclosing DAO instance.
	 */
	protected abstract class EntityCombiner {

		public abstract void combine(E entity1, E entity2);
	}

	/**
	 * JDBC fetch-size hint for scrolled queries, so the driver pulls rows from the database in
	 * batches of this size.
	 */
	protected static final int FETCH_SIZE = 1000;

	/**
	 * The mapped class that every root, plain get and startup check in this DAO is based on.
	 */
	protected Class<E> entityClass;

	/**
	 * Shared dialect helper; makeValueSql uses it for the SQL type of the id cast.
	 */
	protected static final DaoSqlDialect D = new DaoSqlDialect();

	protected DAO(Class<E> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Throws an Error rather than an exception, so catch (Exception) handlers do not absorb a DAO
	 * whose entity class is not mapped.
	 */
	@Override
	protected void performStartupChecks(Session session) {
		if (((JpaMetamodelImplementor) session.getMetamodel()).getMappingMetamodel().getEntityDescriptor(entityClass.getName()) == null) {
			throw new Error(entityClass.getName() + " is not a mapped entity class");
		}
	}

	/**
	 * The empty lambda adds no predicates, so where() receives an empty array and every row of the
	 * entity is returned.
	 */
	public List<E> findAll() {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
		}));
	}

	protected List<E> findByCriteria(CriteriaQuery<E> criteria) {
		return findByCriteria(criteria, null, null);
	}

	protected List<E> findByCriteria(CriteriaQuery<E> criteria, Integer maxResults) {
		return findByCriteria(criteria, maxResults, null);
	}

	@SuppressWarnings("deprecation")
	protected List<E> findByCriteria(CriteriaQuery<E> criteria, Integer maxResults, Integer firstResult) {
		Query<E> query = getSession(false).createQuery(criteria);
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		if (firstResult != null) {
			query.setFirstResult(firstResult);
		}

		return query.getResultList();
	}

	/**
	 * Outside a writable context the query runs with no lock instead of failing, so callers cannot
	 * rely on the lock being held.
	 */
	protected List<E> findByCriteria(CriteriaQuery<E> criteria, LockModeType lockMode) {
		Query<E> q = getSession(false).createQuery(criteria);
		if (canLock()) {
			q.setLockMode(lockMode);
		}
		return q.getResultList();
	}

	protected <R> List<R> findByCriteria(CriteriaQuery<R> criteria, Class<R> resultClass) {
		Query<R> query = getSession(false).createQuery(criteria);
		return query.getResultList();
	}

	protected int processResultsWithNoJoinsByCriteria(JpaCriteriaQuery<E> criteria, QueryResultProcessor<E> processor) {
		return processResultsWithNoJoinsByCriteria(getSession(false).createQuery(criteria), processor);
	}

	@SuppressWarnings("deprecation")
	protected int processResultsWithNoJoinsByCriteria(Query<E> query, QueryResultProcessor<E> processor) {
		// Scrolling forward with a fetch size keeps only a window of rows in JDBC memory, unlike
		// getResultList, which loads every row.
		query.setFetchSize(FETCH_SIZE);

		try (ScrollableResults<E> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
			return processResultsWithNoJoins(results, processor);
		}
	}

	protected int processResultsWithNoJoinsByCriteria(JpaCriteriaQuery<E> criteriaQuery, Integer maxResults,
			Integer firstResult, QueryResultProcessor<E> processor) {
		// The limit is counted here: with a collection fetch Hibernate 6 limits in memory, and its scroll then repeats
		// the last row until maxResults rows are reached
		try (ScrollableResults<E> results = scroll(criteriaQuery, FETCH_SIZE, null, firstResult,
				ScrollMode.FORWARD_ONLY)) {
			// maxResults is enforced by the loop below rather than on the query, for the reason
			// given above.
			return processResultsWithNoJoins(results, maxResults, processor);
		}
	}

	protected int processResultsWithNoJoinsByCriteriaQuery(CriteriaQuery<E> criteriaQuery,
			QueryResultProcessor<E> processor) {
		try (ScrollableResults<E> results = scroll(criteriaQuery, FETCH_SIZE, ScrollMode.FORWARD_ONLY)) {
			return processResultsWithNoJoins(results, processor);
		}
	}

	private int processResultsWithNoJoins(ScrollableResults<E> results, QueryResultProcessor<E> processor) {
		return processResultsWithNoJoins(results, null, processor);
	}

	/**
	 * The limit is checked before next(), so no extra row is read once maxResults rows have been
	 * processed. Every 100 rows the session is flushed first, writing changes the processor made,
	 * and then cleared to detach the loaded entities and bound memory. Clearing first would
	 * discard those changes. For example, with 250 rows the flush and clear run after rows 100 and
	 * 200, and the last 50 stay attached. Returns the number of rows processed.
	 */
	private int processResultsWithNoJoins(ScrollableResults<E> results, Integer maxResults, QueryResultProcessor<E> processor) {
		int entityCount = 0;
		while ((maxResults == null || entityCount < maxResults) && results.next()) {
			processor.process(results.get());
			entityCount++;

			if (entityCount % 100 == 0) {
				getSession(false).flush();
				getSession(false).clear();
			}
		}
		return entityCount;
	}

	/**
	 * A collection fetch join returns the root entity once per joined row, so the list goes
	 * through CollectionUtil.unique.
	 */
	protected List<E> findByQueryWithFetchJoins(Query<E> query) {
		return CollectionUtil.unique(query.getResultList());
	}

	protected List<E> findByCriteriaWithFetchJoins(JpaCriteriaQuery<E> query) {
		return CollectionUtil.unique(findByCriteria(query));
	}

	/**
	 * The limit applies to joined rows before duplicates are collapsed, so the list can be shorter
	 * than maxResults.
	 */
	protected List<E> findByCriteriaWithFetchJoins(JpaCriteriaQuery<E> query, Integer maxResults) {
		return CollectionUtil.unique(findByCriteria(query, maxResults));
	}

	protected List<E> findByCriteriaWithFetchJoins(JpaCriteriaQuery<E> query, Integer maxResults, Integer startResult) {
		return CollectionUtil.unique(findByCriteria(query, maxResults, startResult));
	}

	protected <R> List<R> findByCriteriaWithFetchJoins(JpaCriteriaQuery<R> query, Class<R> resultClass) {
		return CollectionUtil.unique(findByCriteria(query, resultClass));
	}

	@SuppressWarnings("deprecation")
	protected E findUniqueByCriteria(CriteriaQuery<E> query, Integer maxResults) {
		Query<E> q = getSession(false).createQuery(query);
		if (maxResults != null) {
			q.setMaxResults(maxResults);
		}
		return q.uniqueResult();
	}

	protected <R> R findUniqueResult(CriteriaQuery<R> query) {
		// Defaults the limit to 1, so a query matching several rows yields the first one rather
		// than an exception.
		return findUniqueResult(query, 1);
	}

	@SuppressWarnings("deprecation")
	protected <R> R findUniqueResult(CriteriaQuery<R> query, Integer maxResults) {
		Query<R> q = getSession(false).createQuery(query);
		if (maxResults != null) {
			q.setMaxResults(maxResults);
		}
		return q.uniqueResult();
	}

	protected <R> List<R> find(CriteriaQuery<R> query) {
		return getSession(false).createQuery(query).list();
	}

	/**
	 * There is no row limit here, so a query matching two or more rows makes uniqueResult throw.
	 */
	protected E findUniqueByCriteria(CriteriaQuery<E> query) {
		return getSession(false).createQuery(query).uniqueResult();
	}

	protected E findUniqueByCriteria(CriteriaQuery<E> query, LockModeType lockModeType) {
		@SuppressWarnings("deprecation")
		Query<E> q = getSession(false).createQuery(query);
		if (canLock()) {
			q.setLockMode(lockModeType);
		}
		return q.uniqueResult();
	}

	/**
	 * Locking depends on the thread's HibernateContext: lock modes are set only inside a context
	 * that is not read-only.
	 */
	private boolean canLock() {
		return HibernateContext.isWithinNonReadOnlyHibernateContext();
	}

	/**
	 * Counts every row of the entity, since the empty lambda adds no predicates.
	 */
	protected int countByCriteria() {
		return countByCriteria((builder, criteriaQuery, root, predicates) -> {
		});
	}

	/**
	 * The caller's function may add predicates and joins, but the select is set afterwards to
	 * count(root), which replaces any selection the function made. The Long count is narrowed with
	 * intValue, which wraps past Integer.MAX_VALUE.
	 */
	protected int countByCriteria(ProjectedCriteriaQueryFunctionWithPredicates<E, Long> queryFunction) {
		JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			queryFunction.apply(builder, criteriaQuery, root, predicates);
			criteriaQuery.select(builder.count(root));
		}, Long.class);

		Long count = getSession(false).createQuery(query).uniqueResult();
		return count.intValue();
	}

	/**
	 * The asserts run only when assertions are enabled; without them a null or already persistent
	 * entity reaches Session.save.
	 */
	public void save(E entity) {
		assert entity != null;
		assert entity.isTransient();

		getSession(true).save(entity);
	}

	public E get(E entity) {
		return get(entity.getId());
	}

	/**
	 * The session lookup uses the class from HibernateEntityBase.getNonProxyClass, and the result
	 * is cast back to the caller's type X.
	 */
	public <X extends IHibernateEntity> X getEntity(X entity) {
		Long id = entity.getId();
		assert id != null;

		return (X) getSession(false).get(HibernateEntityBase.getNonProxyClass(entity), id);
	}

	@SuppressWarnings("unchecked")
	protected E get(Long id) {
		assert id != null;

		return getSession(false).get(entityClass, id);
	}

	public E getLocked(E entity) {
		return get(entity.getId(), LockMode.PESSIMISTIC_WRITE);
	}

	public E getLocked(Long id) {
		return get(id, LockMode.PESSIMISTIC_WRITE);
	}

	/**
	 * Outside a writable context this falls back to a plain get, so the returned entity is not
	 * locked.
	 */
	protected E get(Long id, LockMode lockMode) {
		assert id != null;

		if (canLock()) {
			return getSession(false).get(entityClass, id, lockMode);
		} else {
			return getSession(false).get(entityClass, id);
		}
	}

	/**
	 * Counts rows whose id equals the given id. The assert holds because id identifies at most one
	 * row.
	 */
	protected boolean exists(Long id) {
		assert id != null;

		int count = countByCriteria((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("id"), id));
		});

		assert count <= 1;

		return count > 0;
	}

	public void delete(E entity) {
		assert entity != null;
		assert !entity.isTransient();

		getSession(true).remove(entity);
	}

	public void deleteAll() {
		findAndDeleteByCriteria(100, buildCriteriaQuery((builder, criteriaQuery, root, criteria) -> {
		}));
	}

	/**
	 * Loads all matches into memory with one query, then removes each one and flushes after every
	 * batchSize removals. The final flush writes the remainder. For example, 250 matches with a
	 * batchSize of 100 flush after 100 and 200, and the last flush covers the remaining 50. Unlike
	 * the scroll loop, the session is never cleared. Returns the number removed.
	 */
	protected int findAndDeleteByCriteria(int batchSize, JpaCriteriaQuery<E> query) {
		assert batchSize > 0;

		Session session = getSession(true);

		int i = 0;
		for (E entity : findByCriteria(query)) {
			session.remove(entity);

			if (++i % batchSize == 0) {
				session.flush();
			}
		}
		session.flush();
		return i;
	}

	protected void findAndDeleteUniqueByCriteria(JpaCriteriaQuery<E> query) {
		// A query matching more than one row makes this throw instead of deleting; no match means
		// nothing is deleted.
		E entity = findUniqueByCriteria(query);
		if (entity != null) {
			delete(entity);
		}
	}

	public void evict(IHibernateEntity entity) {
		assert entity != null;
		assert entity.getId() != null;
		getSession(false).evict(entity);
	}

	public void evict(Collection<?> relation) {
		assert relation != null;
		getSession(false).evict(relation);
	}

	/**
	 * Detaches every entity in the session, not only those of this DAO's class, and drops
	 * unflushed changes.
	 */
	public void evictAll() {
		getSession(false).clear();
	}

	public void refresh(IHibernateEntity entity) {
		assert entity != null;
		getSession(false).refresh(entity);
	}

	/**
	 * Attaches a detached entity to the session so its state is written on the next flush.
	 */
	public void update(E entity) {
		getSession(true).update(entity);
	}

	protected List<E> findByQueryWithFetchJoins(SQLQuery<E> query) {
		List<E> entities = query.list();
		return CollectionUtil.unique(entities);
	}

	/**
	 * Looks the persister up from entityClass through the session's mapping metamodel.
	 */
	protected AbstractEntityPersister getEntityPersister(E obj) {
		return (AbstractEntityPersister) ((JpaMetamodelImplementor) getSession(false).getMetamodel())
				.getMappingMetamodel().getEntityDescriptor(entityClass.getName());
	}

	/**
	 * Lists the columns of each property in persister order and appends id last, the order in
	 * which makeValueSql writes values. For example, a name property (one column) and a component
	 * with street and city columns give "name,street,city,id".
	 */
	protected String makeColumnNameList(AbstractEntityPersister ep) {
		List<String> colNames = new ArrayList<>();
		for (int i = 0; i < ep.getPropertySpan(); i++) {
			for (String colName : ep.getPropertyColumnNames(i)) {
				colNames.add(colName);
			}
		}
		return StringUtil.join(colNames, ",") + ",id";
	}

	/**
	 * Builds "( values (...), (...) ) " with one bracketed row per entry and adds a bound
	 * parameter to paramList for each placeholder, in the same order. One version value is
	 * generated and written into every entry before its property values are read, so the whole
	 * batch shares a version. Each row ends with an id from the persister's identifier generator,
	 * bound as LONG.
	 */
	protected String makeValueSql(AbstractEntityPersister ep, SessionImplementor session, List<E> newEntries,
			QueryParamList paramList) {
		Type[] propertyTypes = ep.getPropertyTypes();
		int propCount = ep.getPropertySpan();

		Long version = (Long) ep.getVersionJavaType().next(null, null, null, null, session);

		StringBuilder valueSql = new StringBuilder("( values ");

		for (int i = 0; i < newEntries.size(); i++) {
			E newEntry = newEntries.get(i);
			newEntry.setVersion(version);
			Object[] values = ep.getPropertyValuesToInsert(newEntry, null, session);

			if (i > 0) {
				valueSql.append(", ");
			}
			valueSql.append("(");

			for (int p = 0; p < propCount; p++) {
				// One SQL type code per column: a single-column property has one, a component has
				// one per sub-property, and each code yields one placeholder.
				int[] sqlTypes = propertyTypes[p].getSqlTypeCodes(ep.getFactory());

				Object[] propertyValues;
				Type propertyType = propertyTypes[p];

				if (propertyType.isComponentType()) {
					ComponentType componentType = (ComponentType) propertyType;
					propertyValues = componentType.getPropertyValues(values[p], session);

				} else if (propertyType.isCollectionType() && propertyType.isAssociationType()) {
					// skip so we don't add values for collections
					continue;

				} else if (propertyType.isAssociationType()) {
					// An association is written as the referenced entity's id, and a null
					// reference stays null.
					propertyValues = new Object[] { values[p] == null ? null : ((HibernateEntityBase) values[p]).getId() };

				} else {
					propertyValues = new Object[] { values[p] };
				}

				for (int st = 0; st < sqlTypes.length; st++) {
					// A separator goes before every column except the first column written in the
					// row, so skipped collections do not leave a leading ", ".
					if (valueSql.charAt(valueSql.length() - 1) != '(') {
						valueSql.append(", ");
					}

					// A code of -1 gets a bare placeholder; any other code is cast to the
					// dialect's column type so the database can type the VALUES column.
					if (sqlTypes[st] != -1) {
						String sqlType = ((DialectWithColumnType) ep.getFactory().getJdbcServices().getDialect())
								.columnType(sqlTypes[st]);
						// Hibernate column-type patterns carry $l as a length placeholder that
						// cannot appear in a cast, so string types are cast with a fixed length of
						// 128.
						if ("nvarchar($l)".equals(sqlType)) {
							sqlType = "nvarchar(128)";
						}
						if ("varchar($l)".equals(sqlType)) {
							sqlType = "varchar(128)";
						}
						valueSql.append("cast(? as " + sqlType + ")");
					} else {
						valueSql.append("?");
					}

					Object value = propertyValues[st];
					if (value == null) {
						// A null is bound with an explicit type so the driver knows the column's
						// SQL type. When no type maps, the null is still bound, with a null type,
						// and a warning is logged.
						BindableType<?> bindableType = getBindableTypeForJdbcType(sqlTypes[st]);
						if (bindableType == null) {
							LOG.warn(
									"Hibernate performance issue - no bindable type for null property %s[%s] %s %s",
									ep.getPropertyNames()[p], st, sqlTypes[st], propertyType);
						}
						paramList.add(null, bindableType);
					} else {
						// Enums are bound as their ordinal int, the same form getOrdinals produces
						// for queries.
						if (value instanceof Enum) {
							value = ((Enum<?>) value).ordinal();
						}
						paramList.add(value);
					}
				}
			}

			// Adds the id column last, cast to the dialect's bigint, matching the ",id" that
			// makeColumnNameList appends.
			valueSql.append(", cast( ? as ");
			valueSql.append(D.bigInt());
			valueSql.append("))");

			Object id = ep.getIdentifierGenerator().generate(session, newEntry);
			paramList.add(((Long) id), StandardBasicTypes.LONG);
		}
		return valueSql.append(") ").toString();
	}

	/**
	 * Maps a java.sql.Types code to a Hibernate bindable type for binding nulls. DATE maps to
	 * LOCAL_DATE, and codes not listed, such as NUMERIC or CHAR, give null.
	 */
	private BindableType<?> getBindableTypeForJdbcType(int jdbcType) {
		switch (jdbcType) {
		case Types.VARCHAR:
		case Types.LONGNVARCHAR:
		case Types.LONGVARCHAR:
		case Types.NVARCHAR:
		case Types.CLOB:
			return StandardBasicTypes.STRING;
		case Types.INTEGER:
			return StandardBasicTypes.INTEGER;
		case Types.BIT:
		case Types.BOOLEAN:
			return StandardBasicTypes.BOOLEAN;
		case Types.TINYINT:
		case Types.SMALLINT:
			return StandardBasicTypes.SHORT;
		case Types.BIGINT:
			return StandardBasicTypes.LONG;
		case Types.DOUBLE:
		case Types.FLOAT:
			return StandardBasicTypes.DOUBLE;
		case Types.DATE:
			return StandardBasicTypes.LOCAL_DATE;
		case Types.TIMESTAMP:
			return StandardBasicTypes.TIMESTAMP;
		case Types.VARBINARY:
		case Types.BLOB:
			return StandardBasicTypes.BINARY;
		case Types.TIME:
			return StandardBasicTypes.TIME;
		}
		return null; // no supported type
	}

	/**
	 * Unlike findUniqueByCriteria, this loads the full list and returns its first element, so
	 * several matches never throw; an empty list gives null.
	 */
	protected E getUniqueByCriteriaQuery(CriteriaQuery<E> criteriaQuery) {
		List<E> list = getList(criteriaQuery);
		return list.isEmpty() ? null : list.get(0);
	}

	protected List<E> getList(CriteriaQuery<E> criteriaQuery) {
		return getSession(false).createQuery(criteriaQuery).getResultList();
	}

	@SuppressWarnings("deprecation")
	protected ScrollableResults<E> scroll(CriteriaQuery<E> criteriaQuery, Integer fetchSize, Integer maxResults,
			Integer firstResult, ScrollMode scrollMode) {

		Query<E> query = getSession(false).createQuery(criteriaQuery);
		if (fetchSize != null) {
			query.setFetchSize(fetchSize);
		}
		if (firstResult != null) {
			query.setFirstResult(firstResult);
		}
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		return query.scroll(scrollMode);
	}

	protected ScrollableResults<E> scroll(CriteriaQuery<E> criteriaQuery, int fetchSize, ScrollMode scrollMode) {
		return getSession(false).createQuery(criteriaQuery).setFetchSize(fetchSize).scroll(scrollMode);
	}

	/**
	 * The function may add joins, fetches, ordering and predicates. The collected predicates are
	 * applied last through where(), which replaces any restriction the function set itself and
	 * combines them with AND; none means no restriction.
	 */
	protected JpaCriteriaQuery<E> buildCriteriaQuery(CriteriaQueryFunctionWithPredicates<E> queryFunction) {
		HibernateCriteriaBuilder builder = getSession(false).getCriteriaBuilder();
		JpaCriteriaQuery<E> criteriaQuery = builder.createQuery(entityClass);
		JpaRoot<E> root = criteriaQuery.from(entityClass);
		Predicates predicates = new Predicates();
		queryFunction.apply(builder, criteriaQuery, root, predicates);
		return criteriaQuery.where(predicates.toArray());
	}

	/**
	 * Here the root is resultClass itself, not entityClass, so this builds queries against another
	 * mapped class.
	 */
	protected <R> JpaCriteriaQuery<R> buildCriteriaQueryForClass(CriteriaQueryFunctionWithPredicates<R> queryFunction,
			Class<R> resultClass) {
		HibernateCriteriaBuilder builder = getSession(false).getCriteriaBuilder();
		JpaCriteriaQuery<R> criteriaQuery = builder.createQuery(resultClass);
		JpaRoot<R> root = criteriaQuery.from(resultClass);
		Predicates predicates = new Predicates();
		queryFunction.apply(builder, criteriaQuery, root, predicates);
		return criteriaQuery.where(predicates.toArray());
	}

	/**
	 * The root stays entityClass while the query's result type is R, so the function must set a
	 * select that yields R, as countByCriteria does.
	 */
	protected <R> JpaCriteriaQuery<R> buildCriteriaQuery(
			ProjectedCriteriaQueryFunctionWithPredicates<E, R> queryFunction, Class<R> resultClass) {
		HibernateCriteriaBuilder builder = getSession(false).getCriteriaBuilder();
		JpaCriteriaQuery<R> criteriaQuery = builder.createQuery(resultClass);
		JpaRoot<E> root = criteriaQuery.from(entityClass);
		Predicates predicates = new Predicates();
		queryFunction.apply(builder, criteriaQuery, root, predicates);
		return criteriaQuery.where(predicates.toArray());
	}

	/**
	 * Defaults to a LEFT fetch so entities whose related row is missing are still returned. The
	 * Fetch is cast to JpaJoin so callers can use it in paths and predicates.
	 */
	protected <A, B> JpaJoin<A, B> joinFetch(JpaRoot<A> root, SingularAttribute<A, B> field) {
		return (JpaJoin<A, B>) root.fetch(field, JoinType.LEFT);
	}

	protected <A, B> JpaJoin<A, B> joinFetch(JpaRoot<A> root, SingularAttribute<A, B> field, JoinType joinType) {
		return (JpaJoin<A, B>) root.fetch(field, joinType);
	}

	protected interface CriteriaQueryFunction<E> {
		void apply(HibernateCriteriaBuilder builder, JpaCriteriaQuery<E> criteriaQuery, JpaRoot<E> root);
	}

	protected interface CriteriaQueryFunctionWithPredicates<E> {
		void apply(HibernateCriteriaBuilder builder, JpaCriteriaQuery<E> criteriaQuery, JpaRoot<E> root,
				Predicates predicates);
	}

	protected interface SubQueryFunctionWithPredicates<E, R> {
		void apply(HibernateCriteriaBuilder builder, JpaSubQuery<R> subQuery, JpaRoot<E> root, Predicates predicates);
	}

	protected interface ProjectedCriteriaQueryFunctionWithPredicates<E, R> {
		void apply(HibernateCriteriaBuilder builder, JpaCriteriaQuery<R> criteriaQuery, JpaRoot<E> root,
				Predicates predicates);
	}

	/**
	 * Collects restrictions in the order they are added, for buildCriteriaQuery to pass to where()
	 * as one conjunction.
	 */
	public static class Predicates {
		private List<Predicate> predicates = CollectionUtil.list();

		public void add(Predicate p) {
			predicates.add(p);
		}

		public void add(Predicate... ps) {
			for (Predicate p : ps) {
				predicates.add(p);
			}
		}

		public Predicate[] toArray() {
			return predicates.toArray(Predicate[]::new);
		}
	}

	/**
	 * Turns a set of enums into the ordinals they are stored as, for use in IN predicates; the
	 * order follows the set's iteration order.
	 */
	protected <T extends Enum<T>> List<Integer> getOrdinals(Set<T> enums) {
		return enums.stream().map(T::ordinal).collect(Collectors.toList());
	}

}
