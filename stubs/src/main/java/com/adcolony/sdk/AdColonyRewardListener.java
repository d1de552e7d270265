/* Stand-in for the AdColony SDK's AdColonyRewardListener (only what the provider calls). */
package com.adcolony.sdk;

public interface AdColonyRewardListener {

    void onReward(AdColonyReward reward);
}
