package com.albenex.pss.manager.schema;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The statement of a dry-run upgrade: it runs nothing and has no connection, but reports every
 * parameter that is set or cleared to its listener, so that the logged SQL shows the values.
 * Queries return no result set.
 */
public class NoopPreparedStatement implements PreparedStatement {

	private final StatementParameterChangeListener listener;

	public NoopPreparedStatement(StatementParameterChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void addBatch() throws SQLException {
	}

	@Override
	public void addBatch(String p0) throws SQLException {
	}

	@Override
	public void cancel() throws SQLException {
	}

	@Override
	public void clearBatch() throws SQLException {
	}

	@Override
	public void clearParameters() throws SQLException {
		listener.parametersCleared();
	}

	@Override
	public void clearWarnings() throws SQLException {
	}

	@Override
	public void close() throws SQLException {
	}

	@Override
	public void closeOnCompletion() throws SQLException {
	}

	@Override
	public boolean execute() throws SQLException {
		return false;
	}

	@Override
	public boolean execute(String p0, int[] p1) throws SQLException {
		return false;
	}

	@Override
	public boolean execute(String p0, String[] p1) throws SQLException {
		return false;
	}

	@Override
	public boolean execute(String p0, int p1) throws SQLException {
		return false;
	}

	@Override
	public boolean execute(String p0) throws SQLException {
		return false;
	}

	@Override
	public int[] executeBatch() throws SQLException {
		return new int[0];
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		return null;
	}

	@Override
	public ResultSet executeQuery(String p0) throws SQLException {
		return null;
	}

	@Override
	public int executeUpdate() throws SQLException {
		return 0;
	}

	@Override
	public int executeUpdate(String p0, int[] p1) throws SQLException {
		return 0;
	}

	@Override
	public int executeUpdate(String p0, String[] p1) throws SQLException {
		return 0;
	}

	@Override
	public int executeUpdate(String p0, int p1) throws SQLException {
		return 0;
	}

	@Override
	public int executeUpdate(String p0) throws SQLException {
		return 0;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return null;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return 0;
	}

	@Override
	public int getFetchSize() throws SQLException {
		return 0;
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		return null;
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return 0;
	}

	@Override
	public int getMaxRows() throws SQLException {
		return 0;
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return null;
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return false;
	}

	@Override
	public boolean getMoreResults(int p0) throws SQLException {
		return false;
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return null;
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return 0;
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		return null;
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return 0;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return 0;
	}

	@Override
	public int getResultSetType() throws SQLException {
		return 0;
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return 0;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return null;
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}

	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return false;
	}

	@Override
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		return false;
	}

	@Override
	public void setArray(int p0, Array p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setAsciiStream(int p0, InputStream p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBigDecimal(int p0, BigDecimal p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBinaryStream(int p0, InputStream p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBlob(int p0, InputStream p1, long p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBlob(int p0, InputStream p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBlob(int p0, Blob p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBoolean(int p0, boolean p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setByte(int p0, byte p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setBytes(int p0, byte[] p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setCharacterStream(int p0, Reader p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setClob(int p0, Reader p1, long p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setClob(int p0, Reader p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setClob(int p0, Clob p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setCursorName(String p0) throws SQLException {
	}

	@Override
	public void setDate(int p0, Date p1, Calendar p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setDate(int p0, Date p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setDouble(int p0, double p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setEscapeProcessing(boolean p0) throws SQLException {
	}

	@Override
	public void setFetchDirection(int p0) throws SQLException {
	}

	@Override
	public void setFetchSize(int p0) throws SQLException {
	}

	@Override
	public void setFloat(int p0, float p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setInt(int p0, int p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setLong(int p0, long p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setMaxFieldSize(int p0) throws SQLException {
	}

	@Override
	public void setMaxRows(int p0) throws SQLException {
	}

	@Override
	public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setNCharacterStream(int p0, Reader p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setNClob(int p0, Reader p1, long p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setNClob(int p0, Reader p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setNClob(int p0, NClob p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setNString(int p0, String p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setNull(int p0, int p1, String p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setNull(int p0, int p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setObject(int p0, Object p1, int p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setObject(int p0, Object p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setPoolable(boolean p0) throws SQLException {
	}

	@Override
	public void setQueryTimeout(int p0) throws SQLException {
	}

	@Override
	public void setRef(int p0, Ref p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setRowId(int p0, RowId p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setSQLXML(int p0, SQLXML p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setShort(int p0, short p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setString(int p0, String p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setTime(int p0, Time p1, Calendar p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setTime(int p0, Time p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setTimestamp(int p0, Timestamp p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setURL(int p0, URL p1) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException {
		listener.parameterChanged(p0, p1);
	}

	@Override
	public <T> T unwrap(Class<T> p0) throws SQLException {
		return null;
	}

}
