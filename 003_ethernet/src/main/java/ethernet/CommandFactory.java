/*
 * Chooses the command implementation, GUI version string and resource bundle from the static
 * CommandType, which has only the ethernet value defined here.
 */
package ethernet;

import ValneTra.ETHCommand;


public class CommandFactory {
    public static final int CT_ETHERNET = 0;
    /**
     * Public and mutable. Any value other than CT_ETHERNET makes CreateCommand and getGuiVersion
     * return null and setResource do nothing.
     */
    public static int CommandType = CT_ETHERNET;

    private static Resources RS = Resources.getResource();

    private static final String GuiVersionStr = "2.4.0";

    public static ETHCommand CreateCommand() {
        switch (CommandType) {
            case CT_ETHERNET:
                return new ETHCommand();
            default:
                return null;
        }
    }

    public static String getGuiVersion() {
        switch (CommandType) {
            case CT_ETHERNET:
                return GuiVersionStr;
            default:
                return null;
        }
    }

    public static void setResource() {
        switch (CommandType) {
            case CT_ETHERNET:
                RS.getResourceBundle("BridgeMon");
                break;
            default:
        }
    }
}
