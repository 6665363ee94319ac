package coldfusion.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's query: column names and rows that subclasses add.
 */
public class QueryTable {

	protected QueryTableMetaData meta;
	protected int col_count;
	protected String[] col_names;
	protected int row_count;
	private final List<Object[]> rows = new ArrayList<>();

	public void addRow(Object[] row) {
		rows.add(row);
		row_count = rows.size();
	}

	public String[] getColumnNames() {
		return col_names;
	}

	public List<Object[]> getRows() {
		return rows;
	}
}
