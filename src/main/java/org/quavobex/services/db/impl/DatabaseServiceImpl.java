package org.quavobex.services.db.impl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.quavobex.db.Column;
import org.quavobex.db.FK;
import org.quavobex.db.Id;
import org.quavobex.db.NotNull;
import org.quavobex.db.QueryResult;
import org.quavobex.db.ReflectProcessor;
import org.quavobex.db.ResultProcessor;
import org.quavobex.db.StatementExecutor;
import org.quavobex.db.Table;
import org.quavobex.db.TransactionExecutor;
import org.quavobex.db.Unique;
import org.quavobex.injection.Injectable;
import org.quavobex.injection.Injected;
import org.quavobex.services.Logger;
import org.quavobex.services.db.DatabaseService;
import org.reflections.Reflections;

/**
 * Database Service Impl, the implementation of the database service
 *
 */
@Injectable
public class DatabaseServiceImpl implements DatabaseService {

    @Injected
    private Logger log;

    /**
     * Used to avoid multiple creation of the same table
     */
    private Set<Class<?>> createdTables = new HashSet<>();

    /**
     * Executes a statement, thought as a query, on the database, then passes the result set to a processor and returns
     * that processor's output. Assumes that sql contains a {@link PreparedStatement} SQL. If the params are sent,
     * the params must be inserted according to the order in which they are expected in this prepared statement.
     *
     * @param sql       the sql code to execute
     * @param processor a processor to process the result set with
     * @param params    any parameters to replace in sql
     * @return an object created by the processor
     */
    @Override
    public <T> T execute(String sql, ResultProcessor<T> processor, Object... params) {
        InitialContext context = null;
        DataSource ds = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // A new context and lookup happen on every call. Naming failures are rethrown as
            // unchecked exceptions.
            context = new InitialContext();
        } catch (NamingException ex) {
            ex.printStackTrace();
            throw new RuntimeException("NO CONTEXT", ex);
        }
        try {
            ds = (DataSource) context.lookup("java:/comp/env/jdbc/DefaultDB");
        } catch (NamingException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Data source not found!", ex);
        }
        try {
            conn = ds.getConnection();
            // The SQL is logged before preparing, so a statement that fails to prepare still shows
            // in the log.
            log.i(sql);
            stmt = conn.prepareStatement(sql);
            // params is null only when a caller passes an explicit null for the varargs.
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // JDBC parameter indexes start at 1.
                    stmt.setObject(i + 1, params[i]);
                }
            }
            rs = stmt.executeQuery();
            //transform the result set using the given processor
            T result = processor.process(new QueryResult(rs));
            // Each resource is nulled after a successful close, so the finally block does not
            // close it again.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            conn.close();
            conn = null;
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Resources are closed in reverse order of opening. Close failures are ignored so they
            // do not hide the original exception.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
                rs = null;
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
                stmt = null;
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
                conn = null;
            }
        }
    }

    /**
     * Executes an SQL thought as an update on the data base, returning the result of
     * {@link PreparedStatement#execute()}, i.e. whether the first result is a result set.
     * Assumes that sql contains a {@link PreparedStatement} SQL. If the params are sent,
     * the params must be inserted according to the order in which they are expected in this prepared statement.
     *
     * @param sql    sql to execute
     * @param params any parameters to replace in sql
     * @return true if the first result is a result set, false otherwise
     */
    @Override
    public boolean execute(String sql, Object... params) {
        InitialContext context = null;
        DataSource ds = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            context = new InitialContext();
        } catch (NamingException ex) {
            ex.printStackTrace();
            throw new RuntimeException("NO CONTEXT", ex);
        }
        try {
            ds = (DataSource) context.lookup("java:/comp/env/jdbc/DefaultDB");
        } catch (NamingException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Data source not found!", ex);
        }
        try {
            conn = ds.getConnection();
            log.i(sql);
            stmt = conn.prepareStatement(sql);
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    stmt.setObject(i + 1, params[i]);
                }
            }
            // The result is false for DDL, INSERT and UPDATE, which return no result set.
            boolean result = stmt.execute();
            stmt.close();
            stmt = null;
            conn.close();
            conn = null;
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
                stmt = null;
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
                conn = null;
            }
        }
    }

    /**
     * Executes an SQL thought as a query on the data base returning a List of T built from a reflection processor from
     * {@link QueryResult} to T of clazz.
     * Assumes that sql contains a {@link PreparedStatement} SQL. If the params are sent,
     * the params must be inserted according to the order in which they are expected in this prepared statement.
     *
     * @param sql    sql to execute
     * @param clazz  class of processor
     * @param params any parameters to replace in sql
     * @return a List of T built from the query result set using reflection.
     */
    @Override
    public <T> List<T> execute(String sql, Class<T> clazz, Object... params) {
        return execute(sql, new ReflectProcessor<>(clazz), params);
    }

    /**
     * Executes an transaction consisting of a number of sequential SQLs from a txnExecutor, caring about rolling
     * back anything on errors. SQLs are made available through a StatementExecutor.
     *
     * @param executor the statement executor that specifies the transaction statements
     * @return the result T, as returned from the processTransaction method.
     */
    @Override
    public <T> T executeTransaction(TransactionExecutor<T> executor) {
        InitialContext context = null;
        DataSource ds = null;
        Connection conn = null;
        try {
            context = new InitialContext();
        } catch (NamingException ex) {
            ex.printStackTrace();
            throw new RuntimeException("NO CONTEXT", ex);
        }
        try {
            ds = (DataSource) context.lookup("java:/comp/env/jdbc/DefaultDB");
        } catch (NamingException ex) {
            ex.printStackTrace();
            throw new RuntimeException("Data source not found!", ex);
        }
        try {
            conn = ds.getConnection();
            // With autocommit off, every statement run through the StatementExecutor shares one
            // transaction until the commit below.
            conn.setAutoCommit(false);
            T result = executor.processTransaction(new StatementExecutor(conn));
            conn.commit();
            // Autocommit is restored before closing, so the connection is not handed back with
            // autocommit off.
            conn.setAutoCommit(true);
            conn.close();
            conn = null;
            return result;
        } catch (Exception e) {
            if (conn != null) {
                try {
                    // A failed rollback is ignored, so the original exception is the one rethrown.
                    conn.rollback();
                } catch (SQLException ex) {
                }
            }
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // conn is non-null here only on the failure path, since the success path nulls it
            // after closing.
            if (conn != null) {
                try {
                    conn.setAutoCommit(true);
                    conn.close();
                } catch (SQLException e) {
                }
                conn = null;
            }
        }
    }

    /**
     * Creates a table in the database for the class c, who must be all set for this operation.
     * Before doing that, checks if the table has been created before or not. Additionally creates the referenced
     * table as well, if needed.
     *
     * @param c the class that will create the table.
     */
    @Override
    public void createTable(Class<?> c) {
        // createdTables belongs to this instance; dropTable removes a class from it, so a dropped
        // table is created again.
        if (createdTables.contains(c)) {
            return;
        }
        // The class is marked first, so a @FK to its own class does not create it again.
        createdTables.add(c);
        String sql = getCreateTableSql(c);
        // Building the SQL above has already created every other table this one references through
        // @FK. Their CREATE statements therefore run before this one, so each REFERENCES target exists.
        execute(sql);
    }

    /**
     * Gets the create table SQL, using reflection to get the fields from the class, c.
     *
     * @param c the class to get the SQL for
     * @return a String containing the SQL to create a table for the given class.
     */
    private String getCreateTableSql(Class<?> c) {
        StringBuilder sb = new StringBuilder();
        // c must carry @Table, otherwise getAnnotation returns null and this throws.
        String tableName = c.getAnnotation(Table.class).value();
        sb.append(String.format("CREATE TABLE IF NOT EXISTS \"%s\"(\n", tableName));
        for (Field f : c.getDeclaredFields()) {
            if (f.isAnnotationPresent(Column.class)) {
                String columnName = f.getAnnotation(Column.class).value();
                String columnType = getColumnType(f);
                // Quoted names keep their case in postgres, matching the quoted names used by
                // insert.
                sb.append(String.format("   \"%s\" %s", columnName, columnType));
                if (f.isAnnotationPresent(Id.class)) {
                    sb.append(" PRIMARY KEY");
                }
                if (f.isAnnotationPresent(Unique.class)) {
                    sb.append(" UNIQUE");
                }
                if (f.isAnnotationPresent(FK.class)) {
                    sb.append(getForeignKeySql(f));
                }
                if (f.isAnnotationPresent(NotNull.class)) {
                    sb.append(" NOT NULL");
                }
                sb.append(",\n");
            }
        }
        // Only the final comma is removed, and the newline stays, so "...PRIMARY KEY,\n" ends as
        // "...PRIMARY KEY\n);". The class needs at least one @Column field.
        sb.delete(sb.length() - 2, sb.length() - 1);
        sb.append(");");
        return sb.toString();
    }

    /**
     * Gets a foreign key SQL for the given field as well as creating the referenced table.
     *
     * @param f the field to build the foreign key SQL for
     * @return a String containing the SQL for the column's foreign key.
     */
    private String getForeignKeySql(Field f) {
        FK fkAnn = f.getAnnotation(FK.class);
        Class<?> referencedClass = fkAnn.value();
        // The referenced table must exist before the REFERENCES clause is executed. createTable
        // skips classes this instance has already created.
        createTable(referencedClass);
        String referencedTableName = referencedClass.getAnnotation(Table.class).value();
        // The first @Id field in declared order is used, and it must also carry @Column.
        String referencedField = getIdColumnName(referencedClass);
        String onUpdate;
        String onDelete;
        switch (fkAnn.cascadeType()) {
            case CASCADE_BOTH:
                onUpdate = "CASCADE";
                onDelete = "CASCADE";
                break;
            case UPDATE_CASCADE_DELETE_RESTRICT:
                onUpdate = "CASCADE";
                onDelete = "RESTRICT";
                break;
            case UPDATE_RESTRICT_DELETE_CASCADE:
                onUpdate = "RESTRICT";
                onDelete = "CASCADE";
                break;
            // Any other cascade type falls back to RESTRICT for both update and delete.
            default:
                onUpdate = "RESTRICT";
                onDelete = "RESTRICT";
                break;
        }
        // For example: REFERENCES "users"("id") ON UPDATE CASCADE ON DELETE RESTRICT.
        return String.format(" REFERENCES \"%s\"(\"%s\") ON UPDATE %s ON DELETE %s", referencedTableName,
                referencedField, onUpdate, onDelete);
    }

    /**
     * Gets the column name of the field identifier using reflection.
     *
     * @param referencedClass the class to find the field identifier of.
     * @return the column name of the field identifier.
     */
    private String getIdColumnName(Class<?> referencedClass) {
        for (Field f : referencedClass.getDeclaredFields()) {
            if (f.isAnnotationPresent(Id.class)) {
                return f.getAnnotation(Column.class).value();
            }
        }
        return null;
    }

    /**
     * Gets the column type for a field, using a switch, returning TEXT as default
     *
     * @param f the field to get the column type for
     * @return a String containing the column type of the field
     */
    private String getColumnType(Field f) {
        // Primitive types report their keyword as their name, such as "int", so both boxed and
        // primitive forms are listed. Every other type is stored as text.
        switch (f.getType().getName()) {
            case "java.lang.String":
                return "text";
            case "java.lang.Integer":
                return "integer";
            case "int":
                return "integer";
            case "java.lang.Boolean":
                return "boolean";
            case "boolean":
                return "boolean";
            case "java.lang.Long":
                return "bigint";
            case "long":
                return "bigint";
            case "java.lang.Double":
                return "double precision";
            case "double":
                return "double precision";
            case "java.lang.Float":
                return "real";
            case "float":
                return "real";
            default:
                return "text";
        }
    }

    /**
     * Inserts, using reflection, the objects' values in the database for a single row insert.
     *
     * @param o the object to insert in the database
     */
    @Override
    public void insert(Object o) {
        StringBuilder sb = new StringBuilder();
        String tableName = o.getClass().getAnnotation(Table.class).value();
        sb.append(String.format("INSERT INTO \"%s\"(", tableName));
        ArrayList<Object> fieldValues = new ArrayList<>();
        //fill the column names and values
        for (Field f : o.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(Column.class)) {
                String columnName = f.getAnnotation(Column.class).value();
                f.setAccessible(true);
                try {
                    // Names and values are collected in the same loop, so each value stays paired
                    // with its column whatever order getDeclaredFields returns.
                    Object fieldValue = f.get(o);
                    fieldValues.add(fieldValue);
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
                sb.append(String.format("\"%s\", ", columnName));
            }
        }
        // This strips the trailing ", " after the last column name.
        sb.delete(sb.length() - 2, sb.length());
        sb.append(") VALUES(");
        for (int i = 0; i < fieldValues.size(); i++) {
            sb.append("?, ");
        }
        sb.delete(sb.length() - 2, sb.length());
        sb.append(");");
        Object[] params = fieldValues.toArray();
        String sql = sb.toString();
        execute(sql, params);
    }

    /**
     * Inserts, using reflection, the objects' values in the database for a list insert.
     * This is an SQL list insert of the form:
     * INSERT INTO table(col-1, col-2, ..., col-n)
     * VALUES (val-a-1, val-a-2, ... val-a-n),
     * (val-b-1, val-b-2, ... val-b-n),
     * ...
     * (val-k-1, val-k-2, ... val-k-n);
     *
     * @param list the list of objects to insert into the database.
     */
    @Override
    public void insertList(List<?> list) {
        StringBuilder sb = new StringBuilder();
        StringBuilder sbv = new StringBuilder();
        // The table name comes from the first element, so an empty list throws. Every element is
        // treated as belonging to that table.
        String tableName = list.get(0).getClass().getAnnotation(Table.class).value();
        sb.append(String.format("INSERT INTO \"%s\"(", tableName));
        sbv.append("VALUES");
        ArrayList<Object> allFieldValues = new ArrayList<>();
        boolean firstTime = true;
        for (Object o : list) {
            sbv.append("(");
            for (Field f : o.getClass().getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    String columnName = f.getAnnotation(Column.class).value();
                    f.setAccessible(true);
                    try {
                        Object fieldValue = f.get(o);
                        allFieldValues.add(fieldValue);
                        sbv.append("?, ");
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                    // Column names are collected from the first object only. Later objects must be
                    // the same class, so their declared fields line up with these columns.
                    if (firstTime) {
                        sb.append(String.format("\"%s\", ", columnName));
                    }
                }
            }
            firstTime = false;
            sbv.delete(sbv.length() - 2, sbv.length());
            sbv.append("), ");
        }
        sbv.delete(sbv.length() - 2, sbv.length());
        sb.delete(sb.length() - 2, sb.length());
        sb.append(") ");
        sb.append(sbv.toString());
        sb.append(";");
        // Values are flattened row by row. Two objects with three columns give "(?, ?, ?), (?, ?,
        // ?)" and six parameters in that order.
        Object[] params = allFieldValues.toArray();
        String sql = sb.toString();
        execute(sql, params);
    }

    /**
     * Drops a table for class c.
     *
     * @param c the class to drop the table for
     */
    @Override
    public void dropTable(Class<?> c) {
        String tableName = c.getAnnotation(Table.class).value();
        // CASCADE also drops foreign keys in other tables that depend on this one.
        execute(String.format("DROP TABLE IF EXISTS \"%s\" CASCADE;", tableName));
        createdTables.remove(c);
    }

    /**
     * Gets an SQL text from the file /db/fileName.sql. It also adds column aliases with
     * double quotes, thus avoiding postgres' make it lower case rule.
     *
     * @param fileName the filename of the sql to read
     * @return the query to execute
     */
    @Override
    public String getSql(String fileName) {
        try {
            String original =
                    new String(Files.readAllBytes(Paths.get("/db/" + fileName + ".sql")), StandardCharsets.UTF_8);
            // The select list is the text between the first "select" and the first "from" outside
            // parentheses, matched case-insensitively as whole words, split on every comma outside
            // parentheses. "select id, max(a, b) from users" gives id as "id" and max(a, b) as
            // "max(a, b)".
            String[] query = splitOutsideParentheses(original, "(?i)\\bfrom\\b", 2);
            String[] fields = splitOutsideParentheses(query[0].split("(?i)\\bselect\\b", 2)[1], ",", 0);
            // All the text after that "from" is kept as the rest of the query.
            String afterFrom = query[1];
            // Quoting each alias with its own text keeps its case, since postgres lower-cases
            // unquoted identifiers.
            String newFields = Arrays.asList(fields).stream().map(s -> String.format("   %s as \"%s\"", s.trim(),
                    s.trim())).collect(Collectors.joining(",\n"));
            return String.format("select\n%s\nfrom %s", newFields, afterFrom);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits the text on each match of the regex outside parentheses, so a comma or a "from" inside
     * a function call or a subquery stays in its part.
     *
     * @param text  the text to split
     * @param regex the separator
     * @param limit the most parts to return, or 0 for no limit
     * @return the parts of the text
     */
    private static String[] splitOutsideParentheses(String text, String regex, int limit) {
        List<String> parts = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        int start = 0;
        int depth = 0;
        int read = 0;
        while ((limit == 0 || parts.size() < limit - 1) && m.find()) {
            for (; read < m.start(); read++) {
                if (text.charAt(read) == '(') {
                    depth++;
                } else if (text.charAt(read) == ')') {
                    depth--;
                }
            }
            if (depth == 0) {
                parts.add(text.substring(start, m.start()));
                start = m.end();
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * Creates a database using reflection to discover {@link Table} annotated classes. After discovery,
     * it drops the table and recreates it
     *
     * @param scanPaths a list of packages to scan into and detect tables.
     */
    @Override
    public void createDatabase(String... scanPaths) {
        for (String scanPath : scanPaths) {
            Reflections ref = new Reflections(scanPath);
            Set<Class<?>> allTables = ref.getTypesAnnotatedWith(Table.class);
            // All tables in a scan path are dropped before any is created. Otherwise CREATE TABLE
            // IF NOT EXISTS could leave an old table in place. CASCADE in dropTable makes the drop
            // order irrelevant.
            for (Class<?> c : allTables) {
                dropTable(c);
            }
            for (Class<?> c : allTables) {
                createTable(c);
            }
        }
    }
}
