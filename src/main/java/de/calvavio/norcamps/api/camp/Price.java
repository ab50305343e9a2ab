/*
 * Describes one price entry: an accommodation type, the pitch options it includes, a range from
 * fromPrice to toPrice for a number of days, and the year the figure was updated. Values are
 * stored as given. Nothing enforces that fromPrice is not above toPrice or that forDays is
 * positive.
 */
package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.r0.AccommodationType;
import de.calvavio.norcamps.r0.PitchOption;

import java.util.List;

public class Price {

    private Integer priceId;
    private AccommodationType priceAlias;
    /**
     * Kept as passed and returned as the same list by getInclusiveAliases.
     */
    private List<PitchOption> inclusiveAliases;
    private Integer forDays;
    /**
     * Boxed Doubles that may be null and carry no currency in this class.
     */
    private Double fromPrice;
    private Double toPrice;
    private Integer updateYear;

    public Price(Integer priceId, AccommodationType priceAlias, List<PitchOption> inclusiveAliases, Integer forDays, Double fromPrice, Double toPrice, Integer updateYear) {
        this.priceId = priceId;
        this.priceAlias = priceAlias;
        this.inclusiveAliases = inclusiveAliases;
        this.forDays = forDays;
        this.fromPrice = fromPrice;
        this.toPrice = toPrice;
        this.updateYear = updateYear;
    }

    public Integer getForDays() {
        return forDays;
    }

    public Double getFromPrice() {
        return fromPrice;
    }

    public AccommodationType getPriceAlias() {
        return priceAlias;
    }

    public Integer getPriceId() {
        return priceId;
    }

    public List<PitchOption> getInclusiveAliases() {
        return inclusiveAliases;
    }

    public Double getToPrice() {
        return toPrice;
    }

    public Integer getUpdateYear() {
        return updateYear;
    }

    @Override
    public String toString() {
        // Labels the list priceInclusiveAliasList and wraps both prices in quotes, for example
        // fromPrice='12.5'.
        return "PriceVO{" +
                "priceId=" + priceId +
                ", priceAlias=" + priceAlias +
                ", priceInclusiveAliasList=" + inclusiveAliases +
                ", forDays=" + forDays +
                ", fromPrice='" + fromPrice + '\'' +
                ", toPrice='" + toPrice + '\'' +
                ", updateYear=" + updateYear +
                '}';
    }
}
