/*
 * Queues SQL commands (plain, prepared and binding forms of execute, query and update) and runs
 * them in order on execute(), logging each comment and SQL text first. In dry-run mode no shown
 * code touches the connection: prepared commands get a NoopPreparedStatement with the command as
 * its StatementParameterChangeListener, whose callbacks rebuild the logged SQL with the parameter
 * values, and queries pass any supplied dry-run result set to their consumer. Prepared statements
 * are created when a command is added, so a live connection must exist by then. Both execute() and
 * collectSql() empty the queue.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sql{
    /**
     * For real queries the result set is closed once consumeResults returns, so a consumer must
     * not keep it; in dry run it receives the caller's dryRunResults, which Sql never closes.
     */
    public static interface ResultsConsumer{
        public void consumeResults(ResultSet resultSet)throws SQLException;
    }

    /**
     * PreparedCmd.execute calls bind(st) and runs the command once per true next(), clearing
     * parameters after each round.
     */
    public static interface Binder{
        public boolean next();
        public void bind(PreparedStatement st)throws SQLException;
    }

    /**
     * next() returns true once and false forever after, so the command runs a single time; reusing
     * an instance for another command would run that command zero times.
     */
    public static abstract class OneShotBinder implements Binder{
        boolean finished;

        public boolean next(){
            boolean result=!finished;
            finished=true;
            return(result);
        }
    }

    /**
     * Chooses executeDryRun or executeImpl from the outer dryRun flag on every call; the default
     * dry run does nothing beyond the logging.
     */
    private abstract class Cmd{
        String comment;
        protected String sql;

        protected Cmd(String comment,String sql){
            this.comment=comment;
            this.sql=sql;
        }

        public void execute()throws SQLException{
            if(comment!=null){
                log.info(comment);
            }
            log.info(sql);
            if(dryRun){
                executeDryRun();
            }else{
                executeImpl();
            }
        }

        protected abstract void executeImpl()throws SQLException;

        protected void executeDryRun()throws SQLException{
        }
    }

    private class Execute extends Cmd{
        protected Execute(String comment,String sql){
            super(comment,sql);
        }

        protected void executeImpl()throws SQLException{
            try(Statement statement=connection.createStatement()){
                statement.execute(sql);
            }
        }
    }

    private class Query extends Cmd{
        protected ResultSet dryRunResults;
        protected ResultsConsumer resultsConsumer;

        protected Query(String comment,String sql,ResultSet dryRunResults,ResultsConsumer resultsConsumer){
            super(comment,sql);
            this.dryRunResults=dryRunResults;
            this.resultsConsumer=resultsConsumer;
        }

        protected void executeImpl()throws SQLException{
            try(Statement statement=connection.createStatement()){
                resultsConsumer.consumeResults(statement.executeQuery(sql));
            }
        }

        /**
         * With no canned result set the consumer is never called in dry run.
         */
        protected void executeDryRun()throws SQLException{
            if(dryRunResults!=null){
                this.resultsConsumer.consumeResults(dryRunResults);
            }
        }
    }

    private class Update extends Cmd{
        protected Update(String comment,String sql){
            super(comment,sql);
        }

        protected void executeImpl()throws SQLException{
            try(Statement statement=connection.createStatement()){
                int rows=statement.executeUpdate(sql);
                log.info(rows+" rows updated");
            }
        }
    }

    /**
     * The private sql keeps the raw text, while Cmd.sql, which is what gets logged and collected,
     * is rewritten by updateSql to carry the current parameter values.
     */
    private abstract class PreparedCmd extends Cmd implements StatementParameterChangeListener{
        protected PreparedStatement st;
        private String sql;
        private Map<Integer,Object>parameters=new HashMap<>();
        private Binder binder;

        protected PreparedCmd(String comment,String sql,Binder binder)throws SQLException{
            super(comment,sql);
            this.sql=sql;
            // The command itself is the listener, so parameter calls on the dry-run statement
            // reach parameterChanged and parametersCleared.
            st=dryRun?
                    new NoopPreparedStatement(this):
                    connection.prepareStatement(sql);
            this.binder=binder;
        }

        @Override
        public void execute()throws SQLException{
            // A binder is used only on real runs; in dry run the command runs once unbound and
            // logs the raw SQL.
            if((binder!=null)&&!dryRun){
                while(binder.next()){
                    binder.bind(st);
                    super.execute();
                    // Clearing between rounds keeps a value bound in one round from carrying into
                    // the next.
                    st.clearParameters();
                }
            }else{
                super.execute();
            }
            // The statement is closed after the run, so a PreparedStatement returned by an add
            // method cannot be used after Sql.execute; dry-run statements are left open.
            if(!dryRun){
                st.close();
            }
        }

        public PreparedStatement getPreparedStatement(){
            return st;
        }

        public void parameterChanged(int parameterIndex,Object value){
            parameters.put(parameterIndex,value);
            updateSql();
        }

        public void parametersCleared(){
            parameters.clear();
            updateSql();
        }

        /**
         * Builds a positional list, filling index gaps with <UNSET>; i++ advances even when the
         * test fails. With keys visited in ascending order, {1:"a",3:null} gives: key 1, test 1<1
         * fails, i=2, add a; key 3, test 2<3 adds <UNSET>, test 3<3 fails, i=4, add <NULL>, so
         * [a,<UNSET>,<NULL>].
         */
        private void updateSql(){
            List<String>parameterList=new ArrayList<>(parameters.size());
            int i=1;
            for(Map.Entry<Integer,Object>e:parameters.entrySet()){
                int parameterIndex=e.getKey();
                Object value=e.getValue();

                assert parameterIndex>0;
                while(i++<parameterIndex){
                    parameterList.add("<UNSET>");
                }
                parameterList.add(value==null?"<NULL>":value.toString());
            }
            // Always rebuilds from the untouched raw text, so repeated changes do not stack
            // suffixes.
            super.sql=sql+" ["+StringUtil.listC(",",",","",parameterList)+"]";
        }
    }

    private class PreparedExecute extends PreparedCmd{
        protected PreparedExecute(String comment,String sql,Binder binder)throws SQLException{
            super(comment,sql,binder);
        }

        protected void executeImpl()throws SQLException{
            st.execute();
        }
    }

    private class PreparedQuery extends PreparedCmd{
        protected ResultSet dryRunResults;
        protected ResultsConsumer resultsConsumer;

        protected PreparedQuery(String comment,
                                String sql,
                                Binder binder,
                                ResultSet dryRunResults,
                                ResultsConsumer resultsConsumer)
                throws SQLException{
            super(comment,sql,binder);
            this.dryRunResults=dryRunResults;
            this.resultsConsumer=resultsConsumer;
        }

        protected void executeImpl()throws SQLException{
            // The result set is closed after the consumer returns, even when it throws.
            try(ResultSet resultSet=st.executeQuery()){
                resultsConsumer.consumeResults(resultSet);
            }
        }

        protected void executeDryRun()throws SQLException{
            if(dryRunResults!=null){
                this.resultsConsumer.consumeResults(dryRunResults);
            }
        }
    }

    private class PreparedUpdate extends PreparedCmd{
        protected PreparedUpdate(String comment,String sql,Binder binder)throws SQLException{
            super(comment,sql,binder);
        }

        protected void executeImpl()throws SQLException{
            int rows=st.executeUpdate();
            log.info(rows+" rows updated");
        }
    }

    private Log log;
    private Connection connection;
    private boolean dryRun;
    /**
     * Commands in the order they were added; execute runs them in this order.
     */
    private List<Cmd>cmds=new ArrayList<>();

    /**
     * A null log falls back to Log.makeLog(); the connection is used only when dryRun is false.
     */
    public Sql(Log log,Connection connection,boolean dryRun){
        this.log=log==null?Log.makeLog():log;
        this.connection=connection;
        this.dryRun=dryRun;
    }

    /**
     * Dry-run instance with no connection, for printing or collecting SQL without a database.
     */
    public Sql(Log log){
        this(log,null,true);
    }

    public boolean isDryRun(){
        return(dryRun);
    }

    public void addExecute(String sql){
        addExecute(null,sql);
    }

    public void addExecute(String comment,String sql){
        cmds.add(new Execute(comment,sql));
    }

    public void addQuery(String sql,ResultsConsumer resultsConsumer){
        addQuery(null,sql,null,resultsConsumer);
    }

    public void addQuery(String sql,ResultSet dryRunResults,ResultsConsumer resultsConsumer){
        addQuery(null,sql,dryRunResults,resultsConsumer);
    }

    public void addQuery(String comment,String sql,ResultSet dryRunResults,ResultsConsumer resultsConsumer){
        cmds.add(new Query(comment,sql,dryRunResults,resultsConsumer));
    }

    public void addUpdate(String sql){
        addUpdate(null,sql);
    }

    public void addUpdate(String comment,String sql){
        cmds.add(new Update(comment,sql));
    }

    public PreparedStatement addPreparedExecute(String sql)throws SQLException{
        return addPreparedExecute(null,sql);
    }

    /**
     * The caller binds parameters on the returned statement before execute(); in dry run each set
     * also updates the logged SQL.
     */
    public PreparedStatement addPreparedExecute(String comment,String sql)throws SQLException{
        PreparedExecute cmd=new PreparedExecute(comment,sql,null);
        cmds.add(cmd);
        return cmd.getPreparedStatement();
    }

    public void addBindingExecute(String sql,Binder binder)throws SQLException{
        addBindingExecute(null,sql,binder);
    }

    public void addBindingExecute(String comment,String sql,Binder binder)throws SQLException{
        cmds.add(new PreparedExecute(comment,sql,binder));
    }

    public PreparedStatement addPreparedQuery(String sql,ResultsConsumer resultsConsumer)throws SQLException{
        return addPreparedQuery(null,sql,null,resultsConsumer);
    }

    public PreparedStatement addPreparedQuery(String comment,String sql,ResultsConsumer resultsConsumer)throws SQLException{
        return addPreparedQuery(comment,sql,null,resultsConsumer);
    }

    public PreparedStatement addPreparedQuery(String sql,ResultSet dryRunResultSet,ResultsConsumer resultsConsumer)throws SQLException{
        return addPreparedQuery(null,sql,dryRunResultSet,resultsConsumer);
    }

    public PreparedStatement addPreparedQuery(String comment,String sql,ResultSet dryRunResultSet,ResultsConsumer resultsConsumer)throws SQLException{
        // No binder is passed, so on a real run the query runs once with whatever the caller
        // bound.
        PreparedCmd cmd=new PreparedQuery(comment,sql,null,dryRunResultSet,resultsConsumer);
        cmds.add(cmd);
        return cmd.getPreparedStatement();
    }

    public void addBindingQuery(String sql,Binder binder,ResultsConsumer resultsConsumer)throws SQLException{
        addBindingQuery(null,sql,binder,null,resultsConsumer);
    }

    public void addBindingQuery(String comment,String sql,Binder binder,ResultsConsumer resultsConsumer)throws SQLException{
        addBindingQuery(comment,sql,binder,null,resultsConsumer);
    }

    public void addBindingQuery(String sql,Binder binder,ResultSet dryRunResultSet,ResultsConsumer resultsConsumer)throws SQLException{
        addBindingQuery(null,sql,binder,dryRunResultSet,resultsConsumer);
    }

    /**
     * The binder makes the query run once per binding round, calling resultsConsumer for each
     * round's result set.
     */
    public void addBindingQuery(String comment,String sql,Binder binder,ResultSet dryRunResultSet,ResultsConsumer resultsConsumer)throws SQLException{
        cmds.add(new PreparedQuery(comment,sql,binder,dryRunResultSet,resultsConsumer));
    }

    public PreparedStatement addPreparedUpdate(String sql)throws SQLException{
        return addPreparedUpdate(null,sql);
    }

    public PreparedStatement addPreparedUpdate(String comment,String sql)throws SQLException{
        PreparedCmd cmd=new PreparedUpdate(comment,sql,null);
        cmds.add(cmd);
        return cmd.getPreparedStatement();
    }

    public void addBindingUpdate(String sql,Binder binder)throws SQLException{
        addBindingUpdate(null,sql,binder);
    }

    public void addBindingUpdate(String comment,String sql,Binder binder)throws SQLException{
        cmds.add(new PreparedUpdate(comment,sql,binder));
    }

    /**
     * Logs the SQL, a header of column names, then one line per row, with each value followed by
     * "|"; in dry run no rows are logged.
     */
    public void addDebugDump(String sql){
        addQuery(sql,
                new ResultsConsumer(){
                    public void consumeResults(ResultSet rs)throws SQLException{
                        log.info("DEBUG QUERY: %s",sql);
                        ResultSetMetaData md=rs.getMetaData();
                        StringBuilder row=new StringBuilder();
                        for(int i=1;i<=md.getColumnCount();++i){
                            row.append(md.getColumnName(i));
                            row.append("|");
                        }
                        log.info(row.toString());
                        while(rs.next()){
                            row.setLength(0);
                            for(int i=1;i<=md.getColumnCount();++i){
                                row.append(rs.getObject(i));
                                row.append("|");
                            }
                            log.info(row.toString());
                        }
                    }
                });
    }

    /**
     * If a command throws, later commands do not run and the queue is not cleared, so another
     * execute() starts again from the first command, including those already run.
     */
    public void execute()throws SQLException{
        for(Cmd cmd:cmds){
            cmd.execute();
        }
        cmds.clear();
    }

    /**
     * Returns each command's current text without running anything; prepared commands show
     * parameters only if parameter callbacks have occurred.
     */
    public List<String>collectSql(){
        List<String>sql=new ArrayList<>();
        for(Cmd cmd:cmds){
            sql.add(cmd.sql);
        }
        cmds.clear();
        return sql;
    }

    /**
     * Running a dry-run queue only logs it; SQLException is rethrown as an unchecked Error.
     */
    public void print(){
        assert dryRun;
        try{
            execute();
        }catch(SQLException e){
            throw new Error(e);
        }
    }
}
