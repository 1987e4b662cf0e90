/*
 * License tiers, each with an integer weight and a one-letter code. Each kind of key has its own
 * static map, filled once when the enum loads.
 */
package com.elratia.license;

import java.util.HashMap;
import java.util.Map;

public enum AgentLicenseTier {
    UNDEFINED(0, ' '), TIER_1(1, 'A'), TIER_2(2, 'B'), TIER_3(3, 'C');
    
    private int integerCode;
    private char characterCode;
    /**
     * Both maps are filled in the static blocks below. Those blocks run after the enum constants
     * exist, so values() is complete at that point.
     */
    private static Map<Integer, AgentLicenseTier> map = new HashMap<Integer, AgentLicenseTier>();
    private static Map<Character, AgentLicenseTier> codeMap = new HashMap<Character, AgentLicenseTier>();
    
    static {
        for (AgentLicenseTier v : values()){
            map.put(v.integerCode, v);
        }
    }
    
    static {
        for (AgentLicenseTier v : values()){
            codeMap.put(v.characterCode, v);
        }
    }
    
    private AgentLicenseTier(int integerCode, char code) {
        this.integerCode = integerCode;
        this.characterCode = code;
    }
    
    public Integer integerCode(){
        return integerCode;
    }
    
    public char characterCode(){
        return characterCode;
    }
    
    /**
     * An unknown weight maps to UNDEFINED rather than null; for example, getTier(7) gives
     * UNDEFINED.
     */
    public static AgentLicenseTier getTier(int tier){
        AgentLicenseTier agentLicenseTier = map.get(tier);
        if (agentLicenseTier == null){
            return AgentLicenseTier.UNDEFINED;
        }
        return agentLicenseTier;
    }
    
    /**
     * Unlike the int lookup, an unknown letter returns null. The ' ' code gives UNDEFINED.
     */
    public static AgentLicenseTier getTier(char tier){
        return codeMap.get(tier);
    }
    
    /**
     * You should not pass this a 64 bit tier for the tier weight. For 64 bit
     * the next higher tier is returned, if there is one.
     */
    public static AgentLicenseTier getTier(int tierWeight, boolean is64bit){
        AgentLicenseTier e = getTier(tierWeight);
        if (is64bit){
            e = getTier(getNextHigherTier(tierWeight));
        }
        return e;
    }
    
    /**
     * Steps up one weight only when that weight exists: 2 gives 3, 3 stays 3, and -1 gives 0. An
     * unknown weight such as 9 stays 9, and the caller then maps it to UNDEFINED.
     */
    private static int getNextHigherTier(int tierWeight){
        if (map.get(tierWeight + 1) != null){
            return tierWeight + 1;
        }
        return tierWeight;
    }
    
    /**
     * Builds a new mutable map on each call, with every tier set to 0, UNDEFINED included.
     */
    public static Map<AgentLicenseTier, Integer> getDefaultTierValues() {
        Map<AgentLicenseTier, Integer> tierValues = new HashMap<AgentLicenseTier, Integer>();
        for (AgentLicenseTier tier : AgentLicenseTier.values()) {
            tierValues.put(tier, Integer.valueOf(0));
        }
        return tierValues;
    }
}
