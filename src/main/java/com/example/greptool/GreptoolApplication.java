/*
 * Starts the Spring Boot web application; component scanning from this package picks up the
 * controller.
 */
package com.example.greptool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GreptoolApplication {

	public static void main(String[] args) {
		SpringApplication.run(GreptoolApplication.class, args);
	}

}
