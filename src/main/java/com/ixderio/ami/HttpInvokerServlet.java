/*
 * Serves the binary invoker over HTTP. A POST body carries a framed four-element array, which is
 * read with StreamHelper. The servlet checks that the task named in the URL path matches the class
 * in that array. It then resolves the method from its parameter type names and invokes it on a
 * locally created implementation. The answer goes back as a two-element array holding an error
 * message and a result. GET only returns the build number as plain text.
 */
package com.ixderio.ami;

import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.APIIOException;
import com.ixderio.AuditSession;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.util.Util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpInvokerServlet extends HttpServlet {
    /**
     * Maps primitive names such as "int" to their Class, since Class.forName cannot resolve them;
     * built once when the class loads.
     */
    private static final Map<String, Class<?>> itsPrimitiveTypes = createPrimitiveTypes();

    // a really simple query for the build number.
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/plain");
        resp.getWriter().print(ProductInfo.getBuildNumber());
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // Expected layout, as written by the client stub: task class name, method name,
            // parameter type names, argument values.
            final Object[] array = (Object[]) StreamHelper.readObject(req.getInputStream());

            final String taskClassName = (String) array[0];
            final String taskNameFromUrl = computeTaskNameFromRequest(req);
            final String taskNameFromActual = computeTaskNameFromClassName(taskClassName);

            // A mismatch answers 404, which the binary client takes as a signal to mark this
            // server as Soap only and retry the call through Soap.
            if (!BaseUtil.equals(taskNameFromUrl, taskNameFromActual)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            final Class task = Class.forName(taskClassName);
            final Object impl = APIFactory.localCreate(task);
            final String methodName = (String) array[1];
            final String[] typeNames = (String[]) array[2];
            final Object[] args = (Object[]) array[3];

            // Types travel as names so overloads resolve exactly; a null name array gives null
            // types, which getMethod treats as no parameters.
            final Class[] types = getParameterTypes(typeNames);
            final Method meth = task.getMethod(methodName, types);

            Object[] reply;

            // The request is exposed to auditing only for the duration of the call and is popped
            // in finally, even when the call throws.
            AuditSession.pushHttpContext(req);
            try {
                final Object result = meth.invoke(impl, args);
                reply = new Object[]{null, result};
            } catch (Throwable t) {
                final Throwable unwrap = APIException._unwrap(t);
                String msg = Util.getMessage(unwrap);
                // The class name is used when there is no message so the error slot is non-null;
                // the client treats a null first element as success.
                if (msg == null) msg = unwrap.getClass().getName();

                reply = new Object[]{msg, null};
            } finally {
                AuditSession.popHttpContext();
            }

            StreamHelper.writeObject(resp.getOutputStream(), reply);
        } catch (APIException e) {
            Log.log(e);
            throw new ServletException(e);
        } catch (ClassNotFoundException cnfe) {
            Log.log(ApplicationMessages.CLASS_NOT_FOUND_EX, cnfe);
            throw new ServletException(cnfe);
        } catch (NoSuchMethodException nsme) {
            Log.log(ApplicationMessages.NO_SUCH_METHOD_EX, nsme);
            throw new ServletException(nsme);
        } catch (IOException e) {
            // Input or output failures are logged and rethrown unwrapped, unlike every other
            // failure here, which becomes a ServletException.
            APIIOException.log(e);
            throw e;
        } catch (Throwable t) {
            Log.log(ApplicationMessages.EXCEPTION, t);
            throw new ServletException(t);
        }
    }

    // The task named in the URL path must match the task sent in the payload.
    private static String computeTaskNameFromRequest(HttpServletRequest req) throws ServletException {
        final String info = req.getPathInfo();
        // Path info such as "/Foo" yields "Foo"; a bare "/" carries no task name.
        if (BaseUtil.length(info) < 2)
            throw new ServletException("URL must contain the task name being invoked: " + info);

        return info.substring(1); // skip the leading '/'
    }

    private static String computeTaskNameFromClassName(String className) throws ServletException {
        final int pos = className.lastIndexOf('.');
        // For example "com.x.Foo" gives "Foo"; a name without a package is rejected.
        if (pos < 0) throw new ServletException("Invalid task name: " + className);

        final String taskName = className.substring(pos + 1);
        return taskName;
    }

    private static Class<?>[] getParameterTypes(String[] typeNames) throws ClassNotFoundException {
        if (typeNames == null) {
            return null;
        }

        final int len = typeNames.length;
        final Class[] classes = new Class[len];
        for (int i = 0; i < len; i++) {
            classes[i] = forName(typeNames[i]);
        }

        return classes;
    }

    private static Class<?> forName(String className) throws ClassNotFoundException {
        final Class primitiveType = itsPrimitiveTypes.get(className);
        if (primitiveType != null) return primitiveType;

        return Class.forName(className);
    }

    private static Map<String, Class<?>> createPrimitiveTypes() {
        final Map<String, Class<?>> types = new HashMap<String, Class<?>>();
        put(types, boolean.class);
        put(types, byte.class);
        put(types, char.class);
        put(types, double.class);
        put(types, float.class);
        put(types, int.class);
        put(types, long.class);
        put(types, short.class);

        return types;
    }

    private static void put(Map<String, Class<?>> types, Class<?> type) {
        types.put(type.getName(), type);
    }
}
