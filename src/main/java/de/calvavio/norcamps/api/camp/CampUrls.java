/*
 * Groups a camp's booking links and its external map links into one value. Both lists are held
 * exactly as passed.
 */
package de.calvavio.norcamps.api.camp;

import java.util.List;

public class CampUrls {
    private List<BookingUrl> bookingUrls;
    private List<ExternalUrl> externalUrls;

    public CampUrls(List<BookingUrl> bookingUrls, List<ExternalUrl> externalUrls) {
        this.bookingUrls = bookingUrls;
        this.externalUrls = externalUrls;
    }

    public List<BookingUrl> getBookingUrls() {
        return bookingUrls;
    }

    public List<ExternalUrl> getExternalUrls() {
        return externalUrls;
    }

    @Override
    public String toString() {
        // Delegates to each list's toString, which in turn prints each link's own text.
        return "CampUrlsVO{" +
                "bookingURLs=" + bookingUrls +
                ", externalURLs=" + externalUrls +
                '}';
    }
}
