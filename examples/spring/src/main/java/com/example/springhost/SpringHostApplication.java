package com.example.springhost;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A small Spring Boot application for the agent's Spring interceptors (the port is server.port, 8080 by
 * default). Each interceptor's beans lie beside this class.
 */
@SpringBootApplication
public class SpringHostApplication {

    public static void main(String[] args) {
        SpringApplication.run(SpringHostApplication.class, args);
    }
}
