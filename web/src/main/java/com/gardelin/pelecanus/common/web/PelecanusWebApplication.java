package com.gardelin.pelecanus.common.web;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

/**
 * Scans all of com.gardelin.pelecanus, not just this package, so components in sibling packages get
 * registered.
 */
@ComponentScan(basePackages = {"com.gardelin.pelecanus"})
@SpringBootApplication
public class PelecanusWebApplication
{
    public static void main(String[] args)
    {
        // Args are passed on so command-line property overrides reach Spring.
        SpringApplication.run(PelecanusWebApplication.class, args);
    }
}
