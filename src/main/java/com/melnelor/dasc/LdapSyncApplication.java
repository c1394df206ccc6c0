/*
 * Boots the Spring application; every bean and the REST API come up from this one class.
 */
package com.melnelor.dasc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the LDAP sync service.
 */
@SpringBootApplication
public class LdapSyncApplication {

    /**
     * SpringApplication.run returns once the context has started and leaves the embedded server
     * running.
     */
    public static void main(String[] args) {
        SpringApplication.run(LdapSyncApplication.class, args);
    }
}
