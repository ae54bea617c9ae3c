// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the value types of data sets; only the long type is called.
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType();

    private DataType() {
    }

    /** The value as a value of the type (a number or its text as a Long). */
    public static Object convertValue(DataType type, Object value) {
        if (value == null || value instanceof Long) {
            return value;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
