/*
 * Enumerates user-detail fields, each paired with the fixed string key that value() returns. Keys
 * such as "userID" and "avatarURL" are camel-case and differ from the constant names.
 */
package com.solvefen.lib.propeller;

enum PropellerSDKUserDetail {
    ID(                    "userID"),
    TOKEN(                 "userToken"),
    ANALYTICS_ID(          "userAnalID"),
    TYPE(                  "userType"),
    START_DATE(            "userStartDate"),
    COUNTRY(               "userCountry"),
    
    ANALYTICS_PROPERTIES( "analyticsProperties"),
    
    NICKNAME(             "nickname"),
    AVATAR_URL(           "avatarURL");
    
    private String mValue;
    
    private PropellerSDKUserDetail(String value) {
        mValue = value;
    }
    
    public String value() {
        return mValue;
    }
}
