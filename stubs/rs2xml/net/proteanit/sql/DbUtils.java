/*
 * Stand-in for net.proteanit.sql.DbUtils from the rs2xml library, which no registry here serves.
 * Only resultSetToTableModel, the one member the screens call, is written: it copies the column
 * labels and the rows of a ResultSet into a table model, keeping the values the driver returns.
 */
package net.proteanit.sql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public final class DbUtils {

    private DbUtils() { }

    public static TableModel resultSetToTableModel(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int colunas = meta.getColumnCount();
        Vector<String> nomes = new Vector<>();
        for (int i = 1; i <= colunas; i++) {
            nomes.add(meta.getColumnLabel(i));
        }
        Vector<Vector<Object>> linhas = new Vector<>();
        while (rs.next()) {
            Vector<Object> linha = new Vector<>();
            for (int i = 1; i <= colunas; i++) {
                linha.add(rs.getObject(i));
            }
            linhas.add(linha);
        }
        return new DefaultTableModel(linhas, nomes);
    }
}
