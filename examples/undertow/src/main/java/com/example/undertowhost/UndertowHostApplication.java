package com.example.undertowhost;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.PathHandler;
import io.undertow.server.handlers.resource.ClassPathResourceManager;
import io.undertow.util.Headers;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A small Undertow server for the agent's HTTP entry points (the port is the first argument, else the
 * system property "port", else 8080; 0 takes a free one):
 * /                    the home page
 * /shop/...            pages, answered from a worker thread
 * /static/site.css     a static file
 * /fail                answers 500
 * /checkout/pay        shows the error page /error.html, the way a servlet forwards to one
 * Each page is logged through Log4j 2 with the request GUID that the agent puts into its MDC
 * (src/main/resources/log4j2.xml). The exit calls' pages are routed in addRoutes. Handlers are classes, not lambdas: the agent
 * instruments classes that implement HttpHandler, and the JVM's lambda classes are left alone.
 */
public class UndertowHostApplication {

    private static final Logger LOG = LogManager.getLogger(UndertowHostApplication.class);

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));
        Undertow server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(addRoutes(Handlers.path()))
                .build();
        server.start();
        InetSocketAddress address = (InetSocketAddress) server.getListenerInfo().get(0).getAddress();
        System.out.println("Undertow host application listening on port " + address.getPort());
    }

    static PathHandler addRoutes(PathHandler routes) {
        routes.addExactPath("/", new Page(200, "text/html", "<html><body>Home</body></html>"))
                .addPrefixPath("/shop", new ShopPage())
                .addPrefixPath("/static", Handlers.resource(new ClassPathResourceManager(
                        UndertowHostApplication.class.getClassLoader(), "static")))
                .addExactPath("/fail", new Page(500, "text/plain", "failed"))
                .addExactPath("/error.html", ERROR_PAGE)
                .addExactPath("/checkout/pay", new Forward("/error.html", ERROR_PAGE));
        routes.addPrefixPath("/openai", new OpenAIPage());
        routes.addPrefixPath("/jersey", new JerseyCallPage());
        routes.addPrefixPath("/db", new DatabasePage());
        routes.addPrefixPath("/quarkus", new QuarkusClientCall());
        return routes;
    }

    static final Page ERROR_PAGE = new Page(200, "text/html", "<html><body>Sorry, something went wrong.</body></html>");

    static class Page implements HttpHandler {
        private final int status;
        private final String contentType;
        private final String body;

        Page(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public void handleRequest(HttpServerExchange exchange) {
            LOG.info("page " + exchange.getRequestURI() + " status " + status);
            exchange.setStatusCode(status);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, contentType);
            exchange.getResponseSender().send(body);
        }
    }

    /**
     * Moves from the I/O thread to a worker thread before answering, as blocking handlers do.
     */
    static class ShopPage implements HttpHandler {
        public void handleRequest(HttpServerExchange exchange) {
            if (exchange.isInIoThread()) {
                exchange.dispatch(this);
                return;
            }
            new Page(200, "text/html", "<html><body>Shop page " + exchange.getRequestURI() + "</body></html>")
                    .handleRequest(exchange);
        }
    }

    /**
     * Hands the exchange to another page under that page's path.
     */
    static class Forward implements HttpHandler {
        private final String path;
        private final HttpHandler target;

        Forward(String path, HttpHandler target) {
            this.path = path;
            this.target = target;
        }

        public void handleRequest(HttpServerExchange exchange) throws Exception {
            exchange.setRequestURI(path);
            exchange.setRequestPath(path);
            exchange.setRelativePath(path);
            target.handleRequest(exchange);
        }
    }
}
