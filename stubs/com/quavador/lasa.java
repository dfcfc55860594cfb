// Stand-in for the voice-assistant's native runtime (com.quavador.lasa, a Lua host in the real SDK).
// execute() reads the playerconf table from the boot script that DDSBootloader builds, starts the
// bus server stand-in (com.quavador.busserver) on 127.0.0.1:50001 in the background and returns 0.
package com.quavador;

import com.quavador.busserver.BusServer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class lasa {

    private static final Pattern ENTRY = Pattern.compile("(?m)^(\\w+)='(.*)';$");
    private static final String RUNNING = "com.quavador.lasa.running";

    /**
     * @return 0 once the bus listens; 1 when the script has no playerconf, a configured resource zip
     * (DUICORE_ZIP, CUSTOM_ZIP) was not unpacked, or the port is taken
     */
    public static synchronized int execute(String script, String name) {
        int start = script == null ? -1 : script.indexOf("playerconf={");
        int end = start < 0 ? -1 : script.indexOf("\n};", start);
        if (end < 0) {
            System.out.println("lasa " + name + ": no playerconf in the script");
            return 1;
        }
        Map<String, String> conf = new LinkedHashMap<>();
        Matcher m = ENTRY.matcher(script.substring(start, end + 1));
        while (m.find()) {
            conf.put(m.group(1), m.group(2));
        }
        // the core cannot boot without the resources that were configured
        for (String res : new String[]{"DUICORE", "CUSTOM"}) {
            String home = conf.get(res + "_HOME");
            File dir = new File(home != null && !home.isEmpty() ? home : conf.get("DATA_HOME") + "/" + res.toLowerCase());
            if (conf.get(res + "_ZIP") != null && !conf.get(res + "_ZIP").isEmpty() && !dir.isDirectory()) {
                System.out.println("lasa " + name + ": no " + res.toLowerCase() + " resources at " + dir);
                return 1;
            }
        }
        // a runtime left running by an earlier start, in this or another (Robolectric) class loader
        // of this process, gives way to the new one
        Object running = System.getProperties().get(RUNNING);
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
        for (int attempt = 1; ; attempt++) {
            try {
                BusServer server = new BusServer(conf);
                System.getProperties().put(RUNNING, (Runnable) server::shutdown);
                return 0;
            } catch (IOException e) {
                // another process may still be letting the port go
                if (attempt == 20) {
                    System.out.println("lasa " + name + ": " + e);
                    return 1;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return 1;
                }
            }
        }
    }
}
