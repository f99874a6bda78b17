// Stand-in for an obfuscated internal class of the IronSource mediation SDK (package
// com.ironsource.mediationsdk.adunit.a), which no registry reachable for this build serves. The app
// names it only in Util.putAdUnitEntry, which stores a pair of numbers for an ad unit key.
package com.ironsource.mediationsdk.adunit.a;

/**
 * Owner of the per-ad-unit number pairs.
 */
public class d_2 {

    /**
     * The pair of numbers kept for one ad unit.
     */
    public class a {
        public final int first;
        public final int second;

        public a(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }
}
