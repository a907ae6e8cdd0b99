package com.ixderio.servlet;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.AccessControlHelper;
import com.ixderio.AccessControlState;
import com.ixderio.CommonSettings;
import com.ixderio.LGSSettings;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.ProductSettings;
import com.ixderio.classloader.DynamicClassLoader;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.config.BDAccessControl;
import com.ixderio.config.CallbackNotifications;
import com.ixderio.config.IConfigMgr;
import com.ixderio.eventlog.EventLog;
import com.ixderio.io.IOUtil;
import com.ixderio.license.LicenseManager;
import com.ixderio.license.ServerLicenseInfo;
import com.ixderio.settings.Settings;
import com.ixderio.sql.EmbeddedDatabaseManager;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.tieredadmin.BDRoleTableFactoryFromConfig;
import com.ixderio.tieredadmin.RolesProvider;
import com.ixderio.util.PeriodicTask;
import com.ixderio.util.Shared;

/**
 * The start of the web application, registered in web.xml: as a listener it starts the
 * product's parts when the context starts, and stops them in reverse when it stops; as a
 * filter it sets the per-thread access control state from the container's login for each
 * request to the admin pages and the HTTP invoker.
 */
public class StartupListener implements ServletContextListener, Filter
{
	/** The context parameter that names the product, e.g. IxderioServer. */
	public static final String PRODUCT_NAME_PARAM = "productName";

	private RolesProvider itsRolesProvider;

	//--------------------------------------------------------------------------------
	// LISTENER
	//--------------------------------------------------------------------------------
	public void contextInitialized(ServletContextEvent theEvent)
	{
		ServletContext theContext = theEvent.getServletContext();
		// what the parts log before the event log starts is kept and handed to it
		Log.startRecording();
		try
		{
			try
			{
				ProductInfo.loadProperties(theContext);
				ProductInfo.setProductName(theContext.getInitParameter(PRODUCT_NAME_PARAM));
				// the configuration directory is there before the parts write to it
				IOUtil.mkdirs(new File(ProductInfo.getConfigDir()));
				APIFactory.server();
				((IConfigMgr) APIFactory.standardCreate(IConfigMgr.class)).load();
				// the product settings are a singleton from the first start on, with their instance ID
				if (ProductSettings.designSingleton() == null)
				{
					ProductSettings theSettings = new ProductSettings();
					theSettings.setKeyID(ProductSettings.KEY_ID);
					theSettings.init();
					theSettings.resetInstanceID();
					Shared.designConfigMgr().put(theSettings);
				}
				ClusterManager.SINGLETON.start();
				EmbeddedDatabaseManager.init();
				SqlConnectionPool.init();
				EventLog.init();
			}
			finally
			{
				Log.stopRecording(true);
			}
			Settings.register(CommonSettings.class.getName());
			Settings.register(LGSSettings.class.getName());
			Settings.init();
			LicenseManager.init(ServerLicenseInfo.class);
			DynamicClassLoader.init(theContext);
			DynamicClassLoader.init();
			BDAccessControl.setRoleTableFactory(new BDRoleTableFactoryFromConfig());
			CallbackNotifications.initialize();
		}
		catch (APIException e)
		{
			Log.log(e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public void contextDestroyed(ServletContextEvent theEvent)
	{
		BDAccessControl.setRoleTableFactory(null);
		EventLog.stop();
		EmbeddedDatabaseManager.shutdown();
		ClusterManager.SINGLETON.stop();
		PeriodicTask.shutdown();
		// the configuration manager's shutdown: what the pages changed (objects, settings) is kept
		try
		{
			((IConfigMgr) APIFactory.standardCreate(IConfigMgr.class)).save();
		}
		catch (APIException e)
		{
			Log.log(e);
		}
	}

	//--------------------------------------------------------------------------------
	// FILTER
	//--------------------------------------------------------------------------------
	public void init(FilterConfig theConfig)
	{
		itsRolesProvider = new RolesProvider();
	}

	/**
	 * A user whose container roles match none of the roles the product knows gets 403.
	 */
	public void doFilter(ServletRequest theRequest, ServletResponse theResponse, FilterChain theChain) throws IOException, ServletException
	{
		try
		{
			if (!AccessControlHelper.setState((HttpServletRequest) theRequest, itsRolesProvider, null))
			{
				((HttpServletResponse) theResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			theChain.doFilter(theRequest, theResponse);
		}
		catch (AccessControlHelper.MultipleUserGroupsException e)
		{
			((HttpServletResponse) theResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
		}
		finally
		{
			AccessControlState.clear();
		}
	}

	public void destroy()
	{
	}
}
