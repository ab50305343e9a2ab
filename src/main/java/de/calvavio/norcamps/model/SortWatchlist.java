/*
 * Holds a watchlist sort choice, the name of the field to order by and whether to sort descending,
 * set only through the constructor.
 */
package de.calvavio.norcamps.model;

import java.io.Serializable;

public class SortWatchlist implements Serializable {

    private String orderField;
    /**
     * Boxed, so it may be null, and unboxing a null value throws NullPointerException.
     */
    private Boolean desc;

    public SortWatchlist() {
    }

    public Boolean getDesc() {
        return desc;
    }

    public String getOrderField() {
        return orderField;
    }

    @Override
    public String toString() {
        return "SortWatchlistPO{" +
                "orderField='" + orderField + '\'' +
                ", desc=" + desc +
                '}';
    }

    public SortWatchlist(String orderField, Boolean desc) {
        this.orderField = orderField;
        this.desc = desc;
    }
}
