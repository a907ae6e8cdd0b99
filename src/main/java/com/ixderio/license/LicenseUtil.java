/*
 * Decodes and validates license keys written in a 32-symbol alphabet, and turns the day counts
 * they carry into Date values. parseLicenseKey strips separators and splits the digits into a
 * 25-bit plain head and an encrypted tail. It decrypts the tail with decrypt, checks it against a
 * 20-bit checksum held in digits 1 to 4, and returns one boolean per key bit. Callers read fields
 * from that array with readNumber and readBoolean, as computeLicenseVersionId and intToDate do at
 * fixed bit positions. storeNumber, encodeBase32Digits, formatKey and randomizeBits work the other
 * way, filling bit arrays and building key text.
 */
package com.ixderio.license;

import com.ixderio.ProductInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseUtil {
  
  public static class InvalidLicenseException extends Exception {
    public InvalidLicenseException() { super("The license is invalid"); }
  }
  
  /**
   * Maps a license version id to a half-open range of logical product versions, used by intToDate
   * to pick the day threshold below which evaluation dates are shifted.
   */
  public static class LicenseVersionIdInfo {
    
    private final String itsFromLogicalVersion;
    private final String itsToLogicalVersionExclusive;
    
    public final String itsDescription;
    
    private LicenseVersionIdInfo(String fromLogicalVersion, String toLogicalVersionExclusive, String aDescription) {
      itsFromLogicalVersion = fromLogicalVersion;
      itsToLogicalVersionExclusive = toLogicalVersionExclusive;
      itsDescription = aDescription;
    }
    

    private static Map<String,LicenseVersionIdInfo> itsLicenseVersionIdMap = null;
    
    /**
     * Builds the six-entry table on first use, filling a local map and assigning the field only
     * when complete; synchronized so concurrent first callers cannot see a partly built map.
     */
    private synchronized static Map<String, LicenseVersionIdInfo> getLicenseVersionIdMap() {
      if (itsLicenseVersionIdMap == null) {
        Map<String,LicenseVersionIdInfo> tempMap = new HashMap<String,LicenseVersionIdInfo>(6);
        
        // Version ids whose evaluation dates are adjusted in intToDate.
        
        tempMap.put("000.V000", new LicenseVersionIdInfo("7.1000", "8.0000", "7.1 / 7.2"));
        tempMap.put("000.F000", new LicenseVersionIdInfo("7.1000", "8.0000", "7.1 / 7.2"));
        tempMap.put("000.S000", new LicenseVersionIdInfo("7.1000", "8.0000", "7.1 / 7.2"));
        
        tempMap.put("000.V001", new LicenseVersionIdInfo("8.0000", "9.0000", "8"));
        tempMap.put("000.F001", new LicenseVersionIdInfo("8.0000", "9.0000", "8"));
        tempMap.put("000.S001", new LicenseVersionIdInfo("8.0000", "9.0000", "8"));
        
        itsLicenseVersionIdMap = tempMap;
      }
      return itsLicenseVersionIdMap;
    }
    
    /**
     * Returns null for any id not in the table, which intToDate treats as "no date adjustment".
     */
    public static LicenseVersionIdInfo getVersionIdInfo(String licenseVersionId) {
      return getLicenseVersionIdMap().get(licenseVersionId);
    }

    /**
     * True when from <= logicalVersion < to by ProductInfo's ordering, so a range ending at
     * "8.0000" excludes "8.0000" itself.
     */
    public boolean productVersionIsCompatible(String logicalVersion) {
        return ProductInfo.compareLogicalProductVersions(itsFromLogicalVersion, logicalVersion) <= 0 && 
            ProductInfo.compareLogicalProductVersions(logicalVersion, itsToLogicalVersionExclusive) < 0;
    }
}

  // Base32 alphabet without 0, 1, I and O
  public final static char[] itsBase32Digits = { 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R',
                                               '2', '3', '4', '5', '6', '7', '8', '9',
                                               'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
                                               'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H'};
  
  /**
   * Reverse lookup indexed by character code, sized 123 so 'z' (code 122) is the highest valid
   * index; entries stay -1 for characters outside the alphabet.
   */
  private static final byte[] itsBase32DigitValues = new byte[123];
  
  private final static char MAX_DIGIT = 'z';
  private final static byte INVALID_DIGIT_VALUE = -1;

  static {
    for (int i = 0; i < itsBase32DigitValues.length; i++) {
      itsBase32DigitValues[i] = INVALID_DIGIT_VALUE;
    }
    
    for (int i = 0; i < itsBase32Digits.length; i++) {
      char digit = itsBase32Digits[i];
      // Both cases map to the same value, so decoding accepts lowercase keys.
      itsBase32DigitValues[digit] = (byte) i;
      itsBase32DigitValues[Character.toLowerCase(digit)] = (byte) i;
    }
  }
  
  /**
   * Any character not in the alphabet throws ArrayIndexOutOfBoundsException, including characters
   * above 'z', which fall outside the table itself.
   */
  public static int valueOfBase32Digit(char digit) {
    byte value = itsBase32DigitValues[digit];
    if (value == INVALID_DIGIT_VALUE) {
      throw new ArrayIndexOutOfBoundsException("'" + digit + "'");
    }
    return value;
  }
  
  
  /**
   * Shared by randomizeBits to fill filler bits; not seeded, so output differs between runs.
   */
  private static final Random itsRandomGenerator = new Random();
  
    
   protected int itsExpiryDate; // Last licensed date, in days.
   
   // Base time for day-count dates, in milliseconds
   public static long epocTime = 1009861200000L; 
   public static long OneDay = 24L * 60 * 60 * 1000; // # of milliseconds in one day = 86,400,000.
   /**
    * 365 * 7 + 2 = 2557 days; the companion below is 365 * 5 + 1 = 1826.
    */
   private static long DAYS_TO_JAN_2009 = (365 * 7) + 2;
   private static long DAYS_TO_JAN_2007 = (365 * 5) + 1;

   // Evaluation expiry dates use 12 bits, so they cover 2^12 (4096) days.
   public static long MAX_EVAL_EXPIRATION_DATE = (long) Math.pow(2, 12);
   /**
    * 4096 + 2557 = 6653 days.
    */
   public static long MAX_EVAL_EXPIRY_DAYS = MAX_EVAL_EXPIRATION_DATE + DAYS_TO_JAN_2009;

   
   /***************************************************
    * Convert integer date into long form for ixderio
    * and return long value.
    */
    public static long expiryDateAsLong(int iDate) {
       // iDate * OneDay is computed in long because OneDay is long, so large day counts do not
       // overflow int.
       long result = epocTime + (iDate * OneDay);
       return result;
    }
    
    /**
     * Writes the low numberBits of number least significant bit first, e.g. 6 over 3 bits gives
     * false, true, true.
     */
    public static void storeNumber(long number, boolean[] bits, int posBits, int numberBits) {
      for (int i = posBits; i < posBits+numberBits; i++) {
         bits[i] = ((number&1L)==1L);
         number = number >> 1;
      }
    }

    /**
     * Reads from the highest position down, shifting left each time, so bits[posBits] ends up as
     * bit 0; false, true, true reads back as 6, mirroring storeNumber.
     */
    public static long readNumber(boolean[] bits, int posBits, int numberBits) {
      long result = 0L;
      while (numberBits-- > 0) {
         result = result << 1;
         if (bits[posBits+numberBits]) result |= 1L;
      }
      return result;
    }
    
    public static boolean readBoolean(boolean[] bits, int posBit) {
      return bits[posBit];
    }
    
    public static void storeBoolean(boolean value, boolean[] bits, int posBit) {
      bits[posBit] = value;
    }

    public static void randomizeBits(boolean[] bits, int posBit, int numBits) {
      for (int i = 0; i < numBits; i++) {
        bits[posBit++] = itsRandomGenerator.nextBoolean();
      }
    }
    
    public static void encodeBase32Digits(byte[] bytes, int keyNumBits, 
    		  char[] keyDigits, int posDigit) 
    throws Exception { 
      // Rounds up to whole digits, e.g. 20 bits give 4 digits and 21 bits give 5.
      int numDigits = (keyNumBits + 4) / 5;
      
      int posByte = 0;
      int store = 0;
      int storedBits = 0;
      
      for (int i = 0; i < numDigits; i++) {
        // Refills the buffer with the next byte, placed above the bits still held, whenever fewer
        // than 5 remain; once bytes run out, the remaining buffered bits drain as zero-padded
        // digits.
        if ((storedBits < 5) && (posByte < bytes.length)) {
          store |= (bytes[posByte] & 0xFF) << storedBits;
          storedBits += 8;
          posByte++;
        }
        
        // Emits the low 5 bits as one digit, so bits go out least significant first, e.g. byte
        // 0x21 over 8 bits gives values 1 then 1, i.e. "KK".
        keyDigits[posDigit+i] = itsBase32Digits[store&0x1F];
        store = store >>> 5;
        storedBits -= 5;
      }
    }
    
    private static byte[] decodeBase32Digits(char[] keyDigits, int posDigit, int numDigits)
    throws InvalidLicenseException {
      // Rounds up to whole bytes, e.g. 5 digits (25 bits) need 4 bytes.
      byte[] result = new byte[(numDigits * 5 + 7) / 8];
      
      int posByte = 0;
      int storedBits = 0;
      
      for (int i = posDigit; i < (posDigit+numDigits); i++) {
        char digit = keyDigits[i];
        if (digit > MAX_DIGIT)  throw new InvalidLicenseException();
        
        byte digitValue = itsBase32DigitValues[digit];
        if (digitValue == INVALID_DIGIT_VALUE)  throw new InvalidLicenseException();
        
        // ORs the 5-bit value at the current bit offset; bits that spill past the byte are written
        // into the next byte below, e.g. values 1,1 give 0x01 then 0x21 in byte 0.
        result[posByte] |= (byte)((digitValue << storedBits) & 0xFF);
        storedBits += 5;
        if (storedBits > 7) {
          posByte++;
          storedBits -= 8;
          result[posByte] = (byte) (digitValue >>> (5 - storedBits));
        }
      }
      
      return result;
    }
    
    /**
     * Computes checksum on data.
     * 
     * Returns the low 20 bits of the MD5 digest of the data.
     */
    public static int computeChecksum(byte[] data)
    throws Exception {
      MessageDigest md = null;
      try  {
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e)  {
        throw new Exception("Error while computing checksum", e);
      }

      md.update(data);
      byte[] digest = md.digest();
      // Combines the first three digest bytes, low byte first, and keeps 20 bits to match the
      // 4-digit checksum field.
      return (digest[0]+(digest[1]<<8)+(digest[2]<<16)) & 0xFFFFF;
    }
    
    
    /**
     * Read license key and verify the checksum.
     */
    public static boolean[] parseLicenseKey(String licenseKey) 
    throws InvalidLicenseException, Exception {
      
      if (licenseKey == null)  throw new InvalidLicenseException();
      
      // Hyphens and spaces are removed, so grouped and ungrouped keys parse the same.
      char[] keyDigits = licenseKey.replaceAll("[\\- ]*", "").toCharArray();

      // Check if enough digits for checksum 
      if (keyDigits.length < 6)  throw new InvalidLicenseException();
      
      // Decode digits
      byte[] flatBits = decodeBase32Digits(keyDigits, 0, 5);
      // All digits after the first five form the encrypted part, e.g. a 20-digit key gives 15
      // digits, 75 bits, 10 bytes.
      byte[] encrypted = decodeBase32Digits(keyDigits, 5, keyDigits.length-5);
      // Digits 1 to 4 overlap the plain head, so the checksum is also bits 5 to 24 of the returned
      // array.
      byte[] checksumBits = decodeBase32Digits(keyDigits, 1, 4);
      
      // Unpack checksum
      boolean[] checksumBooleans = new boolean[20];
      storeBytesToBitset(checksumBits, checksumBooleans, 0, 20);
      int checksum = (int) readNumber(checksumBooleans, 0, 20);
      
      // Decrypt encrypted bits
      int numFlat = 25, numBits = keyDigits.length*5;
      
      // The plain 25-bit head acts as the key for decrypt, e.g. 100 - 25 = 75 bits for a 20-digit
      // key.
      byte[] unencrypted = decrypt(flatBits, encrypted, numBits-numFlat);
      
      // Verify checksum
      if (computeChecksum(unencrypted) != checksum)  throw new InvalidLicenseException();
      
      // Fill booleans
      boolean[] result = new boolean[numBits];
      // Plain bits fill positions 0 to 24 and decrypted bits follow from 25, so field positions
      // used elsewhere count from the key's first digit.
      storeBytesToBitset(flatBits, result, 0, numFlat);
      storeBytesToBitset(unencrypted, result, numFlat, numBits-numFlat);

      // Return
      return result;
    }
    
    
    
    /***************************************************
     * Convert integer formatted date into java Date.
     * Evaluation dates of known license versions are shifted
     * by MAX_EVAL_EXPIRATION_DATE when below the version's cutoff.
     */
    public static Date intToDate(long iDate, String licenseVersionId) {

      // Version ids ending in 001 fall in the "8.0000" range and use the 2557-day threshold; those
      // ending in 000 fall in the "7.1000" range and use 1826.
      LicenseVersionIdInfo versionIdInfo = LicenseVersionIdInfo.getVersionIdInfo(licenseVersionId);
      
      if (versionIdInfo == null) {
        return new Date(epocTime + (iDate * OneDay));  // default behavior
      }
      
      if (versionIdInfo.productVersionIsCompatible("8.0000")) {
          if (iDate < DAYS_TO_JAN_2009) {
             // Counts below the threshold are moved up by 4096, e.g. iDate 100 with "000.V001"
             // becomes 4196 days after epocTime.
             iDate += MAX_EVAL_EXPIRATION_DATE;
          }
      } else if (versionIdInfo.productVersionIsCompatible("7.1000")) {
          if (iDate < DAYS_TO_JAN_2007) {
             iDate += MAX_EVAL_EXPIRATION_DATE;
          }
      }
    
      return new Date(epocTime + (iDate * OneDay));
    }
    
    /***************************************************
     * Convert integer formatted date into java Date, using the 
     * license version id computed from the license bits.
     */
     public static Date intToDate(long iDate, boolean[] bits) {
       // Reads the license type from bits 51 to 54 and builds the version id from bits 25 to 29
       // and 90 to 97, so bits must hold at least 98 entries.
       return intToDate(
           iDate, 
           computeLicenseVersionId(LicenseType.fromLicenseBitsValue((int) readNumber(bits, 51, 4)), bits));
     }

    
    
    /***************************************************
     * Convert java Date to integer representation.
     */
    public static int dateToInt(Date aDate) {
       // Integer division truncates toward zero, so a time partway through a day maps to that
       // day's count, and times before epocTime round toward zero.
       return (int)((aDate.getTime() - epocTime)/(OneDay));
    }
    
    

    /***************************************************
     * Add n days to a date and return new date.
     */
    public static Date datePlusNdays(Date aDate, long n) {
        return new Date(aDate.getTime()+(n*OneDay));
    }
    
    
    /**
     * Unpacks each byte least significant bit first, matching decodeBase32Digits; src must hold at
     * least (numBits + 7) / 8 bytes.
     */
    private static void storeBytesToBitset(byte[] src, boolean[] dest, int posDest, int numBits) {
      int posSrc = 0;
      int posBit = 0;
      byte srcByte = src[posSrc];
      
      for (int i = posDest; i < posDest+numBits; i++) {
        if (posBit == 8) {
          posBit = 0;
          posSrc++;
          srcByte = src[posSrc];
        }
        
        dest[i] = ((srcByte & 1)==1);
        srcByte = (byte)(srcByte >>> 1);
        posBit++;
      }
    }

    /**
     * Decrypt the bytes by XOR with the SHA-1 digest of the leading unencrypted bytes.
     */
    public static byte[] decrypt(byte[] signature, byte[] encrypted, int numBits) throws Exception {
      
      MessageDigest md = null;
      try  {
        md = MessageDigest.getInstance("SHA1");
      } catch (NoSuchAlgorithmException e)  {
        throw new Exception("Error decrypting license", e);
      }
      
      md.update(signature);
      byte[] digest = md.digest();
      
      
      // E.g. 75 bits give 10 bytes, 9 of them full.
      int numBytes = (numBits + 7)/8;
      int numFullBytes = numBits / 8;
      byte[] decrypted = new byte[numBytes];
      
      // Decrypt full bytes
      for (int i = 0; i < numFullBytes; i++) {
        // The 20-byte SHA-1 digest repeats as a key stream for tails longer than 20 bytes.
        decrypted[i] = (byte) (encrypted[i] ^ digest[i % digest.length]);
      }
      
      // Decrypt last bits
      if (numBytes != numFullBytes) {
        // Keeps only the low numBits % 8 bits of the final byte, e.g. 75 bits leave 3, mask 0x07,
        // so padding bits from decoding are cleared before the checksum.
        int mask = 0xFF >> (8-(numBits%8));
        int i = numFullBytes;
        
        decrypted[i] = (byte) ((encrypted[i] ^ digest[i % digest.length]) & mask);
      }
      
      return decrypted;
    }
    
    public static String reformatLicenseKey(String licenseKey) {
      Pattern pattern = PATTERN_LICENSE_KEY;
      Matcher matcher = pattern.matcher(licenseKey);
      // Keys already in grouped uppercase form are returned unchanged; anything else, lowercase
      // included, is stripped, uppercased and regrouped.
      if (matcher.matches()) return licenseKey;

      return formatKey(licenseKey.replaceAll("[\\- ]*", "").toUpperCase().toCharArray());
    }
    
    public static String formatKey(char[] licenseKey) {
      // Counts hyphens so none trails the last group, e.g. 10 characters give 1 section
      // "ABCDE-FGHIJ" and 12 give 2, "ABCDE-FGHIJ-KL"; an empty array gives an empty string.
      int sections = (licenseKey.length-1) / 5;
      char[] result = new char[licenseKey.length + sections];
      
      for (int i = 0; i < sections; i++) {
        System.arraycopy(licenseKey, i*5, result, i*6, 5);
        result[i*6+5] = '-';
      }
      
      System.arraycopy(licenseKey, sections*5, result, sections*6, licenseKey.length-sections*5);
      
      return new String(result);
    }
    
    private final static Pattern PATTERN_LICENSE_KEY = 
      Pattern.compile("^([0-9A-Z]{5}-)*[0-9A-Z]{1,5}$");
    
    /**
     * Yields major and minor numbers padded to three digits around the type letter, e.g. major 0,
     * minor 1 and type V give "000.V001", the form used as keys by LicenseVersionIdInfo.
     */
    public static String computeLicenseVersionId(LicenseType licenseType, boolean[] bits) {
      
      long majorNumber = readNumber(bits, 25, 5);
      long minorNumber = readNumber(bits, 90, 8);
      
      return numberWithLeadingZeros((int) majorNumber, 3) + "." +
        licenseType.getLicenseVersionIdType() + numberWithLeadingZeros((int) minorNumber, 3);
    }


    /**
     * Pads on the left only; longer numbers pass unchanged, e.g. 7 gives "007" and 1234 stays
     * "1234".
     */
    private static String numberWithLeadingZeros(int number, int expectedLength) {
      String s = Integer.toString(number);
      int numDigits = s.length();
      
      if (numDigits < expectedLength) {
        StringBuffer sb = new StringBuffer(expectedLength);

        while(sb.length() + numDigits < expectedLength)  sb.append('0');
        sb.append(s);
        s = sb.toString();
      }
      
      return s;
    }


}
