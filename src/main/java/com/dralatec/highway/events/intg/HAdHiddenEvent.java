/*
 * Carries a hide's provider, advert id and display time, all handed to the timed base class.
 */
package com.dralatec.highway.events.intg;

public class HAdHiddenEvent extends HBaseTimedAdvertisingEvent {

    public HAdHiddenEvent(int provider, String advertId, int timeDisplayed) {
        super(provider, advertId, timeDisplayed);
    }

}
