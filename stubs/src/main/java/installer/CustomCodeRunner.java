package installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN FOR THE INSTALLER PROGRAM: loads a custom code action by its class name, as the
 * installer does, calls install or uninstall with the variables given as NAME=value, then prints
 * the status message and every variable.
 *
 * Usage: CustomCodeRunner CLASS install|uninstall [NAME=value ...]
 */
public class CustomCodeRunner {
    public static void main(String[] args) throws Exception {
        CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Map<String, Object> variables = new TreeMap<String, Object>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        if (args[1].equals("install")) {
            action.install(new InstallerProxy(variables));
            System.out.println("status: " + action.getInstallStatusMessage());
        } else {
            action.uninstall(new UninstallerProxy(variables));
            System.out.println("status: " + action.getUninstallStatusMessage());
        }
        for (Map.Entry<String, Object> variable : variables.entrySet())
            System.out.println(variable.getKey() + "=" + variable.getValue());
    }
}
