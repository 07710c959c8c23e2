/*
 * Timed advertising event for a stopped video that also records whether playback completed and the
 * reward type and amount.
 */
package com.dralatec.highway.events.intg;

public class HVideoStoppedEvent extends HBaseTimedAdvertisingEvent {

    /**
     * Written only by the constructor, so the reward fields keep whatever was passed, including a
     * null type.
     */
    private boolean mCompleted;
    private String mRewardType;
    private double mRewardAmount;

    /**
     * Provider, advert id and display time go to the timed base; the remaining values are stored
     * unchecked.
     */
    public HVideoStoppedEvent(int provider, String advertId, int timeDisplayed, boolean completed, String rewardType, double rewardAmount) {
        super(provider, advertId, timeDisplayed);
        mCompleted = completed;
        mRewardType = rewardType;
        mRewardAmount = rewardAmount;
    }

    public double getRewardAmount() {
        return mRewardAmount;
    }

    public String getRewardType() {
        return mRewardType;
    }

    public boolean isCompleted() {
        return mCompleted;
    }
}
