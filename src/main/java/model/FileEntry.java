/*
 * Holds one row of the file chooser, with its name, display text, path and two flags for folder
 * and parent entry. compareTo orders rows by name alone.
 */
package model;

/**
 * One row of the file chooser: a folder, a file or the ".." entry, sorted by name.
 */
public class FileEntry implements Comparable<FileEntry> {

    private final String name;
    private final String text;
    private final String path;
    private final boolean directory;
    private final boolean parent;

    public FileEntry(String name, String text, String path, boolean directory, boolean parent) {
        this.name = name;
        this.text = text;
        this.path = path;
        this.directory = directory;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isParent() {
        return parent;
    }

    /**
     * Compares case-insensitively, so "apple" sorts before "Banana". The directory and parent
     * flags are ignored, so a ".." row is not forced to the top.
     */
    @Override
    public int compareTo(FileEntry other) {
        return name.compareToIgnoreCase(other.name);
    }
}
