package sigma2.android.model;

/**
 * One database the server offers (/api/dbs); the chooser lists it by its label.
 */
public class Database {

    private String id;
    private String label;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
