/*
 * Test table whose author column must hold an existing qb_author id. It has only the two-argument
 * constructor.
 */
package org.quavobex.testdb;

import org.quavobex.db.Column;
import org.quavobex.db.FK;
import org.quavobex.db.Id;
import org.quavobex.db.Table;

@Table("qb_book")
public class Book {
	@Id
	@Column("id")
	public Integer id;
	@FK(Author.class)
	@Column("author")
	public Integer author;

	public Book(Integer id, Integer author) {
		this.id = id;
		this.author = author;
	}
}
