/*
 * Holds the application context in a static field that Spring sets, so static code and tests can
 * fetch beans once a context has been created.
 */
package com.gardelin.pelecanus.common.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the application context that Spring hands it, for code that Spring does not create.
 */
@Component
public class SpringContextHolder implements ApplicationContextAware
{
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        // Each new context overwrites the field, so after several starts in one JVM the latest
        // context is the one returned.
        SpringContextHolder.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext()
    {
        return applicationContext;
    }

    public static Object getBean(String name)
    {
        return applicationContext.getBean(name);
    }
}
