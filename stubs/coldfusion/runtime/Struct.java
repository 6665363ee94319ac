package coldfusion.runtime;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host server's struct: a map that keeps its keys in the order they were put.
 */
public class Struct extends LinkedHashMap<String, Object> {
}
