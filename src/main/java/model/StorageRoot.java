package model;

/**
 * A storage root shown in the file chooser's drawer: its label and absolute path.
 */
public class StorageRoot {

    private final String label;
    private final String path;

    public StorageRoot(String label, String path) {
        this.label = label;
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }
}
