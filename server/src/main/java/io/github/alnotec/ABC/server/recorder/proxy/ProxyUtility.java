/*
 * Lets static code fetch Spring beans by keeping the application context, which Spring hands to
 * this component, in a static field.
 */
package io.github.alnotec.ABC.server.recorder.proxy;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ProxyUtility implements ApplicationContextAware {

    private static ApplicationContext context;


    public static <T> T getProxy(Class<T> clazz) {
        // Works only after Spring has called setApplicationContext; before that, context is null
        // and this call throws NullPointerException.
        return context.getBean(clazz);
    }

    @Override
    public void setApplicationContext(@NotNull ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

}
