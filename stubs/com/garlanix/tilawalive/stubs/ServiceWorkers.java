/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric does not have
 * (getInstance() throws there). Registered for every Robolectric run through robolectric.properties.
 * getInstance() gives one in-memory controller: its settings keep what is set, and it holds the
 * ServiceWorkerClient that the app registers, so a test or a run can send a service-worker request
 * through it.
 */
package com.garlanix.tilawalive.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
    public static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    public static final class Controller extends ServiceWorkerController {
        public final Settings settings = new Settings();
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    public static final class Settings extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true, fileAccess = true, blockNetwork;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetwork = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetwork; }
    }
}
