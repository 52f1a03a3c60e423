package org.quavobex.example;

import org.quavobex.db.Column;
import org.quavobex.db.Id;
import org.quavobex.db.Table;

/**
 * Example table, with ItemController: replace this package with your own tables and controllers.
 */
@Table("items")
public class Item {
    @Id
    @Column("id")
    private Integer id;
    @Column("name")
    private String name;
}
