package com.obvetix.edi;

import com.obvetix.edi.erp.standard.service.ShippingLoadService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Syncs the shipping loads of every configured TMS item once and ends; a repeat is the host's cron job.
 */
@SpringBootApplication
public class EdiApplication {

    /**
     * Runs every configured item once and exits; repeats come from outside.
     */
    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(EdiApplication.class, args);
        context.getBean(ShippingLoadService.class).syncShippingLoad();
        // syncShippingLoad returns only after every item finished, so exiting here cannot cut a
        // sync short.
        System.exit(SpringApplication.exit(context));
    }
}
