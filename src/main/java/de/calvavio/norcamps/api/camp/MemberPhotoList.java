package de.calvavio.norcamps.api.camp;

import de.calvavio.norcamps.util.DateFormatUtil;

import java.text.ParseException;
import java.util.List;
import java.util.Locale;

/**
 * The member's uploaded photos, each held as a CampSummary. The list is kept by reference, so rows
 * removed by the adapter are gone here too.
 */
public class MemberPhotoList {
    private List<CampSummary> photos;

    /**
     * Only the list is stored; the total, offset and limit are accepted but dropped.
     */
    public MemberPhotoList(List<CampSummary> photos, Integer total, int offset, int limit) {
        this.photos = photos;
    }

    public List<CampSummary> getPhotos() {
        return photos;
    }

    /**
     * The full-size url of each photo, in list order.
     */
    public String[] getPhotoUrls() {
        String[] urls = new String[photos.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = photos.get(i).getUrl();
        }
        return urls;
    }

    /**
     * The upload date of each photo in the locale's medium date format, in list order; a date
     * that does not parse is given as sent.
     */
    public String[] getPhotoDates(Locale locale) {
        String[] dates = new String[photos.size()];
        for (int i = 0; i < dates.length; i++) {
            String date = photos.get(i).getUploadDate();
            try {
                dates[i] = DateFormatUtil.formatDate(locale, DateFormatUtil.parseUtc(date), 2);
            } catch (ParseException e) {
                dates[i] = date;
            }
        }
        return dates;
    }
}
