/*
 * Classifies the running platform once, at class load: the os.name, os.version, user.name and
 * os.arch system properties are cached in static fields, then initOs maps name and architecture to
 * one of the integer constants stored in osMark. The is* predicates compare against that mark or
 * the cached strings. The version helpers split os.version on dots and parse the first two parts,
 * yielding 0 when parsing fails. getWindowsOsArch instead queries its sources anew on each call.
 * No instances can be made, and all state is static and fixed after loading.
 */
package brasanex.tool;

public class OSystem {

	public static final int UNKNOWN         = 0;
	public static final int NT              = 1;
	public static final int WIN95           = 2;
	public static final int MAC             = 6;
	public static final int LINUX           = 8;
	public static final int SOLARIS_X86     = 9;
	public static final int WIN98           = 10;
	public static final int WIN2000         = 11;
	public static final int WIN_XP          = 12;
	public static final int AIX             = 13;
	public static final int HP_UX           = 14;
	public static final int SCO             = 15;
	public static final int TRU_64          = 16;
	public static final int BSD             = 17;
	public static final int EPOC_X86        = 18;
	public static final int EPOC_ARM        = 19;
    public static final int IRIX            = 20;
    public static final int NETWARE         = 21;
    public static final int OS2             = 22;
    public static final int WIN2003         = 23;
    public static final int LINUX_AMD64     = 24;
    public static final int SOLARIS_SPARC   = 28;
    public static final int VISTA			= 29;
    
	/**
	 * Holds one of the constants above, chosen once by initOs; UNKNOWN when no branch matches.
	 */
	private static int osMark;
	private OSystem( ) {};

	/**
	 * Static initializers run in source order, so these fields are set before the static block
	 * below calls initOs; placing that block above them would make initOs read null.
	 */
	private static String osName      = System.getProperty("os.name");
	private static String osVersion   = System.getProperty("os.version");
	private static String userName    = System.getProperty("user.name");
	private static String osArch      = System.getProperty("os.arch");

	static { initOs(); }

	public static int getOsMark() {
		return osMark;
	}
	
	public static String getOsName() {
		return osName;
	}

	public static String getOsVersion() {
		return osVersion;
	}
	
	public static String getUserName() {
		return userName;
	}
	
	public static String getOsArch() {
		return osArch;
	}
	
	/**
	 * Tries three sources, each only while the result is still null: the PROCESSOR_ARCHITEW6432
	 * environment variable, then the CmdUtils result for echoing PROCESSOR_ARCHITECTURE, then
	 * os.arch; exceptions from the first two are swallowed so the chain falls through.
	 */
	public static String getWindowsOsArch(){
		String osarch = null;
		try{
			osarch = System.getenv("PROCESSOR_ARCHITEW6432");
		}catch(Exception e){}		
		if(osarch == null){
			try{
				osarch = CmdUtils.getCmdResult("echo %PROCESSOR_ARCHITECTURE%");				
			}catch(Exception e){}			
		}
		if(osarch == null){
			osarch = System.getProperty("os.arch");
		}
		
		return osarch;
	}

	public static boolean isWin() {
		return ((osName.indexOf("Windows")) != -1);
	}

   public static boolean isWin64(){
      // True only when initOs chose VISTA, which also covers every Windows name not matched by an
      // earlier branch.
      return osMark == VISTA;
   }
   
	public static boolean isMac(){
	  return osMark == OSystem.MAC;
	}
	
    public static boolean isIntelArch()
    {
    	// Substring match, so "x86_64" counts as Intel while "amd64" does not.
    	if(osArch.contains("x86") || osArch.contains("i386")){
    		return true;
    	}
    	return false;
    }
    
    public static boolean isLinux64(){
      return osMark == OSystem.LINUX_AMD64;
   }
   
	public static boolean isLinux32(){
	  return osMark == OSystem.LINUX;
	}
	
	public static boolean isLinux(){
	  return (osMark == OSystem.LINUX || osMark == OSystem.LINUX_AMD64);
	}
	
	// linux version 2.6 and above
	public static boolean isLinuxVersion26AndUpper(){
		if (!isLinux()) {
			return false;
		}
		try {
			// The regex is a literal dot: "2.6.9-5.ELsmp" gives major 2 and minor 6, so true;
			// "3.0" is true on major alone; "2" has one part and returns false.
			String[] versionArray = osVersion.split("[.]");
			if (versionArray.length < 2) {
				return false;
			}
			int major = Integer.parseInt(versionArray[0]);
			int minor = Integer.parseInt(versionArray[1]);
			if (major > 2) {
				return true;
			}else if(major != 2){
				return false;
			}
			return minor >= 6;
		} catch (NumberFormatException e) {
			// A part like "6-rc1" fails to parse; the trace is printed and the method answers
			// false.
			e.printStackTrace();
		}
		return false;
	}

	  public static boolean isLinuxVersion24() {
          if ((osMark == LINUX) || (osMark == LINUX_AMD64)) {
                  // Uses the private overload, where "2.4.21" gives 4, "2.2" gives 0 and "3.10"
                  // gives 20, so any version from 2.4 upward passes.
                  if (getLinuxOSversion(osVersion) >= 4) {
                          return true;
                  }
          }
          return false;
  }

  /**
   * return the OS version number. For example if 
   *  os.version=2.4.21-15.ELsmp   then
   *  return value is 4
   *  if 
   *  os.version=2.6.9-5.ELsmp then
   *  return value is 6
   *  for major versions above 2 the value is 100 * major + minor
  */
  public static int getLinuxOSversion(){
          int ret = 0;
          String[] array = osVersion.split("[.]");
          if (array != null && array.length >= 2){
                  try {
                          int mainVersion = Integer.parseInt(array[0]);
                          int subVersion = Integer.parseInt(array[1]);
                          if ((mainVersion < 2) || ((mainVersion == 2) && (subVersion < 4))) {
                                  ret = 0;
                          }else if (mainVersion == 2){
                                  ret = subVersion;
                          }else if (mainVersion > 2){
                                  // For example "3.10.0" gives 310, while "1.x" or "2.3" give 0.
                                  ret = 100 * mainVersion + subVersion;
                          }
                  } catch (Exception e) {
                          ret = 0;
                  }               
          }else{
                  ret = 0;
          }               
          return ret;
  }
  
  /**
   * Same parsing as the public overload but a smaller scale above major 2: "3.10" gives
   * 10*(3-2)+10 = 20, "4.2" gives 22.
   */
  private static int getLinuxOSversion(String osversion){
          int ret = 0;
          String[] array = osversion.split("\\.");
          if (array != null && array.length >= 2){
                  try {
                          int mainVersion = Integer.parseInt(array[0]);
                          int subVersion = Integer.parseInt(array[1]);
                          if ((mainVersion < 2) || ((mainVersion == 2) && (subVersion < 4))) {
                                  ret = 0;
                          }else if (mainVersion == 2){
                                  ret = subVersion;
                          }else if (mainVersion > 2){
                                  ret = 10 * (mainVersion - 2) + subVersion;
                          }
                  } catch (Exception e) {
                          ret = 0;
                  }               
          }else{
                  ret = 0;
          }               
          return ret;
  }

	private static void initOs()
	{
		// Exact Windows names are tested before the generic "Windows" test further down, which
		// maps any other Windows name, such as "Windows 10", to VISTA.
		if (osName.equalsIgnoreCase("Windows XP")) {
			osMark = WIN_XP;
		} else if (osName.equalsIgnoreCase("Windows NT")) {
			// Only the first character is compared: version "4.0" gives NT, "5.0" gives WIN2000.
			if (osVersion.charAt(0) < '5') {
				osMark = NT;
			} else {
				osMark = WIN2000;
			}
		} else if (osName.equalsIgnoreCase("Windows 2000")) {
			osMark = WIN2000;
		} else if (osName.equalsIgnoreCase("Windows 2003")) {
			osMark = WIN2003;
		} else if (osName.equalsIgnoreCase("Windows 98") || osName.equalsIgnoreCase("Windows me")) {
			osMark = WIN98;
		} else if (osName.equalsIgnoreCase("Windows Vista")) {
			osMark = VISTA;
		}else if (osName.equalsIgnoreCase("Windows 95")) {
			// Version "3.x" gives WIN95, "4.x" gives WIN98.
			if (osVersion.charAt(0) < '4') {
				osMark = WIN95;
			} else {
				osMark = WIN98;
			}
		} else if(osName.indexOf("Windows") != -1){
			osMark = VISTA;
		} else if (osName.equalsIgnoreCase("Linux")) {
			// Only the exact string "amd64" selects LINUX_AMD64; every other architecture is
			// LINUX.
			if(osArch.equals("amd64"))
				osMark = LINUX_AMD64;
			else
				osMark = LINUX;
		} else if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS")) {
			// Any architecture other than "x86", "amd64" included, is classed SOLARIS_SPARC.
			if (osArch.equals("x86")){
				osMark = SOLARIS_X86;
			}else{
				osMark = SOLARIS_SPARC;
			}
		} else if (osName.equalsIgnoreCase("AIX")) {
			osMark = AIX;
		} else if (osName.equals("HP-UX")) {
			osMark = HP_UX;
		} else if (osName.equals("UnixWare")
				|| osName.equals("OpenUNIX")
				|| osName.equals("OpenServer")) {
			osMark = SCO;
		} else if (osName.equals("Mac OS") || osName.equals("Mac OS X")) {
			osMark = MAC;
		} else if (osName.equals("OSF1") && osArch.equals("alpha")) {
			osMark = TRU_64;
		} else if (osName.equals("FreeBSD")
				&& (osArch.equals("i386") || osArch.equals("x86"))) {
			osMark = BSD;
		} else if (osName.equalsIgnoreCase("EPOC")) {
			if (osArch.equals("x86"))
				osMark = EPOC_X86;
			else
				osMark = EPOC_ARM;
		} else if (osName.equals("Irix") && osArch.equals("mips")) {
            osMark = IRIX;
		} else if (osName.toLowerCase().indexOf("netware") != -1) {
            osMark = NETWARE;
		} else if (osName.equalsIgnoreCase("OS/2")) {
           osMark = OS2;
        } else {
			osMark = UNKNOWN;
		}
	}

    public static int getMajorVersion(){
        int ret = 0;
        // "10.0.19045" gives 10; a non-numeric first part such as "6a" gives 0.
        String[] array = osVersion.split("\\.");
        if (array != null && array.length >= 1){
                try {
                        ret = Integer.parseInt(array[0]);
                } catch (Exception e) {
                        ret = 0;
                }               
        }               
        return ret;
    }
    
    public static int getMinorVersion(){
        int ret = 0;
        // A single-part version such as "7" gives 0.
        String[] array = osVersion.split("\\.");
        if (array != null && array.length >= 2){
                try {
                        ret = Integer.parseInt(array[1]);
                } catch (Exception e) {
                        ret = 0;
                }               
        }               
        return ret;
    }
    
    /**
     * Compares major first and minor only on a tie: with os.version "6.1", (5,9) and (6,0) are
     * true, (6,2) and (7,0) false.
     */
    public static boolean isUpperOrEqualVersion(int major,int minor){
    	if(getMajorVersion() > major){
    		return true;
    	}else if(getMajorVersion() == major){
    		if(getMinorVersion() >= minor){
    			return true;
    		}else{
    			return false;
    		}
    	}else{
    		return false;
    	}
    }
}
