package com.cyvilor;

import java.util.HashMap;

/**
 * Base of classes that exist once: getInstance() creates and keeps one instance of the subclass
 * that calls it.
 */
public class Singleton {
	static HashMap<Class<?>, Singleton> instances = new HashMap<Class<?>, Singleton>();

	protected static Singleton getInstance()
	{
		try {
			// The caller's class: the subclass whose static code asks for its instance.
			return getInstance(Class.forName(new Throwable().getStackTrace()[1].getClassName()).asSubclass(Singleton.class));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static synchronized <T extends Singleton> T getInstance(Class<T> clz)
	{
		Singleton instance = instances.get(clz);
		if(instance == null)
		{
			try {
				// The class's own static code may ask for its instance first.
				Class.forName(clz.getName(), true, clz.getClassLoader());
				if(instances.containsKey(clz))
					return clz.cast(instances.get(clz));
				instance = clz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			instances.put(clz, instance);
		}
		return clz.cast(instance);
	}
}
