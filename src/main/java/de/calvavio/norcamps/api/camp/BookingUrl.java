/*
 * Pairs a booking source with the address where that source takes bookings. Both values are set
 * once in the constructor and are only read back after that.
 */
package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.BookingSource;

public class BookingUrl {
    private BookingSource bookingType;
    private String url;

    public BookingUrl(BookingSource bookingType, String url) {
        this.bookingType = bookingType;
        this.url = url;
    }

    public BookingSource getBookingType() {
        return bookingType;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        // Log text labels the object BookingUrlVO.
        return "BookingUrlVO{" +
                "bookingType=" + bookingType +
                ", url='" + url + '\'' +
                '}';
    }
}
