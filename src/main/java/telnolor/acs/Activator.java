/*
 * Registers the OnlineUsersCachingStrategy class with a ModulesManager service whenever one is
 * available, and withdraws it when that service goes away or the bundle stops. start subscribes to
 * service events filtered on the ModulesManager object class, then looks up an already registered
 * manager. serviceChanged handles managers that arrive or leave later. All three entry points lock
 * the activator, so the shared fields bundleContext, serviceReference and modulesManager change
 * under one lock. Only one manager is tracked at a time.
 */
package telnolor.acs;

import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

import telnolor.osgi.ModulesManager;
import telnolor.server.cluster.strategy.OnlineUsersCachingStrategy;

/**
 * Activator class to activate ACS sub-module managed by ModulesManager.
 * 
 * @see 
 * telnolor.osgi.ModulesManager
 */
public class Activator implements BundleActivator, ServiceListener {
    private static final Logger log = Logger.getLogger(Activator.class.
		 getCanonicalName());

    private BundleContext bundleContext = null;
    private Class<OnlineUsersCachingStrategy> strategyClass = null;
    private ModulesManager modulesManager = null;
    private ServiceReference serviceReference = null;

    /**
     * Does nothing until a manager has been obtained; every registerClass or unregisterClass call
     * in this class is followed by update() on the manager.
     */
    private void registerStrategy() {
	if (modulesManager != null) {
	    modulesManager.registerClass(strategyClass);
	    modulesManager.update();
	}
    }    

    @Override
    public synchronized void serviceChanged(ServiceEvent event) {
	if (event.getType() == ServiceEvent.REGISTERED) {
	    // A second REGISTERED event while a manager is already held is ignored, so the first
	    // manager found stays the only one used.
	    if (serviceReference == null) {
		serviceReference = event.getServiceReference();
		modulesManager = (ModulesManager) bundleContext.getService(serviceReference);
		registerStrategy();
	    }
	}
	if (event.getType() == ServiceEvent.UNREGISTERING) {
	    // Compares references by identity, so only the departure of the tracked manager triggers
	    // cleanup. The class is unregistered before ungetService, while the manager is still held.
	    if (serviceReference == event.getServiceReference()) {
		unregisterStrategy();
		bundleContext.ungetService(serviceReference);
		modulesManager = null;
		serviceReference = null;
	    }
	}
    }

    @Override
    public void start(BundleContext context) throws Exception {
	synchronized(this) {
	    bundleContext = context;
	    strategyClass = OnlineUsersCachingStrategy.class;
	    // The listener is added before the lookup and both happen under the lock. An event
	    // arriving in between waits for the lock, then finds serviceReference already set and is
	    // skipped.
	    context.addServiceListener(this, "(&("
		    + Constants.OBJECTCLASS + "=" + ModulesManager.class.getName() + "))");

	    serviceReference = context.getServiceReference(ModulesManager.class.getName());
	    if (serviceReference != null) {
		modulesManager = (ModulesManager) context.getService(serviceReference);
		registerStrategy();
	    } 
	}
    }

    @Override
    public void stop(BundleContext context) throws Exception {
	synchronized(this) {
	    // Same cleanup order as the UNREGISTERING branch, skipped when no manager was ever
	    // obtained.
	    if (modulesManager != null) {
		unregisterStrategy();
		bundleContext.ungetService(serviceReference);
		modulesManager = null;
		serviceReference = null;
	    }
	    // Cleared last, because unregisterStrategy above still passes it to the manager.
	    strategyClass = null;
	}
    }

    private void unregisterStrategy() {
	if (modulesManager != null) {
	    modulesManager.unregisterClass(strategyClass);
	    modulesManager.update();
	}
    }
}
