/*
 * Describes one issue folder of a storage location. The constructor builds its path once from the
 * files directory, the location's subdirectory, the collection and the issue id, and every file
 * path getter appends a fixed name to that path. Equality and hashing both go through the path.
 * Position is the one field that can change after construction.
 */
package ru.valvirel.umkiosk.library;

import java.io.File;

/**
 * Identifies one issue folder on disk. Equality uses the built path only, so label, search key
 * and position never affect it.
 */
public class BookFolder {

    private final BookLocation location;
    private final String label, collection, issueId, searchKey, path;
    private int position = 0;

    public BookFolder(BookLocation location, String filesDir, String label, String collection, String issueId, String searchKey){
        this.location = location;
        this.label = label;
        this.collection = collection;
        this.issueId = issueId;
        // Lowercased with the default locale; a null key stays null.
        this.searchKey = (searchKey != null ? searchKey.toLowerCase() : searchKey);
        // For filesDir "/data", subdir "shop", collection "mag" and issueId "7", the path is
        // "/data/shop/mag/7"; a null location throws here.
        this.path = new File(new File(new File(filesDir, location.getSubdir()), collection), issueId).getPath();
    }

    public BookLocation getLocation(){
        return location;
    }

    public void setPosition(int position){
        this.position = position;
    }

    /**
     * A null argument throws, since the other folder's path is read directly.
     */
    public boolean sameFolder(BookFolder folder){
        return path.equals(folder.path);
    }

    public String getLabel(){
        return label;
    }

    public String getIssueId(){
        return issueId;
    }

    public String getSearchKey(){
        return searchKey;
    }

    public String getPath(){
        return path;
    }

    @Override
    public boolean equals(Object o){
        if (this == o)
            return true;
        if (o instanceof BookFolder)
            return sameFolder((BookFolder) o);
        return false;
    }

    @Override
    public int hashCode(){
        // Matches equals, so folders with the same path hash alike in sets and maps.
        return path.hashCode();
    }

    public int getPosition(){
        return position;
    }

    public File getFile(){
        return new File(path);
    }

    public String getInfoPath(){
        return path + "/info";
    }

    public String getInfoZipPath(){
        return path + "/info.zip";
    }

    public String getInfoZipTempPath(){
        return path + "/_info.zip";
    }

    public String getCoverPath(){
        return path + "/smallCover.jpg";
    }

    public String getCoverTempPath(){
        return path + "/_smallCover.jpg";
    }

    public String getIssueLinkPath(){
        return path + "/issue.lnk";
    }

    public String getPreviewPath(){
        return path + "/info/preview";
    }

    public String getDescriptionPath(){
        return path + "/info/description.html";
    }

    public String getCollection(){
        return collection;
    }

}
