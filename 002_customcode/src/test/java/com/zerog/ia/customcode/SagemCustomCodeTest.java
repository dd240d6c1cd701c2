/*
 * Checks the installer custom code through InstallerProxy and UninstallerProxy built over a plain
 * map, so each test reads back the variables the code set. The tests cover the launch flag, the
 * French and English texts, and removal of the Mac application folder on uninstall.
 */
package com.zerog.ia.customcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SagemCustomCodeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Takes names and values in pairs, so the count must be even. It returns the same map after
     * install has written into it.
     */
    private static Map<String, Object> install(String... nameValues) {
        Map<String, Object> variables = new HashMap<String, Object>();
        for (int i = 0; i < nameValues.length; i += 2)
            variables.put(nameValues[i], nameValues[i + 1]);
        new SagemCustomCode().install(new InstallerProxy(variables));
        return variables;
    }

    @Test
    public void guiInstallInFrenchSetsElevenTextsAndLaunches() {
        Map<String, Object> v = install("INSTALLER_UI", "SWING", "INSTALLER_LOCALE", "fr", "INSTALLED_FIRMWARE", "1.0.5");
        assertEquals("YES", v.get("LAUNCH_BRIDGEMON"));
        assertTrue(v.get("UPGRADE_MODEM_MSG").toString().startsWith("Le logiciel de votre modem"));
        assertTrue(v.get("UPGRADE_MODEM_MSG").toString().endsWith("la version 1.0.5 ?"));
        assertTrue(v.get("CHECK7").toString().startsWith("6. votre syst"));
        String[] names = {"SETUP_REBOOT_WARNING", "UPGRADE_MODEM_MSG", "FLASH_DURING_MSG", "MODEM_NOT_FOUND",
                "CHECK1", "CHECK2", "CHECK3", "CHECK4", "CHECK5", "CHECK6", "CHECK7"};
        for (String name : names)
            assertTrue(name, v.get(name).toString().length() > 0);
        // The three inputs, one launch flag and eleven texts make fifteen entries, so install must
        // add nothing else.
        assertEquals(3 + 1 + 11, v.size());
    }

    @Test
    public void silentInstallWithoutLanguageFallsBackToFrench() {
        // A silent UI gives NO for launch, and an empty LANGUAGE still yields the French texts.
        Map<String, Object> v = install("INSTALLER_UI", "silent", "LANGUAGE", "");
        assertEquals("NO", v.get("LAUNCH_BRIDGEMON"));
        assertTrue(v.get("CHECK6").toString().contains("(entr"));
    }

    @Test
    public void otherLocalesGetEnglish() {
        // Only the exact locale fr is French here: fr_FR gets the English text, with the firmware
        // version inserted.
        Map<String, Object> v = install("INSTALLER_LOCALE", "fr_FR", "INSTALLED_FIRMWARE", "2.0");
        assertEquals("The firmware of your modem is not uptodate. Would you like to upgrade it with the 2.0 version ?",
                v.get("UPGRADE_MODEM_MSG"));
    }

    @Test
    public void macUninstallRemovesTheApplication() throws Exception {
        File app = folder.newFolder("BridgeMon.app");
        folder.newFolder("BridgeMon.app", "Contents");
        folder.newFile("BridgeMon.app/Contents/Info.plist");
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("lax.root.install.dir", folder.getRoot().getPath());
        // os.name is switched to Mac OS X for this call and restored in finally, so later tests
        // see the real system.
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            new SagemCustomCode().uninstall(new UninstallerProxy(variables));
        } finally {
            System.setProperty("os.name", os);
        }
        assertFalse(app.exists());
    }
}
