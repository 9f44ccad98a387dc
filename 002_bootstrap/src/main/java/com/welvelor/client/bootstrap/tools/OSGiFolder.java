package com.welvelor.client.bootstrap.tools;

import com.welvelor.client.bootstrap.StartOSGi;

import java.io.File;
import java.io.IOException;

public class OSGiFolder {

	public static File getOSGiFolder() throws IOException {
		String current = new File(".").getCanonicalPath();
		File res = new File(current);
		StartOSGi.error("current dir: " + res.getAbsolutePath());
		// try to find the osgi folder within the bootstrap folder
		if (res.getName().endsWith("bootstrap"))
			res = new File(res, "osgi");
		else if (res.getName().endsWith("boot")) {
			// the osgi directory sits at the same level as the boot folder
			res = new File(res.getParent(), "osgi");
		}

		if (new File(current).getName().equals("app")) {
			// go up one folder
			res = new File(new File(current).getParentFile(), "osgi");
		}

		if (!res.exists() || !res.isDirectory())
			res = new File(current, "osgi");

		if (res.exists() && !res.getAbsolutePath().endsWith("osgi")) {
			res = new File(current, "osgi");
		}

		// Runs after the existence checks, so a "Java" working directory overrides every earlier
		// choice, even an existing folder.
		if (new File(current).getName().equals("Java")) {
			res = new File(new File(current).getParentFile(), "osgi");
		}

		if ((!res.exists() || "/".equals(res.getAbsolutePath())) && System.getProperty("jpackage.app-path", "").contains("MacOS")) {
			// fall back to the folder above MacOS in the jpackage app path
			String appPath = System.getProperty("jpackage.app-path");
			// "/A.app/Contents/MacOS/A" gives "/A.app/Contents", the -1 dropping the slash.
			int end = appPath.indexOf("MacOS") - 1;
			String dir = appPath.substring(0, end);
			res = new File(dir, "osgi");
		}

		// Publishes the chosen folder for later readers of candata.boot.dir.
		System.setProperty("candata.boot.dir", res.getAbsolutePath());
		StartOSGi.error("osgi dir: " + res.getAbsolutePath());
		return res;
	}

}
