/*
 * Builds native SQL filter text and its bound parameters for item queries, plus Criteria
 * predicates for ownership and supervision. QueryBuilder holds two buffers: one for left joins to
 * a custom-field table and one for the where clause. ParamBuilder collects the named parameters
 * that the emitted placeholders refer to. Column filters, custom-field filters and
 * SqlQueryExpressionVisitor all append through one QueryBuilder and its shared ParamBuilder. The
 * caller runs buildSql only after every condition has been added, and then calls applyParams on
 * the query created from that text, so each placeholder has a binding. The static predicate
 * helpers return either SQL strings or Criteria predicates over the pss_user_principals,
 * supervision and sharing tables.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.incident.BinaryExpression;
import com.albenex.pss.manager.incident.BuiltInFunctionExpression;
import com.albenex.pss.manager.incident.CaseExpression;
import com.albenex.pss.manager.incident.DateAddExpression;
import com.albenex.pss.manager.incident.ExpressionVisitor;
import com.albenex.pss.manager.incident.IdentifierExpression;
import com.albenex.pss.manager.incident.LiteralBoolExpression;
import com.albenex.pss.manager.incident.LiteralDateExpression;
import com.albenex.pss.manager.incident.LiteralNullExpression;
import com.albenex.pss.manager.incident.LiteralNumberExpression;
import com.albenex.pss.manager.incident.LiteralStringExpression;
import com.albenex.pss.manager.incident.LiteralTimestampExpression;
import com.albenex.pss.manager.incident.UnaryExpression;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomBoolField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomComputedField;
import com.albenex.pss.manager.model.custom_fields.CustomDateField;
import com.albenex.pss.manager.model.custom_fields.CustomEnumerationField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldVisitor;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.manager.model.custom_fields.CustomUrlField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.SetJoin;
import jakarta.persistence.criteria.Subquery;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.metamodel.model.domain.spi.JpaMetamodelImplementor;
import org.hibernate.query.BindableType;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.BasicTypeReference;
import org.hibernate.type.CustomType;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.usertype.UserType;

public class DaoUtil {

	protected static final DaoSqlDialect D = new DaoSqlDialect();

	/**
	 * Append to qb the sql necessary to filter the column given a value length is not checked
	 */
	public static void appendColumnFilterSql(final DaoUtil.QueryBuilder qb,
			final CustomField field, String column,
			final String tableAlias,
			final Variant.Pair value) {
		if (value == null)
			return;
		// With tableAlias "x" and column "name", p is "x.name". With a null alias, the builder's
		// own alias is used through column().
		final String p = tableAlias != null ? tableAlias + "." + column
				: qb.column(column);
		Variant v1 = value.v1;
		Variant v2 = value.v2;
		final ParamBuilder pb = qb.params;
		// Only TEXT and TIMESTAMP value types are filtered here. Any other type throws, so callers
		// must handle other types in another way.
		switch (field.getValueType()) {
		case TEXT:
			// A missing or empty text adds no condition and no parameter.
			if (v1 != null && !StringUtil.isEmpty(v1.getText()))
				qb.and(D.ilike(p, pb.addParam(v1.getText())));
			break;
		case TIMESTAMP:
			// v1 and v2 are inclusive lower and upper bounds. Either one can be absent, which
			// leaves that side of the range open.
			if (v1 != null && v1.getTimestamp() != null)
				qb.and(p + " >= " + pb.addParam(v1.getTimestamp()));
			if (v2 != null && v2.getTimestamp() != null)
				qb.and(p + " <= " + pb.addParam(v2.getTimestamp()));
			break;
		default:
			throw new UnsupportedOperationException("Query on "
					+ field.getValueType() + " unsupported");
		}
	}

	/**
	 * Append to qb the sql necessary to filter the specific custom field values
	 * 
	 */
	public static void appendUserDefinedFieldFilterSql(QueryBuilder qb,
			final CustomField field, final Variant.Pair value, String customFieldFilterKey) {
		// This check runs only when JVM assertions are enabled. Otherwise a non-user-defined field
		// passes through unchecked.
		assert field.getFieldType() == CustomField.CustomFieldFieldType.USER_DEFINED;
		if (value == null)
			return;
		final Variant v1 = value.v1;
		final Variant v2 = value.v2;
		final ParamBuilder params = qb.params;
		// On the first use of a field in this builder, this call appends a left join and registers
		// a parameter for the field id. That happens before any value is checked, so the join
		// exists even when no condition follows.
		final String prop = qb.getCustomFieldTableAlias(field, customFieldFilterKey);
		// Dispatches on the concrete field class. Each branch reads one column of the joined row:
		// text, date, timestamp or bool.
		field.access(new CustomFieldVisitor() {

			@Override
			public void visitCustomTextField(CustomTextField customTextField) {
				if (v1 != null && !StringUtil.isEmpty(v1.getText())) {
					qb.and(D.ilike(prop + ".text", params.addParam(v1.getText())));
				}
			}

			@Override
			public void visitCustomTextListField(
					CustomTextListField customTextListField) {
				if (v1 != null && !StringUtil.isEmpty(v1.getText())) {
					// The value is rendered to text and split on commas. Each trimmed, non-empty
					// piece becomes its own match, and the matches are ORed. For "a, ,b" two
					// parameters are added and the result is "(… or …)".
					String customTextListFieldValue = CustomFields.toString(customTextListField, v1, null);
					String[] customTextListFieldValues = customTextListFieldValue.split(",");
					StringBuilder orBuilder = new StringBuilder();
					boolean hasConditions = false;
					for (String v : customTextListFieldValues) {
						v = v.trim();
						if (!StringUtil.isEmpty(v)) {
							if (hasConditions) {
								orBuilder.append(" or ");
							}
							orBuilder.append(D.ilike(prop + ".text", params.addParam(v)));
							hasConditions = true;
						}
					}
					if (hasConditions) {
						// The parentheses keep the OR group as a single term when it is joined to
						// the other conditions with " and ".
						qb.and("(" + orBuilder + ")");
					}
				}				
			}

			@Override
			public void visitCustomUrlField(CustomUrlField customUrlField) {
				if (v1 != null && !StringUtil.isEmpty(v1.getText())) {
					qb.and(D.ilike(prop + ".text", params.addParam(v1.getText())));
				}
			}

			@Override
			public void visitCustomTagListField(CustomTagListField field) {
				// Only the first tag is searched. It is encoded, escaped for LIKE and wrapped in %
				// so that it matches anywhere in the stored text.
				String[] tags = CustomTagListField.getTagValues(v1);
				if (tags.length != 0) {
					String lookFor = "%" + StringUtil.escapeLikeLiteral(CustomTagListField.getEncodedTag(tags[0])) + "%";
					qb.and(D.like(prop + ".text", params.addParam(lookFor)));
				}
			}
			
			@Override
			public void visitCustomDateField(CustomDateField customDateField) {
				// This reads the outer field parameter, not the visitor argument. Range search
				// uses v1 and v2 as inclusive bounds, while exact search compares only v1.
				if (((CustomDateField)field).isSearchedByRange()) {
					if (v1 != null && v1.getDate() != null)
						qb.and(prop + ".date >= " + params.addParam(v1.getDate()));
					if (v2 != null && v2.getDate() != null)
						qb.and(prop + ".date <= " + params.addParam(v2.getDate()));				
				} else {
					if (v1 != null && v1.getDate() != null)
						qb.and(prop + ".date = " + params.addParam(v1.getDate()));
				}
			}

			@Override
			public void visitCustomTimestampField(
					CustomTimestampField customTimestampField) {
				if (v1 != null && v1.getTimestamp() != null)
					qb.and(prop + ".timestamp >= " + params.addParam(v1.getTimestamp() ));
				if (v2 != null && v2.getTimestamp() != null)
					qb.and(prop + ".timestamp <= " + params.addParam(v2.getTimestamp()));				
			}

			@Override
			public void visitCustomBoolField(CustomBoolField customBoolField) {
				// True requires a bool value to be present, false requires it to be absent, and a
				// null value adds no condition.
				Boolean value = CustomBoolField.value(v1);
				if (value != null && value)
					qb.and(prop + ".bool is not null ");
				else if (value != null)
					qb.and(prop + ".bool is null ");
			}

			@Override
			public void visitCustomEnumerationField(
					CustomEnumerationField customEnumerationField) {
				// Enumeration values are compared for exact equality with the stored text.
				if (v1 != null && v1.getText() != null)
					qb.and(prop + ".text = " + params.addParam(v1.getText()));
			}

			@Override
			public void visitCustomComputedField(
					CustomComputedField customComputedField) {
				// Computed fields have no stored column to filter on, so any filter on them
				// throws.
				throw new UnsupportedOperationException("Query on "
						+ field.getClass().getName() + " unsupported");
			}

			@Override
			public void visitCustomComputedAutoDeleteField(
					CustomComputedAutoDeleteField field) {
				throw new UnsupportedOperationException("Query on "
						+ field.getClass().getName() + " unsupported");
			}

		});
	}

	/**
	 * Holds one binding, named or positional, for a single value or a collection, with a Hibernate
	 * type, a UserType, or no type at all. apply picks the matching setter on the query.
	 */
	public static class QueryParameter<T> {

		String name;
		Integer position;
		T value;
		/**
		 * This value is used only by the untyped positional constructor.
		 */
		Object objectValue;
		Collection<T> values;
		/**
		 * When true, apply binds values through setParameterList; otherwise it binds value.
		 */
		boolean list;
		BindableType<T> hibernateType;
		UserType<T> userType;

		public QueryParameter(String name, T value,
				BindableType<T> hibernateType) {
			this.name = name;
			this.value = value;
			this.list = false;
			this.hibernateType = hibernateType;
		}

		public QueryParameter(String name, T value, UserType<T> userType) {
			this.name = name;
			this.value = value;
			this.list = false;
			this.userType = userType;
		}

		public QueryParameter(int position, T value,
				BindableType<T> hibernateType) {
			this.position = position;
			this.value = value;
			this.list = false;
			this.hibernateType = hibernateType;
		}

		public QueryParameter(String name, Collection<T> values,
				BindableType<T> hibernateType) {
			this.name = name;
			this.values = values;
			this.list = true;
			this.hibernateType = hibernateType;
		}

		public QueryParameter(String name, Collection<T> values,
				UserType<T> userType) {
			this.name = name;
			this.values = values;
			this.list = true;
			this.userType = userType;
		}

		/**
		 * Leaves both hibernateType and userType null, so apply binds objectValue by position
		 * without a type.
		 */
		public QueryParameter(int position, Object value) {
			this.position = position;
			objectValue = value;
			list = false;
		}

		/** @param query
		 *            query to apply the parameter to */
		public <R> void apply(SQLQuery<R> query) {
			// The checks run in this order: user type first, then the untyped case, then position
			// versus name, then list versus single value.
			if (userType == null) {
				if (hibernateType == null) {
					query.setParameter(position, objectValue);
				} else if (position != null) {
					if (list)
						query.setParameterList(position, values,
								hibernateType);
					else
						query.setParameter(position, value,
								hibernateType);

				} else {
					if (list) {
						query.setParameterList(name, values, hibernateType);
					} else {
						query.setParameter(name, value, hibernateType);
					}
				}
			} else {
				// The UserType is wrapped in a new CustomType built from the session's type
				// configuration on each apply call.
				CustomType<T> type = new CustomType<>(userType, ((JpaMetamodelImplementor)query.getSession().getMetamodel()).getTypeConfiguration());
				if (position != null) {
					if (list)
						query.setParameterList(position, values, type);
					else
						query.setParameter(position, value, type);

				} else {
					if (list) {
						query.setParameterList(name, values, type);
					} else {
						query.setParameter(name, value, type);
					}
				}
			}
		}
	}

	/**
	 * Collects parameters in the order they are added. Names are "par" followed by the current
	 * list size, so every added entry, including user_id and now, moves the counter forward. For
	 * example, addParam("x") gives ":par0", userId() gives ":user_id", and a later addParam(5L)
	 * gives ":par2".
	 */
	public static class ParamBuilder {

		/**
		 * Supplies the user id for the user_id parameter.
		 */
		private OwnedItemVisibility visibility;

		private List<QueryParameter<?>> params;

		/**
		 * Null until the first request. Caching the name means the user id is bound only once,
		 * however many conditions refer to it.
		 */
		private String userIdParam;

		private String nowParam;

		ParamBuilder(OwnedItemVisibility visibility) {
			this.params = new ArrayList<QueryParameter<?>>();
			this.visibility = visibility;
		}

		/** @param query
		 *            query to apply the parameters to */
		public <R> void applyParams(SQLQuery<R> query) {
			params.forEach(qp -> qp.apply(query));
		}

		public String userId() {
			if (userIdParam == null) {
				userIdParam = ":user_id";
				// With no visibility or no user, -1 is bound.
				long userId = visibility != null && visibility.user != null ? visibility.user.getId() : -1;
				params.add(new QueryParameter<Long>("user_id", userId,
						StandardBasicTypes.LONG));
			}
			return userIdParam;
		}

		public String getNowParam() {
			if (nowParam == null) {
				nowParam = ":now";
				// The time is captured on the first call, and every later reference in this query
				// shares that instant.
				params.add(new QueryParameter<Date>("now", DateUtil.getNow(),
						StandardBasicTypes.TIMESTAMP));
			}
			return nowParam;
		}

		public String addParam(long param) {
			String paramName = "par" + params.size();
			params.add(new QueryParameter<Long>(paramName, param,
					StandardBasicTypes.LONG));
			return ":" + paramName;
		}

		public String addParam(String param) {
			String paramName = "par" + params.size();
			params.add(new QueryParameter<String>(paramName, param,
					StandardBasicTypes.STRING));
			return ":" + paramName;
		}

		public String addParam(Date param) {
			String paramName = "par" + params.size();
			params.add(new QueryParameter<Date>(paramName, param,
					StandardBasicTypes.TIMESTAMP));
			return ":" + paramName;
		}

		public String addParam(UUID param) {
			String paramName = "par" + params.size();
			// UUIDs carry a UserType, so apply wraps it in a CustomType when binding.
			params.add(new QueryParameter<UUID>(paramName, param,
					new UuidUserType()));
			return ":" + paramName;
		}

		public String addParam(LocalDate param) {
			String paramName = "par" + params.size();
			params.add(new QueryParameter<LocalDate>(paramName, param,
					StandardBasicTypes.LOCAL_DATE));
			return ":" + paramName;
		}

		public String addParam(boolean param) {
			String paramName = "par" + params.size();
			params.add(new QueryParameter<Boolean>(paramName, param,
					StandardBasicTypes.BOOLEAN));
			return ":" + paramName;
		}

		/**
		 * The single placeholder stands for the whole collection, which setParameterList expands,
		 * so the placeholder belongs inside an in (...) list.
		 */
		public <T> String addParam(Collection<T> col, BasicTypeReference<T> type) {
			String paramName = "par" + params.size();
			params.add(new QueryParameter<T>(paramName, col,
					type));
			return ":" + paramName;
		}

		public String addParam(Collection<? extends HibernateEntityBase> entities) {
			// Entities are reduced to their ids, so the placeholder must be compared against an id
			// column.
			ArrayList<Long> ids = new ArrayList<>(entities.size());
			for (HibernateEntityBase obj : entities) {
				ids.add(obj.getId());
			}
			return addParam(ids, StandardBasicTypes.LONG);
		}

		/**
		 * Enums are bound by ordinal as INTEGER, so constants with ordinals 0 and 2 bind [0, 2].
		 * The column therefore has to store ordinals.
		 */
		public String addEnumParam(Collection<? extends Enum<?>> entities) {
			ArrayList<Integer> ids = new ArrayList<>(entities.size());
			for (Enum<?> obj : entities) {
				ids.add(obj.ordinal());
			}
			return addParam(ids, StandardBasicTypes.INTEGER);
		}
		@Override
		public String toString() {
			return "ParamBuilder{" +
					"visibility=" + visibility +
					", params=[" + params.stream().map(p -> p.name + "=" + p.value).collect(Collectors.joining(",")) +
					"]" +
					", userIdParam='" + userIdParam + '\'' +
					", nowParam='" + nowParam + '\'' +
					'}';
		}
	}

	/**
	 * query receives the left joins added for custom fields, and queryConditions receives the
	 * where clause. The visitor writes directly into queryConditions.
	 */
	public static class QueryBuilder {

		private final String tableAlias;
		private final String customFieldTable;
		private final String customFieldTableRelationName;
		ParamBuilder params;
		StringBuilder query;
		StringBuilder queryConditions;
		/**
		 * One counter serves every base name and starts at 1, so successive calls give names such
		 * as "ins1" and then "pssu2".
		 */
		private int aliasId = 1;
		/**
		 * Keyed by the CustomField itself, which gives at most one join per distinct field within
		 * this builder.
		 */
		private final Map<CustomField, String> identifierTableAlias = new HashMap<CustomField, String>();

		QueryBuilder(String tableAlias, String customFieldTable, String customFieldTableRelationName, ParamBuilder params) {
			this.query = new StringBuilder();
			this.queryConditions = new StringBuilder();
			this.tableAlias = tableAlias;
			this.customFieldTable = customFieldTable;
			this.customFieldTableRelationName = customFieldTableRelationName;
			this.params = params;
		}

		public String column(String column) {
			return tableAlias + "." + column;
		}

		public String getCustomFieldTableAlias(CustomField cf) {
			return getCustomFieldTableAlias(cf, null);
		}

		/**
		 * On the first call for a field, the alias is "t" plus the map size (t0, t1, …), the field
		 * id becomes a parameter, and a left join is appended that matches the custom-field-filter
		 * key (default "id") to the relation column. Later calls return the cached alias, so a
		 * different filter key on a later call has no effect.
		 */
		public String getCustomFieldTableAlias(CustomField cf, String customFieldFilterKey) {
			String alias = identifierTableAlias.get(cf);
			if (alias == null) {
				alias = "t" + identifierTableAlias.size();
				String param = params.addParam(cf.getId().longValue());
				identifierTableAlias.put(cf, alias);
				if (customFieldFilterKey == null)
					customFieldFilterKey = "id";
				// The field-id test sits in the join's ON clause, so rows without a value still
				// appear with null columns. This is why identifiers are wrapped in COALESCE.
				query.append("left join " + customFieldTable + " " + alias
						+ " on "
						+ tableAlias + "." + customFieldFilterKey
						+ " = " + alias + "."
						+ customFieldTableRelationName + " and " + alias + "."
						+ "custom_field_id = " + param
						+ " ");
			}
			return alias;
		}

		/**
		 * The first predicate is preceded by "where ", and each later one by " and ". An empty
		 * predicate still writes that prefix.
		 */
		public void and(String predicate) {
			if (queryConditions.isEmpty())
				queryConditions.append("where ");
			else
				queryConditions.append(" and ");
			queryConditions.append(predicate);
		}

		public String createAlias(String base) {
			return base + aliasId++;
		}

		public String buildSql() {
			// Joins come before the where clause, separated by a space. Any join added after this
			// call is not included in the returned text.
			return query.toString() + " " + queryConditions;
		}
	}

	/**
	 * Renders a parsed expression tree as SQL into the builder's condition buffer. It requests
	 * joins from the builder and placeholders from the shared ParamBuilder. Subclasses supply the
	 * column and table names for their kind of item.
	 */
	abstract static class SqlQueryExpressionVisitor implements ExpressionVisitor {

		protected QueryBuilder builder;
		protected ParamBuilder params;
		protected StringBuilder queryConditions;
		/**
		 * Cached so that every NOW or TODAY in one expression binds the same value.
		 */
		private Date now;
		private LocalDate today;

		SqlQueryExpressionVisitor(QueryBuilder qb) {
			builder = qb;
			params = qb.params;
			// This is required or we'll put 'and's in the case
			// statements
			qb.and("");
			// Points at the builder's own buffer, so all text from the visitor lands in the where
			// clause right after the prefix just written.
			queryConditions = qb.queryConditions;
		}

		abstract String getOwnerColumnName();

		abstract String getDeletedColumnName();

		abstract String getRestrictedColumnName();

		abstract String getSharedTableName();

		abstract String getSharedFkColumnName();

		@Override
		public void visit(BinaryExpression e) {
			// Each binary expression is wrapped in parentheses, which keeps nested operators
			// grouped as in the tree.
			queryConditions.append("(");
			switch (e.getOperator()) {
			case ILIKE:
				// D.ilike and D.like take both operands as strings, so each side is rendered into
				// its own buffer first.
				queryConditions.append(D.ilike(
						getIsolatedExpressionText(e.getLeftExpression()),
						getIsolatedExpressionText(e.getRightExpression())));
				break;
			case LIKE:
				queryConditions.append(D.like(
						getIsolatedExpressionText(e.getLeftExpression()),
						getIsolatedExpressionText(e.getRightExpression())));
				break;
			default:
				e.getLeftExpression().accept(this);
				// Other operators are written in their string form between the two sides.
				queryConditions.append(" " + e.getOperator() + " ");
				e.getRightExpression().accept(this);
				break;
			}
			queryConditions.append(")");

		}

		@Override
		public void visit(UnaryExpression e) {
			queryConditions.append(e.getOperator() + " (");
			e.getExpression().accept(this);
			queryConditions.append(")");
		}

		@Override
		public void visit(IdentifierExpression e) {
			// User-defined fields read the left-joined row. Bool and text fall back to false and
			// '' when the row is absent, while date and timestamp stay null.
			CustomField field = e.getIdentifier();
			switch (field.getFieldType()) {
			case USER_DEFINED:
				String tableAlias = this.builder
						.getCustomFieldTableAlias(field);
				if (field instanceof CustomBoolField)
					queryConditions.append("COALESCE(" + tableAlias + ".bool, "
							+ D._false() + ")");
				else if (field instanceof CustomDateField)
					queryConditions.append(tableAlias + ".date");
				else if (field instanceof CustomTimestampField)
					queryConditions.append(tableAlias + ".timestamp");
				else
					queryConditions.append("COALESCE(" + tableAlias
							+ ".text, '')");
				break;
			case OWNER:
				// Resolves the owner's username, or '' when no user matches.
				queryConditions
						.append("COALESCE((select opsu.username from pss_user opsu where opsu.id = "
								+ this.builder.column(getOwnerColumnName())
								+ "),'')");
				break;
			default:
				throw new IllegalArgumentException(e.getIdentifier()
						+ " is an invalid identifier");
			}
		}

		@Override
		public void visit(BuiltInFunctionExpression e) {
			switch (e.getFunction()) {
			case BIT_TO_BOOL:
				e.getArg().accept(this);
				queryConditions.append(D.isTrue());
				break;
			case BOOL_TO_BIT:
				// When the dialect's bit is not a boolean, the boolean argument is turned into its
				// true or false constant with a case expression.
				if (!D.bitIsBool()) {
					queryConditions.append("case when ");
					e.getArg().accept(this);
					queryConditions.append(" then " + D._true() + " else "
							+ D._false() + " end ");
				} else
					e.getArg().accept(this);
				break;
			case DATE_TO_TIMESTAMP:
				// Passes the span from one year ago to today, taken from the current clock rather
				// than the cached getToday().
				LocalDate today = LocalDate.now();
				queryConditions.append(D.adjustedTimestampCast(
						getIsolatedExpressionText(e.getArg()),
						today.minusYears(1), today));
				break;
			case NULL_TO_NOT_NULL_BOOL:
				// Maps a null result to false. It uses coalesce when the bit is a boolean, and
				// otherwise a case expression followed by D.isTrue().
				if (D.bitIsBool()) {
					queryConditions.append("coalesce(");
					e.getArg().accept(this);
					queryConditions.append("," + D._false() + ")");
				} else {
					queryConditions.append("case when ");
					e.getArg().accept(this);
					queryConditions.append(" then " + D._true() + " else "
							+ D._false() + " end " + D.isTrue());
				}
				break;
			case IS_NULL:
				queryConditions.append("(");
				e.getArg().accept(this);
				queryConditions.append(") is null");
				break;
			case IS_NOT_NULL:
				queryConditions.append("(");
				e.getArg().accept(this);
				queryConditions.append(") is not null");
				break;
			case CONCAT:
				buildConcatSqlExpression(e);
				break;
			case COALESCE:
				buildCoalesceSqlExpression(e);
				break;
			case NOW:
				// Rewritten as a literal so the cached instant is bound as a cast parameter
				// through the literal visitor.
				this.visit(new LiteralTimestampExpression(getNow(), e.getPosition()));
				break;
			case TODAY:
				this.visit(new LiteralDateExpression(getToday(), e.getPosition()));
				break;
			case TIMESTAMP_TO_DATE:
				// This reuses the today variable declared in the DATE_TO_TIMESTAMP case, since all
				// cases of a switch share one scope.
				today = LocalDate.now();
				queryConditions.append(D.adjustedDateCast(
						getIsolatedExpressionText(e.getArg()),
						today.minusYears(1), today));
				break;
			case DELETED:
				queryConditions.append("("
						+ this.builder.column(getDeletedColumnName())
						+ " is not null)");
				break;
			case DELETION_TIME:
				queryConditions.append(this.builder
						.column(getDeletedColumnName()));
				break;
			case ME:
				// params.userId() registers the user_id binding on its first use.
				queryConditions
					.append("COALESCE((select mepsu.username from pss_user mepsu where mepsu.id = "
							+ params.userId() + "),'')");
				break;
			case OWNED_BY_ME:
				queryConditions.append(userOwnsObjectPredicate(
						params.userId(),
						this.builder.column(getOwnerColumnName())));
				break;
			case OWNER_USERNAME:
				queryConditions
				.append("COALESCE((select mepsu.username from pss_user mepsu where mepsu.id = "
							+ getOwnerColumnName() + "),'')");
				break;
			case SUPERVISED_BY_ME:
				queryConditions.append(userSupervisesObjectPredicate(
						params.userId(),
						this.builder.column(getOwnerColumnName())));
				break;
			case RESTRICTED:
				queryConditions.append(this.builder
						.column(getRestrictedColumnName()));
				break;
			case IS_SHARED:
				// A fresh alias for each use keeps nested or repeated shared-item subqueries from
				// clashing.
				String sharedAlias = builder.createAlias("ins");
				queryConditions.append("exists (select * from "
						+ getSharedTableName() + " " + sharedAlias
						+ " where " + sharedAlias
						+ "."+getSharedFkColumnName()+" = "
						+ this.builder.column("id") + ")");
				break;
			case IS_SHARED_WITH:
				String userAlias = builder.createAlias("pssu");
				// The username expression is lowercased and matched against username_lower. The
				// share row is tied to this item through the condition "fk = alias.id".
				String usernameExpr = getIsolatedExpressionText(e.getArg());
				queryConditions.append(userIsExplicitShareeFromObjectPredicate("(select id from pss_user " + userAlias + " where " + userAlias + ".username_lower = lower(" + usernameExpr + "))", 
						getSharedTableName(), "user_id", getSharedFkColumnName()+" = " + this.builder.column("id")));
				break;
			case IS_OWNED_BY:
				// Reuses the locals declared in the IS_SHARED_WITH case.
				userAlias = builder.createAlias("pssu");
				usernameExpr = getIsolatedExpressionText(e.getArg());
				queryConditions.append(userOwnsObjectPredicate("(select id from pss_user " + userAlias + " where " + userAlias + ".username_lower = lower(" + usernameExpr + "))", 
						this.builder.column(getOwnerColumnName())));
				break;
			case ENCODE_URI_COMPONENT:
				// No encoding is applied in SQL; the argument is used as is
				e.getArg().accept(this);
				break;
			default:
				throw new IllegalArgumentException(
						"Don't recognise built in function " + e.getFunction());

			}
		}

		/**
		 * Swaps in an empty buffer, renders e, then restores the saved buffer and returns only e's
		 * text. Joins and parameters still go to the shared builders.
		 */
		String getIsolatedExpressionText(com.albenex.pss.manager.incident.Expression e) {
			StringBuilder savedConditions = queryConditions;
			queryConditions = new StringBuilder();
			e.accept(this);
			String result = queryConditions.toString();
			queryConditions = savedConditions;
			return result;
		}

		Date getNow() {
			if (now == null)
				now = DateUtil.getNow();
			return now;
		}

		LocalDate getToday() {
			if (today == null)
				today = DateUtil.getLocalDate();
			return today;
		}

		@Override
		public void visit(DateAddExpression e) {
			String date = getIsolatedExpressionText(e.getDateExpression());
			String value = getIsolatedExpressionText(e.getValueExpression());
			// Both operands are rendered separately because D.dateAdd takes them as text together
			// with the date part.
			queryConditions.append(D.dateAdd(date, e.getDatePart(), value));
		}

		@Override
		public void visit(LiteralNullExpression e) {
			// A null literal renders as SQL NULL.
			queryConditions.append("NULL");
		}

		@Override
		public void visit(LiteralStringExpression e) {
			// Literals become bound parameters, so their values never enter the SQL text.
			queryConditions.append(params.addParam(e.getValue()));

		}

		@Override
		public void visit(LiteralTimestampExpression e) {
			// The cast gives the parameter a timestamp type inside the expression.
			queryConditions.append("cast( " + params.addParam(e.getValue()) + " as " + D.timestamp() + " )");
		}

		@Override
		public void visit(LiteralDateExpression e) {
			queryConditions.append("cast( " + params.addParam(e.getValue()) + " as date )");
		}

		@Override
		public void visit(LiteralNumberExpression e) {
			queryConditions.append(params.addParam(e.getValue()));
		}

		@Override
		public void visit(LiteralBoolExpression e) {
			queryConditions.append(params.addParam(e.getValue()));
		}

		@Override
		public void visit(CaseExpression e) {
			// Each case adds "when … then …". With no else, the SQL case returns null when nothing
			// matches.
			queryConditions.append("case ");
			for (CaseExpression.Case c : e.getCases()) {
				queryConditions.append("when ");
				c.getWhen().accept(this);
				queryConditions.append(" then ");
				c.getThen().accept(this);
				queryConditions.append(" ");
			}
			if (e.getElse() != null) {
				queryConditions.append("else ");
				e.getElse().accept(this);
				queryConditions.append(" ");
			}
			queryConditions.append("end ");
		}

		private void buildConcatSqlExpression(BuiltInFunctionExpression e) {
			// Arguments are comma-separated in order. Two string literals on a fresh ParamBuilder
			// give "concat(:par0,:par1)".
			queryConditions.append("concat(");
			String sep = "";
			for (com.albenex.pss.manager.incident.Expression subExpression : e.getArgs()) {
				queryConditions.append(sep);
				subExpression.accept(this);
				sep = ",";
			}
			queryConditions.append(")");
		}

		private void buildCoalesceSqlExpression(BuiltInFunctionExpression e) {
			// Built the same way as concat. The first non-null argument wins.
			queryConditions.append("coalesce(");
			String sep = "";
			for (com.albenex.pss.manager.incident.Expression subExpression : e.getArgs()) {
				queryConditions.append(sep);
				subExpression.accept(this);
				sep = ",";
			}
			queryConditions.append(")");
		}

	}
	
	/**
	 * True when pss_user_principals has a row that pairs the user with the owner id as one of that
	 * user's principals.
	 */
	public static String userOwnsObjectPredicate(String userIdExpression, String objectOwnerIdExpression) {
		return "exists ( "
				+" select * "
				+"  from pss_user_principals lp "
				+"  where lp.user_id = " + userIdExpression + 
				"   and lp.principal_id = " + objectOwnerIdExpression + ")";

	}	
	
	/**
	 * Criteria form of the same test: an exists subquery over PssUserPrincipal matching the user
	 * and the owner principal.
	 */
	public static Predicate userOwnsObjectPredicate(HibernateCriteriaBuilder builder, JpaCriteriaQuery<?> criteriaQuery, Expression<PssUserOrGroup> userExpression, Expression<PssUserOrGroup> objectOwnerExpression) {
		Subquery<Long> principalQuery = criteriaQuery.subquery(Long.class);
		Root<PssUserPrincipal> lp = principalQuery.from(PssUserPrincipal.class);
		principalQuery.select(lp.get(PssUserPrincipal_.principalId));
		principalQuery.where(builder.equal(lp.get(PssUserPrincipal_.user), userExpression) ,
				builder.equal(lp.get(PssUserPrincipal_.principal), objectOwnerExpression)
				);
		return builder.exists(principalQuery);
	}	

	
	/**
	 * True when one of the user's principals supervises a user whose principal rows include the
	 * owner (rp.user_id equals the owner expression).
	 */
	public static String userSupervisesObjectPredicate(String userIdExpression, String objectOwnerIdExpression) {
		return "exists ( "
				+" select * "
				+"  from pss_user_principals lp "
				+"  join user_supervised_user sup on lp.principal_id = sup.user_id "
				+"  join pss_user_principals rp on rp.principal_id = sup.supervised_user_id "

				+"  where lp.user_id = " + userIdExpression+" and rp.user_id = " + objectOwnerIdExpression+")";

	}		

	public static Predicate userSupervisesObjectPredicate(HibernateCriteriaBuilder builder, JpaCriteriaQuery<?> criteriaQuery, Expression<PssUserOrGroup> userExpression, Expression<PssUserOrGroup> objectOwnerExpression) {
		Subquery<Long> principalQuery = criteriaQuery.subquery(Long.class);
		Root<PssUserPrincipal> lp = principalQuery.from(PssUserPrincipal.class);
		// The supervising principal's supervisedUsers are joined, and a second root, rp, supplies
		// the principal rows matched against them.
		Join<PssUserPrincipal, PssUserOrGroup> principals = lp.join(PssUserPrincipal_.principal);
		SetJoin<PssUserOrGroup, PssUserOrGroup> sup = principals.join(PssUserOrGroup_.supervisedUsers);
		Root<PssUserPrincipal> rp = principalQuery.from(PssUserPrincipal.class);
		principalQuery.select(lp.get(PssUserPrincipal_.principalId));
		principalQuery.where(builder.equal(rp.get(PssUserPrincipal_.principal), sup) ,
				builder.equal(lp.get(PssUserPrincipal_.user), userExpression) ,
				builder.equal(rp.get(PssUserPrincipal_.user), objectOwnerExpression)
				);
		return builder.exists(principalQuery);
	}		

    // Mask 31 shows everything; bit 1 selects owned items, bit 8 items of supervised users
    public static String userOwnsOrSupervisesObjectPredicate(String userIdExpression, String objectOwnerIdExpression, int ownedItemVisibilityMask) {
    	// Only bits 1 and 8 are tested below unless the mask is exactly 31. Mask 9 ORs the owns
    	// and supervises tests, mask 8 keeps only supervision, mask 1 keeps only ownership, and
    	// mask 2 yields "1 = 0".
    	if (ownedItemVisibilityMask == 31)
    		return "1 = 1";
    	else if ((ownedItemVisibilityMask & 8) != 0) {
    		if ((ownedItemVisibilityMask & 1) != 0)
    			return "(" + userOwnsObjectPredicate(userIdExpression, objectOwnerIdExpression) + " or " + userSupervisesObjectPredicate(userIdExpression, objectOwnerIdExpression) + ")";
    		else
    			return userSupervisesObjectPredicate(userIdExpression, objectOwnerIdExpression);
    	} else if ((ownedItemVisibilityMask & 1) != 0)
   			return userOwnsObjectPredicate(userIdExpression, objectOwnerIdExpression);
    	else
    		return "1 = 0";
    }

    public static Predicate userOwnsOrSupervisesObjectPredicate(HibernateCriteriaBuilder builder, JpaCriteriaQuery<?> criteriaQuery, Expression<PssUserOrGroup> userExpression, Expression<PssUserOrGroup> objectOwnerExpression, int ownedItemVisibilityMask) {
    	// An empty conjunction is always true and an empty disjunction always false, which matches
    	// "1 = 1" and "1 = 0" in the string version.
    	if (ownedItemVisibilityMask == 31)
    		return builder.and(new Predicate[0]);
    	else if ((ownedItemVisibilityMask & 8) != 0) {
    		if ((ownedItemVisibilityMask & 1) != 0)
    			return builder.or(userOwnsObjectPredicate(builder, criteriaQuery, userExpression, objectOwnerExpression), userSupervisesObjectPredicate(builder, criteriaQuery, userExpression, objectOwnerExpression));
    		else
    			return userSupervisesObjectPredicate(builder, criteriaQuery, userExpression, objectOwnerExpression);
    	} else if ((ownedItemVisibilityMask & 1) != 0)
   			return userOwnsObjectPredicate(builder, criteriaQuery, userExpression, objectOwnerExpression);
    	else
    		return builder.or(new Predicate[0]);
    }



	/**
	 * True when one of the user's principals is listed as the share-with user of an auto-share
	 * entry whose owner side has a principal row for the object owner.
	 */
	public static String userIsAutoShareeFromObjectPredicate(String userIdExpression, String objectOwnerIdExpression) {
		return "exists ( "
				+" select * "
				+"  from pss_user_principals lp "
				+"  join user_auto_share_user sup on lp.principal_id = sup.share_with_user_id "
				+"  join pss_user_principals rp on rp.principal_id = sup.user_id "

				+"  where lp.user_id = " + userIdExpression+" and rp.user_id = " + objectOwnerIdExpression+")";

	}

	/**
	 * The join argument is appended raw after "ost.", so it must be a full condition such as "fk =
	 * x.id". The sharee column is matched against the user's principals.
	 */
	public static String userIsExplicitShareeFromObjectPredicate(String userIdExpression, String shareTable, String shareeColumn, String join) {
		return "exists ( "
				+" select * "
				+"  from pss_user_principals lp "
				+"  join " + shareTable+" ost on lp.principal_id = ost." + shareeColumn 
				+"  where lp.user_id = " + userIdExpression + " and ost." + join+")";

	}

}
