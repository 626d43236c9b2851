package com.example.jaxrshost;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * A small Jersey server (its JDK HTTP container) with two resources, for the agent's JAX-RS entry
 * points (the port is the first argument, else the system property "port", else 8080; 0 takes a
 * free one):
 * GET  /orders/{id}    an order; takes HttpHeaders and UriInfo
 * POST /orders         places an order
 * GET  /catalog        the catalog
 */
public class JaxRsHostApplication {

    public static void main(String[] args) {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("port", "8080"));
        HttpServer server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"),
                new ResourceConfig(OrderResource.class, CatalogResource.class));
        System.out.println("JAX-RS host application listening on port " + server.getAddress().getPort());
    }

    @Path("/orders")
    public static class OrderResource {

        @GET
        @Path("{id}")
        public String get(@PathParam("id") String id, @Context HttpHeaders headers, @Context UriInfo uriInfo) {
            return "order " + id + " at " + uriInfo.getAbsolutePath().getPath() + "\n";
        }

        @POST
        public String place(String order) {
            return "placed " + order + "\n";
        }
    }

    @Path("/catalog")
    public static class CatalogResource {

        @GET
        public String list() {
            return "books, pens\n";
        }
    }
}
