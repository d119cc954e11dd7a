/*
 * Stand-in for Liferay Portal (test code, never in the bundle): one object of any Liferay or portlet
 * interface, answering its getters from a map of values (getFooBar/isFooBar read "fooBar") and the
 * methods given with on(); every other method answers nothing.
 */
package standin;

import java.beans.Introspector;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Stub implements InvocationHandler {

	public interface Impl {
		Object call(Object proxy, Object[] args) throws Exception;
	}

	final Map<String, Object> data;
	final Map<String, Impl> impls = new HashMap<>();

	public Stub(Map<String, Object> data) {
		this.data = data;
	}

	public Stub on(String method, Impl impl) {
		impls.put(method, impl);
		return this;
	}

	public <T> T as(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
	}

	public static Map<String, Object> data(Object proxy) {
		return ((Stub) Proxy.getInvocationHandler(proxy)).data;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
		String name = method.getName();
		Impl impl = impls.get(name);
		if (impl != null) {
			return convert(impl.call(proxy, args == null ? new Object[0] : args), method.getReturnType());
		}
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		// A method with no on() handler and no map value returns null, 0 or false, whereas the
		// real Liferay and portlet objects compute their own answer.
		return convert(data.get(Introspector.decapitalize(name.replaceFirst("^(get|is)", ""))), method.getReturnType());
	}

	static Object convert(Object value, Class<?> type) {
		if (type == long.class) {
			return value == null ? 0L : ((Number) value).longValue();
		}
		if (type == int.class) {
			return value == null ? 0 : ((Number) value).intValue();
		}
		if (type == double.class) {
			return value == null ? 0.0 : ((Number) value).doubleValue();
		}
		if (type == boolean.class) {
			return Boolean.TRUE.equals(value);
		}
		if (type == Date.class && value instanceof String) {
			return Date.from(Instant.parse((String) value));
		}
		return value;
	}

}
