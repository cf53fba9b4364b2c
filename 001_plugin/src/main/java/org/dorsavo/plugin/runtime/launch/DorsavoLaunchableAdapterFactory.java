package org.dorsavo.plugin.runtime.launch;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.ILaunchable;

/**
 * Makes a project launchable, so that Run As stays on its context menu once the debug UI has
 * started: the menu shows only for objects that adapt to ILaunchable.
 */
public class DorsavoLaunchableAdapterFactory implements IAdapterFactory {
	private static final ILaunchable LAUNCHABLE = new ILaunchable() {
	};

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		return adapterType == ILaunchable.class ? adapterType.cast(LAUNCHABLE) : null;
	}

	public Class<?>[] getAdapterList() {
		return new Class<?>[] { ILaunchable.class };
	}
}
