/*
 * Chooses a libusb filter-driver installer to match the Windows architecture reported by OSystem,
 * then starts it through PowerShell with elevation for a fixed device list.
 */
package brasanex.util;

import brasanex.tool.CmdUtils;
import brasanex.tool.OSystem;

/**
 * 安装libUSB_driver
 */
public class DriverUtils {

	private DriverUtils() {
	}

	/**
	 * 安装libUSB_driver的驱动程序,只针对windows平台
	 */
	public static void installLibUSBDriver() {

		// Nothing is installed unless OSystem.isWin64() returns true.
		if (OSystem.isWin64()) {
			String osArch = OSystem.getWindowsOsArch();
			// The reported architecture is lowercased before comparing, and any value other than
			// x86 or ia64 falls through to the amd64 installer.
			if ("x86".equals(osArch.toLowerCase())) {
				// x86
				String exeName = ".\\libUSB_driver\\install-filter-x86.exe";
				// The relative installer path resolves against the process working directory.
				loadPidVid(exeName);
			} else if ("ia64".equals(osArch.toLowerCase())) {
				// ia64
				String exeName = ".\\libUSB_driver\\install-filter-ia64.exe";
				loadPidVid(exeName);
			} else {
				// amd64
				String exeName = ".\\libUSB_driver\\install-filter-amd64.exe";
				loadPidVid(exeName);
			}
		}
	}

	// 以管理员权限启动安装程序,为列出的设备安装过滤驱动
	private static void loadPidVid(String exeName) {
		// Start-Process receives the installer arguments as one comma-separated string, and -verb
		// RunAs requests elevation.
		String[] startCommandScript = { "powershell.exe",
				"Start-Process",
				exeName,
				"--all-devices, "
						+ "install, "
						+ "--device=HID\\Vid_06da.Pid_ffff, "
						+ "--device=HID\\Vid_0592.Pid_ffff, "
						+ "--device=HID\\Vid_0463.Pid_ffff, "
						+ "--device=HID\\Vid_2E66.Pid_0201, "
						+ "--device=HID\\Vid_2E66.Pid_0202, "
						+ "--device=HID\\Vid_2E66.Pid_0203",
				"-verb", "RunAs" };
		// The command's outcome is not checked here.
		CmdUtils.processCmd(startCommandScript);
	}

}
