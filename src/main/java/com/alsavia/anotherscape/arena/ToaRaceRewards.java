/*
 * Maps a ticket onto cumulative weights, e.g. ticket 25 over {10, 20, 30} gives index 1; negatives
 * count as zero, overshoot gives the last index and an empty array gives -1.
 */
package com.alsavia.anotherscape.arena;

final class ToaRaceRewards {
    private ToaRaceRewards(){}
    static int weightedIndex(int[] points, long ticket){
        if(points.length==0) return -1;
        long remaining=Math.max(0,ticket);
        for(int i=0;i<points.length;i++){
            int weight=Math.max(0,points[i]);
            if(remaining<weight) return i;
            remaining-=weight;
        }
        return points.length-1;
    }
}
