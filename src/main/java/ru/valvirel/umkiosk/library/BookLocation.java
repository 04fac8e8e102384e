package ru.valvirel.umkiosk.library;

/**
 * Immutable description of a storage location: a display label, a subdirectory name and the
 * folder that holds its cover.
 */
public class BookLocation {

    private final String label, subdir, coverDir;

    public BookLocation(String label, String subdir, String coverDir){
        this.label = label;
        this.subdir = subdir;
        this.coverDir = coverDir;
    }

    public String getSubdir() {
        return subdir;
    }

    public String getLabel(){
        return label;
    }

    public String getCoverDir(){
        return coverDir;
    }

}
