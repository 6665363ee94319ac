/*
 * Describes the fixed eight-column result table of an FTP directory listing. Each column's label,
 * JDBC type code and type name are stored in parallel arrays indexed 0 to 7. A new column
 * therefore needs an entry in all three arrays and a matching increase of column_count.
 */
package coldfusion.tagext.net.ftp;

import coldfusion.sql.QueryTableMetaData;

public class FtpTagTableMetaData extends QueryTableMetaData {

	FtpTagTableMetaData() {
		super.column_count = 8;
		this.column_label = new String[super.column_count];
		this.column_label[0] = "Name";
		this.column_label[1] = "Path";
		this.column_label[2] = "URL";
		this.column_label[3] = "Length";
		this.column_label[4] = "LastModified";
		this.column_label[5] = "Attributes";
		this.column_label[6] = "IsDirectory";
		this.column_label[7] = "Mode";

		this.column_type = new int[super.column_count];
		this.column_type[0] = java.sql.Types.VARCHAR;
		this.column_type[1] = java.sql.Types.VARCHAR;
		this.column_type[2] = java.sql.Types.VARCHAR;
		this.column_type[3] = java.sql.Types.BIGINT;
		this.column_type[4] = java.sql.Types.DATE;
		this.column_type[5] = java.sql.Types.VARCHAR;
		this.column_type[6] = java.sql.Types.VARCHAR;
		this.column_type[7] = java.sql.Types.VARCHAR;

		this.column_type_names = new String[super.column_count];
		this.column_type_names[0] = "VARCHAR";
		this.column_type_names[1] = "VARCHAR";
		this.column_type_names[2] = "VARCHAR";
		this.column_type_names[3] = "BIGINT";
		this.column_type_names[4] = "DATE";
		this.column_type_names[5] = "VARCHAR";
		this.column_type_names[6] = "VARCHAR";
		this.column_type_names[7] = "VARCHAR";

		// Every column is marked case-insensitive. isCaseSensitive likewise returns false for any
		// index, without checking it against column_count.
		this.column_case = new boolean[super.column_count];
		for (int i = 0; i < super.column_count; i++)
			this.column_case[i] = false;
	}

	public boolean isCaseSensitive(int column) {
		return false;
	}
}
