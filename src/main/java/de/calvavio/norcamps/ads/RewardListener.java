/*
 * Callbacks through which rewarded-ad code reports an earned reward or an error.
 */
package de.calvavio.norcamps.ads;

public interface RewardListener {
    public void onUserEarnedReward(int rewardAmount, String rewardType);
    public void onAdError(String message);
}
