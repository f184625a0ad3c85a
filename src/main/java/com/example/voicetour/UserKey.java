/*
 * Checks a key of the form XXXX-XXXX-XXXX-XXXX, four hex groups, against a serial string and
 * derives an expiry date from it. The fourth group must equal a 16-bit checksum of the first
 * three. Each of the first three groups is then XORed with a value built from fixed hex slices of
 * the serial, which yields a day, a year and a month written as hex digits. A range check decides
 * validity, and the result, the kept key and the formatted date are exposed through the getters.
 */
package com.example.voicetour;

public class UserKey {
	private boolean Valid;
	private String UserKeyString;
	private String ExpireDate;
	
	private String itox(int val) { // Wandelt Int in Hex-String um
	    return Integer.toHexString(val);
	}

	private String itoxx(int i) {  // Wandelt Int in 2-stelligen Hex-String um
	    // Joins the two nibbles so that the result keeps a leading zero: 5 gives "05", where itox
	    // alone gives "5".
	    String Out = this.itox((i >> 4)).toString() + this.itox(i & 0x0F).toString();
	    return Out;
	}

	private String itoxxxx(int i) { // Wandelt Int in 4-stelligen Hex-String um
	    // Builds a four-digit string from two bytes: 0x2013 gives "20" plus "13", which is "2013".
	    String Out = this.itoxx((i >> 8) & 0xFF).toString() + this.itoxx( i & 0xFF).toString();
	    return Out;
	}

	private int xxxxtoi(String buf){ // Wandelt 4-stelligen Hex-String in Int um
	    // A group that is not hex throws NumberFormatException, which the constructor turns into
	    // an invalid key.
	    return Integer.parseInt(buf.substring(0, 4), 16); 
	}
	public UserKey(String Serial, String EnteredKey){
		int i,j,k,l;
		String Temp;
		
		// The key needs exactly 19 characters, with dashes at positions 4, 9 and 14, before any
		// group is parsed.
		if( EnteredKey != null && 
			EnteredKey.length() == 19 && 
			EnteredKey.substring(4, 5).equals("-") && 
			EnteredKey.substring(9, 10).equals("-") && 
			EnteredKey.substring(14, 15).equals("-")){
			
    		try {
    			Temp = EnteredKey.substring(0, 4);
    			i = this.xxxxtoi(Temp);
    			Temp = EnteredKey.substring(5, 9);
    			j = this.xxxxtoi(Temp);
    			Temp = EnteredKey.substring(10, 14);
    			k = this.xxxxtoi(Temp);
    			Temp = EnteredKey.substring(15, 19);
    			l = this.xxxxtoi(Temp);
    			int CrcTemp = (i + 0x4242) ^ (j - 0x1337) ^ (k + 0x1806) ^ 0x1806;
    			// Masking keeps only the low 16 bits, so a negative result from the subtraction
    			// can still match a four-digit group l.
    			CrcTemp &= 0xFFFF;
    			
    			int GenCrc = CrcTemp;         

    			if( l == GenCrc ){
    				int TempDate;
    				int Date2Year = 0;
    				int Date2Month = 0;
    				int Date2Day = 0;
    				
    				// Serial must hold hex digits at these slices and be at least 36 characters
    				// long; only NumberFormatException is caught here.
    				TempDate = this.xxxxtoi(Serial.substring(0, 4));
    				TempDate ^= this.xxxxtoi(Serial.substring(9, 13));
    				TempDate ^= this.xxxxtoi(Serial.substring(32, 36));
    				TempDate ^= 0x1337;
    				Date2Day = i ^ TempDate;
    				
    				TempDate = this.xxxxtoi(Serial.substring(4, 8));
    				TempDate ^= this.xxxxtoi(Serial.substring(24, 28));
    				TempDate ^= this.xxxxtoi(Serial.substring(28, 32));
    				TempDate ^= 0x4242;
    				Date2Year = j ^ TempDate;

    				TempDate = this.xxxxtoi(Serial.substring(14, 18));
    				TempDate ^= this.xxxxtoi(Serial.substring(19, 23));
    				TempDate ^= 0x1337;
    				TempDate ^= 0xAFFE;
    				Date2Month = k ^ TempDate;

    				// Datum liegt als BCD-Hexwert vor, 0x9999-0x99-0x99 steht fuer unbegrenzt
    				if((Date2Year >= 0x2013 && Date2Month <= 0x12 && Date2Day <= 0x31 && Date2Year < 0x2099)|| 
    				   (Date2Year == 0x9999 && Date2Month == 0x99 && Date2Day == 0x99)){
    					Valid = true;
    					UserKeyString = EnteredKey;
    					ExpireDate = this.itoxxxx(Date2Year) + "-" + this.itoxx(Date2Month) + "-" + this.itoxx(Date2Day);
    				}else{
						// Every rejected path leaves the same state: not valid, an empty key and
						// the date "0000-00-00".
						Valid = false;
    					UserKeyString = "";
    					ExpireDate = "0000-00-00";
    				}
    			}else{
					Valid = false;
    	 			UserKeyString = "";
    	 			ExpireDate = "0000-00-00";
    			}
    		} catch(NumberFormatException e) {
				Valid = false;
	 			UserKeyString = "";
	 			ExpireDate = "0000-00-00";
    		} 
		}else{
			Valid = false;
 			UserKeyString = "";
 			ExpireDate = "0000-00-00";
		}
	}
	public boolean IsValid(){
		return(Valid);
	}
	public String GetUserKeyString(){
		return(UserKeyString);
	}
	public String GetExpireDate(){
		return(ExpireDate);
	}
}
