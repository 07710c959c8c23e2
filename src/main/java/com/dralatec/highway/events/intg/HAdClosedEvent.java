/*
 * Carries a close's provider, advert id and display time, all handed to the timed base class.
 */
package com.dralatec.highway.events.intg;

public class HAdClosedEvent extends HBaseTimedAdvertisingEvent {

    public HAdClosedEvent(int provider, String advertId, int timeDisplayed) {
        super(provider, advertId, timeDisplayed);
    }

}
