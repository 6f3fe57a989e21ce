package com.valvania.peekpics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Test-only: sends the app's https requests for chosen hosts to servers on this machine, over plain
 * http, without changes to the app. A URL stream handler factory can be set once per JVM; the host
 * map lives in the system properties, so a copy of this class loaded by another test sandbox routes
 * alike. Hosts not routed keep the platform's https handler.
 */
final class Routes {
	private static final String KEY = "peekpics.route.";

	static void route(String host, int port) throws IOException {
		install();
		System.setProperty(KEY + host, String.valueOf(port));
	}

	static void clear(String... hosts) {
		for (String host : hosts) System.clearProperty(KEY + host);
	}

	private static synchronized void install() throws IOException {
		if (System.getProperty(KEY + "installed") != null) return;
		// Made before the factory is set: URLs resolved against it keep the platform's handler.
		final URL platform = new URL("https://localhost/");
		URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
			@Override
			public URLStreamHandler createURLStreamHandler(String protocol) {
				return !"https".equals(protocol) ? null : new URLStreamHandler() {
					@Override
					protected URLConnection openConnection(URL u) throws IOException {
						return openConnection(u, null);
					}

					@Override
					protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
						String port = System.getProperty(KEY + u.getHost());
						URL target = port == null ? new URL(platform, u.toExternalForm())
								: new URL("http", "127.0.0.1", Integer.parseInt(port), u.getFile());
						return proxy == null ? target.openConnection() : target.openConnection(proxy);
					}

					@Override
					protected InetAddress getHostAddress(URL u) {
						return null; // no name look-ups for equals/hashCode
					}
				};
			}
		});
		System.setProperty(KEY + "installed", "true");
	}
}
