/*
 * Scans free text, such as a meeting description, for dial-in phone numbers and a passcode. parse
 * sends the lowercased text through NumericStringTokenizer, which yields alternating digit runs
 * and non-digit text. A small state machine then recognizes 10- and 11-digit runs and ###-###-####
 * style groups, and judges other digit runs as passcode candidates by their length and the label
 * before them. Results pile up in instance fields: confirmed numbers go to a priority-sorted
 * PhoneNumberList, weaker guesses to unlikelyPhoneNumber and unlikelyPasscode. The getters and the
 * isXKnown methods then report the best value found.
 */
package com.ibm.collaboration.realtime.calendar.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class PhoneNumberAndPasscodeParser {
    /**
     * Confirmed phone numbers, kept in descending sortPriority order by PhoneNumberList.add.
     */
    private final PhoneNumberList phoneNumberList;
    private String passcode;
    private boolean ifConfidentialStringFound; // true if "confidential" found
    
    public static final int  IS_UNKNOWN = 0,    // not found
                             IS_POSSIBLE = 1,   // found, but not confirmed by a label or a likely prefix
                             IS_KNOWN = 2;      // found and confirmed
    
    private static final boolean ifLookForConfidential = true;
    
    // test driver
    public static void main(String[] args) {
        // Test driver: args[0] is the path of a text file, which is read whole, parsed, and its
        // phone numbers and passcode are logged.
        if(args.length > 0)  {
            String fileContents = null;
            try {
                fileContents = new String(readFile(args[0]));
            }
            catch (Exception e) {
                log("Unable to read file: " + args[0], Level.WARNING);
                return;
            }
            
            log(fileContents, Level.FINE);
            log("______________________________________________________________________________", Level.FINE);
            
            PhoneNumberAndPasscodeParser p = new PhoneNumberAndPasscodeParser();
            p.pppDebugLevel = 0;    // values above 2 log every token
            log("PhoneNumberAndPasscodeParser.parse = " + p.parse(fileContents), Level.FINE);
            
            String[] allPhoneNumbers = p.getPhoneNumbers();
            if (allPhoneNumbers != null) {
                for(int nth=0; nth<allPhoneNumbers.length; nth++) {
                    log("Phone number " + Integer.toString(nth + 1) + " = " + allPhoneNumbers[nth], Level.FINE);
                }
            }
            log("Passcode = \"" + p.getPasscode() + "\"", Level.FINE);
            
        }
    }
    
    private static void log(String msg, int level) {}

    /**
     * Defines log/trace levels
     */
    public class Level {
        final int value;
        public static final int    WARNING=1,
                                   FINE=2;     // debugging
    
        public Level(int value) {
            this.value = value;
        }
    }      
    
    /**
     * Only the constructor clears these results; parse resets just the state machine, so calling
     * parse again on the same instance adds to the earlier findings.
     */
    public PhoneNumberAndPasscodeParser() {
        phoneNumberList = new PhoneNumberList();
        unlikelyPasscode = null;
        passcode = null;
        ifPasscodeDetermined = false;
        unlikelyPhoneNumber = null;
    }    
        
    /**
     * A confirmed number gives IS_KNOWN even if an unlikely one also exists; the unlikely number
     * alone gives IS_POSSIBLE.
     */
    public int isPhoneNumberKnown() {
        return (phoneNumberList.phoneNumbers.size() > 0 ? (IS_KNOWN) : (unlikelyPhoneNumber != null ? (IS_POSSIBLE) : (IS_UNKNOWN) ));
    }

    public int isPasscodeKnown() {
        return (passcode != null ? (IS_KNOWN) : (unlikelyPasscode != null ? (IS_POSSIBLE) : (IS_UNKNOWN) ));
    }
    
    /**
     * Returns the confirmed numbers in priority order, else a one-element array holding the
     * unlikely number, else null (never an empty array).
     */
    public String[] getPhoneNumbers() {
        String[] retPhoneNumbers = (String[])null;
        
        if(phoneNumberList.phoneNumbers.size() > 0) {
            retPhoneNumbers = new String[phoneNumberList.phoneNumbers.size()];
            for (int nth=0; nth < retPhoneNumbers.length ; nth++) {
                retPhoneNumbers[nth] = ((PhoneNumber)phoneNumberList.phoneNumbers.get(nth)).phoneNumber;
            }
        }
        else if (unlikelyPhoneNumber != null) {
            retPhoneNumbers = new String[1];
            retPhoneNumbers[0] = unlikelyPhoneNumber;
        }
        return retPhoneNumbers;
    }
    
    /**
     * A confirmed passcode takes precedence; otherwise the unlikely one, which may be null.
     */
    public String getPasscode() {
        return (passcode != null ? (passcode) : (unlikelyPasscode != null ? (unlikelyPasscode) : (null) ));
    }
    
    public boolean ifConfidential() {
        return ifConfidentialStringFound;
    }
    
    /**
     * finds phone number and passcode in input string 
     */
    
    public boolean parse(String parseInput) {
        // Input is lowercased by the tokenizer, so every label comparison below uses lowercase
        // text.
        NumericStringTokenizer nst = new NumericStringTokenizer(parseInput);

        // One-element array used as an out parameter: nextToken and peekNextToken write whether
        // their token is a digit run into element 0.
        boolean[] ifNewTokenNumeric = new boolean [1];
        // Most recent non-numeric, non-punctuation token; PhoneNumberList.add searches it for
        // "usa" to raise a number's priority.
        String phoneNumberLabel = null;
        
        state = STATE_HOME;
        
        while(nst.hasMoreTokens()) {
            newToken = nst.nextToken(ifNewTokenNumeric);

            if (pppDebugLevel > 2) {
                log("state="+state+"\t\""+newToken+"\"", Level.FINE);
            }

            // Once a token containing "confidential" is seen the flag stays true, because the
            // check is skipped from then on.
            if(! ifConfidentialStringFound && (! ifNewTokenNumeric[0])) {
                ifConfidentialStringFound = (newToken.indexOf("confidential") >= 0) ? true : false;
            }
            
            // Separators between digit groups (see isPhoneNumberPunctuation) are never taken as a
            // label at the end of the loop.
            boolean ifPhoneNumberPunctuation = ! ifNewTokenNumeric[0] && isPhoneNumberPunctuation(newToken);
            
            switch(state) {
                
                case STATE_HOME:
                    if (ifNewTokenNumeric[0]) {
                        // A three-digit run that does not start with 0 may begin ###-###-####, but
                        // not when the previous token is a passcode label, so that "passcode:
                        // 123-4567" is read as a passcode. The preceding token is kept for the
                        // "(###)" check.
                        if ((newToken.length() == 3) &&                     // e.g., "###" in "###-####"
                            (newToken.charAt(0) != '0') &&                  // (skip "0xx-xxx-xxxx")
                            ! ifEndsWithPasscodeLabel(lastToken) ) {
                            DDDddddddd = newToken;
                            prefixDDDddddddd = lastToken;
                            state = STATE_3;
                            
                        }
                        else if ((newToken.length() == 10) &&               // e.g., "##########" in "###-###-####"
                                 (newToken.charAt(0) != '0') ) {            // (skip "0xxxxxxxxx")
                            if(PhoneNumber.ifLikelyPhoneNumberPrefix(newToken) || ifEndsWithPhoneNumberLabel(lastToken)) {
                                phoneNumberList.add(newToken, phoneNumberLabel);
                            }
                            else {
                                if (unlikelyPhoneNumber == null) {
                                    unlikelyPhoneNumber = newToken;
                                }
                            }
                        }
                        
                        else if ((newToken.length() == 11) &&               // e.g., "1##########"
                                 (newToken.charAt(0) == '1') &&
                                 ! (subToken = newToken.substring(1)).startsWith("0")) { // (skip "10#########")
                            if(PhoneNumber.ifLikelyPhoneNumberPrefix(subToken) || ifEndsWithPhoneNumberLabel(lastToken)) {
                                phoneNumberList.add(subToken, phoneNumberLabel);
                            }
                            else {
                                if (unlikelyPhoneNumber == null) {
                                    unlikelyPhoneNumber = subToken;
                                }
                            }
                        }
                        else if (! ifPasscodeDetermined) {
                            boolean ifLabeledPasscode = ifEndsWithPasscodeLabel(lastToken);
                            if(ifLabeledPasscode) {
                                StringBuffer pcsb = new StringBuffer(newToken);
                                // After a label, digit groups joined by a single space or hyphen
                                // are merged; e.g. "passcode: 123 4567" gives tokens "123", " ",
                                // "4567", which become "1234567". A separator not followed by
                                // digits is still consumed.
                                while (nst.nextTokenMatching(labeledPasscodePunctuation) >= 0) {
                                    String lookAheadToken = nst.peekNextToken(ifNewTokenNumeric);
                                    if( ! ifNewTokenNumeric[0] || lookAheadToken == null) {
                                        break;
                                    }
                                    else {
                                        pcsb.append(nst.nextToken(null));
                                    }
                                }
                                newToken = pcsb.toString();
                            }
                            // Candidates of 4 to 10 digits are considered; lengths 5 to 7 are
                            // "likely".
                            if(newToken.length() >= MIN_PASSCODE_LENGTH &&  // check whether token is possible passcode length
                               newToken.length() <= MAX_PASSCODE_LENGTH) {
                                if(isLikelyPasscodeLength(newToken)) {
                                    // Only a labeled passcode ends the search; an unlabeled one
                                    // leaves ifPasscodeDetermined false, so a later labeled
                                    // candidate can still override it.
                                    ifPasscodeDetermined = ifLabeledPasscode;
                                    if(ifLabeledPasscode) {
                                        passcode = newToken;
                                    }
                                    else {
                                        // An unlabeled likely-length candidate becomes the
                                        // passcode only after a confirmed phone number, and only
                                        // the first such candidate is kept.
                                        if(phoneNumberList.phoneNumbers.size() > 0) {    // if a phone number was already found (i.e., if
                                            if(passcode == null) {                       // phoneNumberList.add(newToken, phoneNumberLabel) was called)
                                                passcode = newToken;
                                            }
                                        }
                                        else if( ! (unlikelyPasscode != null && isLikelyPasscodeLength(unlikelyPasscode))) {
                                            unlikelyPasscode = newToken;
                                        }
                                    }
                                }
                                else if(unlikelyPasscode == null && phoneNumberList.phoneNumbers.size() > 0) {
                                    unlikelyPasscode = newToken;   // possible, but unlikely passcode length
                                }
                            }
                        }
                    }
                    break;
                    
                case STATE_3:
                    // After "###" the next token must be a separator or the ")" that closes a
                    // "(###)" area code; otherwise the sequence is abandoned.
                    if (ifPhoneNumberPunctuation || isPhoneNumberAreaCodePunctuation(newToken)) {
                        state = STATE_3_;
                        // Marking ")" as punctuation stops the check at the end of the loop from
                        // taking it as the phone number label.
                        ifPhoneNumberPunctuation = true;  // the phone number label (e.g., "phone") should not be replaced by the area code punctuation
                    }
                    else {
                        state = STATE_HOME;
                    }
                    break;
                    
                case STATE_3_:
                    if ((newToken.length() == 3) && ifNewTokenNumeric[0]) {     // e.g., "###" in "###-####"
                        state = STATE_3_3;
                        dddDDDdddd  = newToken;
                    }
                    else if ((newToken.length() == 7) && ifNewTokenNumeric[0]) {  // e.g., "###" + "-#######"
                        unlikelyPhoneNumber = DDDddddddd + newToken;
                        state = STATE_HOME;
                    }
                    else {
                        state = STATE_HOME;
                    }
                    break;
                    
                case STATE_3_3:
                    if (ifPhoneNumberPunctuation) {
                        state = STATE_3_3_;
                    }
                    else {
                        state = STATE_HOME;
                    }
                    break;
                    
                case STATE_3_3_:
                    // Completes ###-###-####, e.g. "800"+"555"+"1234" = "8005551234"; this shape
                    // is confirmed whatever its prefix. The machine returns to STATE_HOME either
                    // way.
                    if ((newToken.length() == 4) && ifNewTokenNumeric[0])  {    // e.g., "####" in "###-###-####"
                        phoneNumberList.add(DDDddddddd + dddDDDdddd + newToken, phoneNumberLabel);
                    }
                    state = STATE_HOME;
                    break;
            }
            // Whitespace-only tokens and separators never replace the label, so "toll free: "
            // stays the label for the number after it.
            if (! ifNewTokenNumeric[0] && ! ifPhoneNumberPunctuation && newToken.trim().length() > 0) {
                phoneNumberLabel = newToken;  // if not part of phone number, it could be the "label" for any subsequent phone number (token immediately preceding a phone number is a potential label)
            }
            // lastToken is what the label checks read, so it must be updated after the switch; it
            // also carries over into the next parse call.
            lastToken = newToken;
        }
            
        // True only when both a confirmed phone number and a confirmed passcode exist; unlikely
        // values alone give false.
        if (isPhoneNumberKnown() == IS_KNOWN && isPasscodeKnown() == IS_KNOWN) {
            return true;
        }
        else {
            return false;
        }
    }
    
    private String     lastToken = "";
    private String     newToken, subToken;

    /**
     * First three digits of a possible ###-###-####, held while the state machine waits for the
     * rest.
     */
    private String     DDDddddddd;
    /**
     * Middle three digits of that number.
     */
    private String     dddDDDdddd;
    /**
     * Token just before the first three digits; isPhoneNumberAreaCodePunctuation checks whether it
     * ends with "(".
     */
    private String     prefixDDDddddddd;
    private String     unlikelyPasscode;
    private boolean    ifPasscodeDetermined;
    
    private String     unlikelyPhoneNumber;
    
    private int        state;
    private int        pppDebugLevel;
    
    private static final int    STATE_HOME = 0,
                                STATE_3 = 1,    // ###
                                STATE_3_ = 2,   // ###-
                                STATE_3_3 = 3,  // ###-###
                                STATE_3_3_ = 4; // ###-###-
    
    /**
     * Passcode candidates must have 4 to 10 digits; 5 to 7 digits is treated as the likely range.
     */
    private static final int    MIN_PASSCODE_LENGTH = 4,
                                MAX_PASSCODE_LENGTH = 10,
                                MIN_LIKELY_PASSCODE_LENGTH = 5,
                                MAX_LIKELY_PASSCODE_LENGTH = 7;

    /**
     * Single characters that, alone or padded by spaces and hyphens, may separate digit groups of
     * a phone number.
     */
    private static final String phoneNumberPunctuation = ".,:;_";
    /**
     * Only these exact tokens may join the digit groups of a labeled passcode.
     */
    private static final String[]        labeledPasscodePunctuation = { " ", "-" };
    
    /**
     * Accepts "-" or " " directly. Any token of up to 5 characters also passes if, once hyphens
     * become spaces and outer spaces are dropped, at most one character remains and it is in
     * phoneNumberPunctuation. For example " . " passes, and so does "--", since the trimmed "" has
     * indexOf 0. Tokens are never empty, so charAt(0) is safe.
     */
    private boolean isPhoneNumberPunctuation(String s) {

        if(s.equals("-")) {  // e.g., "###-####"
            return true;
        }
        else if(s.equals(" ")) { // e.g., "### ####"
            return true;
        }
        else if(s.length() <= 5) {
            String sr = s.replace('-', ' ');
            int lhs = 0, rhs = sr.length();
            while (sr.charAt(lhs) == ' ' && ++lhs < rhs) {  }
            while (rhs > lhs && sr.charAt(rhs-1) == ' ') { --rhs; }
            String srTrim = sr.substring(lhs, rhs);
            return srTrim.length() <= 1 && phoneNumberPunctuation.indexOf(srTrim) >= 0;
        }
                
        return false;
    }
    
    /**
     * isPhoneNumberAreaCodePunctuation(String s)
     * 
     * returns: true if the token closes a parenthesized area code,
     *          i.e. the token preceding the area code ends with "(" and this token starts with ")"
     * example: ") " in "(###) ###-####"
     */
    private boolean isPhoneNumberAreaCodePunctuation(String s) {
        String sTrim;

        // The token must start with ")" after trimming, and no hyphen may come before its last
        // character. For example ") " and ")-" pass, but ")- x" stops at the hyphen with
        // characters left over and fails.
        if (prefixDDDddddddd.trim().endsWith("(") && (sTrim = s.trim()).startsWith(")")) {
            int csr = 0;
            while(++csr < sTrim.length()) {
                char c = sTrim.charAt(csr);
                if (c == '-') {
                    ++csr;
                    break;
                }
            }
            return (csr == sTrim.length()) ? true : false;
        }
        return false;
    }

    private boolean isLikelyPasscodeLength(String s) {
        return (s.length() >= MIN_LIKELY_PASSCODE_LENGTH &&
                s.length() <= MAX_LIKELY_PASSCODE_LENGTH) ? true : false;
    }

    /**
     * The token before a digit run is a passcode label when, after removing a trailing "*" and
     * trailing spaces, colons and equals signs, it ends with one of the labels below. For example
     * "conference id: " becomes "conference id", which ends with " id".
     */
    private boolean ifEndsWithPasscodeLabel(String tokenEndingWithLabel) {
        String s = tokenEndingWithLabel.trim();
        if(s.endsWith("*")) {  // "*" is allowed in front of passcode instead of label e.g., "*0000" = "passcode 0000"
            s = s.substring(0, s.length() - 1).trim();
        }

        while(s.endsWith(" ") || s.endsWith(":") || s.endsWith("=")) {  // e.g., "passcode:", "passcode=", "passcode "
            s = s.substring(0, s.length() - 1).trim();
        }
        
        boolean ifRet = false;
        if(s.endsWith("passcode") || s.endsWith("pc") || s.endsWith("meeting number") || s.endsWith("conference number")) {
            ifRet = true;
        }
        else if(phoneNumberList.phoneNumbers.size() > 0 &&
                (s.endsWith("code") || s.endsWith("p/c") || s.endsWith("password") || s.endsWith("pw") || s.endsWith("pwd"))) {
            ifRet = true;
        }
        else {
            if(s.endsWith(" id")) {
                ifRet = true;
            }
        }
        return ifRet;
    }
    
    /**
     * Only "toll free" counts as a phone number label, with any trailing colons or equals signs
     * ignored.
     */
    private boolean ifEndsWithPhoneNumberLabel(String tokenEndingWithLabel) {
        String s = tokenEndingWithLabel.trim();
        while(s.endsWith(":") || s.endsWith("=")) {  // e.g., "toll free:", "toll free="
            s = s.substring(0, s.length() - 1).trim();
        }
        return s.endsWith("toll free") ? true : false;
    }
   
    private static class PhoneNumber {
        /**
         * Indexes 1 to 4 are the toll-free prefixes checked by ifLikelyPhoneNumberPrefix; index 5
         * is used only for ranking in PhoneNumberList.add.
         */
        public static String[] prefix = { "", "877", "888", "866", "800", "8" };
        public String phoneNumber;
        public int    sortPriority;
        
        public PhoneNumber(String phoneNumber, int sortPriority) {
            this.phoneNumber = phoneNumber;
            this.sortPriority = sortPriority;
        }
        public static boolean ifLikelyPhoneNumberPrefix(String s) {
            return s.startsWith(prefix[1]) || s.startsWith(prefix[2]) || s.startsWith(prefix[3]) || s.startsWith(prefix[4]) ? true : false;
        }
    }
    
    private static class PhoneNumberList {
        ArrayList phoneNumbers;
        
        public PhoneNumberList() {
            phoneNumbers = new ArrayList(4);
        }
        
        /**
         * Priority by prefix: 877 gives 9, 888 gives 8, 866 gives 7, 800 gives 6, any other
         * leading 8 gives 5, else 1. The word "usa" standing alone in the label adds 10, so "usa
         * toll free:" with 8005551234 gives 16. Duplicates are not removed.
         */
        public void add(String newPhoneNumber, String phoneNumberLabel) {
            // Identify and prioritize USA number
            int sortPriority = newPhoneNumber.startsWith(PhoneNumber.prefix[1]) ? (PhoneNumber.prefix[1].length()+6) :
                               newPhoneNumber.startsWith(PhoneNumber.prefix[2]) ? (PhoneNumber.prefix[2].length()+5) :
                               newPhoneNumber.startsWith(PhoneNumber.prefix[3]) ? (PhoneNumber.prefix[3].length()+4) :
                               newPhoneNumber.startsWith(PhoneNumber.prefix[4]) ? (PhoneNumber.prefix[4].length()+3) :
                               newPhoneNumber.startsWith(PhoneNumber.prefix[5]) ? (PhoneNumber.prefix[5].length()+4) : 1;
            if (phoneNumberLabel != null) {
                int at, csr=0;
                while ((at=phoneNumberLabel.indexOf("usa", csr)) >= 0) {
                    csr = at + "usa".length();
                    if ((at == 0 || Character.isWhitespace(phoneNumberLabel.charAt(at-1))) &&
                        (csr == phoneNumberLabel.length() || Character.isWhitespace(phoneNumberLabel.charAt(csr)))) // "usa" must be standalone word
                    {
                        sortPriority += 10;
                        break;
                    }
                }
            }
            
            // keep the list ordered by descending priority
            PhoneNumber npn = new PhoneNumber(newPhoneNumber, sortPriority);
            // The new number goes before the first entry of lower priority, so numbers of equal
            // priority stay in the order they were found.
            for (int pos=0; pos < phoneNumbers.size(); pos++) {
                PhoneNumber opn = (PhoneNumber)phoneNumbers.get(pos);
                if (npn.sortPriority > opn.sortPriority) {
                    phoneNumbers.add(pos, npn);
                    return;
                }
            }
            
            phoneNumbers.add(npn);
        }
    }

    /**
     * NumericStringTokenizer
     * Tokenizes a string into runs of digits and the non-digit text between them
     */
    private static class NumericStringTokenizer {
        /**
         * Passed as delimiters with returnDelims true, so StringTokenizer yields each digit as its
         * own token; getNextString merges consecutive digits back into one run.
         */
        public static final String digits = "0123456789";

        private final StringTokenizer st;
        private String stNextToken, nextString;
        private boolean ifNextStringIsNumeric;
        
        /**
         * Keeps two lookaheads: stNextToken is the next raw token and nextString the next merged
         * token. Both are primed here, and the first getNextToken call returns only the "" seed,
         * which is discarded.
         */
        public NumericStringTokenizer(String s) {
            st = new StringTokenizer(s.toLowerCase(), digits, true);
            getNextToken(false);
            getNextString(false);
        }
        
        public boolean hasMoreTokens() {
            return nextString != null ? true : false;
        }

        /**
         * String nextToken([boolean[] ifNewTokenNumeric])
         * 
         * @param ifNewTokenNumeric  set to whether the returned token is numeric
         */
        public String nextToken(boolean[] ifNewTokenNumeric) throws NoSuchElementException {
            if(nextString == null) {
                throw new NoSuchElementException("NumericStringTokenizer");
            }
            if (ifNewTokenNumeric != null) {
                ifNewTokenNumeric[0] = ifNextStringIsNumeric;
            }
            // Returns the current merged token and advances both lookaheads.
            return getNextString(true);
        }
        
        /**
         * Consumes the next token only if it equals an allowed string and returns that string's
         * index; otherwise returns -1 and consumes nothing.
         */
        public int nextTokenMatching(String[] allowedTokens) {
            if(nextString != null) {
                for(int nth=0; nth < allowedTokens.length; nth++) {
                    if(nextString.equals(allowedTokens[nth])) {
                        getNextString(true);
                        return nth;
                    }
                }
            }
            return -1;
        }

        public String peekNextToken(boolean[] ifNewTokenNumeric) throws NoSuchElementException {
            if (ifNewTokenNumeric != null) {
                ifNewTokenNumeric[0] = 
                    (nextString == null) ? false : (ifNextStringIsNumeric);
            }
            return nextString;  // returns null at the end instead of throwing NoSuchElementException
        }

        /**
         * private String getNextString(boolean ifInitialized)
         * 
         * Executed by nextToken(), returns the current nextString, and sets ifNextStringIsNumeric 
         * and nextString to return values for next call
         */
        private String getNextString(boolean ifInitialized) {
            // During construction (ifInitialized false) this only fills the lookahead and returns
            // null.
            String sReturn = ifInitialized ? nextString : null;

            nextString = null;
            ifNextStringIsNumeric = false;
            if(stNextToken != null) {
                nextString = getNextToken(true);
                // A one-character digit token starts a run, which absorbs every following
                // single-digit raw token; e.g. "1","2","3" become "123".
                if(nextString.length() == 1 && digits.indexOf(nextString) >= 0) {
                    StringBuffer sb = new StringBuffer(nextString);
                    while (stNextToken != null && stNextToken.length() == 1 &&
                           digits.indexOf(stNextToken) >= 0) {
                        sb.append(getNextToken(true));
                    }
                    nextString = sb.toString();
                    ifNextStringIsNumeric = true;
                }
            }
            return sReturn;
        }

        /**
         * Returns the current raw lookahead and reads the next one from the StringTokenizer, or
         * null at the end. A null lookahead stays null on later calls.
         */
        private String getNextToken(boolean ifInitialized) {
            if(! ifInitialized) {
                stNextToken = "";
            }            
            String sReturn;
            if ((sReturn = stNextToken) != null) {
                stNextToken = st.hasMoreTokens() ? st.nextToken() : null;
            }
            return sReturn;
        }
    }

    /**
     * replaces old character with newString
     * e.g., stringReplace("123", '2', "/./") returns "1/./3" 
     * 
     * @param s
     * @param c
     * @param cs
     * @return String with c replaced by cs
     */
    public static String stringReplace(String s, char c, String cs) {
        // Moving csr past the inserted text keeps an occurrence of c inside cs from being replaced
        // again; e.g. replacing '/' in "a/b" with "//" gives "a//b" and stops.
        int csr = 0;

        while ((csr = s.indexOf(c, csr)) >= 0) {
            s = s.substring(0,csr) + cs + s.substring(csr + 1);
            csr += cs.length();
        }
        return s;
    }
    
    /**
     * readFile
     * - opens the given file name and returns the contents
     *   as a byte array.
     * 
     * @param fullFileName - The full filename to open
     * @return fileBytes - The contents of the file
     * @throws Exception if problems occur reading the given file
     */
    public static byte[] readFile( String fullFileName ) throws Exception
    {
        File f = new File( fullFileName );

        // Missing paths, non-regular files and empty files are rejected before any read.
        if ( f.exists() == false )
        {
            throw new Exception( "Can't find file \"" + fullFileName + "\"");

        }

        if (( f.isFile() == false ) || ( f.length() == 0 ))
        {
            throw new Exception( "Can't use file \"" + fullFileName + "\"");
        }

        try
        {
            // The file length is cast to int for the buffer size, and one read call must fill the
            // whole buffer or an exception is thrown.
            byte[] fileBytes = new byte[(int)f.length()];
            FileInputStream fis = new FileInputStream( f );

            int nBytesRead = fis.read( fileBytes );
            fis.close();

            if ( nBytesRead != fileBytes.length )
            {
                throw new Exception( "Can't read entire file \"" + fullFileName + "\": " +
                                     nBytesRead + "/" + Integer.toString(fileBytes.length));
            }

            return fileBytes;

        }
        catch (IOException ioe)
        {
            // IOExceptions are rethrown as a plain Exception carrying the file name and the
            // original message.
            throw new Exception( "Can't read file \"" + fullFileName + "\":" + ioe.getMessage());
        }
    }

}
