/*
 * Implements DependencyResolver by handing each type lookup to ApplicationContextHolder.getBean,
 * so code outside Spring injection can fetch Spring beans.
 */
package com.albenex.pss.spring;

import com.albenex.pss.util.DependencyResolver;

import org.springframework.stereotype.Component;

@Component
public class SpringDependencyResolver implements DependencyResolver {

    @Override
    public <T> T getInstanceOf(Class<T> clazz) {
        return ApplicationContextHolder.getBean(clazz);
    }

}
