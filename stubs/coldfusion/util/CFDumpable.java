package coldfusion.util;

/**
 * Stand-in for the host server's dumpable type: an object that gives a label and metadata for a
 * dump.
 */
public interface CFDumpable {

	String getLabel();

	Object getMetadata();
}
