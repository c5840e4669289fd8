/*
 * Maps a two-character pre-authentication mode code to one of seven constants, each of which also
 * keeps its code in type.
 */
package com.quavirex.nprotocol;

public enum PreAuthentication {
    
    _11_PREAUTH_NORMAL_MODE("11"),
    _12_PREAUTH_REGISTRATION_MODE("12"),
    _13_PREAUTH_ALREADY_OPEN_MODE("13"),
    _14_PREAUTH_DELETED_MODE("14"),
    _15_PREAUTH_MASTER_CONFIG_MODE("15"),
    _1A_PREAUTH_3MIN_LOCKOUT_MODE("1A"),
    _00_PREAUTH_UNDEFINE("00");
    
    public String type;

    private PreAuthentication(String type) {
        this.type=type;
    }
    
    /**
     * Matching ignores case, so 1a and 1A both give the lockout constant. Any code not listed,
     * including 00, falls through to _00_PREAUTH_UNDEFINE. A null argument fails on the first
     * equalsIgnoreCase call.
     */
    public static PreAuthentication getPreAuthenticationType(String mpreAuthType) {
        if (mpreAuthType.equalsIgnoreCase("11")) {
            return _11_PREAUTH_NORMAL_MODE;
        } else if (mpreAuthType.equalsIgnoreCase("12")) {
            return _12_PREAUTH_REGISTRATION_MODE;
        } else if (mpreAuthType.equalsIgnoreCase("13")) {
            return _13_PREAUTH_ALREADY_OPEN_MODE;
        } else if (mpreAuthType.equalsIgnoreCase("14")) {
            return _14_PREAUTH_DELETED_MODE;
        } else if (mpreAuthType.equalsIgnoreCase("15")) {
            return _15_PREAUTH_MASTER_CONFIG_MODE;
        } else if (mpreAuthType.equalsIgnoreCase("1A")) {
            return _1A_PREAUTH_3MIN_LOCKOUT_MODE;
        } else {
            return _00_PREAUTH_UNDEFINE;
        }
    }
}
