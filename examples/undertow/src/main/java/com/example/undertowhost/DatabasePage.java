package com.example.undertowhost;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.vertx.core.Future;
import io.vertx.pgclient.PgBuilder;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.Row;
import io.vertx.sqlclient.Tuple;

import java.util.Deque;

/**
 * /db/orders?item=tea: records an order of the item in PostgreSQL and lists the last three orders
 * of it, through the Vert.x SQL client (vertx-pg-client), answered from a worker thread. The server
 * is named by the system properties pg.host (default 127.0.0.1), pg.port (5432), pg.database
 * (test) and pg.user (postgres); the table, vertx_host_orders, is made on the first request.
 */
public class DatabasePage implements HttpHandler {

    private static Pool pool;

    public void handleRequest(HttpServerExchange exchange) throws Exception {
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }
        Deque<String> items = exchange.getQueryParameters().get("item");
        String item = items == null ? "tea" : items.getFirst();
        Pool pool = pool();
        await(pool.preparedQuery("INSERT INTO vertx_host_orders (item, quantity) VALUES ($1, $2)").execute(Tuple.of(item, 1)));
        StringBuilder body = new StringBuilder();
        for (Row row : await(pool.preparedQuery("SELECT id, item FROM vertx_host_orders WHERE item = $1 AND quantity > 0"
                + " ORDER BY id DESC LIMIT 3").execute(Tuple.of(item)))) {
            body.append("order ").append(row.getInteger("id")).append(' ').append(row.getString("item")).append('\n');
        }
        new UndertowHostApplication.Page(200, "text/plain", body.toString()).handleRequest(exchange);
    }

    private static synchronized Pool pool() throws Exception {
        if (pool == null) {
            pool = PgBuilder.pool().connectingTo(new PgConnectOptions()
                    .setHost(System.getProperty("pg.host", "127.0.0.1"))
                    .setPort(Integer.getInteger("pg.port", 5432))
                    .setDatabase(System.getProperty("pg.database", "test"))
                    .setUser(System.getProperty("pg.user", "postgres"))).build();
            await(pool.query("CREATE TABLE IF NOT EXISTS vertx_host_orders (id serial PRIMARY KEY, item text NOT NULL,"
                    + " quantity int NOT NULL)").execute());
        }
        return pool;
    }

    private static <T> T await(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get();
    }
}
