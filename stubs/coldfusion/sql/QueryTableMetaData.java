package coldfusion.sql;

/**
 * Stand-in for the host server's query column layout; subclasses fill the arrays.
 */
public class QueryTableMetaData {

	protected int column_count;
	protected String[] column_label;
	protected int[] column_type;
	protected String[] column_type_names;
	protected boolean[] column_case;

	public int getColumnCount() {
		return column_count;
	}

	public String[] getColumnLabels() {
		return column_label;
	}
}
