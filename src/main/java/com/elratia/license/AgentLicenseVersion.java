/*
 * Supported license key versions, keyed by integer code. Lookup is strict, and a helper returns
 * the highest known version.
 */
package com.elratia.license;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum AgentLicenseVersion {
    UNKNOWN(-1), NONE(0), ONE(1);
    
    private int integerCode;
    private static Map<Integer, AgentLicenseVersion> map = new HashMap<Integer, AgentLicenseVersion>();
    
    static {
        for (AgentLicenseVersion v : values()){
            map.put(v.integerCode, v);
        }
    }

    private AgentLicenseVersion(int integerCode) {
        this.integerCode = integerCode;
    }
    
    /**
     * An unknown code throws instead of returning UNKNOWN. UNKNOWN is reached only by passing -1.
     */
    public static AgentLicenseVersion getVersion(int version) throws InvalidLicenseVersionException {
        AgentLicenseVersion agentLicenseVersion = map.get(version);
        if (agentLicenseVersion==null){
            throw new InvalidLicenseVersionException("Version "+version+" is not a supported license key version.");
        }
        return agentLicenseVersion;
    }
    
     /**
      * Scans the map for the largest code, which is 1 with the constants above, and returns its
      * constant. ONE is the fallback if that lookup fails. Adding a constant with a higher code
      * changes the result without any change here.
      */
     public static AgentLicenseVersion getLatest (){
        AgentLicenseVersion latestVersion = AgentLicenseVersion.ONE;
        int latest = -1;
        Iterator<Integer> iterator = map.keySet().iterator();
        while(iterator.hasNext()){
            Integer nextVersion =  iterator.next();
            if(nextVersion > latest){
                latest = nextVersion;
            }
        }
        try {
            latestVersion = getVersion(latest);
        } catch (InvalidLicenseVersionException ex) {
            // swallow.
        }
        return latestVersion;
    }
}
