/*
 * Chooses and installs a Swing look and feel. A class named by the ilog.rules.awt.LookAndFeel
 * system property is used when it can be loaded and reports itself supported. Otherwise Metal is
 * used on Linux when IlrJDK.isGreaterOrEqualsThan16 holds, and elsewhere the platform's system
 * look and feel is used when it differs from the current one. isAvailableLookAndFeel tests a
 * candidate by creating an instance, and isOperatingSystem matches against the os.name property.
 */
package com.ibm.bdsl.viewer.util;

import com.ibm.bdsl.viewer.IntelliTextBundle;

import ilog.rules.shared.util.IlrJDK;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class SwingUtilities {
    protected static final String WINDOWS = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

    protected static final String MOTIF = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";

    protected static final String MAC = "com.sun.java.swing.plaf.mac.MacLookAndFeel";

    protected static final String METAL = "javax.swing.plaf.metal.MetalLookAndFeel";

    /**
     * Returns true only when setLookAndFeel completes. It returns false when the current look and
     * feel already is the system one, or when any step throws, in which case the failure is logged
     * through the bundle.
     */
    public static final boolean installSystemLookAndFeel() {
        try {
            // L&F explicitly requested through a system property
            String lookAndFeel = System.getProperty("ilog.rules.awt.LookAndFeel");
            // An unusable requested class is discarded, so the default choice below still runs.
            if (lookAndFeel != null && !isAvailableLookAndFeel(lookAndFeel))
                 lookAndFeel = null;

            if (lookAndFeel==null) {
                if ((isOperatingSystem("linux")) && (IlrJDK.isGreaterOrEqualsThan16()))
                    lookAndFeel = METAL;
                else {
                    // verify the current L&F
                    String currentLookAndFeelClassName = UIManager.getLookAndFeel()
                            .getClass().getName();
                    String systemLookAndFeelClassName = UIManager
                            .getSystemLookAndFeelClassName();
                    // Comparing class names avoids reinstalling the look and feel already in use;
                    // lookAndFeel then stays null and the method returns false.
                    if (!currentLookAndFeelClassName
                            .equals(systemLookAndFeelClassName)) {
                        lookAndFeel = systemLookAndFeelClassName;
                    }
                }
            }

            if (lookAndFeel != null) {
                UIManager.setLookAndFeel(lookAndFeel);
                return true;
            }
        } catch (Exception e) {
            IntelliTextBundle.getDefault().log("Failed installing L&F", e);
        }
        return false;
    }

    private static boolean isOperatingSystem(String name) {
        final String os_name = System.getProperty("os.name");
        if (os_name == null) return false;
        // The name is wrapped in a case-insensitive .*name.* pattern, so any os.name containing
        // the text matches; for example "linux" matches "Linux".
        Pattern p = Pattern.compile(".*" + name + ".*", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(os_name);
        if (m.matches()) return true;
        return false;
    }

    public static boolean isAvailableLookAndFeel(String laf) {
        try {
            Class<?> lnfClass = Class.forName(laf);
            // Builds a throwaway instance through the no-argument constructor. Any exception, such
            // as a missing class or a class that is not a LookAndFeel, counts as unavailable.
            LookAndFeel newLAF = (LookAndFeel) lnfClass.newInstance();
            return newLAF.isSupportedLookAndFeel();
        } catch (Exception e) {
        }
        return false;
    }

}
