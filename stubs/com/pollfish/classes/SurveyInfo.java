// Stand-in for com.pollfish.classes.SurveyInfo of the Pollfish survey SDK, which no registry
// reachable for this build serves.
package com.pollfish.classes;

/**
 * Facts about one survey; the reward is what finishing it earns.
 */
public class SurveyInfo {

    private final int rewardValue;

    public SurveyInfo(int rewardValue) {
        this.rewardValue = rewardValue;
    }

    public int getRewardValue() {
        return rewardValue;
    }
}
