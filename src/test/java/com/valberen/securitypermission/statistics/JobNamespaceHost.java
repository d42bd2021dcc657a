package com.valberen.securitypermission.statistics;

import android.app.job.JobScheduler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The job scheduler service's namespaces, which Robolectric lacks: it makes a new, empty scheduler on each
 * forNamespace call, where a device keeps one set of jobs per namespace.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobNamespaceHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final Map<String, JobScheduler> namespaces = new HashMap<>();
    @RealObject
    private JobScheduler realScheduler;

    @Implementation
    protected synchronized JobScheduler forNamespace(String namespace) throws ClassNotFoundException {
        Class<?> impl = Class.forName("android.app.JobSchedulerImpl");
        return namespaces.computeIfAbsent(namespace, n -> (JobScheduler) ReflectionHelpers.callConstructor(impl,
                ClassParameter.from(impl, realScheduler), ClassParameter.from(String.class, n)));
    }

    @Resetter
    public static void clear() {
        namespaces.clear();
    }
}
