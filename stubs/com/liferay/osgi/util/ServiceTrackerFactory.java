/*
 * Stand-in for Liferay Portal (test code, never in the bundle): Liferay's ServiceTrackerFactory tracks a
 * service in the OSGi framework; here the tracker hands on the stand-in site's service of that type.
 */
package com.liferay.osgi.util;

import java.lang.reflect.Proxy;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

import standin.Site;

public class ServiceTrackerFactory {

	public static <T> ServiceTracker<T, T> open(Class<T> type) {
		BundleContext bundleContext = (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
				new Class<?>[] {BundleContext.class}, (proxy, method, args) -> null);
		return new ServiceTracker<T, T>(bundleContext, type, null) {

			@Override
			public T getService() {
				return type.cast(Site.locate(type));
			}

		};
	}

}
