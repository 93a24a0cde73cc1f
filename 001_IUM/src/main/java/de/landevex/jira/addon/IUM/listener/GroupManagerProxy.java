/*
 * Wraps the JIRA group manager in a dynamic proxy that logs each call adding a user to a group or
 * removing one, then hands every call on to the real manager. The real manager is looked up once
 * when the proxy is built, and all later calls go to that instance.
 */
package de.landevex.jira.addon.IUM.listener;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.groups.GroupManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupManagerProxy {
    private static final Logger log = LoggerFactory.getLogger(GroupManagerProxy.class);

    // Create a proxy for the GroupManager
    public static GroupManager createProxy() {
        // Fetched once and captured by the handler, so a proxy keeps using this instance even if
        // the component is looked up again later.
        final GroupManager originalGroupManager = ComponentAccessor.getGroupManager();

        return (GroupManager) Proxy.newProxyInstance(
                GroupManager.class.getClassLoader(),
                new Class[]{GroupManager.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Log group membership changes using the user and group from args
                        if ("addUserToGroup".equals(method.getName()) && args.length == 2) {
                            log.info("User {} is being added to group {}", args[0], args[1]);
                        } else if ("removeUserFromGroup".equals(method.getName()) && args.length == 2) {
                            log.info("User {} is being removed from group {}", args[0], args[1]);
                        }

                        // Invoke the original method; its own exception is thrown on as it is
                        try {
                            // Every call, including the logged ones, reaches the real manager with
                            // the same arguments, and its return value is passed back unchanged.
                            return method.invoke(originalGroupManager, args);
                        } catch (InvocationTargetException e) {
                            // Without unwrapping, the checked InvocationTargetException is not
                            // declared by GroupManager methods, so the proxy would surface it
                            // wrapped in UndeclaredThrowableException.
                            throw e.getCause();
                        }
                    }
                });
    }
}
