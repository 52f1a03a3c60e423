package org.quavobex;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Test-only naming: outside a container, binds java:/comp/env/jdbc/DefaultDB to the local
 * PostgreSQL, as jetty-env.xml does in Jetty. Named by jndi.properties.
 */
public class TestContextFactory implements InitialContextFactory {
	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		PGSimpleDataSource ds = new PGSimpleDataSource();
		ds.setUrl("jdbc:postgresql://localhost:5432/postgres");
		ds.setUser("postgres");
		return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					if (method.getName().equals("lookup") && "java:/comp/env/jdbc/DefaultDB".equals(args[0].toString())) {
						return ds;
					}
					throw new NameNotFoundException(method.getName());
				});
	}
}
