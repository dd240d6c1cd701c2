package com.zerog.ia.api.pub;

import java.util.Map;

/**
 * STAND-IN FOR THE INSTALLER PROGRAM'S API: the installer's variables, seen by an action while it
 * uninstalls.
 */
public class UninstallerProxy {
    private final Map<String, Object> variables;

    public UninstallerProxy(Map<String, Object> variables) {
        this.variables = variables;
    }

    public String getValue(String name) {
        Object value = variables.get(name);
        return value == null ? null : value.toString();
    }
}
