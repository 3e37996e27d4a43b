/*
 * Keeps the Spring application context, servlet context and bean definition registry in static
 * fields, so static code such as DaoFactory can look up beans and paths. Spring fills these fields
 * through the three callback interfaces. The registry arrives while definitions are processed, and
 * the context arrives once this bean is created, so the static helpers work only after startup has
 * passed those points. The class also reaches the Quartz scheduler factory stored in the servlet
 * context, starts and stops its scheduler, and releases resources when the web context is torn
 * down.
 */
package com.quasania;

import com.mysql.jdbc.AbandonedConnectionCleanupThread;

import java.util.Map;

import javax.servlet.ServletContext;

import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

public class SpringContextHolder implements BeanDefinitionRegistryPostProcessor,
		ApplicationContextAware, ServletContextAware {
	private static ApplicationContext CONTEXT;
	private static ServletContext SERVLETCONTEXT;
	private static BeanDefinitionRegistry REGISTRY;
	private static final String QUARTZ_FACTORY_KEY = "org.quartz.impl.StdSchedulerFactory.KEY";
	private static StdSchedulerFactory factory = null;
	private static Scheduler scheduler = null;

	public SpringContextHolder() {
	}

	public void setApplicationContext(ApplicationContext context)
			throws BeansException {
		CONTEXT = context;
	}

	@Override
	public void setServletContext(ServletContext context) {
		SERVLETCONTEXT = context;
		// Setting the servlet context also fills AppConfig's image directory and context path and
		// boots the Pentaho reporting engine. A boot failure is only printed, so startup
		// continues.
		AppConfig.IMG_PATH = SERVLETCONTEXT.getRealPath("/images");
		AppConfig.SERVER_CONTEXTPATH = SERVLETCONTEXT.getContextPath();
		try {
			ClassicEngineBoot.getInstance().start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Throws NullPointerException if called before Spring has set the application context.
	 */
	public static Object getBean(String beanName) {
		return CONTEXT.getBean(beanName);
	}

	public static String[] getAllBeanNames(Class<?> clazz) {
		return CONTEXT.getBeanNamesForType(clazz);
	}

	public static String getRealPath(String path) {
		return SERVLETCONTEXT.getRealPath(path);
	}

	public static String getContextPath() {
		return SERVLETCONTEXT.getContextPath();
	}

	/**
	 * Caches the factory after the first non-null read. If the attribute is absent, null is
	 * returned and the next call reads it again.
	 */
	public static StdSchedulerFactory getScheduleFactory() {
		if (factory != null)
			return factory;
		factory = (StdSchedulerFactory) SERVLETCONTEXT
				.getAttribute(QUARTZ_FACTORY_KEY);
		return factory;
	}

	/**
	 * Starts the scheduler only when it is not already running, so repeated calls do not restart
	 * it; the scheduler is kept for stopScheduler.
	 */
	public static void startScheduler() {
		try {
			scheduler = getScheduleFactory().getScheduler();
			if (!scheduler.isStarted())
				scheduler.start();
		} catch (SchedulerException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
					SpringContextHolder.class, e.getMessage(), e);
		}
	}

	public static void stopScheduler() {
		try {
			// Uses the scheduler kept by startScheduler, or fetches one from the factory if start
			// was never called.
			if (scheduler == null)
				scheduler = getScheduleFactory().getScheduler();
			scheduler.shutdown();
		} catch (SchedulerException e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
					SpringContextHolder.class, e.getMessage(), e);
		}
	}

	public static void contextDestroyed() {
		try {
			BirtEngineManager manager = BirtEngineManager.peekInstance();
			if (manager != null) {
				// shutdown BirtEngineManager
				manager.shutdown();
			}
			// Stops the MySQL driver's connection-cleanup thread and then requests garbage
			// collection; any failure is logged and not rethrown.
			AbandonedConnectionCleanupThread.shutdown();
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			AppLogger.log(AppLogger.SYSTEM, AppLogger.ERROR_LEVEL,
					SpringContextHolder.class, e.getMessage(), e);
		}
	}

	/**
	 * Registers a definition in the registry kept at startup. Each params entry becomes a property
	 * value, and the init and destroy method names are set only when they are non-null. It throws
	 * NullPointerException if the registry callback has not yet run.
	 */
	public static void addBeanToContext(Class<?> beanClass, String beanName,
			Map<String, Object> params, String initMethod, String destroyMethod) {
		BeanDefinitionBuilder builder = BeanDefinitionBuilder
				.rootBeanDefinition(beanClass);
		if (initMethod != null)
			builder.setInitMethodName(initMethod);
		if (destroyMethod != null)
			builder.setDestroyMethodName(destroyMethod);
		if (params != null && !params.isEmpty()) {
			for (String key : params.keySet())
				builder.addPropertyValue(key, params.get(key));
		}
		REGISTRY.registerBeanDefinition(beanName, builder.getBeanDefinition());
	}

	public static void removeBeanFromContext(String beanName) {
		REGISTRY.removeBeanDefinition(beanName);
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory factory)
			throws BeansException {

	}

	/**
	 * Spring calls this before beans are created; keeping the registry lets addBeanToContext and
	 * removeBeanFromContext change definitions later.
	 */
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry)
			throws BeansException {
		REGISTRY = registry;
	}

}
