package com.albenex.pss.util;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.text.CharacterPredicates;
import org.apache.commons.text.RandomStringGenerator;
import org.bouncycastle.crypto.generators.SCrypt;

/**
 * Salted password hashing with scrypt.
 */
public class PasswordStorage {

    /** Determines how many bytes to use to generate salt. */
    private static final int SALT_BYTE_SIZE = 24;
    /**
     * Not read by any code in this class; the scrypt output length is set inside doCreateHash.
     */
    private static final int HASH_BYTE_SIZE = 18;
    /** SCrypt block size and parallelization parameter. */
    private static final int HASH_SCRYPT_PARALLELIZATION = 8;

    /**
     * Hashing options.
     */
    public static enum HashingProcess {
        /** Only use scrypt hashing. */
        SCRYPT("sc"),

        /** Use scrypt applied onto a sha1 hash. */
        SCRYPT_OVER_SHA1("sha1sc");
        
        private HashingProcess(String name) {
            this.name = name;
        }
        
        /** Prefix on Hash stored to DB. */
        public final String name;
        
        /**
         * Convert a name to a HashingProcess enum value.
         * @param hashName
         * @return HashingProcess, or null if the name is unknown
         */
        public static HashingProcess parseFromName(String hashName) {
            // Matches the short prefix stored in the hash string, such as "sc", not the enum
            // constant name.
            for (HashingProcess proc : HashingProcess.values()) {
                if (proc.name.equals(hashName)) {
                    return proc;
                }
            }
            // A null here makes verifyPassword throw InvalidHashException rather than return
            // false.
            return null;
        }
    }
    
    /** Use scrypt, not SHA1. */
    private static final HashingProcess HASHING_PROCESS = HashingProcess.SCRYPT;
    
    /**
     * Hashing cost, replaced on program startup.
     */
    private static int defaultHashCost = OsUtil.RUNNING_IN_JUNIT ? 2 : 4096;
    
    /**
     * Optional parameters in database storage for Onvif digest auth to PSS.
     * These are only present if onvif licence activated.
     */
    private static final String ONVIF_PSS_AUTH = "OnvifPssAuth";

    /** All fields expected in hashed password string. */
    private static final int REQUIRED_HASH_SECTIONS = 5;
    private static final int HASH_ALGORITHM_INDEX = 0;
    private static final int HASH_COST_INDEX = 1;
    private static final int HASH_SIZE_INDEX = 2;
    private static final int SALT_INDEX = 3;
    private static final int HASH_INDEX = 4;

    /**
     * Set the password hashing cost parameter.
     * Cuts secure hashing cost down to allow for unit-testing.
     */
    public static void initialise(InitSettings initSettings) {
        // Must run before createPasswordHash for the configured cost to be used. Bouncy Castle
        // scrypt needs a power of two greater than 1, which 2 and 4096 both are.
        defaultHashCost = OsUtil.RUNNING_IN_JUNIT ? 2 : initSettings.getAuthHashingCostParam();
    }

    /**
     * Create password hash from credentials.
     * To be stored in database.
     * @param credentials
     * @return String
     */
    public static String createPasswordHash(Credentials credentials) {
        assert credentials != null;
        credentials.ensurePasswordSet();
        return PasswordStorage.createHash(credentials.getPassword(), HASHING_PROCESS, defaultHashCost);
    }

    /**
     * Compute a salted hash of a password.
     * @param password cannot be null or empty.
     * @param hashingCost iterations of hashing process.
     * @return the hashed password, in form of Hash String
     */
    public static String createHash(char[] password, HashingProcess hashingProcess, int hashingCost) {
        byte[] salt = createSalt();
        return createHash(password, salt, hashingProcess, hashingCost);
    }
    
    /**
     * Compute a salted hash of a password.
     * @param sha1Hash prior hash of password.
     * @param hashingCost iterations of hashing process.
     * @return the hashed password, in form of Hash String
     */
    public static String createScryptOverSha1(String sha1Hash, int hashingCost) {
        byte[] salt = createSalt();
        
        // The input is already SHA-1 output, so plain scrypt is applied to its bytes. The string
        // is still labelled SCRYPT_OVER_SHA1 so that verifyPassword applies SHA-1 to the plain
        // password first. No ONVIF section is added because the plain password is not available
        // here.
        byte[] passwordHash = StringUtil.base64toByteArray(sha1Hash);
        byte[] scryptHash = doCreateHash(passwordHash, salt, HashingProcess.SCRYPT, hashingCost);
        
        return buildHashString(HashingProcess.SCRYPT_OVER_SHA1, hashingCost, salt, scryptHash, null);
    }

    /**
     * Compute a salted hash for a password.
     * @param password   the password to hash.
     * @param salt       the salt.
     * @param hashingCostParam     the work factor.
     * @return           salted hash as a String, delimiter-separated
     */
    private static String createHash(char[] password, byte[] salt, HashingProcess hashingProcess, int hashingCostParam) {
        byte[] hash = doCreateHash(password, salt, hashingProcess, hashingCostParam);
        String onvifPssAuth = doCreateOnvifPssAuth(password);
        return buildHashString(hashingProcess, hashingCostParam, salt, hash, onvifPssAuth);
    }

    /**
     * Build hash string from component parts.
     * @param hashingProcess
     * @param hashingCost
     * @param salt
     * @param onvifPssAuth 
     * @return String
     */
    private static String buildHashString(HashingProcess hashingProcess, int hashingCost, byte[] salt, byte[] hash, String onvifPssAuth) {
        // Layout is "name:cost:hashLength:salt:hash", for example "sc:4096:144:<salt>:<hash>". The
        // first five fields must stay in this order because the *_INDEX constants read them by
        // position. Optional key=value sections may follow.
        String fullHash = hashingProcess.name
                + ":" + hashingCost
                + ":" + hash.length
                + ":" + StringUtil.toBase64(salt)
                + ":" + StringUtil.toBase64(hash);
        if (onvifPssAuth != null) {
            fullHash += ":" + ONVIF_PSS_AUTH + "=" + onvifPssAuth;
        }
        return fullHash;
    }

    /**
     * Compute encoded ONVIF/PSS authorisation string.
     * @param password
     * @return the ONVIF/PSS authorisation string, or null if not available
     */
    private static String doCreateOnvifPssAuth(char[] password) {
        // Stays null when the password is null or the ONVIF feature is off, and then
        // buildHashString adds no optional section.
        String pssAuth = null;

        if ((password != null) && PssOptionalFeature.hasOnvifPssAuth()) {
            // The clear text password is concatenated with a random number of characters prior to encryption.
            // Length of the random component is stored as the first character.
            // The combination is Base64 encoded, then rotated (ROT13 on letters, 5 on digits, '+' and '/' swapped).

            // Generate a random number of characters [6, 12].
            int randStrLen = ThreadLocalRandom.current().nextInt(6, 12+1);      // min is included, max is not

            // Calculate number of characters to add to pad onto a multiple of 3 characters for Base64 UTF-8 encoding
            int totalLen = randStrLen + password.length + 1;
            // Example: randStrLen 7 and a 5 character password give totalLen 13 and padding 2. The
            // combined array is then 15 characters, a multiple of 3, provided every character
            // encodes to one UTF-8 byte.
            int padding = totalLen % 3 == 0 ? 0 : 3 - (totalLen % 3);

            // Generate alphanumeric random string
            RandomStringGenerator generator = new RandomStringGenerator.Builder()
                    .withinRange('0', 'z')
                    .filteredBy(CharacterPredicates.LETTERS, CharacterPredicates.DIGITS)
                    .build();
            char[] random = generator.generate(randStrLen + padding).toCharArray();

            // Prefix the random string length, then the random string, then the password
            char[] combined = new char[random.length + password.length + 1];
            // randStrLen + padding ranges from 6 to 14, so this prefix is 'g' to 'o'.
            // parseOnvifPssAuth subtracts 'a' and skips that many characters plus the prefix
            // itself.
            combined[0] = (char)('a' + randStrLen + padding);             // random length, padding included
            System.arraycopy(random, 0, combined, 1, random.length);
            System.arraycopy(password, 0, combined, 1 + random.length, password.length);

            // Base64 encode in UTF8 and rotate
            char[] Rot13word = obfuscate(StringUtil.toBase64(StringUtil.toUtf8(combined, true)));
            char[] encodedPassword = Arrays.copyOf("enc:".toCharArray(), 4 + Rot13word.length);
            System.arraycopy(Rot13word, 0, encodedPassword, 4, Rot13word.length);

            // Convert and Base64 encode in UTF8
            pssAuth = StringUtil.toBase64(StringUtil.toUtf8(encodedPassword));

            // Tidy
            Arrays.fill(random, 'x');
            // Clears the copies of the password held in arrays. The returned pssAuth string is not
            // cleared.
            Arrays.fill(combined, 'x');
            Arrays.fill(encodedPassword, 'x');
            Arrays.fill(Rot13word, 'x');
        }

        return pssAuth;
    }

    /**
     * Obfuscate ONVIF credentials.
     */
    private static char[] obfuscate(String eword) {
        // Each mapping undoes itself: ROT13 on letters, +5 modulo 10 on digits, and the '+'/'/'
        // swap. parseOnvifPssAuth therefore calls this same method to reverse the encoding.
        // Characters outside these sets, such as '=', pass through unchanged.
        char[] rotword = new char[eword.length()];
        for (int i = 0; i < eword.length(); i++) {
            char c = eword.charAt(i);
            if (c >= 'a' && c <= 'm')
                c += 13;
            else if (c >= 'A' && c <= 'M')
                c += 13;
            else if (c >= 'n' && c <= 'z')
                c -= 13;
            else if (c >= 'N' && c <= 'Z')
                c -= 13;
            else if (c >= '0' && c <= '4')
                c += 5;
            else if (c >= '5' && c <= '9')
                c -= 5;
            else if (c == '+')
                c = '/';
            else if (c == '/')
                c = '+';
            rotword[i] = c;
        }
        return rotword;
    }

    /**
     * Create salt array of bytes.
     * @return byte[]
     */
    private static byte[] createSalt() {
        // Generate a random salt
        SecureRandom random = new SecureRandom();
        // The salt length is not stored separately; it follows from the Base64 salt field.
        byte[] salt = new byte[SALT_BYTE_SIZE];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Compute a salted hash for a password.
     * @param rawPassword   the password to hash.
     * @param salt       the salt.
     * @param hashingCostParam     the work factor.
     * @return           salted hash.
     * @throws HashFailedException
     */
    private static byte[] doCreateHash(char[] rawPassword, byte[] salt, HashingProcess hashingProcess, int hashingCostParam) {
        byte[] utf8pwd = null;
        try {
            utf8pwd = StringUtil.toUtf8(rawPassword, true);
            return doCreateHash(utf8pwd, salt, hashingProcess, hashingCostParam);
        } finally {
            // Runs in finally so the UTF-8 copy of the password is wiped even if hashing throws.
            if (utf8pwd != null) {
                Arrays.fill(utf8pwd, (byte)'X');
            }
        }
    }
    
    /**
     * Compute a salted hash for a password.
     * @param utf8pwd   the password to hash.
     * @param salt       the salt.
     * @param hashingCostParam     the work factor.
     * @return           salted hash.
     * @throws HashFailedException
     */
    private static byte[] doCreateHash(byte[] utf8pwd, byte[] salt, HashingProcess hashingProcess, int hashingCostParam) {
        byte[] result;
        switch(hashingProcess) {
            // Parameters are N = hashing cost, r = p = 8, and output length 8 * 18.
            case SCRYPT:
                // Produces a 144 byte hash.
                byte[] scryptHash = SCrypt.generate(utf8pwd, salt, hashingCostParam,
                        HASH_SCRYPT_PARALLELIZATION, HASH_SCRYPT_PARALLELIZATION, HASH_SCRYPT_PARALLELIZATION * 18);
                result = scryptHash;
                break;

            case SCRYPT_OVER_SHA1:
                byte[] passwordHash;
                try {
                    MessageDigest sha1Digester = MessageDigest.getInstance("SHA-1");
                    passwordHash = sha1Digester.digest(utf8pwd);
                } catch (NoSuchAlgorithmException e) {
                    throw new HashFailedException("SHA-1 unsupported", e);
                }
                // Scrypt always runs over the 20-byte SHA-1 digest, never over the raw password
                // bytes.
                scryptHash = doCreateHash(passwordHash, salt, HashingProcess.SCRYPT, hashingCostParam);
                result = scryptHash;
                break;
                
            default:
                throw new HashFailedException("Unsupported hashing method '" + hashingProcess + "'");
        }
        return result;
    }

    /**
     * Validates a password using a hash.
     * @param password        the password to check.
     * @param correctHash     the hash of the valid password.
     * @return                true if the password is correct; otherwise false.
     */
    public static boolean verifyPassword(char[] password, String correctHash) {
        // Decode the hash into its parameters
        String[] params = parseHashingParams(correctHash);
        // Only an empty or null stored hash returns false. Malformed hashes throw
        // InvalidHashException, which extends Error and so is not caught by catch (Exception).
        if (params == null) {
            return false;
        }
        
        HashingProcess hashingProcess = PasswordStorage.HashingProcess.parseFromName(params[HASH_ALGORITHM_INDEX]);
        if (hashingProcess == null) {
            throw new InvalidHashException("Unsupported hashing method.");
        }

        // Parse the hashing cost from the params
        int hashCostParam = 0;
        try {
            hashCostParam = Integer.parseInt(params[HASH_COST_INDEX]);
        } catch (NumberFormatException ex) {
            throw new InvalidHashException("Could not parse the hashing cost as an integer.", ex);
        }
        if (hashCostParam < 1) {
            throw new InvalidHashException("Invalid number of iterations. Must be >= 1.");
        }

        // Base64 decode the salt and hash
        byte[] salt;
        try {
            salt = StringUtil.base64toByteArray(params[SALT_INDEX]);
        } catch (IllegalArgumentException ex) {
            throw new InvalidHashException("Base64 decoding of salt failed.", ex);
        }
        byte[] hash;
        try {
            hash = StringUtil.base64toByteArray(params[HASH_INDEX]);
        } catch (IllegalArgumentException ex) {
            throw new InvalidHashException("Base64 decoding of hashing output failed.", ex);
        }

        // Check the hash's length against hashing output size.
        int storedHashSize = 0;
        try {
            storedHashSize = Integer.parseInt(params[HASH_SIZE_INDEX]);
        } catch (NumberFormatException ex) {
            throw new InvalidHashException("Could not parse the hash size as an integer.", ex);
        }

        // For scrypt hashes made here this field is always 144. The salt length is not checked.
        if (storedHashSize != hash.length) {
            throw new InvalidHashException("Hash length doesn't match stored hash length.");
        }

        // Compute the hash of the provided password, using the same salt, 
        // iteration count, and hash length
        byte[] testHash = doCreateHash(password, salt, hashingProcess, hashCostParam);
        // Compare the hashes in constant time. The password is correct if
        // both hashes match.
        return slowEquals(hash, testHash);
    }

    /**
     * Split fields from the password hash stored in the database.
     * @param hash Password hash stored in database
     * @return fields separated into a String[]
     */
    private static String[] parseHashingParams(String hash) {
        if (StringUtil.isEmpty(hash)) {
            return null;
        }
        
        // Base64 never contains ':', so splitting cannot break the salt or hash fields. Trailing
        // empty sections are dropped by String.split.
        String[] params = hash.split(":");

        if (params.length < REQUIRED_HASH_SECTIONS) {
            throw new InvalidHashException("Fields are missing from the password hash.");
        }
        return params;
    }

    /**
     * Parse OnvifPssAuth hash from stored password hash string.
     * @param hash
     * @return String may be null
     */
    public static String parseOnvifPssAuth(String hash){
        String result = null;
        // Returns null without reading the hash when the feature is off.
        if (PssOptionalFeature.hasOnvifPssAuth()) {
            String[] params = parseHashingParams(hash);
            String encodedAuth = parseOptionalParam(params, ONVIF_PSS_AUTH);
            if (encodedAuth != null) {
                String decoded = new String(StringUtil.base64toByteArray(encodedAuth), StringUtil.UTF8);
                if (decoded.startsWith("enc:")) {
                    String encoded = decoded.substring("enc:".length());
                    String obfuscated = new String(StringUtil.base64toByteArray(String.valueOf(obfuscate(encoded))), StringUtil.UTF8);
                    // Skips the length-prefix character and then the random characters; what
                    // remains is the clear password. Stored values without the "enc:" marker are
                    // returned as decoded.
                    result = obfuscated.substring((obfuscated.charAt(0) - 'a') + 1);
                } else {
                    result = decoded;
                }
            }
        }
        return result;
    }

    /**
     * Searches only the optional sections after the required five. An empty value is returned as
     * null, and the first match wins.
     */
    private static String parseOptionalParam(String[] params, String paramName) {
        final String paramNameEq = paramName + "=";
        if (params != null) {
            for (int p = REQUIRED_HASH_SECTIONS; p < params.length; p++) {
                String param = params[p];
                if (param.startsWith(paramNameEq)) {
                    return StringUtil.defaultIfEmpty(param.substring(paramNameEq.length()), null);
                }
            }
        }
        return null;
    }

    /**
     * Compares two byte arrays in length-constant time. This comparison method
     * is used so that password hashes cannot be extracted from an on-line 
     * system using a timing attack and then attacked off-line.
     * 
     * @param a the first byte array
     * @param b the second byte array 
     * @return true if both byte arrays are the same, false if not
     */
    private static boolean slowEquals(byte[] a, byte[] b) {
        // diff starts non-zero when the lengths differ, so arrays of different lengths never
        // compare equal. The loop visits every index of the shorter array however early a mismatch
        // occurs.
        int diff = a.length ^ b.length;
        for (int i = 0; i < a.length && i < b.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    /**
     * Extends Error, so callers catching Exception will not intercept it.
     */
    public static class HashFailedException extends Error {
        private static final long serialVersionUID = -8065954204692912321L;

        public HashFailedException(String message) {
            super(message);
        }

        public HashFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class InvalidHashException extends Error {
        private static final long serialVersionUID = 3803267769339207611L;

        public InvalidHashException(String message) {
            super(message);
        }

        public InvalidHashException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
