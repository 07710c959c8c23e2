/*
 * Enumerates social-action parameter constants, each holding a fixed lowercase string key that
 * value() returns. Some keys differ from their constant names, as LONG_MESSAGE maps to "long".
 */
package com.solvefen.lib.propeller;

enum PropellerSDKSocialParam {
    PROVIDER(  "provider"),
    
    EMAIL(     "email"),
    TOKEN(     "token"),
    ID(        "id"),
    NICKNAME(  "nickname"),
    
    SUBJECT(       "subject"),
    LONG_MESSAGE(  "long"),
    SHORT_MESSAGE( "short"),
    LINK_URL(      "link");
    
    private String mValue;
    
    private PropellerSDKSocialParam(String value) {
        mValue = value;
    }
    
    public String value() {
        return mValue;
    }
}
