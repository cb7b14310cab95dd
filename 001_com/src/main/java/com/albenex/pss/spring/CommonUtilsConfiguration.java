/*
 * Registers a single JsonSerializer bean, an anonymous implementation with only inherited
 * behaviour, so it can be injected by type.
 */
package com.albenex.pss.spring;

import com.albenex.pss.manager.util.JsonSerializer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CommonUtilsConfiguration {
    @Bean
    JsonSerializer jsonSerializer() {
        return new JsonSerializer() {};
    }
}
