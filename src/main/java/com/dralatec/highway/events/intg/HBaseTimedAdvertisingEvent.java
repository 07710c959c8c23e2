/*
 * Base for advertising events that also record how long the advert was displayed; provider and
 * advert id go up to the parent class.
 */
package com.dralatec.highway.events.intg;

abstract public class HBaseTimedAdvertisingEvent extends HBaseAdvertisingEvent {

    /**
     * Written only by the constructor; its unit is whatever the caller passes.
     */
    private int mTimeDisplayed;

    protected HBaseTimedAdvertisingEvent(int provider, String advertId, int timeDisplayed) {
        super(provider, advertId);
        mTimeDisplayed = timeDisplayed;
    }

    public int getTimeDisplayed() {
        return mTimeDisplayed;
    }
}
