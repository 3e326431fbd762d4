/*
 * Static string helpers for two-digit hex and end or start substrings.
 */
package brasanex.tool;

public final class Strtool {
	
	private Strtool(){ }
	
	public static String twoHexString(int value){
		// Keeps only the low byte, so 10 gives "0A" and -1 gives "FF".
		String slen = Integer.toHexString(value & 0xff).toUpperCase();
		while(slen.length() < 2){
			slen = "0"+slen;
		}
		return slen;
	}
	
	public static String right(String str,int number){
        // Null, or a string no longer than number, comes back unchanged.
        if(str != null && str.length() > number){
                return str.substring(str.length()-number,str.length());
        }else{
                return str;
        }
	}
	
	public static String left(String str , int number){
		if(str != null && str.length() > number){
            return str.substring(0,number);
		}else{
            return str;
		}
	}
}
