/*
 * Test table with a unique, non-null name and a mentor column that refers back to qb_author. The
 * no-arg constructor lets ReflectProcessor build rows.
 */
package org.quavobex.testdb;

import org.quavobex.db.Column;
import org.quavobex.db.FK;
import org.quavobex.db.Id;
import org.quavobex.db.NotNull;
import org.quavobex.db.Table;
import org.quavobex.db.Unique;

@Table("qb_author")
public class Author {
	@Id
	@Column("id")
	public Integer id;
	@Unique
	@NotNull
	@Column("name")
	public String name;
	@FK(Author.class)
	@Column("mentor")
	public Integer mentor;

	public Author() {
	}

	public Author(Integer id, String name) {
		this.id = id;
		this.name = name;
	}
}
