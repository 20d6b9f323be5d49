/*
 * Returned from a service's onBind so that a client in the same process can reach the service
 * object.
 */
package net.mivorio.dev413647.app938445;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service. The service is held weakly, so get() yields null
 * once the service is gone.
 */
public class ServiceBinder<S> extends Binder {
  public final WeakReference<S> serviceRef;

  public ServiceBinder (final S service) {
    serviceRef = new WeakReference<>(service);
  }
}
