package com.zerog.ia.api.pub;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN FOR THE INSTALLER PROGRAM'S API: the installer's variables, seen by an action while it
 * installs. A variable is named with or without its surrounding dollars.
 */
public class InstallerProxy {
    private static final Pattern VARIABLE = Pattern.compile("\\$([^$\\s]+)\\$");
    private final Map<String, Object> variables;

    public InstallerProxy(Map<String, Object> variables) {
        this.variables = variables;
    }

    // replaces each $NAME$ with the variable's value; an unknown variable gives ""
    public String substitute(String text) {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            Object value = variables.get(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }

    public void setVariable(String name, Object value) {
        variables.put(name.replace("$", ""), value);
    }
}
