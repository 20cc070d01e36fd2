/*
 * Keeps invocation choices as bits of one int mask, with each option's bit taken from its
 * declaration order, and derives raid level, starting path level and attempt limit from that mask.
 * Options sharing a nonzero group form a set where toggle leaves at most one on.
 */
package com.alsavia.anotherscape.arena;

import java.util.Arrays;

public final class ToaInvocations {
    public enum Option {
        TRY_AGAIN("Try Again",5,1,10,"Ten attempts before the run resets."), PERSISTENCE("Persistence",10,1,5,"Five attempts before the run resets."),
        SOFTCORE("Softcore Run",15,1,3,"Three attempts before the run resets."), HARDCORE("Hardcore Run",25,1,1,"One attempt; a team wipe resets the run."),
        PATHSEEKER("Pathseeker",15,2,1,"All paths start at level 1."), PATHFINDER("Pathfinder",40,2,2,"All paths start at level 2."),
        PATHMASTER("Pathmaster",50,2,3,"All paths start at level 3."), DEADLY_PRAYERS("Deadly Prayers",20,0,0,"Lose Prayer equal to 20% of damage taken from others or the environment.");
        public final String title,description; public final int points,group,value;
        Option(String title,int points,int group,int value,String description){this.title=title;this.points=points;this.group=group;this.value=value;this.description=description;}
        /**
         * The bit comes from the ordinal, so reordering or inserting constants changes what every
         * stored or sent mask means.
         */
        public int bit(){return 1<<ordinal();}
    }
    private ToaInvocations(){}
    public static boolean enabled(int mask, Option o){return mask>=0&&(mask&o.bit())!=0;}
    /**
     * Clearing the whole group first makes grouped options exclusive: with PATHSEEKER on (mask
     * 16), toggling PATHFINDER gives 32, and toggling it again gives 0.
     */
    public static int toggle(int mask, Option o){boolean wasEnabled=enabled(mask,o); if(o.group!=0)for(Option other:Option.values())if(other.group==o.group)mask&=~other.bit(); return wasEnabled?mask&~o.bit():mask|o.bit();}
    public static int raidLevel(int mask){return Arrays.stream(Option.values()).filter(o->enabled(mask,o)).mapToInt(o->o.points).sum();}
    /**
     * Path level is 0 when no path option is on.
     */
    public static int pathLevel(int mask){return Arrays.stream(Option.values()).filter(o->o.group==2&&enabled(mask,o)).mapToInt(o->o.value).max().orElse(0);}
    /**
     * No attempt option on yields Integer.MAX_VALUE.
     */
    public static int attempts(int mask){return Arrays.stream(Option.values()).filter(o->o.group==1&&enabled(mask,o)).mapToInt(o->o.value).min().orElse(Integer.MAX_VALUE);}
}
