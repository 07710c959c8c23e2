/*
 * Carries a click's provider, advert id and display time, all handed to the timed base class.
 */
package com.dralatec.highway.events.intg;

public class HAdClickedEvent extends HBaseTimedAdvertisingEvent {

    public HAdClickedEvent(int provider, String advertId, int timeDisplayed) {
        super(provider, advertId, timeDisplayed);
    }

}
