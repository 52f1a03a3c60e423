/*
 * Example endpoints over the items table. Each method is registered under its @Controller path and
 * takes the request body as its first parameter. It uses the injected DatabaseService to make the
 * tables, insert an item or list the items.
 */
package org.quavobex.example;

import java.util.List;

import org.quavobex.injection.Controller;
import org.quavobex.injection.Injected;
import org.quavobex.services.db.DatabaseService;
import org.quavobex.servlet.ApiRequest;

/**
 * Example controller: makes the tables, adds an item from the JSON body and lists the items.
 */
public class ItemController {

    @Injected
    private DatabaseService db;

    @Controller("/tables")
    public String createTables(Object body, ApiRequest request) {
        // Recreates every table class found in the example package, which here is Item's table.
        db.createDatabase("org.quavobex.example");
        return "tables created";
    }

    @Controller("/items/add")
    public Item add(Item item, ApiRequest request) {
        db.insert(item);
        return item;
    }

    @Controller("/items")
    public List<Item> list(Object body, ApiRequest request) {
        // Each row is mapped back to an Item through the @Column labels on Item's fields.
        return db.execute("select * from items order by id", Item.class);
    }
}
