package unnamed;

/**
 * Table helpers of AppSession; AppSession only constructs it.
 */
public class TableUtils {

    public TableUtils() {
        super();
    }
}
