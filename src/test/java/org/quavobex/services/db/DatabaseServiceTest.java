/*
 * Runs against a live PostgreSQL. The org.quavobex.testdb tables are created once per class, and
 * before each test qb_author is emptied and refilled with Ann (1) and Bob (2), so each test starts
 * from the names "Ann,Bob". Helpers read one value through the processor form of execute. Each
 * test checks one operation by its effect on that data: queries, plain statements, inserts,
 * transactions, constraints, drop and create, and SQL read from a file.
 */
package org.quavobex.services.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quavobex.db.QueryResult;
import org.quavobex.injection.Injector;
import org.quavobex.services.Logger;
import org.quavobex.testdb.Author;
import org.quavobex.testdb.Book;

/**
 * The data layer against the local PostgreSQL, through the DatabaseService that the injector builds.
 */
public class DatabaseServiceTest {
	/**
	 * Shared by every test and set once in createTables.
	 */
	private static DatabaseService db;

	@BeforeClass
	public static void createTables() {
		Injector.init();
		db = Injector.get(DatabaseService.class);
		db.createDatabase("org.quavobex.testdb");
	}

	@Before
	public void addAuthors() {
		// The cascading foreign key also clears books that point at a deleted author.
		db.execute("delete from qb_author");
		db.insertList(Arrays.asList(new Author(1, "Ann"), new Author(2, "Bob")));
	}

	private static Object firstValue(String sql) {
		// Returns the first column of the first row, so the SQL must give at least one row, as an
		// aggregate always does.
		return db.execute(sql, r -> r.getRows().get(0).values().iterator().next());
	}

	private static String names() {
		// Joins the names in id order, for example "Ann,Bob" after setup. On an empty table
		// string_agg yields null, so the table must not be empty here.
		return firstValue("select string_agg(name, ',' order by id) from qb_author").toString();
	}

	@Test
	public void loggerPrintsEachSqlAndStackTraces() {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Both streams write to one buffer, so the SQL echo and the stack trace can be checked in
		// order. finally restores the streams even if a call throws.
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			db.execute("select 1");
			Injector.get(Logger.class).e(new IllegalStateException("broken"));
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		String n = System.lineSeparator();
		// The expected output is the SQL on its own line, then the exception line, then a stack
		// frame that starts with a tab.
		assertTrue(printed.toString().startsWith("select 1" + n + "java.lang.IllegalStateException: broken" + n + "\tat "));
	}

	@Test
	public void queryRowsReachTheProcessor() {
		// The trailing 1 binds to the ?, so only Bob (id 2) passes id > 1.
		List<Map<String, Object>> rows = db.execute("select id, name from qb_author where id > ? order by id", QueryResult::getRows, 1);
		assertEquals("[{id=2, name=Bob}]", rows.toString());
	}

	@Test
	public void statementAnswersWhetherItGaveRows() {
		// A select's first result is a result set, so this gives true. The update's first result
		// is a count, so it gives false.
		assertTrue(db.execute("select * from qb_author"));
		assertFalse(db.execute("update qb_author set name = ? where id = ?", "Ada", 1));
		assertEquals("Ada,Bob", names());
	}

	@Test
	public void queryMapsRowsToObjects() {
		// The 2 binds to id. The fields are filled from the columns named by their @Column labels.
		List<Author> authors = db.execute("select * from qb_author where id = ?", Author.class, 2);
		assertEquals(1, authors.size());
		assertEquals(Integer.valueOf(2), authors.get(0).id);
		assertEquals("Bob", authors.get(0).name);
	}

	@Test
	public void insertAddsOneRow() {
		db.insert(new Author(3, "Cy"));
		assertEquals("Ann,Bob,Cy", names());
	}

	@Test
	public void transactionCommitsItsStatementsTogether() {
		// All three statements share one connection, so the select sees the insert and delete
		// before they commit: Ann and Bob, plus Cy, minus Ann, gives 2 rows.
		int seen = db.executeTransaction(s -> {
			s.execute("insert into qb_author(id, name) values (?, ?)", 3, "Cy");
			s.execute("delete from qb_author where id = ?", 1);
			return s.execute("select * from qb_author", Author.class).size();
		});
		assertEquals(2, seen);
		assertEquals("Bob,Cy", names());
	}

	@Test
	public void failedTransactionRollsBackEveryStatement() {
		assertThrows(RuntimeException.class, () -> db.executeTransaction(s -> {
			s.execute("delete from qb_author where id = ?", 1);
			// "Bob" breaks the unique name, so the insert fails and the earlier delete of Ann is
			// undone as well.
			return s.execute("insert into qb_author(id, name) values (?, ?)", 3, "Bob");
		}));
		assertEquals("Ann,Bob", names());
	}

	@Test
	public void tablesEnforceTheirConstraintsAndDrop() {
		db.insert(new Book(1, 1));
		// Author 9 does not exist, so the foreign key refuses this book.
		assertThrows(RuntimeException.class, () -> db.insert(new Book(2, 9)));
		// A second "Ann" breaks @Unique, and the next line's null name breaks @NotNull.
		assertThrows(RuntimeException.class, () -> db.insert(new Author(3, "Ann")));
		assertThrows(RuntimeException.class, () -> db.insert(new Author(4, null)));
		// mentor is also a foreign key to qb_author, so the value 9 is refused.
		assertThrows(RuntimeException.class, () -> db.execute("update qb_author set mentor = 9 where id = 1"));
		// The foreign key cascades deletes by default.
		db.execute("delete from qb_author where id = 1");
		// count(*) comes back as a Long, hence 0L.
		assertEquals(0L, firstValue("select count(*) from qb_book"));
		db.dropTable(Book.class);
		// to_regclass gives null once the table is gone.
		assertNull(firstValue("select to_regclass('qb_book')"));
		db.createTable(Book.class);
		assertNotNull(firstValue("select to_regclass('qb_book')"));
	}

	@Test
	public void createDatabaseRecreatesEveryTable() {
		db.createDatabase("org.quavobex.testdb");
		// Recreating the tables removes the two authors added before this test.
		assertEquals(0L, firstValue("select count(*) from qb_author"));
	}

	@Test
	public void getSqlQuotesAliasesAndKeepsTheWholeQuery() throws IOException {
		Path file = Paths.get("/db/qb_authors.sql");
		Files.createDirectories(file.getParent());
		Files.write(file, "select a_from.ID, concat(Name, ', ', ID), (select count(*) from qb_book) from qb_author a_from where id in (select min(id) from qb_author)".getBytes(StandardCharsets.UTF_8));
		try {
			// The expected map keys each column by its own text with the case kept, for example
			// a_from.ID=1 and concat(Name, ', ', ID)=Ann, 1. The subqueries still run: min(id)
			// picks Ann, and qb_book is empty.
			assertEquals("[{a_from.ID=1, concat(Name, ', ', ID)=Ann, 1, (select count(*) from qb_book)=0}]", db.execute(db.getSql("qb_authors"), QueryResult::getRows).toString());
		} finally {
			// The file is removed whether or not the assertion passes.
			Files.delete(file);
		}
	}
}
