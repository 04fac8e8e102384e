package ru.valvirel.umkiosk.library;

/**
 * Immutable description of a storage location: a subdirectory name, a folder name and a display
 * label.
 */
public class BookLocation {

    private final String subdir, folderName, label;

    public BookLocation(String subdir, String folderName, String label){
        this.subdir = subdir;
        this.folderName = folderName;
        this.label = label;
    }

    public String getSubdir() {
        return folderName;
    }

    public String getFolderName(){
        return subdir;
    }

    public String getLabel(){
        return label;
    }

}
