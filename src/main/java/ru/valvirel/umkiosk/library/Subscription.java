/*
 * Immutable holder of one subscription's store id, title and description, all set once in the
 * constructor and read through getters.
 */
package ru.valvirel.umkiosk.library;

public class Subscription {

    private final String sku, title, description;

    public Subscription(String sku, String title, String description){
        this.sku = sku;
        this.title = title;
        this.description = description;
    }

    public String getSku(){
        return sku;
    }

    public String getTitle(){
        return title;
    }

    public String getDescription(){
        return description;
    }
}
