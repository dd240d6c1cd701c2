package com.zerog.ia.api.pub;

/**
 * STAND-IN FOR THE INSTALLER PROGRAM'S API: the base class of a custom code action, as far as
 * the project's action uses it.
 */
public abstract class CustomCodeAction {
    public abstract void install(InstallerProxy proxy);

    public abstract void uninstall(UninstallerProxy proxy);

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
