package com.melnelor.bdf.common.jdbc;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the framework's JDBC executer, on plain JDBC: one connection per call, closed after
 * it. Values are bound as parameters, except a value written "@sql(expr)", which goes into the
 * statement as that SQL expression. Each batch is one transaction, all or nothing.
 */
public class JdbcExecuter {

    private static final String SQL_PREFIX = "@sql(";

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static <T> T execute(String driver, String url, String user, String password, Work<T> work) {
        try {
            Class.forName(driver);
            try (Connection connection = DriverManager.getConnection(url, user, password)) {
                return work.run(connection);
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new BusinessException("{0}", e.getMessage());
        }
    }

    /**
     * Every row of the table with those columns; keys are the lower-cased column names, values as
     * text.
     */
    public static List<FieldMap> simpleQuery(String driver, String url, String user, String password, String table, String[] columns) {
        return execute(driver, url, user, password, connection -> {
            List<FieldMap> rows = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement("SELECT " + String.join(", ", columns) + " FROM " + table);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    FieldMap row = new FieldMap();
                    for (int i = 0; i < columns.length; i++) {
                        row.put(columns[i].toLowerCase(), resultSet.getString(i + 1));
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    public static void batchAdd(String driver, String url, String user, String password, String table, String[] columns, List<FieldMap> records) {
        batch(driver, url, user, password, records, record -> {
            StringBuilder values = new StringBuilder();
            List<String> params = new ArrayList<>();
            for (String column : columns) {
                values.append(values.length() == 0 ? "" : ", ").append(expression(record.get(column), params));
            }
            return new Statement("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + values + ")", params);
        });
    }

    /**
     * SETs the modify columns WHERE the match columns equal the record's values.
     */
    public static void batchModify(String driver, String url, String user, String password, String table, String[] modifyColumns, String[] matchColumns, List<FieldMap> records) {
        batch(driver, url, user, password, records, record -> {
            StringBuilder sets = new StringBuilder();
            List<String> params = new ArrayList<>();
            for (String column : modifyColumns) {
                sets.append(sets.length() == 0 ? "" : ", ").append(column).append(" = ").append(expression(record.get(column), params));
            }
            return new Statement("UPDATE " + table + " SET " + sets + where(matchColumns, record, params), params);
        });
    }

    public static void batchDelete(String driver, String url, String user, String password, String table, String[] matchColumns, List<FieldMap> records) {
        batch(driver, url, user, password, records, record -> {
            List<String> params = new ArrayList<>();
            return new Statement("DELETE FROM " + table + where(matchColumns, record, params), params);
        });
    }

    /**
     * Those of the given columns that the table declares NOT NULL with no default and not
     * generated, lower-cased.
     */
    public static String[] checkRequiredColumns(String driver, String url, String user, String password, String table, String[] columns) {
        return execute(driver, url, user, password, connection -> {
            DatabaseMetaData metaData = connection.getMetaData();
            String tableName = metaData.storesUpperCaseIdentifiers() ? table.toUpperCase()
                    : metaData.storesLowerCaseIdentifiers() ? table.toLowerCase() : table;
            List<String> wanted = new ArrayList<>();
            for (String column : columns) {
                wanted.add(column.toLowerCase());
            }
            List<String> required = new ArrayList<>();
            try (ResultSet resultSet = metaData.getColumns(null, null, tableName, null)) {
                while (resultSet.next()) {
                    String name = resultSet.getString("COLUMN_NAME").toLowerCase();
                    if (wanted.contains(name) && !required.contains(name)
                            && resultSet.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls
                            && resultSet.getString("COLUMN_DEF") == null
                            && !"YES".equals(resultSet.getString("IS_AUTOINCREMENT"))
                            && !"YES".equals(resultSet.getString("IS_GENERATEDCOLUMN"))) {
                        required.add(name);
                    }
                }
            }
            return required.toArray(new String[0]);
        });
    }

    private static class Statement {
        final String sql;
        final List<String> params;

        Statement(String sql, List<String> params) {
            this.sql = sql;
            this.params = params;
        }
    }

    private interface StatementBuilder {
        Statement build(FieldMap record);
    }

    private static void batch(String driver, String url, String user, String password, List<FieldMap> records, StatementBuilder builder) {
        if (records.isEmpty()) {
            return;
        }
        execute(driver, url, user, password, connection -> {
            connection.setAutoCommit(false);
            try {
                for (FieldMap record : records) {
                    Statement statement = builder.build(record);
                    try (PreparedStatement prepared = connection.prepareStatement(statement.sql)) {
                        for (int i = 0; i < statement.params.size(); i++) {
                            prepared.setString(i + 1, statement.params.get(i));
                        }
                        prepared.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) {
                connection.rollback();
                throw e;
            }
            return null;
        });
    }

    /**
     * "?" with the value added to the parameters, or the SQL expression of an "@sql(expr)" value.
     */
    private static String expression(String value, List<String> params) {
        if (value != null && value.startsWith(SQL_PREFIX) && value.endsWith(")")) {
            return value.substring(SQL_PREFIX.length(), value.length() - 1);
        }
        params.add(value);
        return "?";
    }

    private static String where(String[] matchColumns, FieldMap record, List<String> params) {
        StringBuilder where = new StringBuilder();
        for (String column : matchColumns) {
            where.append(where.length() == 0 ? " WHERE " : " AND ").append(column).append(" = ?");
            params.add(record.get(column));
        }
        return where.toString();
    }
}
