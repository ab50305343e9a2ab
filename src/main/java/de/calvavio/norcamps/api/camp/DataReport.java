/*
 * Collects changes that a sender reports for one camp. Key and value pairs, prices and phone
 * numbers are added one at a time after construction, while the numbers to delete are set as a
 * whole list. The add and put methods fill the three collections that start empty, and the getters
 * expose those same collections.
 */
package de.calvavio.norcamps.api.camp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataReport {

    private Integer campId;
    private List<String> phoneNumbersToDelete;
    private String sender;
    /**
     * Backed by a HashMap, so putting an existing key replaces its earlier value, and iteration
     * order is not fixed.
     */
    private Map<String, String> singleValues = new HashMap<>();
    private List<Price> priceVOs = new ArrayList<>();
    /**
     * Starts empty and accepts duplicates, so adding the same number twice keeps both copies.
     */
    private List<String> phoneNumbers = new ArrayList<>();

    public DataReport(Integer campId, String sender) {
        this.campId = campId;
        this.sender = sender;
    }

    public void addPhoneNumber(String phoneNumber) {
        phoneNumbers.add(phoneNumber);
    }

    /**
     * Appends in call order, and ArrayList accepts null.
     */
    public void addPriceVO(Price price) {
        priceVOs.add(price);
    }

    public void putSingleValue(String key, String value) {
        singleValues.put(key, value);
    }

    public Integer getCampId() {
        return campId;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Null until setPhoneNumbersToDelete is called. The constructor never sets it.
     */
    public List<String> getPhoneNumbersToDelete() {
        return phoneNumbersToDelete;
    }

    public List<Price> getPriceVOs() {
        return priceVOs;
    }

    public String getSender() {
        return sender;
    }

    public Map<String, String> getSingleValues() {
        return singleValues;
    }

    public void setPhoneNumbersToDelete(List<String> phoneNumbersToDelete) {
        this.phoneNumbersToDelete = phoneNumbersToDelete;
    }

    /**
     * Leaves out the phone numbers to delete.
     */
    @Override
    public String toString() {
        return "DataReportVO{" +
                "campId=" + campId +
                ", sender='" + sender + '\'' +
                ", singleValues=" + singleValues +
                ", priceVOs=" + priceVOs +
                ", phoneNumbers=" + phoneNumbers +
                '}';
    }
}
