/*
 * Records which capabilities each provider supports and answers queries over them. add() merges
 * capabilities into that provider's own set and into a union of all capabilities, ignoring a null
 * provider and null or empty capability input. As a result, a provider becomes known only once it
 * has at least one capability. The query methods return new sets or booleans and never hand out
 * the internal sets.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PropellerSDKSocialProviderManager {
    private Map<String, Set<String>> mProviderCapabilitiesMap;
    private Set<String>              mProviders;
    private Set<String>              mCapabilities;
    
    public PropellerSDKSocialProviderManager() {
        mProviderCapabilitiesMap = new HashMap<String, Set<String>>();
        mProviders               = new HashSet<String>();
        mCapabilities            = new HashSet<String>();
    }
        
    /**
     * Repeated calls for the same provider accumulate; earlier capabilities are never removed.
     */
    public void add(String provider, Set<String> capabilities) {
        if ((provider != null) && (capabilities != null) && (capabilities.size() != 0)) {
            if (!mProviderCapabilitiesMap.containsKey(provider)) {
                mProviderCapabilitiesMap.put(provider, new HashSet<String>());
                mProviders.add(provider);
                
            }
                
            mProviderCapabilitiesMap.get(provider).addAll(capabilities);    
            mCapabilities.addAll(capabilities);
        }
    }
    
    public void add(String provider, String... capabilities) {
        if ((provider != null) && (capabilities != null) && (capabilities.length != 0)) add(provider, PropellerSDKUtil.arrayToSet(capabilities));
    }
    
    public Set<String> getProviders() {
        return new HashSet<String>(mProviders);
    }
    
    /**
     * Null or empty input returns every provider. Otherwise only providers holding all requested
     * capabilities are returned; for example, a:{x,y} and b:{x} queried with {x,y} give {a}.
     */
    public Set<String> getProviders(Set<String> capabilities) {
        Set<String> providers;
        
        if ((capabilities == null) || (capabilities.size() == 0)) {
            providers = getProviders();
        }
        else {
            providers = new HashSet<String>();
            
            for (String provider : mProviders) if (hasCapabilities(provider, capabilities)) providers.add(provider);
        }
        
        return providers;
    }
    
    public Set<String> getProviders(String[] capabilities) {
        return getProviders(PropellerSDKUtil.arrayToSet(capabilities));
    }
    
    /**
     * False for a null or unknown provider. True for a known provider when no capabilities are
     * requested; otherwise every requested capability must be in that provider's set.
     */
    public boolean hasCapabilities(String provider, Set<String> capabilities) {
        boolean         result;
        Set<String>     capabilities2;
        
        result = false;
        
        if (provider != null) {
            capabilities2 = mProviderCapabilitiesMap.get(provider);
            
            if (capabilities2 != null) {
                if ((capabilities == null) || (capabilities.size() == 0)) result = true;
                else                                                      result = capabilities2.containsAll(capabilities);
            }            
        }        
        
        return result;
    }
    
    public boolean hasCapabilities(String provider, String[] capabilities) {
        return hasCapabilities(provider, PropellerSDKUtil.arrayToSet(capabilities));
    }
    
    /**
     * Checks against the union of all providers. With a:{x} and b:{y}, the set {x,y} gives true
     * even though no single provider has both.
     */
    public boolean hasCapabilities(Set<String> capabilities) {
        return (capabilities == null) || (capabilities.size() == 0) ? true : mCapabilities.containsAll(capabilities);
    }
    
    /**
     * Unlike the Set overload, a null or empty array gives false here.
     */
    public boolean hasCapabilities(String... capabilities) {
        return ((capabilities == null) || (capabilities.length == 0)) ? false : hasCapabilities(PropellerSDKUtil.arrayToSet(capabilities));
    }
}
