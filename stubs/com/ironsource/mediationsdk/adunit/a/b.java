// Stand-in for an obfuscated internal class of the IronSource mediation SDK (package
// com.ironsource.mediationsdk.adunit.a), which no registry reachable for this build serves. The app
// names it only in Util.putAdUnitEntry, as the key of an ad unit's entry.
package com.ironsource.mediationsdk.adunit.a;

/**
 * The key of an ad unit's entry.
 */
public class b {
}
