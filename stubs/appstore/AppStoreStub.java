// Stand-in for the app store that UpdateChecker asks for the newest version: a small HTTP server
// on the loopback address, at the port the caller gives, that answers every GET with the version
// code it was started with.
package appstore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class AppStoreStub
{
	private final HttpServer server;

	private AppStoreStub(HttpServer server)
	{
		this.server = server;
	}

	public static AppStoreStub start(int port, final int versionCode) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					if (!"GET".equals(exchange.getRequestMethod()))
					{
						exchange.sendResponseHeaders(405, -1);
						return;
					}
					byte[] body = (versionCode + "\n").getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "text/plain");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				finally
				{
					exchange.close();
				}
			}
		});
		server.start();
		return new AppStoreStub(server);
	}

	public void stop()
	{
		this.server.stop(0);
	}

}
